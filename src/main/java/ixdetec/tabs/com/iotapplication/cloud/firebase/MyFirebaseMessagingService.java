/*
 * Handles Firebase Cloud Messaging callbacks for token refresh and incoming messages. A new token
 * is saved under "firebase_token" and, for a logged-in user, sent to the server through a Retrofit
 * call whose path holds that token and the stored session "token". An incoming message either logs
 * the user out or starts a device sync, which runs at once on a thread in the foreground or is
 * queued through WorkManager in the background. Messages for a logged-out user are ignored, and
 * logged-in messages also play the default notification sound.
 */
package ixdetec.tabs.com.iotapplication.cloud.firebase;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.gson.JsonObject;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.safetytools.plugin.R;

import app.net.ApiClient;
import app.net.ApiManager;
import app.net.ApiService;
import app.sync.DeviceSyncThread;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ixdetec.tabs.com.iotapplication.cloud.activity.MainActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.utils.AppStateUtils;
import ixdetec.tabs.com.iotapplication.cloud.worker.NotificationWorker;

//Class for firebase messaging service
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    static {
        String.valueOf(R.string.default_notification_channel_id);
    }

    @Override
    public void onNewToken(String fcmToken) {
        super.onNewToken(fcmToken);

        Log.e("MyFirebaseMsgService", "Refreshed token: " + fcmToken);


        // With a stored token and a logged-in user, checkFcmToken is called first and storing plus
        // upload wait 2000 ms. Otherwise "empty_device_token" is set and they run on the next
        // main-loop pass.
        long delay = 0;

        if (!TextUtils.isEmpty(AppController.getPrefString(this, "firebase_token"))
                && AppController.getPrefBoolean(this, "is_logged_in")) {
            delay = 2000;
            AppController.setPrefBoolean(this, "empty_device_token", false);
            ApiManager apiManager = new ApiManager(this);
            apiManager.checkFcmToken(this, fcmToken);
        } else
            AppController.setPrefBoolean(this, "empty_device_token", true);


        long finalDelay = delay;

        // Runs on the main looper, so this callback returns before the token is saved.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            updateTokenIfLoggedIn(fcmToken);
        }, finalDelay);
    }

    private void updateTokenIfLoggedIn(String fcmToken) {

        // Saved even for a logged-out user; only the upload depends on login.
        AppController.setPrefString(getApplicationContext(), "firebase_token", fcmToken);

        if (AppController.getPrefBoolean(this, "is_logged_in"))
            sendTokenToServer(fcmToken, AppController.getPrefString(this, "token"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }


        handleMessage(remoteMessage);


    }

    /**
     * Parses "message" and "is_logout", drops everything for a logged-out user, then either logs
     * out or syncs, and plays the notification sound in both cases. Any exception is printed and
     * the rest of the message is dropped.
     */
    private void handleMessage(RemoteMessage remoteMessage) {

        try {
            String messageBody = "";
            if (remoteMessage.getData().containsKey("message")) {
                messageBody = remoteMessage.getData().get("message");
                Log.e("MyFirebaseMsgService", "sendNotification: Message Body : " + messageBody);
            }

            boolean isLogout = false;
            try {
                if (remoteMessage.getData().containsKey("is_logout")) {
                    // "1" means logout and any other number does not. A non-numeric value such as
                    // "yes" throws NumberFormatException, which is printed, and isLogout stays
                    // false.
                    int logoutValue = Integer.parseInt(remoteMessage.getData().get("is_logout"));
                    Log.e("MyFirebaseMsgService", "sendNotification: Is Logout : " + logoutValue);
                    if (logoutValue == 1)
                        isLogout = true;
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (!AppController.getPrefBoolean(getApplicationContext(), "is_logged_in"))
                return;


            // Either the exact phrase, ignoring case, or is_logout=1 triggers logout. The login
            // flag is cleared before ResetTask runs, so later messages return early above.
            if (messageBody.equalsIgnoreCase("Logout from other devices") || isLogout) {
                AppController.setPrefBoolean(getApplicationContext(), "is_logged_in", false);
                new ApiManager.ResetTask(this).execute();

            } else {
                // Set before either sync path starts.
                AppController.refreshListAfterSync = true;


                // In the foreground the sync runs now on a new thread. In the background it is
                // handed to WorkManager as a one-time NotificationWorker job.
                boolean isForeground = AppStateUtils.isAppInForeground(getApplicationContext());

                if (isForeground) {
                    DeviceSyncThread deviceSyncThread = new DeviceSyncThread(getApplicationContext());
                    deviceSyncThread.start();
                } else {
                    WorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class).build();
                    WorkManager.getInstance(getApplicationContext()).enqueue(workRequest);
                }

            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            try {
                // Sound errors are caught here so they do not reach the outer handler.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                ringtone.play();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the URL by appending the FCM token and the session token as path segments. The
     * callbacks only log the outcome, and nothing retries on failure.
     */
    private void sendTokenToServer(String deviceToken, String token) {
        try {
            String baseUrl = "https://cloud.devicetools.example/api/v1/setdevicefcmcode/";
            String url = baseUrl + deviceToken + "/" + token;
            // Tokens are left out of the log
            Log.e("url", baseUrl);

            ApiClient.createClientV2().create(ApiService.class).fetchUrl(url).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    Log.e("MyFirebaseMsgService", "onResponse: ");
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.e("MyFirebaseMsgService", "onFailure: ");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

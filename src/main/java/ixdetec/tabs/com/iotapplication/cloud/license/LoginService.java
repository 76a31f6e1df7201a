/*
 * Authenticates the device with the server using its serial number and stores the token that comes
 * back. onStartCommand first sends the user to StartupActivity if no network is reported, but it
 * still starts the one-shot login thread afterwards. The thread queues a GsonRequest that is
 * parsed into TokenResponse. If the token is non-empty, the service saves it, sets
 * "ACTIVATE_LICENSE" to "success", shows notifications and stops. On any response it then opens
 * StartupActivity in a cleared task. If the request fails, it opens SubscriptionDialogActivity
 * when the network is up, then stops.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.device.policy.DeviceStatus;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.service.NotificationHelper;
import ixdetec.tabs.com.iotapplication.cloud.startup.StartupActivity;
import ixdetec.tabs.com.iotapplication.cloud.utils.DeviceUtils;
import ixdetec.tabs.com.iotapplication.cloud.utils.NetworkUtils;

public class LoginService extends Service {
    private boolean started;
    private Thread thread;
    private Context context;
    private TokenManager store;

    private final Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            authenticate();
        }
    };

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The subscription prompt appears only when the device is online, so an error
                // caused by having no network just stops the service.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    openSubscriptionDialog();
                }
                shutdown();
            }
        };
    }

    private Response.Listener<TokenResponse> createResponseListener() {
        return new Response.Listener<TokenResponse>() {
            @Override
            public void onResponse(TokenResponse response) {
                // The token is saved and the notifications shown only for a non-null response with
                // a non-empty token.
                if (response != null && !response.token.isEmpty()) {
                    store.saveToken(response.token, context);
                    AppController.setPrefString(context, "ACTIVATE_LICENSE", "success");

                    NotificationHelper.showNotification(context, "Device added to system ", "OK");

                    // Failures while reading the device type are swallowed, so they cannot block
                    // the activation notification that follows.
                    try {
                        String deviceType = DeviceStatus.getDeviceType();

                        NotificationHelper.showDeviceType(context, deviceType);
                    } catch (Exception ex) {
                    }

                    NotificationHelper.showActivatedNotification(context);

                    // stopAfterFailure just calls shutdown; here it stops the service after the
                    // token has been saved.
                    stopAfterFailure();
                }

                // This runs whatever the token was, so StartupActivity opens both after a saved
                // token and after an empty one.
                Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        };
    }

    private void openSubscriptionDialog() {
        Intent intent = new Intent(context, SubscriptionDialogActivity.class);
        // NEW_TASK is needed to launch an activity from a Service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void authenticate() {
        // The serial number goes into the URL path unencoded.
        final String imei = DeviceUtils.getSerialNumber();
        final String url = "https://api.vendor.example/api/v1/authenticate/" + imei + "/" + DeviceUtils.md5("qwerty");

        GsonRequest<TokenResponse> jsonReq = new GsonRequest<>("https://api.vendor.example/api/v1/authenticate/" + imei + "/" + DeviceUtils.md5("qwerty"), TokenResponse.class, null, createResponseListener(), createErrorListener());
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    private void stopAfterFailure() {
        shutdown();
    }

    private void shutdown() {
        // Unlike the license services, this shutdown does not call store.release.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        started = false;
        store = TokenManager.getInstance();
        thread = new Thread(loginRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        started = false;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Any exception from the network check or from startActivity is swallowed, so START_STICKY
        // is still returned.
        try {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                shutdown();

                Intent intentMain = new Intent(this, StartupActivity.class);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentMain);
            }

            if (!started) {
                started = true;
                thread.start();
            }
        } catch (Exception ex) {
        }

        return START_STICKY;
    }
}

/*
 * Tests the Firebase messaging service against a test backend reached through CloudTestSupport.
 * Cover a new token, a logout push and a sync push while the app is in the foreground. Effects on
 * the backend, on preferences or in WorkManager happen asynchronously, so each check polls with
 * waitFor.
 */
package ixdetec.tabs.com.iotapplication.cloud.firebase;

import static app.net.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;

import app.net.CloudTestSupport;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.worker.NotificationWorker;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public final CloudTestSupport cloud = new CloudTestSupport();
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        // setupService creates the service so its callbacks can be invoked directly.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /**
     * This asks the backend for the token it holds for the session, and returns "" when data has
     * no device_gcm_token field. An IOException becomes an AssertionError so the polling lambda
     * can fail the test without declaring checked exceptions.
     */
    private static String serverFcmToken(String token) {
        try {
            JsonObject data = CloudTestSupport.api2().getDeviceFcmToken(token).execute().body().getAsJsonObject("data");
            return data.has("device_gcm_token") ? data.get("device_gcm_token").getAsString() : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void newTokenIsStoredAndSentWhenLoggedIn() throws Exception {
        // The login gets an expiry far in the future and no initial push token; it returns the
        // session token used to query the backend.
        String token = cloud.login("2099-12-31", "");
        service.onNewToken("fcm-new");
        // The server is polled until it stores the new token, then the local preference is
        // checked.
        waitFor(() -> serverFcmToken(token).equals("fcm-new"));
        assertEquals("fcm-new", AppController.getPrefString(cloud.app, "firebase_token"));
    }

    @Test
    public void logoutMessageEndsTheSession() throws Exception {
        cloud.login("2099-12-31", "fcm-1");
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("is_logout", "1").build());
        // The logged-in flag is cleared synchronously, while the session token is only cleared
        // later, so that check polls.
        assertFalse(AppController.getPrefBoolean(cloud.app, "is_logged_in"));
        waitFor(() -> AppController.getPrefString(cloud.app, "token").isEmpty());
    }

    @Test
    public void syncMessageInTheForegroundRunsTheSync() throws Exception {
        // A fake foreground process with the app's own package name makes the service treat the
        // app as in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = cloud.app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) cloud.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        cloud.login("2099-12-31", "fcm-1");
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("message", "Apps updated").build());
        // The sync counts as run once any work tagged with NotificationWorker's class name exists
        // in WorkManager.
        waitFor(() -> {
            try {
                return !WorkManager.getInstance(cloud.app).getWorkInfosByTag(NotificationWorker.class.getName()).get().isEmpty();
            } catch (Exception e) {
                // The future's checked exceptions are rethrown as an assertion failure, so they
                // end the poll.
                throw new AssertionError(e);
            }
        });
    }
}

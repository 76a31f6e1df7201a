/*
 * Runs the upload and notification workers and ApiManager against the cloud backend provided by
 * CloudTestSupport, after a login with a far expiry date and an FCM token. Results are read from
 * the server's own views: listed gives a package's row in the profile application list, profile
 * gives the profile settings. waitFor and await poll until the expected state appears. The tests
 * cover lock states going up and coming back, the token and pin staying out of the log, and wifi
 * status and pin returning as local settings.
 */
package ixdetec.tabs.com.iotapplication.cloud.worker;

import static app.net.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.safetytools.plugin.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

import app.data.PageEntryRow;
import app.net.ApiManager;
import app.net.CloudTestSupport;
import io.realm.Realm;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {
    private static final String GAME = "com.example.game";
    private static final String CHAT = "com.example.chat";
    @Rule
    public final CloudTestSupport cloud = new CloudTestSupport();
    private String token;

    @Before
    public void setUp() throws Exception {
        token = cloud.login("2099-12-31", "fcm-1");
    }

    /** The row of pkg in the profile app list the server returns, null when unlisted. */
    private JsonObject listed(String pkg) {
        try {
            // An IOException becomes an AssertionError, an unchecked error, so callers such as
            // polling lambdas need not handle a checked exception.
            JsonArray apps = CloudTestSupport.api1().getProfileApplicationList(token, "").execute()
                    .body().getAsJsonArray("data");
            for (JsonElement app : apps) {
                JsonObject row = app.getAsJsonObject();
                if (row.get("device_application_package_name").getAsString().equals(pkg)) {
                    return row;
                }
            }
            // The await call below relies on this null while the package's row is still missing.
            return null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private JsonObject profile() {
        return CloudTestSupport.profile(token);
    }

    @Test
    public void uploadedLockStatesComeBackAndAreApplied() throws Exception {
        KnoxPolicyManager knox = cloud.knox();
        cloud.installAndStore(GAME);
        knox.disableApp(GAME);
        TestListenableWorkerBuilder.from(cloud.app, UploadDataWorker.class).build().doWork();
        JsonObject game = CloudTestSupport.await(() -> listed(GAME));
        // 2 is the locked value expected for an app that was disabled before the upload.
        assertEquals(2, game.get("is_app_locked").getAsInt());
        // The install date that was sent is expected to come back as the text form of the stored
        // Realm row's install date.
        assertEquals(String.valueOf(Realm.getDefaultInstance().where(PageEntryRow.class).equalTo("packageName", GAME)
                .findFirst().getInstallDate()), game.get("device_application_date_installed").getAsString());

        // GAME is locked in the list; CHAT is stored after the upload, so it is unlisted.
        knox.enableApp(GAME);
        cloud.installAndStore(CHAT);
        knox.disableApp(CHAT);
        // The notification worker is expected to pull the list and apply it: GAME is disabled
        // again from its locked row, and CHAT, absent from the list, ends up enabled.
        TestListenableWorkerBuilder.from(cloud.app, NotificationWorker.class).build().doWork();
        waitFor(() -> !knox.isAppEnabled(GAME) && knox.isAppEnabled(CHAT));
    }

    @Test
    public void uploadAndPinChangeKeepTokenAndPinOutOfTheLog() throws Exception {
        cloud.knox();
        cloud.installAndStore(GAME);
        // Clearing the log just before the calls under test limits the scan to their messages.
        ShadowLog.clear();
        TestListenableWorkerBuilder.from(cloud.app, UploadDataWorker.class).build().doWork();
        new ApiManager(cloud.app).updateProfilePin("4321");
        waitFor(() -> profile().has("pin") && listed(GAME) != null);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Using the message as the failure text shows the offending log line.
            assertFalse(item.msg, item.msg.contains(token) || item.msg.contains("4321"));
        }
    }

    @Test
    public void statusSyncAndPinComeBackAsProfileSettings() throws Exception {
        KnoxPolicyManager knox = cloud.knox();
        try {
            // Wifi is switched off before the sync, so the server is expected to record
            // wifi_status 1; finally switches it back on even if an assertion fails.
            knox.setWifiAllowed(false);
            ApiManager apiManager = new ApiManager(cloud.app);
            apiManager.updateProfilePin("4321");
            apiManager.syncAppStatus();
            waitFor(() -> profile().has("pin") && profile().has("wifi_status"));
            assertEquals(1, profile().get("wifi_status").getAsInt());
            assertEquals(0, profile().get("bluetooth_status").getAsInt());

            // Wifi is turned on locally before the worker runs, so a later false from
            // isWifiEnabled shows that the server's value was applied over it.
            knox.setWifiAllowed(true);
            TestListenableWorkerBuilder.from(cloud.app, NotificationWorker.class).build().doWork();
            waitFor(() -> AppController.getPrefInt(cloud.app, "wifi_status") == 1);
            assertFalse(knox.isWifiEnabled());
            assertTrue(knox.isBluetoothEnabled());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cloud.app);
            assertEquals("4321", prefs.getString(cloud.app.getString(R.string.key_password_name), ""));
            assertTrue(prefs.getBoolean(cloud.app.getString(R.string.key_enable_disable_password), false));
        } finally {
            knox.setWifiAllowed(true);
        }
    }
}

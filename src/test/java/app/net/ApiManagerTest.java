package app.net;

import static app.net.CloudTestSupport.settle;
import static app.net.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.data.PageEntryRow;
import io.realm.Realm;
import ixdetec.tabs.com.iotapplication.cloud.activity.LoginActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    private static final String GAME = "com.example.game";
    @Rule
    public final CloudTestSupport cloud = new CloudTestSupport();

    /**
     * login stores a token and the reset empties it, so an empty token preference marks that the
     * reset has run.
     */
    private boolean sessionCleared() {
        return AppController.getPrefString(cloud.app, "token").isEmpty();
    }

    @Test
    public void resetClearsTheSessionButKeepsSerialAndFcmToken() throws Exception {
        KnoxPolicyManager knox = cloud.knox();
        cloud.login("2099-12-31", "fcm-1");
        AppController.setPrefString(cloud.app, "device_serial_number", "SERIAL-1");
        cloud.installAndStore(GAME);
        knox.disableApp(GAME);

        // The task finishes asynchronously, so the asserts wait on the cleared token rather than
        // following execute directly.
        new ApiManager.ResetTask(cloud.app).execute();
        waitFor(this::sessionCleared);

        assertTrue(knox.isAppEnabled(GAME));
        assertFalse(AppController.getPrefBoolean(cloud.app, "is_logged_in"));
        assertEquals("SERIAL-1", AppController.getPrefString(cloud.app, "device_serial_number"));
        assertEquals("fcm-1", AppController.getPrefString(cloud.app, "firebase_token"));
        assertEquals(0, Realm.getDefaultInstance().where(PageEntryRow.class).findAll().size());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(cloud.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyAnExpiredPlanStartsTheReset() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        cloud.login("2099-12-31", "fcm-1");
        new ApiManager(cloud.app).checkSubscription(activity);
        settle();
        assertFalse(sessionCleared());

        // Logging in again with a past expiration date is what turns the same check into a reset.
        cloud.login("2000-01-01", "fcm-1");
        new ApiManager(cloud.app).checkSubscription(activity);
        waitFor(this::sessionCleared);
    }

    @Test
    public void onlyAForeignFcmTokenStartsTheReset() throws Exception {
        cloud.login("2099-12-31", "fcm-1");
        // An upper-case copy of the stored token counts as the same token, so no reset follows.
        new ApiManager(cloud.app).checkFcmToken(cloud.app, "FCM-1");
        settle();
        assertFalse(sessionCleared());

        new ApiManager(cloud.app).checkFcmToken(cloud.app, "fcm-other");
        waitFor(this::sessionCleared);
    }
}

/*
 * Runs MainActivity through the helpers of MainScreenTestBase, with the user logged in and the
 * device licence active. Packages are installed before the screen starts, and startMain waits for
 * the first package sync. Menu picks, dialog buttons and drawer taps then drive the screen.
 * Results are read back from the shown list, the KnoxPolicyManager enabled state, the notification
 * count and the backend's answer to a logged-out token.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import static app.net.CloudTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import androidx.work.WorkManager;

import com.safetytools.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.net.CloudTestSupport;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;
import ixdetec.tabs.com.iotapplication.cloud.worker.UploadDataWorker;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainScreenTestBase {
    private static final String USER_PKG = "com.example.notes";
    private static final String SYSTEM_PKG = "com.example.systemtool";
    /**
     * The bloatware action disables this package, as the test asserts, while USER_PKG stays
     * enabled.
     */
    private static final String BLOAT_PKG = "tv.peel.app";

    @Test
    public void syncListsInstalledPackagesAndRefreshHidesSystemOnesWhenSet() throws Exception {
        install(USER_PKG, "Notes", null);
        install(SYSTEM_PKG, "System tool", info -> info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM);
        MainActivity main = startMain();
        assertTrue(shownPackages(main).contains(USER_PKG));
        assertTrue(shownPackages(main).contains(SYSTEM_PKG));

        // commit writes synchronously, so the refresh below already sees the hide-system setting.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_hide_system_packages), true).commit();
        pickMenu(main, R.id.allpackages_refresh);
        awaitSync();

        List<String> shown = shownPackages(main);
        assertTrue(shown.contains(USER_PKG));
        assertFalse(shown.contains(SYSTEM_PKG));
        // A sync also enqueues work tagged with the upload worker's class name.
        assertFalse(WorkManager.getInstance(context).getWorkInfosByTag(UploadDataWorker.class.getName()).get().isEmpty());
    }

    @Test
    public void disableAllBloatwareAsksFirstAndEnableAllUndoesIt() {
        install(BLOAT_PKG, "Peel", null);
        install(USER_PKG, "Notes", null);
        MainActivity main = startMain();
        KnoxPolicyManager knox = KnoxPolicyManager.getInstance(context);

        pickMenu(main, R.id.bloatware);
        // Declining the confirmation leaves the package enabled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(knox.isAppEnabled(BLOAT_PKG));

        pickMenu(main, R.id.bloatware);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count of posted notifications is the signal that the disable run finished: the first
        // run posts one and the later enable-all brings it to two.
        waitFor(() -> notifications() == 1);
        awaitSync();
        assertFalse(knox.isAppEnabled(BLOAT_PKG));
        assertTrue(knox.isAppEnabled(USER_PKG));

        pickMenu(main, R.id.enableall);
        waitFor(() -> notifications() == 2);
        awaitSync();
        assertTrue(knox.isAppEnabled(BLOAT_PKG));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        // The returned token is used at the end to check that logout invalidated it on the
        // backend.
        String token = cloud.login("2099-12-31", "fcm-1");
        MainActivity main = startMain();

        tapDrawerRow(main, 14);
        // Confirms the dialog that the drawer row opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.tx_positive).performClick();
        waitFor(() -> !AppController.getPrefBoolean(context, "is_logged_in"));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout both clears the login flag and empties the stored access token.
        assertEquals("", AppController.getPrefString(context, "active_access_token"));
        assertEquals(401, CloudTestSupport.api1().fetchRawUrl(
                "https://cloud.service-backend.example/api/v1/userAuthLogout/" + token).execute().code());
    }

    private int notifications() {
        // Counts the notifications currently posted through the shadow NotificationManager.
        return shadowOf((NotificationManager) context.getSystemService(NotificationManager.class)).size();
    }
}

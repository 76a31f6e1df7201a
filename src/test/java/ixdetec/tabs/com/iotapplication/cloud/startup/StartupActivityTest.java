/*
 * Follows the routing decision of StartupActivity and the two screens it leads to. Each routing
 * test builds the startup screen and reads the next activity the application started. A manager
 * with its restrictionPolicy forced to null is expected to show an error dialog and go nowhere. A
 * missing admin grant is expected to lead to GetAdminActivity, a grant without a licence to
 * LicenseManagerActivity, and both together to PasswordActivity. In those last two cases the
 * oem_license_activated preference is set accordingly. tearDown turns the licence off and clears
 * the KnoxPolicyManager singleton, since one test stores its own manager there.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.safetytools.plugin.R;
import com.samsung.android.knox.license.DeviceLicenseForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ixdetec.tabs.com.iotapplication.cloud.activity.LoginActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

/** Start-up routing, the device-admin grant and the password gate. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private Application app;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        admin = new ComponentName(app, AdminReceiver.class);
    }

    @After
    public void tearDown() {
        DeviceLicenseForTests.setActive(false);
        ReflectionHelpers.setStaticField(KnoxPolicyManager.class, "instance", null);
    }

    private void grantAdmin() {
        // Marks AdminReceiver as an active admin in Robolectric's DevicePolicyManager shadow; the
        // routing tests expect this to move the next screen past GetAdminActivity.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
    }

    private String startAndGetNextScreen() {
        // setup runs create, start and resume, so routing done in any of them has been recorded
        // before the queue is read. The helper returns null when nothing was started.
        Robolectric.buildActivity(StartupActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void policyApiNotReadyShowsErrorAndGoesNowhere() {
        // A manager built directly, with its policy field nulled and stored as the singleton, lets
        // the startup screen see a policy API that is not ready.
        KnoxPolicyManager notReady = new KnoxPolicyManager(app);
        ReflectionHelpers.setField(notReady, "restrictionPolicy", null);
        ReflectionHelpers.setStaticField(KnoxPolicyManager.class, "instance", notReady);

        assertNull(startAndGetNextScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_unknown), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void withoutDeviceAdminAsksForIt() {
        assertEquals(GetAdminActivity.class.getName(), startAndGetNextScreen());
    }

    @Test
    public void inactiveLicenceGoesToLicenceStep() {
        grantAdmin();
        assertEquals(LicenseManagerActivity.class.getName(), startAndGetNextScreen());
        assertEquals("", AppController.getPrefString(app, "oem_license_activated"));
    }

    @Test
    public void allInPlaceGoesToPasswordScreen() {
        grantAdmin();
        DeviceLicenseForTests.setActive(true);
        assertEquals(PasswordActivity.class.getName(), startAndGetNextScreen());
        assertEquals("OK", AppController.getPrefString(app, "oem_license_activated"));
    }

    @Test
    public void grantedAdminRunsTheChecksAgainAndRefusalSaysSo() {
        GetAdminActivity activity = Robolectric.buildActivity(GetAdminActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Clears what is already queued on the application, so the checks below see only what the
        // result callbacks start.
        shadowOf(app).clearNextStartedActivities();

        // A cancelled grant is expected to show a dialog and start nothing. After the grant is
        // made, RESULT_OK is expected to restart StartupActivity so the checks run again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        grantAdmin();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordGateLetsTheRightPasswordThrough() {
        // A gate built with no intent is expected to reject 1234 with a toast and start nothing,
        // and to accept the default 0000.
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        EditText password = activity.findViewById(R.id.info_permission);
        password.setText("1234");
        activity.findViewById(R.id.button_password_ok).performClick();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        password.setText("0000");
        activity.findViewById(R.id.button_password_ok).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second gate checks the login button; with the right password it is also expected to go
        // to LoginActivity and finish.
        PasswordActivity unlock = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ((EditText) unlock.findViewById(R.id.info_permission)).setText("0000");
        unlock.findViewById(R.id.button_password_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unlock.isFinishing());
    }
}

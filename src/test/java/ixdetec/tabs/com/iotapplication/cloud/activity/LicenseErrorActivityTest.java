/*
 * Drives the licence-error screen under Robolectric. setUp starts it with a title and a message
 * extra and keeps the alert dialog it shows. Each test presses dialog buttons through click. One
 * test follows the negative and neutral buttons to a fixes web page and a support email. The other
 * presses the positive button, catches the process exit and checks that a LoginActivity restart
 * was scheduled.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseErrorActivityTest {
    private Application app;
    private AlertDialog dialog;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The title extra is what the assertions later find in the dialog title and in the email
        // body.
        Intent intent = new Intent(app, LicenseErrorActivity.class).putExtra("title", "Network Error").putExtra("message", "m");
        Robolectric.buildActivity(LicenseErrorActivity.class, intent).setup();
        // This is the dialog the activity showed during setup, since it is the newest one at this
        // point.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int which) {
        dialog.getButton(which).performClick();
        // Runs the work the click posted to the main looper, such as starting an activity, so the
        // assertions that follow can see it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreInfoOpensFixesAndEmailCarriesTheError() {
        assertEquals("Network Error", shadowOf(dialog).getTitle().toString());

        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://www.appcontrol.example/fixes/", shadowOf(app).getNextStartedActivity().getDataString());

        click(DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, so the recipient and body are
        // read from that inner intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@appcontrol.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Error Message : Network Error"));
        assertTrue(body, body.contains("Device License Activated : No"));
        assertTrue(body, body.contains("App Version: 1.0"));
    }

    @Test
    public void retrySchedulesLoginAndEndsTheProcess() {
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into a SecurityException that carries the status, so the test JVM
        // keeps running. The empty checkPermission lets every other check pass, including the one
        // made when the previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            click(DialogInterface.BUTTON_POSITIVE);
            // This line runs only if the click returned without exiting. Its AssertionError is not
            // a SecurityException, so the catch below does not swallow it.
            fail("the process should have ended");
        } catch (SecurityException expected) {
            assertEquals("exit 2", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The scheduled PendingIntent must name LoginActivity, so after the exit the app comes
        // back at the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}

/*
 * Walks the remote-manager screen through its install prompt. answerInstallPrompt marks the user
 * as logged in and stores two engine package names and a store path, so the screen comes up with
 * no engine present. It builds the activity, clicks one button of the latest dialog, drains the
 * main looper and returns the next activity the screen started. The positive button is expected to
 * open the stored path with ACTION_VIEW. The negative button's intent is fed into a fresh
 * LoginActivity, which is expected to finish at once.
 */
package ixdetec.tabs.com.iotapplication.cloud.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ixdetec.tabs.com.iotapplication.cloud.activity.LoginActivity;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

@RunWith(RobolectricTestRunner.class)
public class RemoteManagerActivityTest {

    /** Opens the screen with no engine installed and answers its install prompt with button. */
    private static Intent answerInstallPrompt(int button) {
        Context context = RuntimeEnvironment.getApplication();
        AppController.setPrefBoolean(context, "is_logged_in", true);
        AppController.setPrefString(context, "PDP_ENGINE_PACKAGES", "com.example.engine,com.example.engine2");
        AppController.setPrefString(context, "PDP_SERVICE_PATH", "market://details?id=com.example.engine");
        RemoteManagerActivity activity = Robolectric.buildActivity(RemoteManagerActivity.class).setup().get();

        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        prompt.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void missingEngineIsOfferedForInstall() {
        Intent store = answerInstallPrompt(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.engine", store.getDataString());
    }

    @Test
    public void cancellingTheInstallClosesTheApp() {
        Intent login = answerInstallPrompt(DialogInterface.BUTTON_NEGATIVE);
        // The login flag is cleared after the prompt was answered and before LoginActivity is
        // built from the returned intent. The assertion then expects that screen to be finishing
        // right after create.
        AppController.setPrefBoolean(RuntimeEnvironment.getApplication(), "is_logged_in", false);
        assertTrue(Robolectric.buildActivity(LoginActivity.class, login).create().get().isFinishing());
    }
}

package ixdetec.tabs.com.iotapplication.cloud.managers;

import static org.junit.Assert.assertEquals;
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

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

@RunWith(RobolectricTestRunner.class)
public class RemoteManagerActivityTest {

    @Test
    public void missingEngineIsOfferedForInstall() {
        Context context = RuntimeEnvironment.getApplication();
        AppController.setPrefBoolean(context, "is_logged_in", true);
        AppController.setPrefString(context, "PDP_ENGINE_PACKAGES", "com.example.engine,com.example.engine2");
        AppController.setPrefString(context, "PDP_SERVICE_PATH", "market://details?id=com.example.engine");
        RemoteManagerActivity activity = Robolectric.buildActivity(RemoteManagerActivity.class).setup().get();

        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.engine", store.getDataString());
    }
}

package ixdetec.tabs.com.iotapplication.cloud.activity;

import static app.net.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.safetytools.plugin.R;
import com.samsung.android.knox.EnterpriseDeviceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.net.CloudTestSupport;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {
    @Rule
    public final CloudTestSupport cloud = new CloudTestSupport();

    @After
    public void tearDown() throws Exception {
        KnoxPolicyManager knox = KnoxPolicyManager.getInstance(cloud.app);
        knox.setBluetoothAllowed(true);
        knox.setStatusBarExpansionAllowed(true);
        knox.setHardwareKeyAllowed(true, KeyEvent.KEYCODE_VOLUME_DOWN, cloud.app);
        knox.setNonMarketAppsAllowed(true);
        knox.setDeveloperModeAllowed(true);
    }

    /** The profile settings the backend stand-in holds for the session once a status report set them. */
    private static JsonObject reportedSettings(String token) {
        JsonObject data = CloudTestSupport.profile(token);
        // Returning null until status_bar_status is present makes await keep running the looper
        // until the report has arrived.
        return data.has("status_bar_status") ? data : null;
    }

    @Test
    public void switchesBlockTheirFeaturesAndTheReportSendsEachOnesState() throws Exception {
        KnoxPolicyManager knox = cloud.knox();
        String token = cloud.login("2099-12-31", "fcm-1");
        ActivityController<GeneralSettingsActivity> screen = Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        screen.get().findViewById(R.id.switchbluetooth).performClick();
        screen.get().findViewById(R.id.switchstatusbar).performClick();
        screen.get().findViewById(R.id.switchdownvolumekey).performClick();
        screen.get().findViewById(R.id.switchunknownsource).performClick();
        assertFalse(knox.isBluetoothEnabled());
        assertFalse(EnterpriseDeviceManager.getInstance(cloud.app).getRestrictionPolicy().isNonMarketAppAllowed());
        // The developer mode switch was not clicked, so USB debugging still reads as enabled.
        assertTrue(knox.isUsbDebuggingEnabled());

        // closing the screen reports the device status
        screen.pause().stop().destroy();
        JsonObject settings = await(() -> reportedSettings(token));
        // A clicked switch is reported as 1 and the untouched volume-up key as 0.
        assertEquals(1, settings.get("status_bar_status").getAsInt());
        assertEquals(1, settings.get("volume_down_key_status").getAsInt());
        assertEquals(0, settings.get("volume_up_key_status").getAsInt());
    }
}

/*
 * Checks that the system info dialog shows the device facts set through ShadowBuild, and that it
 * reports battery capacity in milliampere-hours. The model name is filled in asynchronously, so
 * the first test polls until it appears.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.safetytools.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoDialogActivityTest {

    /**
     * The text is read as a plain String so it can be compared directly.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDeviceFacts() throws Exception {
        // The manufacturer and model are set before the activity is built, so the dialog reads
        // these values.
        ShadowBuild.setManufacturer("LENOVO");
        ShadowBuild.setModel("TB-X606F");
        Activity activity = Robolectric.buildActivity(SystemInfoDialogActivity.class).setup().get();

        // the device-name lookup answers from a background thread through the main looper
        for (int i = 0; i < 100 && text(activity, R.id.app_sys_info_model).isEmpty(); i++) {
            // Sleeping lets the background thread post its answer, and the idle then runs it. In
            // the worst case this waits 100 × 50 ms, that is 5 seconds.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("TB-X606F", text(activity, R.id.app_sys_info_model));
        // The manufacturer is compared upper-cased, so the test does not depend on the case the
        // dialog uses.
        assertEquals("LENOVO", text(activity, R.id.app_sys_info_manufacturer).toUpperCase());
        assertEquals(Build.DISPLAY, text(activity, R.id.app_sys_info_android_build));
        assertTrue(text(activity, R.id.app_sys_info_display_info).startsWith("Resolution : "));
    }

    @Test
    public void batteryCapacityIsInMilliampereHours() {
        SystemInfoDialogActivity activity = Robolectric.buildActivity(SystemInfoDialogActivity.class).setup().get();
        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // The charge counter is in microampere-hours: 2,000,000 µAh is 2000 mAh at 50%.
        shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000L);
        shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50L);

        // 2000 mAh at 50% gives a full capacity of 2000 / 0.5 = 4000 mAh.
        assertEquals(4000, activity.getBatteryCapacity(activity));
    }
}

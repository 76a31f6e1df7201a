/*
 * Opens the subscription upgrade screen with no purchase and checks that all four plan buttons
 * show while the no-subscription label stays hidden. It taps the three-device plan and expects a
 * purchase dialog titled with the product id "pd_3_device". Cancelling that dialog must leave the
 * stored subscription id and purchase token empty.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.safetytools.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

@RunWith(RobolectricTestRunner.class)
public class UpgradeSubscriptionActivityTest {

    @Test
    public void unpaidAccountIsOfferedEveryPlanAndBuysNothing() {
        UpgradeSubscriptionActivity activity = Robolectric.buildActivity(UpgradeSubscriptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.btn_one_device, R.id.btn_three_device, R.id.btn_one_device_one_time, R.id.btn_three_device_one_time}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_subscription).getVisibility());

        activity.findViewById(R.id.btn_three_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(buy);
        assertEquals("pd_3_device", shadowOf(buy).getTitle().toString());

        buy.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Both preferences read as "" when nothing was stored, so a cancelled purchase must not
        // have written either of them.
        assertEquals("", AppController.getPrefString(activity, "subscription_id"));
        assertEquals("", AppController.getPrefString(activity, "purchase_token"));
    }
}

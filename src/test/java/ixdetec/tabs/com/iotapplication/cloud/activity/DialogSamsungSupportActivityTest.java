/*
 * Checks that starting the main screen, as the base class sets it up, opens
 * DialogSamsungSupportActivity. On that screen, the more-info button starts a view intent, and
 * ticking skip and then pressing OK finishes it. A later launch finishes at once because the skip
 * choice was kept.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.safetytools.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogSamsungSupportActivityTest extends MainScreenTestBase {

    @Test
    public void mainScreenWarnsWithoutThePolicyApiAndSkipHidesTheWarningNextTime() {
        Intent warning = shadowOf(startMain()).getNextStartedActivity();
        assertEquals(DialogSamsungSupportActivity.class.getName(), warning.getComponent().getClassName());
        Activity dialog = start(Robolectric.buildActivity(DialogSamsungSupportActivity.class, warning));

        dialog.findViewById(R.id.samsung_warning_more_info).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(dialog).getNextStartedActivity().getAction());

        dialog.findViewById(R.id.samsung_warning_skip_message).performClick();
        dialog.findViewById(R.id.samsung_warning_ok).performClick();
        assertTrue(dialog.isFinishing());

        // A fresh instance that is already finishing right after setup shows that the skip choice
        // outlived the first dialog.
        assertTrue(Robolectric.buildActivity(DialogSamsungSupportActivity.class).setup().get().isFinishing());
    }
}

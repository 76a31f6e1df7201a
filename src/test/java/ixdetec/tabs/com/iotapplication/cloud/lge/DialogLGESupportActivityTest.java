package ixdetec.tabs.com.iotapplication.cloud.lge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.safetytools.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import ixdetec.tabs.com.iotapplication.cloud.activity.MainScreenTestBase;

@RunWith(RobolectricTestRunner.class)
public class DialogLGESupportActivityTest extends MainScreenTestBase {

    @Test
    public void mainScreenOffersThePluginOnLgAndUntickedSkipShowsTheDialogAgain() {
        ShadowBuild.setManufacturer("LGE");
        Intent offer = shadowOf(startMain()).getNextStartedActivity();
        assertEquals(DialogLGESupportActivity.class.getName(), offer.getComponent().getClassName());
        Activity dialog = start(Robolectric.buildActivity(DialogLGESupportActivity.class, offer));
        CheckBox skip = dialog.findViewById(R.id.lge_warning_skip_message);
        skip.performClick();
        skip.performClick();

        dialog.findViewById(R.id.lge_warning_trypdpengine).performClick();
        assertEquals(DownloadApkActivity.class.getName(),
                shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());

        assertFalse(Robolectric.buildActivity(DialogLGESupportActivity.class).setup().get().isFinishing());
    }
}

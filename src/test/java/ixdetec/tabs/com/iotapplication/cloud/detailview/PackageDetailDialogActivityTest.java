/*
 * Drives the package detail dialog through Robolectric for one installed package that has a stored
 * record. The disable checkbox, the favourite checkbox and the report button are each exercised.
 * Results are read back from the Knox policy, from the Realm record, or from the preference and
 * service the report leaves behind. Each check opens a fresh activity, so any state it sees must
 * have been stored, not merely held in the first activity's views.
 */
package ixdetec.tabs.com.iotapplication.cloud.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.safetytools.plugin.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import app.net.CloudTestSupport;
import app.data.PageEntryCopy;
import io.realm.Realm;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.license.LoginServiceBloatware;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

@RunWith(RobolectricTestRunner.class)
public class PackageDetailDialogActivityTest {

    private static final String PKG = "com.example.bloat";
    @Rule
    public final CloudTestSupport cloud = new CloudTestSupport();
    /**
     * The rule's application context is used both to start activities and to read and write
     * preferences.
     */
    private final Context context = cloud.app;

    @Before
    public void setUp() {
        // The setup marks the user as logged in, switches on the Knox policy and installs PKG with
        // a stored record, so each test starts from a known package.
        AppController.setPrefBoolean(context, "is_logged_in", true);
        cloud.knox();
        cloud.installAndStore(PKG);
    }

    private PackageDetailDialogActivity open() {
        return open(PKG);
    }

    /**
     * The setup() call runs create, start and resume, so the views and their listeners are ready
     * when this returns.
     */
    private PackageDetailDialogActivity open(String pkg) {
        Intent intent = new Intent(context, PackageDetailDialogActivity.class)
                .putExtra("packagename", pkg).putExtra("name", "Bloat");
        return Robolectric.buildActivity(PackageDetailDialogActivity.class, intent).setup().get();
    }

    /** A user's tap: pressed, then clicked. */
    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
    }

    /**
     * This returns null once no record for PKG remains, and the favourite test relies on that.
     */
    private static PageEntryCopy savedSettings() {
        return Realm.getDefaultInstance().where(PageEntryCopy.class).equalTo("packageName", PKG).findFirst();
    }

    @Test
    public void disableBlocksThePackageAndShowsItDisabled() {
        // The disable state is checked in the policy, then through a second, fresh activity whose
        // checkbox must show the stored state.
        tap(open().findViewById(R.id.package_checkbox_disable));

        assertFalse(KnoxPolicyManager.getInstance(context).isAppEnabled(PKG));
        assertTrue(((CheckBox) open().findViewById(R.id.package_checkbox_disable)).isChecked());
    }

    @Test
    public void favouriteIsStoredAndDroppedWhenCleared() {
        CheckBox favourite = open().findViewById(R.id.package_checkbox_favorite);
        tap(favourite);
        // Favouriting stores the record with the favourite flag on and the widget flag left off.
        assertTrue(savedSettings().isFavorite());
        assertFalse(savedSettings().isWidget());
        tap(favourite);
        // Clearing the only flag removes the whole record rather than storing all flags off.
        assertNull(savedSettings());

        // This re-favourites the package so that reopening proves the checkbox is filled from
        // storage.
        tap(favourite);
        favourite = open().findViewById(R.id.package_checkbox_favorite);
        assertTrue(favourite.isChecked());
        tap(favourite);
        assertNull(savedSettings());
    }

    @Test
    public void saveThatFailsForAPackageWithoutRecordLeavesLaterSavesWorking() {
        // This package is installed but has no stored record, so saving its favourite fails.
        cloud.install("com.example.unlisted");
        tap(open("com.example.unlisted").findViewById(R.id.package_checkbox_favorite));

        // A later save for a package that does have a record must still succeed after that
        // failure.
        tap(open().findViewById(R.id.package_checkbox_favorite));
        assertTrue(savedSettings().isFavorite());
    }

    @Test
    public void reportWithoutReasonIsSentWithReasonNone() throws Exception {
        // The report dialog is confirmed without choosing a reason. Idling the main looper runs
        // any work the button posted before the results are read.
        open().findViewById(R.id.app_details_button_reportas).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The report is kept as JSON under KEY_JSON_BLOATWARE; the unset reason is stored as
        // "None" and the type as "Yes Bloatware".
        JSONObject report = new JSONObject(AppController.getPrefString(context, "KEY_JSON_BLOATWARE"));
        assertEquals(PKG, report.getString("bloatpackagename"));
        assertEquals("Yes Bloatware", report.getString("bloattype"));
        assertEquals("None", report.getString("bloatreason"));
        // Sending the report means starting LoginServiceBloatware next.
        assertEquals(LoginServiceBloatware.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}

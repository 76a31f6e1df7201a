/*
 * Checks the home-screen widget end to end. setUp logs the user in, takes the Knox manager from
 * CloudTestSupport, installs two packages and stores a settings row for each in the default Realm,
 * with the widget flag set only on FLAGGED. The test binds widget id 7 to SimpleWidgetProvider and
 * runs the configure screen for that id. It then presses the widget's action button twice, idling
 * the main looper after each press. The first press is expected to disable only the flagged
 * package and record disabled; the second is expected to enable it again.
 */
package ixdetec.tabs.com.iotapplication.cloud.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.safetytools.plugin.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.net.CloudTestSupport;
import app.data.PageEntryCopy;
import app.data.PageEntryRow;
import io.realm.Realm;
import ixdetec.tabs.com.iotapplication.cloud.activity.ExampleAppWidgetConfigure;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.startup.KnoxPolicyManager;

@RunWith(RobolectricTestRunner.class)
public class SimpleWidgetProviderTest {

    private static final String FLAGGED = "com.example.flagged";
    private static final String OTHER = "com.example.other";
    @Rule
    public final CloudTestSupport cloud = new CloudTestSupport();
    private final Context context = cloud.app;
    private KnoxPolicyManager policy;

    @Before
    public void setUp() {
        AppController.setPrefBoolean(context, "is_logged_in", true);
        policy = cloud.knox();
        Realm realm = Realm.getDefaultInstance();
        // Realm writes such as copyToRealmOrUpdate must run inside a write transaction; both rows
        // go into one transaction and become visible together at commit.
        realm.beginTransaction();
        for (String name : new String[]{FLAGGED, OTHER}) {
            cloud.install(name);
            PageEntryRow row = new PageEntryRow();
            row.setPackageName(name);
            PageEntryCopy settings = new PageEntryCopy(row);
            settings.setWidget(name.equals(FLAGGED));
            realm.copyToRealmOrUpdate(settings);
        }
        realm.commitTransaction();
    }

    @Test
    public void widgetAddedThroughItsConfigureScreenTogglesTheFlaggedPackages() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = 7;
        widgets.bindAppWidgetId(id, new ComponentName(context, SimpleWidgetProvider.class));
        // The id travels under the appWidgetId extra, the same key as
        // AppWidgetManager.EXTRA_APPWIDGET_ID. The configure screen is expected to put the
        // widget's views in place for getViewFor.
        Robolectric.buildActivity(ExampleAppWidgetConfigure.class, new Intent().putExtra("appWidgetId", id)).setup();

        widgets.getViewFor(id).findViewById(R.id.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(policy.isAppEnabled(FLAGGED));
        assertTrue(policy.isAppEnabled(OTHER));
        assertEquals("disabled", AppController.getPrefString(context, "widgetstatus"));

        widgets.getViewFor(id).findViewById(R.id.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(policy.isAppEnabled(FLAGGED));
        assertEquals("enabled", AppController.getPrefString(context, "widgetstatus"));
    }
}

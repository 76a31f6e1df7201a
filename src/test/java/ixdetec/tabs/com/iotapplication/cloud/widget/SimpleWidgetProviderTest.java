package ixdetec.tabs.com.iotapplication.cloud.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.safetytools.plugin.R;
import com.samsung.android.knox.license.DeviceLicenseForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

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
    private Context context;
    private KnoxPolicyManager policy;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppController.setPrefBoolean(context, "is_logged_in", true);
        DeviceLicenseForTests.setActive(true);
        policy = KnoxPolicyManager.getInstance(context);
        Realm.init(context);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        for (String name : new String[]{FLAGGED, OTHER}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(context.getPackageManager()).installPackage(info);
            PageEntryRow row = new PageEntryRow();
            row.assignCacheKey(name);
            PageEntryCopy settings = new PageEntryCopy(row);
            settings.setExpired(name.equals(FLAGGED));
            realm.copyToRealmOrUpdate(settings);
        }
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        policy.enableApp(FLAGGED);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        DeviceLicenseForTests.setActive(false);
    }

    @Test
    public void widgetAddedThroughItsConfigureScreenTogglesTheFlaggedPackages() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = 7;
        widgets.bindAppWidgetId(id, new ComponentName(context, SimpleWidgetProvider.class));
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

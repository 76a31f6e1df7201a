package ixdetec.tabs.com.iotapplication.cloud.activity;

import static app.net.CloudTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.safetytools.plugin.R;
import com.samsung.android.knox.license.DeviceLicenseForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.net.CloudTestSupport;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;

/**
 * Shared set-up of the main-screen tests: logged in, device licence active, an empty store, the
 * backend stand-in on this machine, and helpers that drive the real screens.
 */
public abstract class MainScreenTestBase {
    @Rule
    public final CloudTestSupport cloud = new CloudTestSupport();
    protected final Context context = cloud.app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUpMainScreen() throws Exception {
        DeviceLicenseForTests.setActive(true);
        AppController.setPrefBoolean(context, "is_logged_in", true);
    }

    @After
    public void tearDownMainScreen() throws Exception {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed
            }
        }
    }

    /** Installs a user package labelled label; tweak adds what a filter looks for. */
    protected PackageInfo install(String pkg, String label, Consumer<PackageInfo> tweak) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        if (tweak != null) {
            tweak.accept(info);
        }
        cloud.install(info);
        // every package on a device has an icon; Robolectric's package manager has one only when given
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg,
                new BitmapDrawable(context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        return info;
    }

    /** Starts the activity, remembering it so it is destroyed after the test. */
    protected <T extends Activity> T start(ActivityController<T> controller) {
        started.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Starts MainActivity and waits for its first package sync. */
    protected MainActivity startMain() {
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        awaitSync();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the package sync MainActivity runs has written the store and rebuilt the list. */
    protected void awaitSync() {
        waitFor(() -> AppController.getPrefBoolean(context, "database_initialised_v1"));
        idle();
    }

    /** Picks an entry of the toolbar's overflow menu. */
    protected static void pickMenu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps the drawer row at position, as a finger would. */
    protected static void tapDrawerRow(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.drawerList);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 3000);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + 5;
        float y = row.getTop() + 5;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The package names of the rows the current list shows, in order. */
    protected static List<String> shownPackages(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            shown.add(((TextView) holder.itemView.findViewById(R.id.package_name)).getText().toString());
        }
        return shown;
    }

    /** Taps the row of pkg in the current list, as a finger would. */
    protected static void tapRow(Activity activity, String pkg) {
        RecyclerView list = activity.findViewById(R.id.rv_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        int position = shownPackages(activity).indexOf(pkg);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
        idle();
    }

    /** Types text into the toolbar's search box of the current list. */
    protected static void search(Activity activity, String text) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        idle();
    }

    /** Picks an entry of the bottom bar. */
    protected static void pickBottom(Activity activity, int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        idle();
    }
}

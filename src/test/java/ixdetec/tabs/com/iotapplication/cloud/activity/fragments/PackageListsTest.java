/*
 * Runs the package lists of MainActivity. Packages are installed that each carry a single trait:
 * bloatware name, boot permission, dangerous permission, suspicious permission, large heap or
 * native library. The tests check that each list shows the matching package and never PLAIN.
 * Search narrows within the current list. The detail screen is opened from a row, and the choices
 * made there shape the favourite, disabled and same-signature lists. openDetail starts the detail
 * activity from the intent the row tap issued and registers it for teardown.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.safetytools.plugin.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ixdetec.tabs.com.iotapplication.cloud.activity.MainActivity;
import ixdetec.tabs.com.iotapplication.cloud.activity.MainScreenTestBase;
import ixdetec.tabs.com.iotapplication.cloud.app.AppController;
import ixdetec.tabs.com.iotapplication.cloud.detailview.PackageDetailDialogActivity;

@RunWith(RobolectricTestRunner.class)
public class PackageListsTest extends MainScreenTestBase {
    private static final String PLAIN = "com.example.plain";
    private static final String BLOAT = "tv.peel.app";
    private static final String BOOT = "com.example.boot";
    private static final String DANGEROUS = "com.example.danger";
    private static final String SUSPICIOUS = "com.example.suspicious";
    private static final String LARGE_HEAP = "com.example.heap";
    private static final String NATIVE = "com.example.nativelib";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachListShowsWhatItsFilterMatchesAndSearchNarrowsIt() throws Exception {
        PermissionInfo secret = new PermissionInfo();
        secret.name = "com.example.permission.SECRETS";
        secret.packageName = DANGEROUS;
        secret.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        // Registers the permission as dangerous, so a package requesting it has a dangerous
        // permission.
        shadowOf(context.getPackageManager()).addPermissionInfo(secret);
        File libs = tmp.newFolder();
        // The native library filter is given a directory that holds one .so file.
        assertTrue(new File(libs, "libengine.so").createNewFile());
        install(PLAIN, "Plain", null);
        install(BLOAT, "Peel", null);
        install(BOOT, "Boot", info -> info.requestedPermissions = new String[]{"android.permission.RECEIVE_BOOT_COMPLETED"});
        install(DANGEROUS, "Danger", info -> info.requestedPermissions = new String[]{secret.name});
        install(SUSPICIOUS, "Suspicious", info -> info.requestedPermissions = new String[]{"android.permission.REBOOT"});
        install(LARGE_HEAP, "Heap", info -> info.applicationInfo.flags |= ApplicationInfo.FLAG_LARGE_HEAP);
        // PLAIN gets no tweak, so it has none of the traits the lists filter on.
        install(NATIVE, "Native", info -> info.applicationInfo.nativeLibraryDir = libs.getPath());
        MainActivity main = startMain();

        tapDrawerRow(main, 3);
        assertShows(main, BLOAT);
        int[] menus = {R.id.menu_show_startonboot_installed, R.id.menu_show_showdangerous, R.id.showsuspicious,
                R.id.menu_show_largheap, R.id.menu_show_apps_native_libs};
        // Parallel to menus: entry i of menus must show matches[i]. For example, i = 0 picks the
        // start-on-boot list and expects BOOT.
        String[] matches = {BOOT, DANGEROUS, SUSPICIOUS, LARGE_HEAP, NATIVE};
        for (int i = 0; i < menus.length; i++) {
            pickMenu(main, menus[i]);
            assertShows(main, matches[i]);
        }
        search(main, "com.example");
        // Every test package begins with "com.example", yet only NATIVE shows, because the search
        // filters the native list that is currently shown.
        assertEquals(Collections.singletonList(NATIVE), shownPackages(main));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).collapseActionView();
        idle();
        // Collapsing the search leaves the native filter in place.
        assertEquals(Collections.singletonList(NATIVE), shownPackages(main));

        pickBottom(main, R.id.action_allpackages);
        search(main, "peel");
        // On the all-packages list only the bloatware package matches "peel".
        assertEquals(Collections.singletonList(BLOAT), shownPackages(main));
    }

    @Test
    public void rowOpensDetailWhoseSignatureButtonListsPackagesWithTheSameCertificate() {
        Signature ours = new Signature("0a0b0c0d");
        install("com.example.first", "First", info -> info.signatures = new Signature[]{ours});
        install("com.example.second", "Second", info -> info.signatures = new Signature[]{ours});
        // The two first packages share a certificate; PLAIN has a different one and must not
        // appear with them.
        install(PLAIN, "Plain", info -> info.signatures = new Signature[]{new Signature("01020304")});
        AppController.setPrefBoolean(context, "notshow_signature", true);
        MainActivity main = startMain();

        Activity detail = openDetail(main, "com.example.first");
        detail.findViewById(R.id.app_details_signature).performClick();
        idle();

        List<String> shown = shownPackages(main);
        // After the signature button, the main list shows the packages that share first's
        // certificate.
        assertTrue(shown.containsAll(Arrays.asList("com.example.first", "com.example.second")));
        assertFalse(shown.contains(PLAIN));
    }

    @Test
    public void favouriteAndDisabledListsShowWhatTheDetailScreenSet() {
        install("com.example.notes", "Notes", null);
        install("com.example.camera", "Camera", null);
        MainActivity main = startMain();
        tap(openDetail(main, "com.example.notes").findViewById(R.id.package_checkbox_favorite));
        tap(openDetail(main, "com.example.camera").findViewById(R.id.package_checkbox_disable));

        pickBottom(main, R.id.action_favorites);
        // Rebuilding the view makes the list reload, so it shows what the detail screens stored.
        recreateListView(main);
        assertEquals(Collections.singletonList("com.example.notes"), shownPackages(main));
        search(main, "cam");
        // Camera is not a favourite, so searching for it within favourites shows nothing.
        assertTrue(shownPackages(main).isEmpty());

        pickBottom(main, R.id.action_disabled);
        recreateListView(main);
        assertEquals(Collections.singletonList("com.example.camera"), shownPackages(main));
        search(main, "notes");
        assertTrue(shownPackages(main).isEmpty());
    }

    private static void assertShows(Activity main, String pkg) {
        List<String> shown = shownPackages(main);
        assertTrue(pkg + " missing from " + shown, shown.contains(pkg));
        // PLAIN matches no filter, so finding it would mean a list ignored its filter.
        assertFalse(shown.contains(PLAIN));
    }

    /** Destroys the shown list's view and creates it again, the fragment kept (as on the back stack). */
    private static void recreateListView(MainActivity main) {
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment list = fragments.findFragmentById(R.id.container_body);
        fragments.beginTransaction().detach(list).commitNow();
        // Detaching and then attaching with commitNow destroys and recreates the fragment's view
        // synchronously while keeping the fragment.
        fragments.beginTransaction().attach(list).commitNow();
        idle();
    }

    /** Taps the package's row in the current list and starts the detail screen it asks for. */
    private Activity openDetail(MainActivity main, String pkg) {
        tapRow(main, pkg);
        // The row tap only records the started intent, so the detail activity is built here from
        // that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageDetailDialogActivity.class.getName(), intent.getComponent().getClassName());
        // Going through start means the detail activity is destroyed after the test along with the
        // others.
        return start(Robolectric.buildActivity(PackageDetailDialogActivity.class, intent));
    }

    /** A user's tap: pressed, then clicked. */
    private static void tap(View view) {
        // The view is set pressed before the click, the state a real touch leaves it in.
        view.setPressed(true);
        view.performClick();
        idle();
    }
}

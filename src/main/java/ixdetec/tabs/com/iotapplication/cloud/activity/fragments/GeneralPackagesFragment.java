/*
 * Shows one list of app records stored in Realm, chosen by a command string passed in through
 * newInstance arguments. onCreateView reads that command, opens Realm, queries PageEntryRow rows
 * sorted by the field and order stored in shared preferences, and for some commands narrows the
 * rows by asking PackageManager about each package (large-heap flag, native library files,
 * requested permissions, signing certificate). The rows go into an AppListAdapter attached to the
 * RecyclerView. A local broadcast rebuilds the same list through an identical switch, and a
 * package broadcast only redraws the current adapter. The search view filters the adapter's rows
 * by substring. Realm opens in onCreateView and closes in onDestroyView, and both receivers are
 * registered only between onResume and onPause, which fall inside that span.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.packagetools.app.core.shared.adapter.AppListAdapter;
import app.data.PageEntryRow;
import allowlist.AospPermissions;
import allowlist.SensitivePermissions;
import ixdetec.tabs.com.iotapplication.cloud.utils.PackageUtils;

import com.safetytools.plugin.R;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GeneralPackagesFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Command keys. Each one selects a list, built once in onCreateView and again in listReceiver.
     * newInstance stores one of them under ARG_COMMAND.
     */
    private static final String COMMAND_LIST_INSTALLED = "command_list_installed";
    private static final String COMMAND_LIST_SYSTEM = "command_list_system";
    private static final String COMMAND_LIST_BLOATWARE = "command_list_bloatware";
    private static final String COMMAND_LIST_ALL_PACKAGES = "command_list_all_packages";
    private static final String COMMAND_LIST_NATIVE_LIBS = "command_list_native_libs";
    private static final String COMMAND_LIST_SUSPICIOUS_APPS = "command_list_suspicious_apps";
    private static final String COMMAND_LIST_DANGEROUS_APP = "command_list_dangerous_app";
    private static final String COMMAND_LIST_OUTSIDE_PLAY = "command_list_outside_play";
    private static final String COMMAND_LIST_STARTUP_INSTALLED = "command_list_startup_installed";
    private static final String COMMAND_LIST_STARTUP_ALL = "command_list_startup_all";
    private static final String COMMAND_LIST_MATCH_ALL_CERTIFICATE = "command_list_match_all_certificate";
    private static final String COMMAND_LIST_LARGE_HEAP = "command_list_large_heap";
    /**
     * Bundle keys under which newInstance stores the command and its value. readArguments reads
     * them back under the same keys.
     */
    private static final String ARG_COMMAND = "command_type";
    private static final String ARG_VALUE = "command_value";
    /**
     * Replaced each time a list is built. Search, menu collapse and refreshAdapter all act on
     * whichever adapter is current.
     */
    private AppListAdapter adapter;
    RecyclerView recyclerView;
    /**
     * The last query result. Unfiltered lists pass it straight to the adapter. Filtered lists copy
     * the matching rows into a new ArrayList and pass that instead.
     */
    private RealmResults<PageEntryRow> results;
    /**
     * Must be non-null by the time onCreateView runs, because a switch on a null String throws
     * NullPointerException.
     */
    private String commandType;
    /**
     * Read only by the certificate-matching list. Other commands may leave it null.
     */
    private String commandValue;
    // Opened with the view, whose lists show its results, and closed with it.
    private Realm realm;


    /**
     * Registered in onResume for the package notify action. It re-runs no query and only asks the
     * current adapter to redraw the rows it already holds.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Has no effect until a list has been built, because refreshAdapter skips a null
            // adapter.
            refreshAdapter();
        }
    };



    /**
     * Registered in onResume for local broadcasts only. It rebuilds the list for the current
     * commandType from scratch, using the sort preferences as they are now, and replaces both
     * results and adapter. Its switch mirrors the one in onCreateView, so any change to a list
     * rule must be made in both places.
     */
    private BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("General Package","onReceive: ");
            // With an empty or null commandType nothing is rebuilt. With an unknown command no
            // case matches, and the previous adapter is set on the view again.
            if(!TextUtils.isEmpty(commandType)){
                Log.e("General Package","onReceive: "+commandType);
                // One counter is shared by every filtering loop below. Each loop resets it to 0
                // before use.
                int i;
                switch (commandType){
                    case COMMAND_LIST_ALL_PACKAGES:
                        // Every stored row is listed, with no appType filter. Only the sort is
                        // applied.
                        RealmQuery<PageEntryRow> realmQueryAll = realm.where(PageEntryRow.class);
                        realmQueryAll.sort(getSortField(), getSortOrder());
                        results = realmQueryAll.findAll();
                        // load() makes the results ready before the loops and the adapter read
                        // them.
                        results.load();
                        adapter = new AppListAdapter(results, getContext());
                        break;
                    case COMMAND_LIST_LARGE_HEAP:
                        RealmQuery<PageEntryRow> realmQueryForLargeHeap = realm.where(PageEntryRow.class);
                        // This filter (outside Play or from Play) is repeated in most cases and in
                        // onCreateView. Without or() the two equalTo calls would be ANDed and no
                        // row could match both values.
                        realmQueryForLargeHeap.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                        realmQueryForLargeHeap.or();
                        realmQueryForLargeHeap.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                        realmQueryForLargeHeap.sort(getSortField(), getSortOrder());
                        results = realmQueryForLargeHeap.findAll();
                        results.load();

                        // A row is kept when PackageManager reports FLAG_LARGE_HEAP for its
                        // package. If the package is no longer installed, getApplicationInfo
                        // throws. The catch then drops that row alone and the loop moves on to the
                        // next index.
                        List<PageEntryRow> largeHeap = new ArrayList<>();
                        for (i = 0; i < results.size(); i++) {
                            try {
                                // The row is fetched again and checked a second time before use. A
                                // null row is simply skipped.
                                if (results.get(i) != null) {
                                    PageEntryRow pageEntryRow = results.get(i);
                                    if (pageEntryRow != null) {
                                        ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(results.get(i).getPackageName(), 0);
                                        if (isLargeHeap(applicationInfo)) {
                                            largeHeap.add(pageEntryRow);
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        // The adapter receives the filtered copy, so later searches run over these
                        // rows and not over results.
                        adapter = new AppListAdapter(largeHeap, getContext());
                        break;
                    case COMMAND_LIST_MATCH_ALL_CERTIFICATE:
                        // No appType filter is applied, so every stored row, system apps included,
                        // is compared against the certificate value.
                        RealmQuery<PageEntryRow> realmQueryForAllCertificate = realm.where(PageEntryRow.class);
                        realmQueryForAllCertificate.sort(getSortField(), getSortOrder());
                        results = realmQueryForAllCertificate.findAll();
                        results.load();
                        List<PageEntryRow> matchAllCertificate = new ArrayList<>();
                        for (i = 0; i < results.size(); i++) {
                            try {
                                if (results.get(i) != null) {
                                    PageEntryRow pageEntryRow = results.get(i);
                                    if (pageEntryRow != null) {
                                        // Rows are kept when commandValue equals the certificate
                                        // PackageUtils returns for the package. contentEquals
                                        // matches exact characters only, case included, and a null
                                        // commandValue throws and drops the row.
                                        if (commandValue.contentEquals(ixdetec.tabs.com.iotapplication.cloud.utils.PackageUtils.getPackageCertificate(pageEntryRow.getPackageName(), getContext()))) {
                                            matchAllCertificate.add(pageEntryRow);
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        // If no package matches, the adapter gets an empty list and the screen
                        // shows no rows.
                        adapter = new AppListAdapter(matchAllCertificate, getContext());
                        break;
                    case COMMAND_LIST_INSTALLED:
                        // Lists only apps that are outside Play or from Play. No per-package check
                        // follows, so the adapter gets the live results.
                        RealmQuery<PageEntryRow> realmQueryInstalled =
                                realm.where(PageEntryRow.class);
                        realmQueryInstalled.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                        realmQueryInstalled.or();
                        realmQueryInstalled.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                        realmQueryInstalled.sort(getSortField(), getSortOrder());
                        results = realmQueryInstalled.findAll();
                        results.load();
                        adapter = new AppListAdapter(results, getContext());
                        break;
                    case COMMAND_LIST_SYSTEM:
                        RealmQuery<PageEntryRow> realmQueryForSystem =
                                realm.where(PageEntryRow.class);
                        // Only rows flagged as system apps are listed. This set is disjoint from
                        // the outside-Play or from-Play filter used by the installed lists.
                        realmQueryForSystem.equalTo("appType", PackageUtils.FLAG_SYSTEM);
                        realmQueryForSystem.sort(getSortField(), getSortOrder());
                        results = realmQueryForSystem.findAll();
                        results.load();
                        adapter = new AppListAdapter(results, getContext());
                        break;
                    case COMMAND_LIST_NATIVE_LIBS:
                        RealmQuery<PageEntryRow> realmQueryNativeLib = realm.where(PageEntryRow.class);
                        realmQueryNativeLib.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                        realmQueryNativeLib.or();
                        realmQueryNativeLib.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                        realmQueryNativeLib.sort(getSortField(), getSortOrder());
                        results = realmQueryNativeLib.findAll();
                        results.load();

                        // A row is kept when its nativeLibraryDir lists at least one entry. For
                        // example, a directory holding two files gives libs.length 2 and the row
                        // is kept. File.list returns null when the path is missing or is not a
                        // directory, and both null and an empty array drop the row.
                        List<PageEntryRow> appUsingNativeLib = new ArrayList<>();
                        for (i = 0; i < results.size(); i++) {
                            try {
                                if (results.get(i) != null) {
                                    PageEntryRow pageEntryRow = results.get(i);
                                    if (pageEntryRow != null) {

                                        ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(results.get(i).getPackageName(), 0);
                                        if (applicationInfo != null) {
                                            // A null nativeLibraryDir makes new File(null) throw
                                            // NullPointerException. The catch then drops the row.
                                            String[] libs = new File(applicationInfo.nativeLibraryDir).list();
                                            if (libs != null && libs.length > 0) {
                                                appUsingNativeLib.add(pageEntryRow);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        adapter = new AppListAdapter(appUsingNativeLib, getContext());
                        break;
                    case COMMAND_LIST_SUSPICIOUS_APPS:
                        RealmQuery<PageEntryRow> realmQuerySuspiciousApps = realm.where(PageEntryRow.class);
                        realmQuerySuspiciousApps.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                        realmQuerySuspiciousApps.or();
                        realmQuerySuspiciousApps.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                        realmQuerySuspiciousApps.sort(getSortField(), getSortOrder());
                        results = realmQuerySuspiciousApps.findAll();
                        results.load();
                        // A row is kept once any of its requested permissions passes
                        // SensitivePermissions.isSensitive. The break stops the scan at the first
                        // hit, so a row is added at most once.
                        List<PageEntryRow> appSuspicious = new ArrayList<>();
                        for (i = 0; i < results.size(); i++) {
                            try {
                                if (results.get(i) != null) {
                                    PageEntryRow pageEntryRow = results.get(i);
                                    if (pageEntryRow != null) {
                                        // requestedPermissions is null for a package that requests
                                        // no permissions, so the loop below is skipped and the row
                                        // is not added.
                                        String[] usesPermission = getContext().getPackageManager().getPackageInfo(pageEntryRow.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                                        if (usesPermission != null) {
                                            for (String s : usesPermission) {
                                                if (SensitivePermissions.isSensitive(s)) {
                                                    appSuspicious.add(pageEntryRow);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        adapter = new AppListAdapter(appSuspicious, getContext());
                        break;
                    case COMMAND_LIST_DANGEROUS_APP:
                        RealmQuery<PageEntryRow> realmQueryDangerousApps = realm.where(PageEntryRow.class);
                        realmQueryDangerousApps.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                        realmQueryDangerousApps.or();
                        realmQueryDangerousApps.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                        realmQueryDangerousApps.sort(getSortField(), getSortOrder());
                        results = realmQueryDangerousApps.findAll();
                        results.load();
                        // A row is kept when it requests at least one permission that is not in
                        // the AOSP list and whose base protection level is dangerous.
                        List<PageEntryRow> dangerousApps = new ArrayList<>();
                        for (i = 0; i < results.size(); i++) {
                            try {
                                if (results.get(i) != null) {
                                    PageEntryRow pageEntryRow = results.get(i);
                                    // Declared outside the permission loop and reassigned for each
                                    // permission. A failed lookup continues before pi is read, so
                                    // a stale value is never tested.
                                    PermissionInfo pi = null;
                                    if (pageEntryRow != null) {
                                        String[] usesPermission = getContext().getPackageManager().getPackageInfo(pageEntryRow.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                                        if (usesPermission != null) {
                                            for (String s : usesPermission) {
                                                try {
                                                    // getPermissionInfo throws for a permission not
                                                    // defined on this device. The continue skips only
                                                    // that permission, and the outer catch is not
                                                    // reached.
                                                    pi = getContext().getPackageManager().getPermissionInfo(s, PackageManager.GET_META_DATA);
                                                } catch (Exception ex) {
                                                    continue;
                                                }
                                                // Permissions in the AOSP list are excluded first.
                                                // Only the remaining ones whose base protection
                                                // level is PROTECTION_DANGEROUS mark the app; the
                                                // flag bits above the base are masked off.
                                                if (!AospPermissions.isAospPermission(s)) {
                                                    // Worked example: a protectionLevel of 0x11 masked
                                                    // with PROTECTION_MASK_BASE (0xf) gives 1, which is
                                                    // PROTECTION_DANGEROUS, so the app is added. A level
                                                    // of 0x12 gives 2 and is not counted.
                                                    if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                                                        dangerousApps.add(pageEntryRow);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        adapter = new AppListAdapter(dangerousApps, getContext());
                        break;
                    case COMMAND_LIST_BLOATWARE:
                        RealmQuery<PageEntryRow> realmQueryBloatware = realm.where(PageEntryRow.class);
                        // The only filter here is an appCategory equal to 100, applied across
                        // every appType.
                        realmQueryBloatware.equalTo("appCategory", 100);
                        realmQueryBloatware.sort(getSortField(), getSortOrder());
                        results = realmQueryBloatware.findAll();
                        results.load();
                        adapter = new AppListAdapter(results, getContext());
                        break;
                    case COMMAND_LIST_STARTUP_INSTALLED:
                        RealmQuery<PageEntryRow> realmQueryForStartUp =
                                realm.where(PageEntryRow.class);
                        // A row is kept when the app requests RECEIVE_BOOT_COMPLETED.
                        // contentEquals needs the exact permission string, case included.
                        realmQueryForStartUp.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                        realmQueryForStartUp.or();
                        realmQueryForStartUp.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                        realmQueryForStartUp.sort(getSortField(), getSortOrder());
                        results = realmQueryForStartUp.findAll();
                        results.load();
                        List<PageEntryRow> startupApp = new ArrayList<>();
                        for (i = 0; i < results.size(); i++) {
                            try {
                                if (results.get(i) != null) {
                                    PageEntryRow pageEntryRow = results.get(i);
                                    if (pageEntryRow != null) {
                                        String packageName = pageEntryRow.getPackageName();
                                        // Only packages that are outside Play or from Play reach
                                        // this point, because of the query above.
                                        String[] usesPermission = getContext().getPackageManager().
                                                getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                                        if (usesPermission != null) {
                                            for (String string : usesPermission) {
                                                if (string.contentEquals("android.permission.RECEIVE_BOOT_COMPLETED")) {
                                                    startupApp.add(pageEntryRow);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        adapter = new AppListAdapter(startupApp, getContext());
                        break;
                    case COMMAND_LIST_STARTUP_ALL:
                        // Uses the same boot-permission check as the installed case, but over
                        // every stored row, system apps included.
                        RealmQuery<PageEntryRow> realmQueryStartupAll =
                                realm.where(PageEntryRow.class);
                        realmQueryStartupAll.sort(getSortField(), getSortOrder());
                        results = realmQueryStartupAll.findAll();
                        results.load();
                        List<PageEntryRow> startupApps = new ArrayList<>();
                        for (i = 0; i < results.size(); i++) {
                            try {
                                if (results.get(i) != null) {
                                    PageEntryRow pageEntryRow = results.get(i);
                                    if (pageEntryRow != null) {
                                        String packageName = pageEntryRow.getPackageName();
                                        String[] permissions = getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                                        if (permissions != null) {
                                            for (String string : permissions) {
                                                // The break after the first match keeps each app
                                                // from being added twice, even if it lists the
                                                // permission more than once.
                                                if (string.contentEquals("android.permission.RECEIVE_BOOT_COMPLETED")) {
                                                    startupApps.add(pageEntryRow);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        adapter = new AppListAdapter(startupApps, getContext());
                        break;
                    case COMMAND_LIST_OUTSIDE_PLAY:
                        RealmQuery<PageEntryRow> realmQueryOutsidePlay =
                                realm.where(PageEntryRow.class);
                        // Only outside-Play apps are included here, a narrower set than the filter
                        // used by the installed lists.
                        realmQueryOutsidePlay.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                        realmQueryOutsidePlay.sort(getSortField(), getSortOrder());
                        results = realmQueryOutsidePlay.findAll();
                        results.load();
                        adapter = new AppListAdapter(results, getContext());
                        break;
                }
                // The adapter is attached only when a view exists. The layout manager set in
                // onCreateView is kept.
                if(recyclerView != null)
                    recyclerView.setAdapter(adapter);
            }
        }
    };

    /**
     * Matching ignores case. The query and both fields are lowercased, and a row matches if the
     * query is a substring of either its package name or its label. For example "Cam" matches a package
     * name "com.example.camera". An empty query keeps every row. A null package name or label throws, as
     * does a null list.
     */
    private List<PageEntryRow> filterByQuery(List<PageEntryRow> entryRows, String query) {
        query = query.toLowerCase();
        List<PageEntryRow> filteredEntries = new ArrayList<>();
        for (PageEntryRow entryRow : entryRows) {
            String packageName = entryRow.getPackageName().toLowerCase();
            String packageLabel = entryRow.getPackageLabel().toLowerCase();
            if (packageName.contains(query) || packageLabel.contains(query))
                filteredEntries.add(entryRow);
        }
        return filteredEntries;
    }

    /**
     * Returns false for a null ApplicationInfo. Otherwise it tests only the FLAG_LARGE_HEAP bit
     * and ignores every other flag.
     */
    private static boolean isLargeHeap(ApplicationInfo applicationInfo) {
        return applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    /**
     * Both strings are stored as they are, null included. Only the certificate command reads the
     * value.
     */
    public static GeneralPackagesFragment newInstance(String commandType, String commandValue) {
        Bundle args = new Bundle();
        args.putString(ARG_COMMAND, commandType);
        args.putString(ARG_VALUE, commandValue);
        GeneralPackagesFragment fragment = new GeneralPackagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null bundle leaves commandType and commandValue unchanged. A missing key sets the field to
     * null.
     */
    private void readArguments(Bundle arg) {
        if (arg != null) {
            commandType = arg.getString(ARG_COMMAND);
            commandValue = arg.getString(ARG_VALUE);
        }
    }


    /**
     * Each removal pairs with a registration in onResume. Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so these calls must stay
     * balanced with onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        // packageReceiver is created with the fragment and never reassigned, so the null check
        // always passes.
        if (packageReceiver != null) {
            getContext().unregisterReceiver(packageReceiver);
        }
        if (listReceiver != null) {
            // listReceiver was registered through LocalBroadcastManager and must be removed
            // through it, not through the Context.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(listReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // packageReceiver goes on the Context, so it hears broadcasts from outside the app
        // process. listReceiver goes on LocalBroadcastManager, so it hears only broadcasts sent
        // inside this process.
        IntentFilter filter = new IntentFilter("com.ospolice.packagedisablerpro.notify");
        getContext().registerReceiver(packageReceiver, filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(listReceiver, new IntentFilter("GET_LIST_FROM_NOTIFICATION"));
    }

    /**
     * Maps the stored preference string to the PageEntryRow field used for Realm sorting. "0"
     * gives installDate, "1" packageName, "2" packageLabel and "3" versionCode. For example, "3"
     * sorts by versionCode.
     */
    String getSortField() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When the key is unset, the default "packageLabel" matches none of the digit cases and
        // falls through to the else branch, which gives packageLabel.
        String sortBy = sharedPreferences.getString(getString(R.string.key_sort_items), "packageLabel");
        if (sortBy.contentEquals("0")) {
            return "installDate";
        } else if (sortBy.contentEquals("1")) {
            return "packageName";
        } else if (sortBy.contentEquals("2")) {
            return "packageLabel";
        } else if (sortBy.contentEquals("3")) {
            return "versionCode";
        } else {
            return "packageLabel";
        }
    }

    /**
     * "0" gives ascending and "1" descending. Any other stored value, including the default
     * "packageLabel", falls back to ascending.
     */
    Sort getSortOrder() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String sortOrder = sharedPreferences.getString(getString(R.string.key_sort_order), "packageLabel");
        if (sortOrder.contentEquals("0")) {
            return Sort.ASCENDING;
        } else if (sortOrder.contentEquals("1")) {
            return Sort.DESCENDING;
        } else {
            return Sort.ASCENDING;
        }
    }

    /**
     * Redraws the current rows without querying Realm again. It does nothing until some list has
     * been built.
     */
    public void refreshAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The filter runs over the rows the list was built with. A null adapter throws here.
        List<PageEntryRow> filteredPackageRecords = filterByQuery(adapter.getListRows(), query);
        // Replaces the rows on screen with the filtered subset. An empty query keeps every row.
        adapter.updateItems(filteredPackageRecords);
        // Returning true marks the text change as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves handling of this callback's text to the default behaviour.
        // Filtering happens only in onQueryTextChange.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This callback runs only because onCreateView calls setHasOptionsMenu(true). The search
        // item's action view must be an androidx SearchView for the cast to succeed.
        inflater.inflate(R.menu.menu_main, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The fragment itself receives the query callbacks, so typing calls onQueryTextChange
        // above.
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search restores the rows the list was built with, undoing any
                // search filter.
                adapter.updateItems(adapter.getListRows());
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search item expand. Returning false would keep it
                // collapsed.
                return true;
            }
        });
    }

    // Ignores any exception thrown while laying out children
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        /**
         * Passes only the context to LinearLayoutManager, so it keeps the default vertical
         * orientation.
         */
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State
                state) {
            try {
                // Catching Exception does not catch Error, so an Error raised during layout still
                // propagates.
                super.onLayoutChildren(recycler, state);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the list once, when the view is created. The switch below mirrors the one in
     * listReceiver, so the two must change together.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int i;
        View view = inflater.inflate(R.layout.fragment_general, container, false);
        // Without this call onCreateOptionsMenu is never invoked and search is unavailable.
        setHasOptionsMenu(true);
        // The arguments must be read before the switch, which depends on commandType.
        readArguments(getArguments());
        recyclerView = view.findViewById(R.id.rv_recycler_view);

        // Tells RecyclerView that its own size does not change with the adapter contents, so
        // content changes do not trigger a full relayout of the view.
        recyclerView.setHasFixedSize(true);

        // Realm.init must run before getDefaultInstance, which needs the initialised default
        // configuration.
        Realm.init(getContext());
        // This instance is closed in onDestroyView. Every query in this fragment, the receiver's
        // included, goes through it.
        realm = Realm.getDefaultInstance();
        // An unknown command matches no case and leaves adapter null the first time. The list then
        // shows nothing, and searching or collapsing search would throw.
        switch (commandType) {
            case COMMAND_LIST_ALL_PACKAGES:
                RealmQuery<PageEntryRow> realmQueryAll = realm.where(PageEntryRow.class);
                realmQueryAll.sort(getSortField(), getSortOrder());
                results = realmQueryAll.findAll();
                results.load();
                adapter = new AppListAdapter(results, getContext());
                break;
            case COMMAND_LIST_LARGE_HEAP:
                RealmQuery<PageEntryRow> realmQueryForLargeHeap = realm.where(PageEntryRow.class);
                realmQueryForLargeHeap.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                realmQueryForLargeHeap.or();
                realmQueryForLargeHeap.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                realmQueryForLargeHeap.sort(getSortField(), getSortOrder());
                results = realmQueryForLargeHeap.findAll();
                results.load();

                List<PageEntryRow> largeHeap = new ArrayList<>();
                for (i = 0; i < results.size(); i++) {
                    try {
                        if (results.get(i) != null) {
                            PageEntryRow pageEntryRow = results.get(i);
                            if (pageEntryRow != null) {
                                ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(results.get(i).getPackageName(), 0);
                                // Uses the same large-heap rule as in listReceiver, and an
                                // uninstalled package is dropped by the catch.
                                if (isLargeHeap(applicationInfo)) {
                                    largeHeap.add(pageEntryRow);
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                adapter = new AppListAdapter(largeHeap, getContext());
                break;
            case COMMAND_LIST_MATCH_ALL_CERTIFICATE:
                RealmQuery<PageEntryRow> realmQueryForAllCertificate = realm.where(PageEntryRow.class);
                realmQueryForAllCertificate.sort(getSortField(), getSortOrder());
                results = realmQueryForAllCertificate.findAll();
                results.load();
                List<PageEntryRow> matchAllCertificate = new ArrayList<>();
                for (i = 0; i < results.size(); i++) {
                    try {
                        if (results.get(i) != null) {
                            PageEntryRow pageEntryRow = results.get(i);
                            if (pageEntryRow != null) {
                                // Uses the same exact, case-sensitive certificate comparison as in
                                // listReceiver, and a null commandValue drops every row.
                                if (commandValue.contentEquals(ixdetec.tabs.com.iotapplication.cloud.utils.PackageUtils.getPackageCertificate(pageEntryRow.getPackageName(), getContext()))) {
                                    matchAllCertificate.add(pageEntryRow);
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                adapter = new AppListAdapter(matchAllCertificate, getContext());
                break;
            case COMMAND_LIST_INSTALLED:
                RealmQuery<PageEntryRow> realmQueryInstalled =
                        realm.where(PageEntryRow.class);
                realmQueryInstalled.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                realmQueryInstalled.or();
                realmQueryInstalled.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                realmQueryInstalled.sort(getSortField(), getSortOrder());
                results = realmQueryInstalled.findAll();
                results.load();
                adapter = new AppListAdapter(results, getContext());
                break;
            case COMMAND_LIST_SYSTEM:
                RealmQuery<PageEntryRow> realmQueryForSystem =
                        realm.where(PageEntryRow.class);
                realmQueryForSystem.equalTo("appType", PackageUtils.FLAG_SYSTEM);
                realmQueryForSystem.sort(getSortField(), getSortOrder());
                results = realmQueryForSystem.findAll();
                results.load();
                adapter = new AppListAdapter(results, getContext());
                break;
            case COMMAND_LIST_NATIVE_LIBS:
                RealmQuery<PageEntryRow> realmQueryNativeLib = realm.where(PageEntryRow.class);
                realmQueryNativeLib.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                realmQueryNativeLib.or();
                realmQueryNativeLib.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                realmQueryNativeLib.sort(getSortField(), getSortOrder());
                results = realmQueryNativeLib.findAll();
                results.load();

                List<PageEntryRow> appUsingNativeLib = new ArrayList<>();
                for (i = 0; i < results.size(); i++) {
                    try {
                        if (results.get(i) != null) {
                            PageEntryRow pageEntryRow = results.get(i);
                            if (pageEntryRow != null) {

                                ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(results.get(i).getPackageName(), 0);
                                if (applicationInfo != null) {
                                    // A row is kept only if this directory lists at least one
                                    // entry, the same as in listReceiver.
                                    String[] libs = new File(applicationInfo.nativeLibraryDir).list();
                                    if (libs != null && libs.length > 0) {
                                        appUsingNativeLib.add(pageEntryRow);
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                adapter = new AppListAdapter(appUsingNativeLib, getContext());
                break;
            case COMMAND_LIST_SUSPICIOUS_APPS:
                RealmQuery<PageEntryRow> realmQuerySuspiciousApps = realm.where(PageEntryRow.class);
                realmQuerySuspiciousApps.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                realmQuerySuspiciousApps.or();
                realmQuerySuspiciousApps.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                realmQuerySuspiciousApps.sort(getSortField(), getSortOrder());
                results = realmQuerySuspiciousApps.findAll();
                results.load();
                List<PageEntryRow> appSuspicious = new ArrayList<>();
                for (i = 0; i < results.size(); i++) {
                    try {
                        if (results.get(i) != null) {
                            PageEntryRow pageEntryRow = results.get(i);
                            if (pageEntryRow != null) {
                                String[] usesPermission = getContext().getPackageManager().getPackageInfo(pageEntryRow.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                                if (usesPermission != null) {
                                    for (String s : usesPermission) {
                                        // The first sensitive permission marks the app, and the
                                        // break prevents the row from being added twice.
                                        if (SensitivePermissions.isSensitive(s)) {
                                            appSuspicious.add(pageEntryRow);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                adapter = new AppListAdapter(appSuspicious, getContext());
                break;
            case COMMAND_LIST_DANGEROUS_APP:
                RealmQuery<PageEntryRow> realmQueryDangerousApps = realm.where(PageEntryRow.class);
                realmQueryDangerousApps.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                realmQueryDangerousApps.or();
                realmQueryDangerousApps.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                realmQueryDangerousApps.sort(getSortField(), getSortOrder());
                results = realmQueryDangerousApps.findAll();
                results.load();
                List<PageEntryRow> dangerousApps = new ArrayList<>();
                for (i = 0; i < results.size(); i++) {
                    try {
                        if (results.get(i) != null) {
                            PageEntryRow pageEntryRow = results.get(i);
                            PermissionInfo pi = null;
                            if (pageEntryRow != null) {
                                String[] usesPermission = getContext().getPackageManager().getPackageInfo(pageEntryRow.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                                if (usesPermission != null) {
                                    for (String s : usesPermission) {
                                        try {
                                            pi = getContext().getPackageManager().getPermissionInfo(s, PackageManager.GET_META_DATA);
                                        } catch (Exception ex) {
                                            continue;
                                        }
                                        if (!AospPermissions.isAospPermission(s)) {
                                            // Uses the same masked base-level test as in
                                            // listReceiver. Only non-AOSP permissions reach this
                                            // check.
                                            if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                                                dangerousApps.add(pageEntryRow);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                adapter = new AppListAdapter(dangerousApps, getContext());
                break;
            case COMMAND_LIST_BLOATWARE:
                RealmQuery<PageEntryRow> realmQueryBloatware = realm.where(PageEntryRow.class);
                // The only filter is an appCategory equal to 100, the same as in listReceiver.
                realmQueryBloatware.equalTo("appCategory", 100);
                realmQueryBloatware.sort(getSortField(), getSortOrder());
                results = realmQueryBloatware.findAll();
                results.load();
                adapter = new AppListAdapter(results, getContext());
                break;
            case COMMAND_LIST_STARTUP_INSTALLED:
                RealmQuery<PageEntryRow> realmQueryForStartUp =
                        realm.where(PageEntryRow.class);
                realmQueryForStartUp.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                realmQueryForStartUp.or();
                realmQueryForStartUp.equalTo("appType", PackageUtils.FLAG_PLAY_STORE);
                realmQueryForStartUp.sort(getSortField(), getSortOrder());
                results = realmQueryForStartUp.findAll();
                results.load();
                List<PageEntryRow> startupApp = new ArrayList<>();
                for (i = 0; i < results.size(); i++) {
                    try {
                        if (results.get(i) != null) {
                            PageEntryRow pageEntryRow = results.get(i);
                            if (pageEntryRow != null) {
                                String packageName = pageEntryRow.getPackageName();
                                String[] usesPermission = getContext().getPackageManager().
                                        getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                                if (usesPermission != null) {
                                    for (String string : usesPermission) {
                                        // The match must be exact, so the permission string is
                                        // compared character for character.
                                        if (string.contentEquals("android.permission.RECEIVE_BOOT_COMPLETED")) {
                                            startupApp.add(pageEntryRow);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                adapter = new AppListAdapter(startupApp, getContext());
                break;
            case COMMAND_LIST_STARTUP_ALL:
                RealmQuery<PageEntryRow> realmQueryStartupAll =
                        realm.where(PageEntryRow.class);
                realmQueryStartupAll.sort(getSortField(), getSortOrder());
                results = realmQueryStartupAll.findAll();
                results.load();
                List<PageEntryRow> startupApps = new ArrayList<>();
                for (i = 0; i < results.size(); i++) {
                    try {
                        if (results.get(i) != null) {
                            PageEntryRow pageEntryRow = results.get(i);
                            if (pageEntryRow != null) {
                                String packageName = pageEntryRow.getPackageName();
                                String[] permissions = getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                                if (permissions != null) {
                                    for (String string : permissions) {
                                        // Applies the boot-permission check over all stored rows,
                                        // with no appType filter.
                                        if (string.contentEquals("android.permission.RECEIVE_BOOT_COMPLETED")) {
                                            startupApps.add(pageEntryRow);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                adapter = new AppListAdapter(startupApps, getContext());
                break;
            case COMMAND_LIST_OUTSIDE_PLAY:
                RealmQuery<PageEntryRow> realmQueryOutsidePlay =
                        realm.where(PageEntryRow.class);
                // Only outside-Play rows are listed here, the same narrower set as in
                // listReceiver.
                realmQueryOutsidePlay.equalTo("appType", PackageUtils.FLAG_OUTSIDE_PLAY);
                realmQueryOutsidePlay.sort(getSortField(), getSortOrder());
                results = realmQueryOutsidePlay.findAll();
                results.load();
                adapter = new AppListAdapter(results, getContext());
                break;
        }
        // The adapter is attached before the layout manager. RecyclerView lays out its rows once
        // both are present.
        recyclerView.setAdapter(adapter);
        // Uses the subclass above, so exceptions thrown while laying out rows do not propagate.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Results read from a closed Realm can no longer be used, so the current list must not be
        // touched after this point.
        if (realm != null) {
            realm.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the local unregister already done in onPause. Only the local receiver is removed
        // here, while packageReceiver is left to the removal in onPause.
        if (listReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(listReceiver);
        }
    }

    @Override
    public void onDetach() {
        // Adds nothing beyond the superclass behaviour.
        super.onDetach();
    }
}

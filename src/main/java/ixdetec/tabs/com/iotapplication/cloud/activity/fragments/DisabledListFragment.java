/*
 * Builds and shows a searchable list of stored PageEntryRow entries that DeviceStatus reports as
 * not enabled. onCreateView opens a Realm, queries every PageEntryRow sorted by the field and
 * order chosen in shared preferences, keeps the disabled ones in packages and binds them to an
 * AppListAdapter. The search view filters packages into the adapter, and collapsing it restores
 * the full list. Two receivers are registered in onResume and removed in onPause: one only redraws
 * the adapter, the other rebuilds the list through the Realm still held open by the view.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.packagetools.app.core.shared.adapter.AppListAdapter;
import app.data.PageEntryRow;
import app.device.policy.DeviceStatus;
import com.safetytools.plugin.R;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists stored entries whose package DeviceStatus does not allow. They are sorted per shared
 * preferences and can be searched by text.
 */
public class DisabledListFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Replaced by listReceiver on each rebuild; search, collapse and refreshReceiver all act on
     * whichever instance is current.
     */
    private AppListAdapter adapter;

    /**
     * Unfiltered disabled entries; created once in onCreate and refilled in place, so it outlives
     * view recreation.
     */
    private List<PageEntryRow> packages;

    // Opened with the view, which shows its rows, and closed with it.
    private Realm realm;

    /**
     * Kept as a field so listReceiver can attach its new adapter.
     */
    RecyclerView recyclerView;

    @Override
    public boolean onQueryTextChange(String query) {
        // An empty query is contained in every string, so it returns every entry whose name and
        // label are non-null.
        final List<PageEntryRow> filteredPackageList = filterPackages(packages, query);
        adapter.updateItems(filteredPackageList);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit action; filtering already
        // happens on each text change.
        return false;
    }

    private List<PageEntryRow> filterPackages(List<PageEntryRow> packageList, String query) {

        // Both sides are lowercased, so the query "Cam" matches the label "Camera" or the name
        // "com.example.camera".
        query = query.toLowerCase();

        final List<PageEntryRow> filteredPackageList = new ArrayList<>();
        for (PageEntryRow entryRow : packageList) {
            try {
                // Matches on package name or label. An entry whose value is null throws here and is
                // dropped, while the rest still get filtered.
                final String packageName = entryRow.getPackageName().toLowerCase();
                final String packageLabel = entryRow.getPackageLabel().toLowerCase();

                if (packageName.contains(query) || packageLabel.contains(query)) {
                    filteredPackageList.add(entryRow);
                }
            } catch (Exception ex) {
                // There is nothing to do here
            }
        }

        return filteredPackageList;
    }

    private String getSortField() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The stored value is an index from "0" to "3". For example, "3" sorts by versionCode. The
        // default "packageLabel" and any unknown value match no branch and fall through to
        // packageLabel.
        String sortItem = sharedPrefs.getString(getString(R.string.key_sort_items), "packageLabel");
        String sortColumn = "packageLabel";
        if (sortItem.contentEquals("0")) {
            sortColumn = "installDate";
        } else if (sortItem.contentEquals("1")) {
            sortColumn = "packageName";
        } else if (sortItem.contentEquals("2")) {
            sortColumn = "packageLabel";
        } else if (sortItem.contentEquals("3")) {
            sortColumn = "versionCode";
        }
        // The returned name goes straight to RealmQuery.sort, so it has to be a field of
        // PageEntryRow.
        return sortColumn;
    }

    private Sort getSortOrder() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // "1" gives descending order; "0", the default and any other value give ascending.
        String sortOrder = sharedPrefs.getString(getString(R.string.key_sort_order), "0");
        Sort order = Sort.ASCENDING;
        if (sortOrder.contentEquals("0")) {
            order = Sort.ASCENDING;
        } else if (sortOrder.contentEquals("1")) {
            order = Sort.DESCENDING;
        }
        return order;
    }


    /**
     * Redraws the current rows without re-querying, so changes inside existing entries show, but
     * entries entering or leaving the disabled set do not.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            notifyAdapterChanged();
        }
    };
    private BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Disable Package", "onReceive: ");
            // Rebuilds the list the same way onCreateView does, reusing that view's Realm and
            // reading the sort preferences again.
            packages.clear();
            Realm.init(getContext());
            RealmQuery<PageEntryRow> query = realm.where(PageEntryRow.class);
            query.sort(getSortField(), getSortOrder());
            RealmResults<PageEntryRow> installedPackagelist = query.findAll();
            for (int i = 0; i < installedPackagelist.size(); i++) {
                if (!DeviceStatus.getInstance().isPackageEnabled(installedPackagelist.get(i).getPackageName(),getContext())) {
                    packages.add(installedPackagelist.get(i));
                }
            }


            // A fresh adapter over the full list replaces the old one, so any active search filter
            // is dropped.
            adapter = new AppListAdapter(packages, getContext());
            recyclerView.setAdapter(adapter);

        }
    };

    /**
     * Unregisters the receivers registered in onResume. Context.unregisterReceiver throws if the
     * receiver is not registered, so the two must stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (refreshReceiver != null)
            getContext().unregisterReceiver(refreshReceiver);
        if (listReceiver != null)
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(listReceiver);

    }

    /**
     * refreshReceiver goes on the context, and listReceiver goes through LocalBroadcastManager,
     * matching how onPause removes them.
     */
    @Override
    public void onResume() {
        super.onResume();
        // refreshReceiver listens to system-wide broadcasts on the context, while listReceiver
        // only hears broadcasts sent through LocalBroadcastManager in this process.
        getContext().registerReceiver(refreshReceiver,
                new IntentFilter("com.ospolice.packagedisablerpro.notify"));
        LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver((listReceiver),
                        new IntentFilter("GET_LIST_FROM_NOTIFICATION"));
    }

    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here instead of in onCreateView, so the adapter, search and receivers share one
        // list for the fragment's whole lifetime.
        packages = new ArrayList<>();


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The fragment itself handles text changes, filtering the unfiltered packages list each
        // time.
        searchView.setOnQueryTextListener(this);

        // Restore the full list when the search view collapses
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Gives back the unfiltered list; search results are not kept after collapse.
                adapter.updateItems(packages);
                return true; // return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Do nothing when action view is expanded
                return true; // Return true to expand action view
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_general, container, false);

        // Without this call onCreateOptionsMenu is never called and no search item appears.
        setHasOptionsMenu(true);

        // Any exception in this setup is swallowed, leaving an empty list on screen.
        try {
            recyclerView = rootView
                    .findViewById(R.id.rv_recycler_view);
            recyclerView.setHasFixedSize(true);


            Realm.init(getContext());
            // Realm-managed rows can only be read while their instance is open, so this one is not
            // closed here.
            realm = Realm.getDefaultInstance();
            RealmQuery<PageEntryRow> query = realm.where(PageEntryRow.class);
            query.sort(getSortField(), getSortOrder());
            RealmResults<PageEntryRow> installedPackagelist = query.findAll();

            // Keeps only entries that isPackageEnabled rejects. The fragment can outlive its view,
            // so the rows of an earlier view are cleared first.
            packages.clear();
            for (int i = 0; i < installedPackagelist.size(); i++) {
                // isPackageEnabled is called once per stored row, so N rows mean N calls on the UI
                // thread.
                if (!DeviceStatus.getInstance().isPackageEnabled(installedPackagelist.get(i).getPackageName(),getContext())) {
                    packages.add(installedPackagelist.get(i));
                }
            }

            adapter = new AppListAdapter(packages, getContext());
            recyclerView.setAdapter(adapter);
            // Layout exceptions are swallowed by the manager defined below instead of crashing the
            // screen.
            recyclerView.setLayoutManager(new
                    WrapContentLinearLayoutManager(getContext()));

        } catch (Exception exception) {
        }

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after onPause has already removed listReceiver, so no rebuild reads the closed
        // instance.
        if (realm != null)
            realm.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listReceiver != null)
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(listReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Any exception thrown by the inherited onLayoutChildren is swallowed, not propagated.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler,
                       RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);

            } catch (Exception e) {
            }
        }
    }

}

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.g.m.i_2;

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
 * Lists stored entries whose cache key DeviceStatus does not allow. They are sorted per shared
 * preferences and can be searched by text.
 */
public class DisabledListFragment extends Fragment implements SearchView.OnQueryTextListener {

    private AppListAdapter adapter;

    private List<PageEntryRow> packages;

    RecyclerView recyclerView;

    /**
     * Filters the full list on every change. packages is never modified here, so collapsing the
     * search can restore it.
     */
    @Override
    public boolean e(String query) {
        final List<PageEntryRow> filteredPackageList = filterPackages(packages, query);
        adapter.updateItems(filteredPackageList);
        return true;
    }

    @Override
    public boolean g(String query) {
        return false;
    }

    private List<PageEntryRow> filterPackages(List<PageEntryRow> packageList, String query) {

        // Both sides are lowercased, so matching ignores case; an empty query keeps every entry.
        query = query.toLowerCase();

        final List<PageEntryRow> filteredPackageList = new ArrayList<>();
        for (PageEntryRow PageEntryRow : packageList) {
            try {
                // Matches on cache key or URL. An entry whose value is null throws here and is
                // dropped, while the rest still get filtered.
                final String packageLabel = PageEntryRow.getCacheKey().toLowerCase();
                final String packageName = PageEntryRow.getUrl().toLowerCase();

                if (packageLabel.contains(query) || packageName.contains(query)) {
                    filteredPackageList.add(PageEntryRow);
                }
            } catch (Exception ex) {
                // There is nothing to do here
            }
        }

        return filteredPackageList;
    }

    private String getSortField() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(v());

        // "0" to "3" map to installDate, packageName, packageLabel and versionCode. A missing or
        // unknown value gives packageLabel. These names are passed to the Realm sort, so they must
        // be fields of PageEntryRow.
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
        return sortColumn;
    }

    private Sort getSortOrder() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(v());

        // "1" gives descending; "0" and any other value give ascending.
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
     * Only redraws the current rows; it does not reload them from the database.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            notifyAdapterChanged();
        }
    };
    /**
     * Rebuilds the list from the database. The clear comes first so rows are not duplicated.
     */
    private BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Disable Package", "onReceive: ");
            packages.clear();
            Realm.init(v());
            RealmQuery<PageEntryRow> query = Realm.getDefaultInstance().where(PageEntryRow.class);
            query.sort(getSortField(), getSortOrder());
            RealmResults<PageEntryRow> installedPackagelist = query.findAll();
            for (int i = 0; i < installedPackagelist.size(); i++) {
                if (!DeviceStatus.getInstance().isPackageAllowed(installedPackagelist.get(i).getCacheKey(),v())) {
                    packages.add((PageEntryRow) installedPackagelist.get(i));
                }
            }


            // A fresh adapter over the rebuilt list, so any search filter shown before is dropped.
            adapter = new AppListAdapter(packages, v());
            recyclerView.setAdapter(adapter);

        }
    };

    /**
     * Unregisters the receivers registered in M0. Context.unregisterReceiver throws if the
     * receiver is not registered, so the two must stay paired.
     */
    @Override
    public void H0() {
        super.H0();
        if (refreshReceiver != null)
            v().unregisterReceiver(refreshReceiver);
        if (listReceiver != null)
            b.n.a.a_2.b(o()).e(listReceiver);

    }

    /**
     * refreshReceiver goes on the context, and listReceiver goes through a_2, matching how H0
     * removes them.
     */
    @Override
    public void M0() {
        super.M0();
        v().registerReceiver(refreshReceiver,
                new IntentFilter("com.ospolice.packagedisablerpro.notify"));
        b.n.a.a_2.b(o())
                .c((listReceiver),
                        new IntentFilter("GET_LIST_FROM_NOTIFICATION"));
    }

    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.j();
        }
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        // Created before onCreateView fills it; the adapter and search share this list.
        packages = new ArrayList<>();


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) { // Inflate
        // the
        // menu;
        // this
        // adds
        // items
        // to
        // the
        // action
        // bar
        // if
        // it
        // is
        // present.
        menuInflater.inflate(R.menu.menu_main, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) b.g.m.i_2.a(searchItem);
        searchView.setOnQueryTextListener(this);

        // Restore the full list when the search view collapses
        b.g.m.i_2.h(searchItem, new i_2.b_2() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Puts the unfiltered list back after a search.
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

        B1(true);

        try {
            recyclerView = (RecyclerView) rootView
                    .findViewById(R.id.rv_recycler_view);
            recyclerView.setHasFixedSize(true);


            Realm.init(v());
            RealmQuery<PageEntryRow> query = Realm.getDefaultInstance().where(PageEntryRow.class);
            query.sort(getSortField(), getSortOrder());
            RealmResults<PageEntryRow> installedPackagelist = query.findAll();

            // Keeps only entries that isPackageAllowed rejects.
            for (int i = 0; i < installedPackagelist.size(); i++) {
                if (!DeviceStatus.getInstance().isPackageAllowed(installedPackagelist.get(i).getCacheKey(),v())) {
                    packages.add((PageEntryRow) installedPackagelist.get(i));
                }
            }

            adapter = new AppListAdapter(packages, v());
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new
                    WrapContentLinearLayoutManager(v()));

        } catch (Exception exception) {
        }

        return rootView;

    }

    @Override
    public void w0() {
        super.w0();
        if (listReceiver != null)
            b.n.a.a_2.b(o()).e(listReceiver);
    }

    @Override
    public void z0() {
        super.z0();
    }

    /**
     * Any exception thrown by the inherited X0 is swallowed, not propagated.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void X0(RecyclerView.v recycler,
                       RecyclerView.a0 state) {
            try {
                super.X0(recycler, state);

            } catch (Exception e) {
            }
        }
    }

}

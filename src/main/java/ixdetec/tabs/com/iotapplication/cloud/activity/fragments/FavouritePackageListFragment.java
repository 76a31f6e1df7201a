/*
 * Shows entries saved as PageEntryCopy rows, converted to PageEntryRow objects, in a searchable
 * RecyclerView. onCreateView reads every saved row once, copies each into packages and binds an
 * AppListAdapter. The search view filters packages into the adapter, and collapsing it restores
 * the full list. A receiver registered in onResume and removed in onPause only redraws the
 * adapter, so entries saved or removed later show up only when the view is created again.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import androidx.core.view.MenuItemCompat;

import com.packagetools.app.core.shared.adapter.AppListAdapter;
import app.data.PageEntryCopy;
import app.data.PageEntryRow;
import com.safetytools.plugin.R;

import io.realm.RealmResults;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class FavouritePackageListFragment extends Fragment implements SearchView.OnQueryTextListener {

    private AppListAdapter adapter;
    /**
     * Created in onCreate and refilled by each onCreateView; the adapter, search and collapse
     * handler all read this list.
     */
    List<PageEntryRow> packages;

    @Override
    public boolean onQueryTextChange(String query) {
        final List<PageEntryRow> filteredPackageList = filterPackages(packages, query);
        // An empty query keeps every entry, since every string contains "".
        adapter.updateItems(filteredPackageList);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit action to the SearchView; filtering already ran on
        // each keystroke.
        return false;
    }

    /**
     * There is no per-entry catch here. A null package name or label throws out of the whole search.
     */
    private List<PageEntryRow> filterPackages(List<PageEntryRow> packageList, String query) {

        query = query.toLowerCase();

        final List<PageEntryRow> filteredPackageList = new ArrayList<>();
        for (PageEntryRow entryRow : packageList) {
            final String packageName = entryRow.getPackageName().toLowerCase();
            final String packageLabel = entryRow.getPackageLabel().toLowerCase();

            // Both sides are lowercased, so the query "Map" becomes "map" and matches the label
            // "Maps".
            if (packageName.contains(query) || packageLabel.contains(query)) {
                filteredPackageList.add(entryRow);
            }
        }

        return filteredPackageList;
    }


    private BroadcastReceiver favouriteReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            // Only redraws the rows; nothing is read from Realm again.
            notifyAdapterChanged();
        }
    };


    /**
     * Pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (favouriteReceiver != null)
            getContext().unregisterReceiver(favouriteReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on the context, matching the unregisterReceiver call in onPause.
        getContext().registerReceiver(favouriteReceiver,
                new IntentFilter("com.ospolice.packagedisablerpro.notify"));
    }

    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment, so view recreation refills the same list.
        packages = new ArrayList<>();


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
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
        // Without this call the search menu is never created for this fragment.
        setHasOptionsMenu(true);

        RecyclerView recyclerView = rootView
                .findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);

        // Realm.init must run before getDefaultInstance can give an instance.
        Realm.init(getContext());

        // No sort is applied, so rows appear in the order findAll returns. The fragment can outlive
        // its view, so the rows of an earlier view are cleared first.
        Realm realm = Realm.getDefaultInstance();
        // Every saved row is read; an empty store gives an empty list and an empty screen.
        RealmResults<PageEntryCopy> savedEntries = realm.where(PageEntryCopy.class).findAll();
        packages.clear();
        for (int i = 0; i < savedEntries.size(); i++) {
            PageEntryRow pageEntryRow=new  PageEntryRow(savedEntries.get(i));
            packages.add(pageEntryRow);
        }
        // The rows are copies, so the list no longer needs the store.
        realm.close();


        adapter = new AppListAdapter(packages, getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new
                WrapContentLinearLayoutManager(getContext()));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Swallows any exception thrown while laying out rows, so that layout pass is abandoned
     * instead of crashing the list.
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

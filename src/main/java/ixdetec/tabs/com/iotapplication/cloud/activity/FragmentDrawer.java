/*
 * A navigation drawer fragment whose rows come from the string array nav_drawer_labels; taps are
 * forwarded to a listener set by the host. onCreate loads the labels, onCreateView turns them into
 * Item rows for a RecyclerView, and setUp ties an ActionBarDrawerToggle to the host's DrawerLayout
 * and Toolbar. The host must call setDrawerItemListener and setUp before any row is tapped, since
 * the tap path uses the listener, drawerLayout and drawerView.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.safetytools.plugin.R;

import app.core.base.lib.common.adapter.NavigationDrawerAdapter;
import app.model.Item;

import java.util.ArrayList;
import java.util.List;

public class FragmentDrawer extends Fragment {

    /**
     * Static, so it is shared by every instance; it is filled in onCreate, so getNavDrawerItems
     * must not run earlier.
     */
    private static String[] navDrawerLabels;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private ActionBarDrawerToggle drawerToggle;
    private OnDrawerItemClickListener drawerItemListener;

    /**
     * One Item per label, in array order, so a row's position equals its label's index; three
     * labels give rows 0, 1 and 2.
     */
    private static List<Item> getNavDrawerItems() {
        List<Item> navDrawerItems = new ArrayList<>();
        for (String navDrawerLabel : navDrawerLabels) {
            Item item = new Item();
            item.setText(navDrawerLabel);
            navDrawerItems.add(item);
        }
        return navDrawerItems;
    }

    public void setDrawerItemListener(OnDrawerItemClickListener listener) {
        this.drawerItemListener = listener;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        // fragmentId names the drawer's view in the host activity; closeDrawer acts on that view
        // after a row tap.
        drawerView = requireActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(requireActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // slideOffset runs from 0 (closed) to 1 (open), so alpha falls from 1 to 0.5; an
                // offset of 0.4 gives 0.8.
                toolbar.setAlpha(1 - (slideOffset / 2));
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                FragmentDrawer.this.requireActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                FragmentDrawer.this.requireActivity().invalidateOptionsMenu();
            }
        };
        this.drawerLayout.addDrawerListener(drawerToggle);
        // Posted so syncState runs after the layout pass, when the drawer's open state is settled
        // and the toolbar icon can match it.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navDrawerLabels = requireActivity().getResources().getStringArray(R.array.nav_drawer_labels);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        RecyclerView recyclerView = layout.findViewById(R.id.drawerList);
        recyclerView.setAdapter(new NavigationDrawerAdapter(requireActivity(), getNavDrawerItems()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Taps are caught by this touch listener, not by the adapter; the position passed is the
        // adapter position of the row under the touch.
        recyclerView.addOnItemTouchListener(new FragmentDrawer.RecyclerTouchListener(requireActivity(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                drawerItemListener.onItemClick(view, position);
                drawerLayout.closeDrawer(drawerView);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        return layout;
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    public interface OnDrawerItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Reports single taps and long presses on rows without consuming events, so scrolling still
     * reaches the RecyclerView.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private FragmentDrawer.ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView,
                                     final FragmentDrawer.ClickListener listener) {
            this.clickListener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent return true for the up
                    // event of a single tap, which onInterceptTouchEvent tests.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // False leaves the event with the RecyclerView, so this listener's onTouchEvent is
            // never called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}

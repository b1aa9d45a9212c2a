/*
 * Shows one panic event as a three-page swipe view. Position 0 is the detail page, 1 the map page
 * and 2 the contacts page, and the inner adapter builds each one fresh through the child fragment
 * manager. Before any page exists, onCreate blanks the map page's static name, latitude, longitude
 * and location, so the map starts empty until newer values are set. The tab strip and the pager
 * are static fields filled in onCreateView. The action bar is hidden while this screen shows, and
 * its back button shows the bar again.
 */
package com.ralnedex.vms.i_neighbour.Tab_PageViewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.fragment.PanicEventContactFragment;
import com.ralnedex.vms.i_neighbour.fragment.PanicEventDetailFragment;
import com.ralnedex.vms.i_neighbour.fragment.PanicEventMapFragment;
import com.ralnedex.vms.i_neighbour.helper.TabLayoutHelper;

/**
 * A panic event, opened from its notification: detail, map and emergency contacts as tabs. The
 * opener sets the static panicId first; the tabs read it.
 */
public class TabPanicEventFragment extends Fragment {

    /**
     * Static, so one value is shared by every instance and outlives this fragment. This class
     * neither sets nor reads it, so it must already hold the event id when the pages are created.
     */
    public static String panicId;

    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Serves as the page count for getCount and also as the offscreen limit. With three pages and
     * a limit of three, every page stays created once the pager has built it, so switching tabs
     * does not rebuild the detail or map page.
     */
    public static int int_items = 3;

    private TabLayoutHelper mTabLayoutHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map tab shows what the detail tab stores for this event, not the previous one.
        PanicEventMapFragment.name = "";
        PanicEventMapFragment.latitude = "";
        PanicEventMapFragment.longitude = "";
        PanicEventMapFragment.location = "";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View x = inflater.inflate(R.layout.fragment_tab_panic_event, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        tabLayout = x.findViewById(R.id.tabs);
        viewPager = x.findViewById(R.id.viewpager);
        // The child fragment manager ties the three pages to this fragment, so they are removed
        // together with it.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(int_items);

        mTabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
        mTabLayoutHelper.setAutoAdjustTabModeEnabled(true);

        ImageButton imgNavigateBack = x.findViewById(R.id.img_navigate_back);
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                // The action bar hidden in onCreateView is shown again before the pop, so the
                // screen underneath gets it back.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Linking the strip to the pager is posted to the strip's message queue, so it runs after
        // this view is attached and laid out rather than during inflation.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        return x;
    }

    class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for any position other than 0, 1 or 2. getCount keeps positions below 3
            // while int_items is 3.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new PanicEventDetailFragment();
                    break;
                case 1:
                    fragment = new PanicEventMapFragment();
                    break;
                case 2:
                    fragment = new PanicEventContactFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return int_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from string resources in the same order as getItem, so the tab at
            // position 1 is the one labelled as the map.
            String title = null;
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.txt_detail);
                    break;
                case 1:
                    title = getResources().getString(R.string.txt_map);
                    break;
                case 2:
                    title = getResources().getString(R.string.txt_contacts);
                    break;
            }
            return title;
        }
    }
}

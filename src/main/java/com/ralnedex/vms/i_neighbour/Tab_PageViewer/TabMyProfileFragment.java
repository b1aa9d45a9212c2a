/*
 * Hosts a two-page ViewPager, profile and unit residents, with a TabLayout above it. Its pages
 * come from the child fragment manager, and the tabs are linked in a posted runnable after the
 * starting page is set from the arguments. The shared toolbar gets the My Profile title, and its
 * icon is made invisible.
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
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.fragment.MyAccount.UserProfileFragmentNew;
import com.ralnedex.vms.i_neighbour.fragment.Residence.MyUnitResidentsListFragment;
import com.ralnedex.vms.i_neighbour.helper.TabLayoutHelper;

/**
 * The resident's drawer header: the user's profile and my unit, as two tabs. Argument
 * "PERVIOUS_TAB" (as in TabVisitorFragment) picks the tab shown first.
 */
public class TabMyProfileFragment extends Fragment {

    /**
     * Static, so each new view replaces them; they refer to the latest instance's views.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Must equal the number of cases in getItem and getPageTitle.
     */
    public static int int_items = 2;

    private TabLayoutHelper mTabLayoutHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View x = inflater.inflate(R.layout.common_tab_viewer, null);
        tabLayout = x.findViewById(R.id.tabs);
        viewPager = x.findViewById(R.id.viewpager);

        // Pages belong to this fragment through its child fragment manager.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // With two pages, a limit of 2 keeps both alive once created.
        viewPager.setOffscreenPageLimit(int_items);

        mTabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
        mTabLayoutHelper.setAutoAdjustTabModeEnabled(true);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_my_profile));
        ImageButton toolbar_icon = (getActivity().findViewById(R.id.toolbar_icon));
        // INVISIBLE keeps the icon's space in the toolbar, unlike the GONE that other tab screens
        // use.
        toolbar_icon.setVisibility(View.INVISIBLE);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // A missing "PERVIOUS_TAB" reads as 0, which opens the profile page.
            viewPager.setCurrentItem(bundle.getInt("PERVIOUS_TAB"));
        }
        // Posted so the tabs are linked after the pager's current item is set, and the selected
        // tab matches it.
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
            Fragment fragment = null;
            // Positions other than 0 and 1 give null; getCount limits the pager to those two.
            switch (position) {
                case 0:
                    fragment = new UserProfileFragmentNew();
                    break;
                case 1:
                    fragment = new MyUnitResidentsListFragment();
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
            String title = null;
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.txt_profile);
                    break;
                case 1:
                    title = getResources().getString(R.string.txt_my_unit);
                    break;
            }
            return title;
        }
    }
}

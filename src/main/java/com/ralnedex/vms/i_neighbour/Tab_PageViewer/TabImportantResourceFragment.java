/*
 * Hosts a ViewPager of three child fragments with a TabLayout above it. The pages come from the
 * child fragment manager, so they belong to this fragment rather than to the activity. The
 * starting page is set from the arguments before the tabs are linked, and the linking is posted to
 * the tab layout's queue so it runs after this call returns. The shared toolbar gets the Info Zone
 * title, and its icon is hidden.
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
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.fragment.AnnouncementTabFragment;
import com.ralnedex.vms.i_neighbour.fragment.DocumentTabFragment;
import com.ralnedex.vms.i_neighbour.fragment.ImportantContactTabFragment;
import com.ralnedex.vms.i_neighbour.helper.TabLayoutHelper;

/**
 * The Info Zone: three tabs, announcements, documents and important contacts. The drawers pass
 * "selectedTab" (0, 1 or 2) to open one of them; without it the announcements tab opens.
 */
public class TabImportantResourceFragment extends Fragment {

    /**
     * Static, so each new view replaces them and they always point to the most recently created
     * pager and tabs.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Must equal the number of cases in getItem and getPageTitle.
     */
    public static int int_items = 3;

    private TabLayoutHelper mTabLayoutHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not checked against the
        // container.
        View x = inflater.inflate(R.layout.common_tab_viewer, null);
        tabLayout = x.findViewById(R.id.tabs);
        viewPager = x.findViewById(R.id.viewpager);

        // Child fragment manager: the pages live and die with this fragment, not with the
        // activity.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // A limit of 3 with three pages means every page, once created, is kept instead of being
        // destroyed when the user swipes away.
        viewPager.setOffscreenPageLimit(int_items);

        mTabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
        mTabLayoutHelper.setAutoAdjustTabModeEnabled(true);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_info_zone));
        (getActivity().findViewById(R.id.toolbar_icon)).setVisibility(View.GONE);

        // The drawer child that was tapped: 0 Announcements, 1 Documents, 2 Contacts.
        Bundle bundle = this.getArguments();
        // getInt gives 0 when "selectedTab" is absent, and the pager clamps a value outside 0..2
        // to its nearest page.
        if (bundle != null) {
            viewPager.setCurrentItem(bundle.getInt("selectedTab"));
        }
        // Linking runs after the current item has been set, so the selected tab follows the page
        // already chosen.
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
            // A position outside 0..2 gives null; getCount keeps the pager from asking for one.
            switch (position) {
                case 0:
                    fragment = new AnnouncementTabFragment();
                    break;
                case 1:
                    fragment = new DocumentTabFragment();
                    break;
                case 2:
                    fragment = new ImportantContactTabFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The pager creates and titles exactly this many pages.
            return int_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            // Titles are read from resources on each call, so they follow the current locale.
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.txt_announcements);
                    break;
                case 1:
                    title = getResources().getString(R.string.txt_documents);
                    break;
                case 2:
                    title = getResources().getString(R.string.txt_contacts);
                    break;
            }
            return title;
        }
    }
}

/*
 * Builds a two-page tabbed screen for a security company profile. onCreateView inflates a shared
 * tab layout, gives the pager a MyAdapter, and links the TabLayout through TabLayoutHelper. It
 * then sets the host activity's toolbar title and hides the toolbar icon. The TabLayout and
 * ViewPager live in static fields, so they point at the views of whichever instance of this
 * fragment most recently built its view. An optional argument picks the page shown first.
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
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityViewEmyContactPersonTabFragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityViewSecurityCompanyInfoTabFragment;
import com.ralnedex.vms.i_neighbour.helper.TabLayoutHelper;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;

import java.util.HashMap;

public class TabSecurityViewSecurityCompanyInfoFragment extends Fragment {

    private String usertype;
    private SessionManager session;


    // this is the declaration process of Tab
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Used both as the page count returned by getCount and as the off-screen page limit, so it
     * must match the cases in getItem and getPageTitle; with 2 pages, a limit of 2 keeps both page
     * fragments alive.
     */
    public static int int_items = 2;

    private TabLayoutHelper mTabLayoutHelper;

    /**
     * Inflate the layout for this fragment
     */


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View x = inflater.inflate(R.layout.common_tab_viewer, null);
        tabLayout = x.findViewById(R.id.tabs);
        viewPager = x.findViewById(R.id.viewpager);

        // The child fragment manager makes the page fragments children of this fragment rather
        // than of the activity.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(int_items);

        mTabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
        mTabLayoutHelper.setAutoAdjustTabModeEnabled(true);

        session = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before the details are read; usertype comes from the stored "usertype"
        // key.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        usertype = user.get("usertype");


        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText("Security Company Profile");


        (getActivity().findViewById(R.id.toolbar_icon)).setVisibility(View.GONE);



        /**
         *  Restore the previously selected tab
         */

        Bundle bundle = this.getArguments();
        // getInt returns 0 when "PERVIOUS_TAB" is absent, so a bundle without that key opens the
        // first page.
        if (bundle != null) {
            int aa = bundle.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(aa);
        }
        // Posting defers setupWithViewPager to the TabLayout's message queue, so the tabs are
        // built from the adapter after onCreateView has returned.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Post back to set up with ViewPager
                tabLayout.setupWithViewPager(viewPager);
            }
        });



        return x;

    }

    /**
     * MyAdapter is an inner class so getPageTitle can reach this fragment's getResources;
     * FragmentPagerAdapter calls getItem only when it has no stored fragment for a position.
     */
    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions other than 0 and 1 yield null; while getCount returns 2 the pager does not
            // ask for them.
            switch (position) {
                case 0:
                    fragment = new SecurityViewSecurityCompanyInfoTabFragment();
                    break;
                case 1:
                    fragment = new SecurityViewEmyContactPersonTabFragment();
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return int_items;
        }

        /**
         * This method returns the title of the tab according to the position.
         */

        @Override
        public CharSequence getPageTitle(int position) {

            String title = null;
            // Titles follow the same order as the pages in getItem, so tab 0 labels the company
            // info page.
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.txt_security_profile);
                    break;
                case 1:
                    title = getResources().getString(R.string.txt_emergency_contact_person);
                    break;


            }
            return title;
        }
    }

}

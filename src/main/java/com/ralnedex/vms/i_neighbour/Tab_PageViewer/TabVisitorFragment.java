/*
 * Builds the four-page "Today's Listing Visitor" screen with pages for registration, checked-in,
 * checked-out and blacklisted visitors. onCreateView inflates the shared tab layout, attaches
 * MyAdapter and TabLayoutHelper, and reads the session. It uses the session's user type to show or
 * hide a register icon in the activity toolbar. It can restore a previously selected page from the
 * fragment arguments. The static TabLayout and ViewPager fields are set in onCreateView and
 * cleared in onDestroyView.
 */
package com.ralnedex.vms.i_neighbour.Tab_PageViewer;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.fragment.VisitorBlacklistedFragment;
import com.ralnedex.vms.i_neighbour.fragment.VisitorCheckedInFragment;
import com.ralnedex.vms.i_neighbour.fragment.VisitorCheckedOutFragment;
import com.ralnedex.vms.i_neighbour.fragment.VisitorPreRegisterFragment;
import com.ralnedex.vms.i_neighbour.helper.TabLayoutHelper;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;

import java.util.HashMap;

public class TabVisitorFragment extends Fragment {

    private String usertype;
    private SessionManager session;


    // this is the declaration process of Tab
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Both the page count and the off-screen page limit, so all four visitor pages stay alive; it
     * must match the cases in getItem and getPageTitle.
     */
    public static int int_items = 4;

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

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(int_items);

        mTabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
        mTabLayoutHelper.setAutoAdjustTabModeEnabled(true);

        session = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before getUserDetails, and usertype drives the toolbar icon switch
        // below.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        usertype = user.get("usertype");


        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText("Today's Listing Visitor");

        ImageButton toolbar_icon = (getActivity().findViewById(R.id.toolbar_icon));

        // usertype must be non-null here, because switching on a null String throws
        // NullPointerException. Only SECADMIN, SECGUARD and SECGUARDHS see the icon; any other
        // value hides it.
        switch (usertype) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                toolbar_icon.setVisibility(View.VISIBLE);
                // The register drawable is set as the button's background, not as its image.
                Drawable background = ContextCompat.getDrawable(getActivity(), R.drawable.icon_register);
                toolbar_icon.setBackground(background);
                break;
            default:
                toolbar_icon.setVisibility(View.GONE);
                break;
        }


        /**
         *  Restore the previously selected tab
         */

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            int aa = bundle.getInt("PERVIOUS_TAB");
            // Case 4 and the default both pass the stored index through unchanged. ViewPager
            // clamps an index past the last page, so 4 opens page 3, the blacklisted list.
            switch (aa) {
                case 4:
                    viewPager.setCurrentItem(4);
                    break;

                default:
                    viewPager.setCurrentItem(aa);
                    break;
            }

        }
        // The Runnable captures local final copies, so it uses this instance's views even if
        // onDestroyView has nulled the static fields before it runs.
        final TabLayout tabs = tabLayout;
        final ViewPager pager = viewPager;
        tabs.post(new Runnable() {
            @Override
            public void run() {
                // Post back to set up with ViewPager
                tabs.setupWithViewPager(pager);
            }
        });



        return x;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static fields drops references to the destroyed views; between
        // onDestroyView and the next onCreateView, readers of these fields get null.
        tabLayout = null;
        viewPager = null;
    }

    /**
     * Each call to getItem creates a new page fragment; positions 0 to 3 match the title order in
     * getPageTitle.
     */
    class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Any position outside 0 to 3 returns null; with getCount at 4 the pager does not
            // request one.
            switch (position) {
                case 0:
                    fragment = new VisitorPreRegisterFragment();
                    break;
                case 1:
                    fragment = new VisitorCheckedInFragment();
                    break;
                case 2:
                    fragment = new VisitorCheckedOutFragment();
                    break;
                case 3:
                    fragment = new VisitorBlacklistedFragment();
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
            // Titles come from string resources in the same order as the pages.
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.txt_registration);
                    break;
                case 1:
                    title = getResources().getString(R.string.txt_checked_in);
                    break;
                case 2:
                    title = getResources().getString(R.string.txt_checked_out);
                    break;
                case 3:
                    title = getResources().getString(R.string.txt_blacklisted);
                    break;


            }
            return title;
        }
    }

}

/*
 * Committee home screen. onCreate reads the neighbourhood's name and logo from the session, and
 * onCreateView fills the layout, adjusts the activity's shared toolbar and wires three shortcut
 * tiles. Each tile swaps a new fragment into the activity's frame_container through showFragment,
 * so this screen is replaced rather than stacked.
 */
package com.ralnedex.vms.i_neighbour.fragment.Community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabImportantResourceFragment;
import com.ralnedex.vms.i_neighbour.fragment.ReportFragment;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;

import java.util.HashMap;

/**
 * Home screen of the committee (drawer Home of CommitteHomeActivityNew): the neighbourhood's name
 * and logo from the session, and shortcuts to manage units, reports and important resources.
 */
public class CommunityHomeFragment extends Fragment {

    /**
     * Copied from the session in onCreate, which runs before onCreateView reads them.
     */
    private String companyname, companylogo;

    public CommunityHomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before the user details are read. What happens when no one is logged in
        // is decided by SessionManager.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        companyname = user.get("companyname");
        companylogo = user.get("companylogo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_home, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The title and icon belong to the host activity's toolbar, not to this layout, so they
        // are found through getActivity(). The icon is hidden on this screen.
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_home));
        ImageButton toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.GONE);

        TextView tvCompanyName = (TextView) rootView.findViewById(R.id.tv_company_name);
        tvCompanyName.setText(companyname);

        ImageView imgLogo = (ImageView) rootView.findViewById(R.id.img_logo);
        // DownloadImageTask fetches the logo off the main thread and sets it into imgLogo when it
        // arrives. The name shows at once.
        new DownloadImageTask(imgLogo).execute(companylogo);

        // Manage unit: the same screen as the drawer's Neighbourhood > Manage unit.
        LinearLayout btnManageUnit = (LinearLayout) rootView.findViewById(R.id.btn_manage_unit);
        btnManageUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new UnitBlockStreetListFragment();
                Bundle args = new Bundle();
                // Records, under the key "caller", which screen opened the unit list.
                args.putString("caller", "CommunityHomeFragment");
                fragment.setArguments(args);
                showFragment(fragment);
            }
        });

        LinearLayout btnReport = (LinearLayout) rootView.findViewById(R.id.btn_report);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new ReportFragment());
            }
        });

        LinearLayout btnImpResources = (LinearLayout) rootView.findViewById(R.id.btn_imp_resources);
        btnImpResources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new TabImportantResourceFragment());
            }
        });

        return rootView;
    }

    /**
     * Replaces this screen without a back stack entry, like the drawer does, so Back from the
     * shortcut's screen returns here through the activity.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // commit() only schedules the replace, which runs later on the main thread. A commit after
        // the activity has saved its state throws IllegalStateException.
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
    }
}

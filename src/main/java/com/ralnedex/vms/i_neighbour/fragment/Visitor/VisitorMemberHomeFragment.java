/*
 * Shows a visitor member's home screen with two shortcut buttons. onCreate checks the login and
 * caches the username from the session; onCreateView sets the shared toolbar, shows the name and
 * wires both buttons. Each button swaps the content frame to its screen through showFragment.
 */
package com.ralnedex.vms.i_neighbour.fragment.Visitor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ralnedex.vms.i_neighbour.fragment.SearchNeighbourhoodFragment;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;

import java.util.HashMap;

/**
 * Home screen of a visitor member (drawer Home of VisitorMemberHomeActivityNew): the user's name
 * and shortcuts to the two things a visitor member does, pre-register a visit and see the
 * upcoming visits.
 */
public class VisitorMemberHomeFragment extends Fragment {

    /**
     * Set in onCreate and shown by onCreateView, which runs later.
     */
    private String username;

    /**
     * An empty public constructor lets the framework recreate the fragment after process death.
     */
    public VisitorMemberHomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before getUserDetails is read.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        username = user.get("username");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visitor_member_home, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_home));
        ImageButton toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.GONE);

        TextView tvName = (TextView) rootView.findViewById(R.id.tv_name);
        tvName.setText(username);

        // Same screens as the drawer's My Visit > Pre-registration and Upcoming visit.
        LinearLayout btnPreRegistration = (LinearLayout) rootView.findViewById(R.id.btn_pre_registration);
        btnPreRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SearchNeighbourhoodFragment());
            }
        });

        LinearLayout btnMyVisit = (LinearLayout) rootView.findViewById(R.id.btn_my_visit);
        btnMyVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new TabMyVisitsInfoFragment());
            }
        });

        return rootView;
    }

    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Replace without addToBackStack removes this fragment, so Back does not return here
        // within the fragment stack.
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
    }
}

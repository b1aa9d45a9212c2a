/*
 * Shows the invite-visitor page under the activity's toolbar, which it retitles and strips of its
 * icon, and stacks the invitation form above itself when its one button is pressed, telling the
 * form its caller through the FRAGMENT_FROM argument.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;

/**
 * Drawer Visitors ▸ Invite visitor. Opens the invitation form (sendInvitationFragment with
 * FRAGMENT_FROM "Invitation"); the form's OK returns here with the back stack cleared.
 */
public class InvitationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invitation, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The title and icon are activity toolbar views, not views of this layout, so they are
        // found through getActivity(). They are set again on each view creation because other
        // screens change them.
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_invite_visitor));
        ImageButton toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.GONE);

        Button btnSendInvitation = (Button) rootView.findViewById(R.id.btn_send_invitation);
        btnSendInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form hides the action bar; its back button shows it again for this caller.
                Fragment fragment = new sendInvitationFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "Invitation");
                fragment.setArguments(args);

                // Hiding instead of replacing keeps this fragment and its view alive, and the
                // "Invitation" back-stack entry lets a pop undo both the add and the hide, showing
                // this page again.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .hide(InvitationFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("Invitation")
                        .commit();
            }
        });

        return rootView;
    }
}

/*
 * Loads the committee members of the user's company once, when the view is created, and shows them
 * in a grid. onCreate reads the token and company id from the session; onCreateView wires the
 * views and, after a connection check and a host ping, starts GetCommitteeMembers. That task shows
 * a progress dialog, posts the request in the background and turns each JSON member into a string
 * map. Back on the UI thread it copies those rows into memberList and either fills the grid or
 * shows the empty message. A grid tap puts the member's profile on top of this fragment.
 */
package com.ralnedex.vms.i_neighbour.Tab_PageViewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.EmyContactPersonAdapter;
import com.ralnedex.vms.i_neighbour.fragment.CommitteeProfileFragment;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Neighbourhood > Committee members: the committee of the user's neighbourhood
 * (getCommitteeMembers), one card per member with photo, name, position and mobile. A card opens
 * CommitteeProfileFragment with the member's id under "iUserID".
 */
public class TabCommitteeMemberFragment extends Fragment {

    /**
     * Log tag for a failed JSON parse.
     */
    private static final String TAG = "CommitteeMembers";

    /**
     * Sent as the request's sAction.
     */
    String mAction = "getCommitteeMembers";

    /**
     * Set in onCreate, which runs before onCreateView starts the request that sends them.
     */
    private String token, companyid;

    private GridView gridview;
    private LinearLayout linearMsg;
    private TextView tvMsg;
    private EmyContactPersonAdapter adapter;

    /**
     * The adapter is built over this same list; onPostExecute clears and refills it.
     */
    ArrayList<HashMap<String, String>> memberList = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        // These become sToken and iCompanyId in the request.
        token = user.get("token");
        companyid = user.get("companyid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment hands the view back to its
        // host.
        View rootView = inflater.inflate(R.layout.fragment_committee_member, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_committee_members));
        (getActivity().findViewById(R.id.toolbar_icon)).setVisibility(View.GONE);

        gridview = (GridView) rootView.findViewById(R.id.gridview);
        linearMsg = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        tvMsg = (TextView) rootView.findViewById(R.id.tv_msg);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid has items only after a successful load has created the adapter, and
                // each item is a row map with a "UserId" key.
                HashMap<String, String> member = (HashMap<String, String>) adapter.getItem(position);

                Fragment fragment = new CommitteeProfileFragment();
                Bundle args = new Bundle();
                // The profile reads the id under "iUserID", while the row map stores it as
                // "UserId".
                args.putString("iUserID", member.get("UserId"));
                fragment.setArguments(args);
                // The profile hides the action bar and pops itself off the back stack, which shows
                // this list again as it was.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .hide(TabCommitteeMemberFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("CommitteeProfile")
                        .commit();
            }
        });

        // The task runs only when a connection exists and the host answers; otherwise an open
        // progress dialog is dismissed and an alert is shown, and the grid and message keep their
        // layout state.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetCommitteeMembers(mAction, token, companyid).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }

        return rootView;
    }

    /**
     * One fetch: the progress dialog comes up on the UI thread, the request and parse run in the
     * background, and the views are updated back on the UI thread.
     */
    private class GetCommitteeMembers extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        private final String sAction, mToken, mCompanyId;
        /**
         * Filled on the background thread and handed to memberList only in onPostExecute, so the
         * shared list is changed on the UI thread alone.
         */
        private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        GetCommitteeMembers(String action, String token, String companyid) {
            sAction = action;
            mToken = token;
            mCompanyId = companyid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog stays up until onPostExecute dismisses it.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyId);

            // The result map carries a "success" flag and a "data" entry holding the JSON array
            // text.
            HashMap<String, Object> result = ws.invokeWS(parameters);
            // Boolean.parseBoolean treats any text other than "true", in any case, as failure.
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    JSONArray data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject member = data.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<String, String>();
                        // getString throws when a key is missing, so one incomplete member ends
                        // the whole parse.
                        row.put("UserId", member.getString("UserId"));
                        row.put("Name", member.getString("Name"));
                        // The card shows the committee position where the adapter shows a
                        // contact person's position.
                        row.put("Position", member.getString("CommitteePosition"));
                        row.put("Mobile", member.getString("Mobile"));
                        row.put("Photo", member.getString("Photo"));
                        rows.add(row);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Fail to catch json data. ");
                    // Rows parsed before the bad member still reach memberList, but with false the
                    // grid is hidden and the message shows.
                    return false;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            CommonUtilities.dismissProgress();
            // Clearing first makes the list hold only this load's rows.
            memberList.clear();
            memberList.addAll(rows);
            // The grid needs both a successful call and at least one member; a failure and an
            // empty result both lead to the same message.
            if (status && !memberList.isEmpty()) {
                linearMsg.setVisibility(View.GONE);
                gridview.setVisibility(View.VISIBLE);
                // A new adapter is made on each successful load, over the shared memberList.
                adapter = new EmyContactPersonAdapter(getActivity(), memberList, R.layout.grid_item_emy_contact_person,
                        new String[]{}, new int[]{});
                gridview.setAdapter(adapter);
            } else {
                gridview.setVisibility(View.GONE);
                linearMsg.setVisibility(View.VISIBLE);
                tvMsg.setText(getResources().getString(R.string.txt_no_committee_members));
            }
        }
    }
}

/*
 * Shows the logged-in user's emergency contacts in an expandable list with one group per contact
 * type. onCreate reads the token and user id from the session. onCreateView sets up the host
 * toolbar and the views, then starts GetEmergencyContacts if the device is online and the host
 * answers. That task clears parentList and childList on the main thread and refills them from the
 * web service in the background. Its onPostExecute then either gives both to
 * EmergencyContactAdapter with every group expanded, or shows the empty-state panel with a
 * message.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.EmergencyContactAdapter;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer Panic Button ▸ Emergency contact: the user's emergency contacts (getEmergencyContacts),
 * grouped by type (RESIDENT "My Emergency Contact", ADMIN "Management Team") in
 * adapter/EmergencyContactAdapter, pending ones marked.
 */
public class EmergencyContactFragment extends Fragment {

    /**
     * Log tag used when a row of the service's data cannot be parsed.
     */
    private static final String TAG = "EmergencyContactFragment";
    /**
     * Both stay empty until onCreate copies them from the session; each request of
     * GetEmergencyContacts sends them as sToken and iCompanyUserId.
     */
    private String token = "", userid = "";

    private ExpandableListView elvEmergencyContact;
    private LinearLayout llNoEmergencyContact;
    private TextView tvNoEmergencyContact;

    /** One map per group, holding its "type"; childList holds each type's contacts. */
    private final ArrayList<HashMap<String, String>> parentList = new ArrayList<HashMap<String, String>>();
    /**
     * Keyed by the same type strings stored under "type" in parentList, so the adapter can look up
     * each group's children; the order of parentList is the display order of the groups.
     */
    private final HashMap<String, ArrayList<HashMap<String, String>>> childList = new HashMap<String, ArrayList<HashMap<String, String>>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emergency_contact, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The title and icon belong to the host activity's toolbar, so they are looked up through
        // getActivity() rather than rootView.
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_emergency_contact));
        ImageButton toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.GONE);

        elvEmergencyContact = (ExpandableListView) rootView.findViewById(R.id.elv_emergency_contact);
        llNoEmergencyContact = (LinearLayout) rootView.findViewById(R.id.ll_no_emergency_contact);
        tvNoEmergencyContact = (TextView) rootView.findViewById(R.id.tv_no_emergency_contact);

        // The request starts only with a network connection and a reachable host; otherwise any
        // progress dialog is closed and an alert is shown, and the list and empty panel keep their
        // layout defaults.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetEmergencyContacts().execute();
                // Cleared once the request has been started.
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgress();
            CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        return rootView;
    }

    /**
     * Returns the service's success flag, which onPostExecute uses to choose between the list and
     * the empty-state panel.
     */
    private class GetEmergencyContacts extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        /**
         * Kept as a field so onPostExecute can read the server's "error" entry.
         */
        private HashMap<String, Object> result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the main thread before doInBackground refills them, so running the task
            // again does not add duplicate groups or contacts.
            parentList.clear();
            childList.clear();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", "getEmergencyContacts");
            parameters.put("sToken", token);
            parameters.put("iCompanyUserId", userid);
            result = ws.invokeWS(parameters);
            Log.d("RESPONSE", String.valueOf(result));
            // Boolean.parseBoolean yields true only for the text "true" in any letter case; any
            // other value counts as failure.
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            if (status) {
                try {
                    // A JSONException ends the loop at the failing row; rows already added stay in
                    // both lists and status stays true, so they are still shown.
                    JSONArray data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jo = data.getJSONObject(i);
                        HashMap<String, String> contact = new HashMap<String, String>();
                        contact.put("id", jo.getString("id"));
                        contact.put("userid", jo.getString("userid"));
                        contact.put("type", jo.getString("type"));
                        contact.put("mobile", jo.getString("mobile"));
                        contact.put("status", jo.getString("status"));
                        contact.put("name", jo.getString("name"));
                        contact.put("gender", jo.getString("gender"));
                        // A JSON null photo becomes an empty string instead of the text "null".
                        contact.put("userphoto", jo.isNull("userphoto") ? "" : jo.getString("userphoto"));

                        String type = contact.get("type");
                        // The first contact of a type creates its group. Example: rows of types
                        // ADMIN, RESIDENT, ADMIN give childList ADMIN with 2 contacts and RESIDENT
                        // with 1, and parentList [RESIDENT, ADMIN], because RESIDENT is inserted
                        // at index 0.
                        if (!childList.containsKey(type)) {
                            childList.put(type, new ArrayList<HashMap<String, String>>());
                            HashMap<String, String> group = new HashMap<String, String>();
                            group.put("type", type);
                            // The user's own contacts come before the management team.
                            if (type.equals("RESIDENT")) {
                                parentList.add(0, group);
                            } else {
                                parentList.add(group);
                            }
                        }
                        childList.get(type).add(contact);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "getEmergencyContacts: " + e);
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // The progress dialog is closed before the isAdded check, so it also closes when the
            // fragment has left its activity.
            CommonUtilities.dismissProgress();
            // If the fragment is detached, it returns before getActivity() or getResources() is
            // used.
            if (!isAdded()) {
                return;
            }
            // The adapter is set only if the call succeeded and produced at least one group; a
            // successful but empty response goes to the empty-state branch.
            if (status && !parentList.isEmpty()) {
                elvEmergencyContact.setAdapter(new EmergencyContactAdapter(getActivity(), parentList, childList));
                // Every group is expanded, so all contacts show without a tap.
                for (int i = 0; i < parentList.size(); i++) {
                    elvEmergencyContact.expandGroup(i);
                }
            } else {
                elvEmergencyContact.setVisibility(View.GONE);
                llNoEmergencyContact.setVisibility(View.VISIBLE);
                // A successful empty response or the server error "No Record" shows the
                // no-contacts text; any other failure shows the server's error text, and
                // String.valueOf prints a missing error as the text null.
                tvNoEmergencyContact.setText(status || "No Record".equals(result.get("error"))
                        ? getResources().getString(R.string.txt_no_emergency_contact_added) : String.valueOf(result.get("error")));
            }
        }
    }
}

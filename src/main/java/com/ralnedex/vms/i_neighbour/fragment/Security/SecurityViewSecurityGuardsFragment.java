/*
 * Loads the guards of the signed-in user's company and shows them in a grid that opens a guard's
 * profile on tap. onCreate reads the token and company id from the session, and starts
 * GetSecurityGuards only after both the connection check and the host ping pass. The task shows a
 * progress dialog, posts the request on a background thread and copies each guard record into
 * securityGuardList as a map of strings. Back on the UI thread, it binds that same list to the
 * grid and wires the clicks. onPostExecute therefore relies on onCreateView having set
 * grid_security_guard by the time the task finishes.
 */
package com.ralnedex.vms.i_neighbour.fragment.Security;

import android.app.ProgressDialog;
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
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.EmyContactPersonAdapter;
import com.ralnedex.vms.i_neighbour.fragment.EmyPersonUserProfileFragment;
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
 * The security guards of the user's security company (session companyid), fetched with
 * "getSecurityGuards" and shown in a grid. Tapping a guard opens EmyPersonUserProfileFragment for
 * that guard's UserId.
 */
public class SecurityViewSecurityGuardsFragment extends Fragment {

    private static final String TAG = "SecurityViewSecurityGuardsFragment";

    /**
     * These three are written by doInBackground on the worker thread; onPostExecute reads only
     * securityGuardList and the grid.
     */
    Boolean status;
    JSONArray data;
    HashMap<String, Object> result;
    EmyContactPersonAdapter adapter;

    String mAction = "getSecurityGuards";
    /**
     * One shared parameter set; each put in doInBackground writes the same three keys again.
     */
    RequestParams parameters = new RequestParams();

    ProgressDialog progressDialog;
    /**
     * Filled in the background and handed to the adapter as this same list, so a grid position is
     * also an index into it in the click listener.
     */
    ArrayList<HashMap<String, String>> securityGuardList = new ArrayList<>();
    private GridView grid_security_guard;

    private String token = "";
    private String companyid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        // Runs before getUserDetails, so the token and company id are read only once the login
        // check has run.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        // For security users companyid is their security company.
        companyid = user.get("companyid");

        // The task starts only when a connection exists and the host answers. Each failure shows
        // its own message, and the fragment's own progress dialog is not shown on those paths.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetSecurityGuards(mAction, token, companyid).execute();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.common_gridview_no_background, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_security_guards));
        // The shared toolbar icon is hidden on this screen.
        getActivity().findViewById(R.id.toolbar_icon).setVisibility(View.GONE);

        grid_security_guard = (GridView) mainView.findViewById(R.id.common_gridview);
        return mainView;
    }

    private class GetSecurityGuards extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mCompanyid;

        /**
         * Takes the action, token and company id as they were at creation, so later field changes
         * do not affect a running task.
         */
        GetSecurityGuards(String mAction, String token, String companyid) {
            this.sAction = mAction;
            this.mToken = token;
            this.mCompanyid = companyid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyid);

            result = ws.invokeWS(parameters);
            // Parses the string form of "success": "true" in any letter case gives true, and any
            // other text gives false.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            // On failure nothing is added, but onPostExecute still binds the list, so the grid
            // shows whatever it already held.
            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject guard = data.getJSONObject(i);

                        HashMap<String, String> securityGuard = new HashMap<>();
                        // getString throws JSONException when a key is missing, and the catch
                        // below ends the loop. If the third record has no Photo, for example, the
                        // first two guards stay in the list and the rest are skipped.
                        securityGuard.put("UserId", guard.getString("UserId"));
                        securityGuard.put("Name", guard.getString("Name"));
                        securityGuard.put("Mobile", guard.getString("Mobile"));
                        securityGuard.put("Position", guard.getString("Position"));
                        securityGuard.put("Photo", guard.getString("Photo"));
                        securityGuardList.add(securityGuard);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before binding, on every path, including when parsing
            // failed.
            progressDialog.dismiss();

            adapter = new EmyContactPersonAdapter(getActivity(), securityGuardList, R.layout.grid_item_security_guard, new String[]{}, new int[]{});
            grid_security_guard.setAdapter(adapter);

            grid_security_guard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Fragment fragment = new EmyPersonUserProfileFragment();
                    Bundle bundle = new Bundle();
                    // The tapped position picks the guard's UserId, which is passed to the profile
                    // under the key "iUserID".
                    bundle.putString("iUserID", securityGuardList.get(position).get("UserId"));
                    fragment.setArguments(bundle);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // The transaction hides this fragment instead of replacing it, so the grid and
                    // its loaded list survive. Back pops the "SecurityUserProfile" entry and shows
                    // this grid again without reloading.
                    fragmentManager.beginTransaction()
                            .hide(SecurityViewSecurityGuardsFragment.this)
                            .add(R.id.frame_container, fragment)
                            .addToBackStack("SecurityUserProfile")
                            .commit();
                }
            });
        }
    }
}

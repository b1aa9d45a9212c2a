/*
 * Shows a grid of the neighbourhoods assigned to the logged-in security company and lets the user
 * pick one to work in. onCreate copies the session values, checks connectivity and host
 * reachability, and starts GetAssignedNeighbour. That task posts the request on a worker thread
 * and fills companysList with each neighbourhood's id, name and synchronously loaded logo bitmap.
 * Back on the UI thread it either binds the grid or, when the list is empty, offers to continue as
 * a visitor. Picking an item rewrites the session with the chosen neighbourhood and the SECADMIN
 * user type, then replaces the content frame with SecurityHomeFragment. The drawer stays locked
 * closed while this screen is shown.
 */
package com.ralnedex.vms.i_neighbour.fragment.Security;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.DrawerNew.VisitorMemberHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.CustomAssignedNeighbourhoodAdapter;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityAssignedNeighbourhoodFragment extends Fragment {
    private static final String TAG = "SecurityAssignedNeighbourhood";

    /**
     * Sent as sAction to the web service; handed to GetAssignedNeighbour in onCreate.
     */
    String mAction  ="getSecurityAssignedCompanys";

    /**
     * Filled from the session in onCreate; several of these are written back into a fresh login
     * session when a neighbourhood is picked or when the user falls back to the visitor home.
     */
    private String username, token, securitycompanyid, companyname,companyid,companytype, usertype, condoid,userphoto,companylogo,userid,language;

    private SessionManager session;
    /**
     * Name of the screen that opened this fragment, taken from the "caller" argument; it decides
     * whether the back button is shown.
     */
    private String caller;
    Fragment fragment = null;

    RequestParams parameters = new RequestParams();
    /**
     * One map per assigned neighbourhood, with keys CompanyId, CompanyName (Strings) and Logo (a
     * Bitmap); built on the worker thread and given to the grid adapter afterwards.
     */
    ArrayList<HashMap<String, Object>> companysList = new ArrayList<HashMap<String, Object> >();

    private GridView grid_assigned_neighbourhood;
    private CustomAssignedNeighbourhoodAdapter adapter;

    /**
     * data, result and status are written in doInBackground and read in onPostExecute, which runs
     * after it on the UI thread.
     */
    JSONArray data;
    HashMap<String, Object> result;
    ProgressDialog progressDialog;

    private ImageButton imgNavigateBack;

    // Neighbourhood data
    Boolean status;
    /**
     * Shared loader used on the worker thread to fetch every logo synchronously.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        // Initialize for session manager
        session = new SessionManager(getActivity().getApplicationContext());

        session.checkLogin();

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        // get user
        username = user.get("username");
        token = user.get("token");
        // securitycompanyid and companyid both come from "companyid". The first is sent in the
        // request and kept when a neighbourhood is chosen; the second goes into the visitor
        // session.
        securitycompanyid = user.get("companyid");
        companyname = user.get("companyname");
        usertype = user.get("usertype");
        companylogo = user.get("companylogo");
        condoid = user.get("condoid");
        userid = user.get("userid");
        companyid = user.get("companyid");
        companytype = user.get("companytype");
        userphoto = user.get("userphoto");

        // The fragment must be created with arguments holding "caller", because onCreateView
        // switches on that String and a null value there throws a NullPointerException.
        Bundle bundle = this.getArguments();
        caller = bundle.getString("caller");

        // call the information of neighbourhood
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetAssignedNeighbour(mAction, token, securitycompanyid).execute();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_security_assigned_neighbourhood, container, false);

        // Keeps the soft keyboard hidden while the grid is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Hide the action bar that ownner fragment provide
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        // get name
        TextView tvTittle = (TextView) rootView.findViewById(R.id.tv_name);
        tvTittle.setText(getResources().getString(R.string.txt_select_neighbourhood));

        // ImageButton : navigate back button
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        // The back button appears only for the caller "SecurityAdminHomeFragment". For
        // "SecurityAdminHomeActivity", or any other value, it is hidden, so the user has to pick a
        // neighbourhood to leave the screen.
        switch(caller){
            case "SecurityAdminHomeActivity":
                imgNavigateBack.setVisibility(View.GONE);
                break;
            case "SecurityAdminHomeFragment":
                imgNavigateBack.setVisibility(View.VISIBLE);
                break;
            default:
                imgNavigateBack.setVisibility(View.GONE);
                break;

        }

        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // pop all the stack before back to home
                clearBackStack();

                fragment = new SecurityHomeFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                // Unlock the drawer
                DrawerLayout mDrawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                // Undoes the lock applied in onCreateView, since the home screen uses the drawer.
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            }
        });

        // Neighbourhood gridview
        grid_assigned_neighbourhood = (GridView) rootView.findViewById(R.id.common_gridview);


        // LOCK DRAWER
        DrawerLayout mDrawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // Locked closed so the user cannot leave through the drawer before a neighbourhood is
        // chosen.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        return rootView;
    }

    /**
     * Pops back to the bottom entry inclusively, which removes every entry. For example, with
     * three entries, popping entry 0's id with POP_BACK_STACK_INCLUSIVE removes all three; with
     * none it does nothing.
     */
    private void clearBackStack() {
        //Here we are removing all the fragment that are shown here
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Get the neighbourhoods assigned to the security company
    private class GetAssignedNeighbour extends AsyncTask<Void, Void, Void> {
        /**
         * The action, token and company id are fixed at construction, so the request uses the
         * values read in onCreate.
         */
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mSecurityCompanyid;

        GetAssignedNeighbour(String mAction, String token, String securitycompanyid) {
            sAction = mAction;
            mToken = token;
            mSecurityCompanyid = securitycompanyid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog that onPostExecute dismisses.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * Runs on a worker thread: it fills the request parameters, calls the web service, then
         * parses the reply into companysList. The UI is not touched here.
         */
        protected Void doInBackground(Void... args) {
            // API AND ITS PARAMETER
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iSecurityCompanyId", mSecurityCompanyid);

            result = ws.invokeWS(parameters);
            // Boolean.parseBoolean gives true only for the text "true" in any case; any other
            // success value takes the error branch.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try{
                    // Each element needs CompanyId, CompanyName and Logo. A missing key throws
                    // JSONException and ends the loop, but entries already added stay in
                    // companysList.
                    data= new JSONArray(result.get("data").toString());
                    for(int i = 0; i< data.length(); i++){
                        JSONObject companys = data.getJSONObject(i);

                        String id = companys.getString("CompanyId");
                        String name = companys.getString("CompanyName");
                        String photo = companys.getString("Logo");
                        // Blocks until the image is loaded, one request per neighbourhood. This is
                        // acceptable only because it runs off the UI thread.
                        Bitmap bmp = imageLoader.loadImageSync(photo);

                        // creating new HashMap
                        HashMap<String, Object> company = new HashMap<>();

                        // adding each child node to HashMap key => value
                        company.put("CompanyId",id);
                        company.put("CompanyName", name);
                        company.put("Logo", bmp);

                        companysList.add(company);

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

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the isAdded check, so it also closes if the fragment
            // was detached while loading.
            CommonUtilities.dismissProgress();
            // getActivity() and getResources() below need an attached fragment, so a detached
            // fragment stops here.
            if (!isAdded()) {
                return;
            }
            if (status) {

                // An empty array means the company has no neighbourhood assigned, so the user is
                // told to continue as a visitor instead of being shown an empty grid.
                if (data.length() <= 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.txt_no_neighbourhood_login_as_visitor))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // No neighbourhood assigned: close the current activity
                                    getActivity().finish();

                                    // Recreate the session and open the visitor home
                                    SessionManager SessionZero = new SessionManager(getActivity());
                                    // The session is cleared and rebuilt from the values copied in
                                    // onCreate, including the original companyid, usertype and
                                    // condoid, before the visitor home activity is started.
                                    SessionZero.resetSession();
                                    SessionZero.createLoginSession(token, userid, companyid, companytype, usertype, username, companyname, condoid, companylogo, userphoto);
                                    Intent intent = new Intent(getActivity(), VisitorMemberHomeActivityNew.class);
                                    startActivity(intent);

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }else{
                    // Set custom adapter to the grid
                    adapter = new CustomAssignedNeighbourhoodAdapter(getActivity(), companysList, R.layout.grid_item_neighbourhood, new String[]{}, new int[]{});
                    adapter.notifyDataSetChanged();
                    grid_assigned_neighbourhood.setAdapter(adapter);
                    grid_assigned_neighbourhood.setTextFilterEnabled(true);
                    grid_assigned_neighbourhood.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // The item is one of the maps built in doInBackground; its CompanyId
                            // becomes the condo id of the new session.
                            HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);
                            String neighborId = (String) obj.get("CompanyId");
                            String s = (String) obj.get("CompanyName");

                            // Change the session

                            SessionManager afterSelect = new SessionManager(getActivity());
                            afterSelect.resetSession();
                            // The session keeps the security company id and records the fixed user
                            // type "SECADMIN" with the picked neighbourhood id in the condo id
                            // slot. SecurityHomeFragment reads condoid from the session in its
                            // onCreate, so the session must be rewritten before the replacement.
                            afterSelect.createLoginSession(token, userid, securitycompanyid, companytype, "SECADMIN", username, companyname, neighborId, companylogo, userphoto);

                            // The content frame is replaced without adding to the back stack, so
                            // back does not return to this grid.
                            fragment = new SecurityHomeFragment();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

                        }
                    });
                }
            }
        }
    }
}

/*
 * Loads a list of contact persons from a web service and shows them in a grid, where tapping one
 * opens that person's profile. onCreate reads the logged-in user's values from the session, picks
 * an id by user type, checks the network, and starts GetSecurityCompanyGuards. The task fills the
 * shared fields result, status, data and securityGuardList on a background thread. onPostExecute
 * then binds that list to grid_emy_person, which onCreateView must already have set up; the
 * getView() check guards this order.
 */
package com.ralnedex.vms.i_neighbour.fragment.Security;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.EmyContactPersonAdapter;
import com.ralnedex.vms.i_neighbour.fragment.EmyPersonUserProfileFragment;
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

public class SecurityViewEmyContactPersonTabFragment extends Fragment {

    //Initialization
    private static final String TAG = "SecurityViewSecurityGuardsFragment";

    //Library Stuff
    ImageLoader imageLoader;
    /**
     * Written by doInBackground and read only within it, so the background thread is the only one
     * that uses them.
     */
    Boolean status;
    JSONArray data;
    HashMap<String, Object> result;
    EmyContactPersonAdapter adapter;

    //Http Stuff
    String mAction = "getSecurityEmyContactPerson";
    /**
     * Single instance owned by the fragment; each task run puts the same four keys into it, so
     * later values overwrite earlier ones.
     */
    RequestParams parameters = new RequestParams();

    //UI Stuff
    ProgressDialog progressDialog;
    /**
     * Each entry is a map with keys UserId, Name, Mobile, Position and Photo. Entries are only
     * appended, and the adapter and the click handler both read from this list.
     */
    ArrayList<HashMap<String, String>> securityGuardList;
    private GridView grid_emy_person;

    //Common
    private String token = "";
    private String userid = "";
    private String companyid = "";
    private String usertype = "";
    private String condoid;
    /**
     * Either companyid or condoid, chosen by user type in onCreate, and sent to the task.
     */
    private String tempId;

    private String company_name; // Name Of Security Company
    private String company_logo;
    private String company_no;
    private String company_address;
    private String company_postcode;
    private String company_area;
    private String company_state;
    private String company_country;
    private String company_telephone;
    private String company_email;
    private String company_longitute;
    private String company_latitude;
    private String company_no_secutiry_guard;
    private ImageView toolbar_icon;
    private TextView toolbar_title;

    //Session
    private SessionManager session;

    /**
     * Creating the list here means it exists before onCreate starts the task that appends to it.
     */
    public SecurityViewEmyContactPersonTabFragment() {
        this.imageLoader = ImageLoader.getInstance();
        this.securityGuardList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialise Progress Dialog
        progressDialog = new ProgressDialog(getActivity());

        //Session
        session = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before the user details are read, and those details supply every value
        // the request sends.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");
        condoid = user.get("condoid");
        usertype = user.get("usertype");

        // usertype must not be null, because switching on a null String throws
        // NullPointerException. Any value other than the three SEC types falls to the default
        // branch. For example, "SECGUARD" sets tempId to condoid, while "RESIDENCE" or an unknown
        // type sets it to companyid.
        switch (usertype) {
            case "RESIDENCE":
            case "RESIDEENCEOWNER":
            default:
                tempId = companyid;
                break;
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                tempId = condoid;
                break;
        }

        //Checking Network Connection
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            // Both a missing connection and a failed ping lead to the same no-connection alert,
            // and in those cases no task is started.
            if (CommonUtilities.pingHost()) {
                //Loader
                new GetSecurityCompanyGuards(mAction, token, companyid, tempId).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                String message = this.getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String message = this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mainView = inflater.inflate(R.layout.common_gridview_no_background, container, false);

        // Looked up in the activity's layout rather than this fragment's view, because the toolbar
        // belongs to the hosting activity.
        toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        grid_emy_person = (GridView) mainView.findViewById(R.id.common_gridview);

        return mainView;
    }

    /**
     * Runs one request: it fills the request parameters and parses the response into
     * securityGuardList off the UI thread, then builds the grid adapter and click handling on the
     * UI thread.
     */
    private class GetSecurityCompanyGuards extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mCompanyid;
        private final String mSecurityCompanyId;

        GetSecurityCompanyGuards(String mAction, String token, String securitycompanyid, String companyid) {
            this.sAction = mAction;
            this.mToken = token;
            this.mCompanyid = companyid;
            this.mSecurityCompanyId = securitycompanyid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(SecurityViewEmyContactPersonTabFragment.this.getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread and writes into the fragment's shared parameters
            // object.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyid);
            parameters.put("iSecurityCompanyId", mSecurityCompanyId);

            result = ws.invokeWS(parameters);
            // The response map must contain "success", or toString on null throws. parseBoolean
            // gives true only for "true" in any letter case, so every other value takes the
            // logging branch.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // The "data" value is turned back into text and parsed again as a JSON array
                    // of person objects.
                    data = new JSONArray(result.get("data").toString());

                    for (int i = 0; i < data.length(); i++) {

                        // getString throws JSONException when a key is missing. Because the catch
                        // sits outside the loop, parsing stops at the first bad item, and items
                        // added before it stay. If the third item lacks "Photo", the first two
                        // stay in the list.
                        JSONObject securityCompany = data.getJSONObject(i);

                        String emy_person_id = securityCompany.getString("UserId");
                        String emy_person_name = securityCompany.getString("Name");
                        String emy_person_mobile = securityCompany.getString("Mobile");
                        String emy_person_position = securityCompany.getString("Position");
                        String emy_person_photo = securityCompany.getString("Photo");

                        HashMap<String, String> emyContactPerson = new HashMap<>();

                        emyContactPerson.put("UserId", emy_person_id);
                        emyContactPerson.put("Name", emy_person_name);
                        emyContactPerson.put("Mobile", emy_person_mobile);
                        emyContactPerson.put("Position", emy_person_position);
                        emyContactPerson.put("Photo", emy_person_photo);

                        securityGuardList.add(emyContactPerson);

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
            // Returns when the fragment is detached or has no view, since the code below needs
            // both the activity and grid_emy_person.
            if (getActivity() == null || getView() == null) {
                return;
            }

            // The adapter receives the whole list along with empty from and to arrays, so the item
            // layout gets no mapping from those arrays.
            adapter = new EmyContactPersonAdapter(getActivity(), securityGuardList, R.layout.grid_item_security_guard, new String[]{}, new int[]{});
            adapter.notifyDataSetChanged();

            grid_emy_person.setAdapter(adapter);
            grid_emy_person.setTextFilterEnabled(true);


            grid_emy_person.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Fragment fragment = new EmyPersonUserProfileFragment();

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    //get value
                    String Userid = securityGuardList.get(position).get("UserId");

                    //bundle
                    Bundle bundle = new Bundle();

                    //alternate bundle in fragment call
                    bundle.putString("iUserID", Userid);

                    //set arguments
                    fragment.setArguments(bundle);

                    // The toast shows the name as displayed in the tapped cell's tv_user_name
                    // view, not the value held in the map.
                    String selected = ((TextView) view.findViewById(R.id.tv_user_name)).getText().toString();
                    Toast toast = Toast.makeText(getActivity(), selected, Toast.LENGTH_SHORT);
                    toast.show();

                    // Hiding instead of replacing keeps this fragment and its loaded grid alive,
                    // and popping the "SecurityUserProfile" back stack entry shows it again
                    // without a new request.
                    fragmentManager.beginTransaction()
                            .hide(SecurityViewEmyContactPersonTabFragment.this)
                            .add(R.id.frame_container, fragment)
                            .addToBackStack("SecurityUserProfile")
                            .commit();
                }
            });
        }
    }
}

/*
 * Shows the residents of one unit in a grid and opens a resident's profile when a cell is tapped.
 * onCreate reads the session and the FRAGMENT_FROM, UNIT_ID and UNIT_NO arguments and starts
 * GetResidents when the connection checks pass. The task sends sAction, sToken, iCompanyId and
 * iPropertyId through WebService. It maps each row of "data" into residentList, and onPostExecute
 * binds that list to a UnitResidentsAdapter on the grid. The back button pops this fragment;
 * whether the action bar comes back depends on which screen opened it.
 */
package com.ralnedex.vms.i_neighbour.fragment.Community;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.UnitResidentsAdapter;
import com.ralnedex.vms.i_neighbour.utils.CommonString;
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

public class UnitResidencesListFragment extends Fragment {


    /**
     * Used as the log tag for the JSON and adapter errors of GetResidents.
     */
    private static final String TAG = "SearchResidentInUnit";
    private UnitResidentsAdapter adapter;
    private SessionManager session;

    /******
     * Components
     ******/
    private ImageButton imgNavigateBack;
    private TextView tvTittle;
    private GridView gridview;

    private TextView toolbar_title;
    /******
     *
     * Server
     ******/
    HashMap<String, Object> result;
    Boolean status;
    JSONArray data;
    /**
     * Holds the profile fragment created by the latest grid tap.
     */
    Fragment fragment = null;
    String mAction = "getResidentsInUnit";
    RequestParams parameters = new RequestParams();

    /******
     * Variables
     ******/

    ArrayList<HashMap<String, Object>> residentList = new ArrayList<HashMap<String, Object>>();
    /**
     * These fields are overwritten for each JSON row in doInBackground; after the loop they hold
     * the last row's values.
     */
    private String resident_id;
    private String resident_photo;
    private String resident_name;
    private String resident_relation;
    private String resident_gender;
    /**
     * The caller's name from FRAGMENT_FROM. UnitListFragment sends "UnitFragment", and only
     * "BlockStreetFragment" changes the back behaviour.
     */
    private String fragment_from;
    private String token = "";
    private String companyid = "";
    private String usertype = "";
    private String unitid;
    private String unitno;
    private ImageView toolbar_icon;

    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        companyid = user.get("companyid");
        usertype = user.get("usertype");

        Bundle bundle = this.getArguments();
        // The arguments Bundle must be present and must hold FRAGMENT_FROM, UNIT_ID and UNIT_NO.
        fragment_from = bundle.getString("FRAGMENT_FROM");
        unitid = bundle.getString("UNIT_ID");
        unitno = bundle.getString("UNIT_NO");


        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                // The unit id from UNIT_ID is passed on and sent as iPropertyId.
                new GetResidents(mAction, token, companyid, unitid).execute();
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


        View rootView = inflater.inflate(R.layout.fragment_unit_resident, container, false);


        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        gridview = (GridView) rootView.findViewById(R.id.gridview);
        tvTittle = (TextView) rootView.findViewById(R.id.tv_name);
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        // The header shows the unit number from UNIT_NO instead of fetched data, so it is set
        // before the load finishes.
        tvTittle.setText(unitno);

        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coming from UnitListFragment the action bar stays hidden, because that list,
                // which is shown again after the pop, also keeps it hidden.
                if (fragment_from.equalsIgnoreCase("BlockStreetFragment")) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }

        });
        return rootView;
    }


    /*
    Get All Residents Of Selected Unit
     */
    private class GetResidents extends AsyncTask<Void, Void, Void> {
        //Post Data
        private final String sAction;
        private final String sToken;
        private final String mCompanyId;
        private final String mPropertyId;

        //Server
        WebService ws = new WebService();


        /**
         * The unit id is stored as mPropertyId, matching the server key iPropertyId.
         */
        GetResidents(String mAction, String token, String companyid, String unitid) {
            sAction = mAction;
            sToken = token;
            mCompanyId = companyid;
            mPropertyId = unitid;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            //Code to Run When The Progress is Started
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }


        @Override
        protected Void doInBackground(Void... voids) {


            // Getting JSON Array Objects from URL
            parameters.put("sAction", sAction);
            // put replaces the earlier values, so a repeated run of this task sends the same four
            // keys with the current values.
            parameters.put("sToken", sToken);
            parameters.put("iCompanyId", mCompanyId);
            parameters.put("iPropertyId", mPropertyId);
            result = ws.invokeWS(parameters);
            // The result is true only when "success" reads "true" in any letter case; otherwise
            // the grid is left unset.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject company = data.getJSONObject(i);
                        resident_id = company.getString("UserId");
                        resident_name = company.getString("Name");
                        resident_relation = company.getString("UnitRelationship");
                        // The raw UnitRelationship value is replaced by what
                        // CommonString.ResidentUnitRelationship returns, and that value is what
                        // the grid shows.
                        resident_relation = CommonString.ResidentUnitRelationship(resident_relation);
                        resident_gender = company.getString("Sex");
                        resident_photo = company.getString("Photo");


                        HashMap<String, Object> companys = new HashMap<String, Object>();
                        // adding each child node to HashMap key => value
                        companys.put("UserId", resident_id);
                        companys.put("Name", resident_name);
                        companys.put("UnitRelationship", resident_relation);
                        companys.put("Sex", resident_gender);
                        companys.put("Photo", resident_photo);
                        // Rows are appended without clearing residentList, so a second run in the
                        // same instance adds to the earlier rows.
                        residentList.add(companys);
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
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            CommonUtilities.dismissProgress();
            // On failure no adapter is set and the grid stays empty.
            if (status) {
                // Getting adapter by passing xml data ArrayList
                try {
                    // Any exception while building or binding the adapter is caught below and only
                    // logged.
                    adapter = new UnitResidentsAdapter(getActivity(), residentList, R.layout.grid_item_resident,
                            new String[]{}, new int[]{});
                    adapter.notifyDataSetChanged();
                    gridview.setAdapter(adapter);
                    gridview.setTextFilterEnabled(true);
                    gridview.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {


                                    // The shared flag is cleared on the first tap, so further taps
                                    // open nothing while it stays false.
                                    if (CommonUtilities.flagEnable) {
                                        CommonUtilities.flagEnable = false;

                                        // getting values from selected ListItem
                                        HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);
                                        // The cast succeeds because residentList holds
                                        // HashMap<String, Object> rows whose UserId values are
                                        // Strings.
                                        String nid = (String) obj.get("UserId");

                                        fragment = new UnitResidentProfileFragment();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                        Bundle args = new Bundle();
                                        args.putString("USER_ID", nid);
                                        args.putString("UNIT_NO", unitno);
                                        fragment.setArguments(args);

                                        // add plus hide keeps this grid alive beneath the profile,
                                        // and popping "SearchVisitNeighbourhood" shows it again.
                                        fragmentManager.beginTransaction()
                                                .add(R.id.frame_container, fragment)
                                                .hide(UnitResidencesListFragment.this)
                                                .addToBackStack("SearchVisitNeighbourhood")
                                                .commit();
                                    }
                                }
                            });


                } catch (Exception exp) {
                    Log.e(TAG, "Error :" + exp.getMessage());
                }

            }
        }
    }
}

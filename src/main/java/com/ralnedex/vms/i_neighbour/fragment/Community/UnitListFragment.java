/*
 * Shows the units of one block or street as a list and opens a unit's residents when a row is
 * tapped. onCreate reads the session and the BLOCK_STREET_NAME argument, checks connectivity and
 * starts GetUnits. onCreateView inflates the layout and wires the back button and the Enter-key
 * search, which starts SearchUnits. Both tasks send the shared parameters through WebService on a
 * background thread and parse the "data" array into unit maps. They then build a CustomUnitAdapter
 * over unitsList in onPostExecute. Task results pass through the fragment fields result, status
 * and data, so a task's onPostExecute reads what its own doInBackground left there.
 */
package com.ralnedex.vms.i_neighbour.fragment.Community;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.CustomUnitAdapter;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitListFragment extends Fragment {

    /**
     * Used as the log tag by both tasks. The response dump itself is logged under "RESPONSE".
     */
    private static final String TAG = "ManageUnitBlockList";

    private SessionManager session;
    private CustomUnitAdapter adapter;

    /******
     * Components
     ******/
    private ImageButton imgNavigateBack;
    private EditText inputSearch;
    private ListView list_unit;

    /******
     *
     * Server
     ******/
    HashMap<String, Object> result;
    /**
     * Set in doInBackground from the response's "success" value and read again in onPostExecute to
     * decide whether the list is rebuilt.
     */
    Boolean status;
    JSONArray data;
    /**
     * Sent as sAction; this value asks for all units of a block, and the next one asks for a text
     * search.
     */
    String mActionGetUnits = "getProperties";
    String mActionSearchUnits = "getSearchProperties";
    /**
     * This one RequestParams is shared by every task of this fragment. put() adds or replaces a
     * key, so keys from an earlier request stay in it. A search removes sBlockStreet before it
     * is sent.
     */
    RequestParams parameters = new RequestParams();

    /******
     * Variables
     ******/

    ArrayList<HashMap<String, String>> unitsList = new ArrayList<HashMap<String, String>>();
    private String token = "";
    private String userid = "";
    private String companyid = "";
    /**
     * Comes from the BLOCK_STREET_NAME argument and is sent as sBlockStreet by GetUnits only.
     */
    private String selected_block_street;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token, userid and companyid read below come from this session's stored user details.
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");
        //Receive Arguments
        Bundle bundle = this.getArguments();
        // The fragment has to be created with an arguments Bundle that holds BLOCK_STREET_NAME.
        selected_block_street = bundle.getString("BLOCK_STREET_NAME");


        // The load starts in onCreate, so it runs once per fragment instance. Hiding this fragment
        // behind a residents screen and popping back does not reload the list.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetUnits(mActionGetUnits, token, companyid, selected_block_street).execute();
                CommonUtilities.stoprunning = false;
            } else {
                // Closes any progress dialog that is still open before the alert about the lost
                // host is shown.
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


        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_unit_list, container, false);


        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // Must run before setOnClick, which attaches listeners to the views found here.
        findByID(rootView);
        setOnClick();

        return rootView;
    }

    private void findByID(View rootView) {
        list_unit = (ListView) rootView.findViewById(R.id.listview);
        inputSearch = (EditText) rootView.findViewById(R.id.edt_input_search);
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

    }

    public void setOnClick() {
        // The action bar was hidden in onCreateView, so it is shown again before this fragment is
        // popped off the back stack.
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }

        });

        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search, and returning true consumes it. The
                // key-up of Enter and all other keys return false and reach the EditText as usual.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            customSearch();
                            break;
                        default:
                            return false;
                    }
                    return true;
                } else {
                    return false;
                }

            }
        });
    }


    public void customSearch() {
        // An empty query starts no request and leaves the list as it is.
        String searchName = inputSearch.getText().toString();
        if (!searchName.equals("")) {
            if (CommonUtilities.isConnectionAvailable(getActivity())) {
                if (CommonUtilities.pingHost()) {
                    // The search sends only the typed text together with the token and company. It
                    // is not limited to the selected block, because sBlockStreet is removed from
                    // the parameters.
                    new SearchUnits(mActionSearchUnits, token, companyid, searchName).execute();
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
    }


    /**
     * Runs a text search for units and swaps the result into unitsList, which the shown list
     * displays.
     */
    private class SearchUnits extends AsyncTask<Void, Void, Void> {
        //Post Data
        private final String sAction;
        private final String sToken;
        private final String sCompanyId;
        private final String sSearchString;
        /**
         * A per-task buffer, so unitsList is not changed from the background thread while the list
         * may still be showing it.
         */
        private final ArrayList<HashMap<String, String>> foundUnits = new ArrayList<HashMap<String, String>>();

        //Server
        WebService ws = new WebService();


        SearchUnits(String mAction, String token, String companyid, String searchstring) {
            sAction = mAction;
            sToken = token;
            sCompanyId = companyid;
            sSearchString = searchstring;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            //Code to Run When The Progress is Started
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // Getting JSON Array from URL
            parameters.put("sAction", sAction);
            // Reads the fragment's token field; the constructor was passed the same value, so
            // sToken is not needed here.
            parameters.put("sToken", token);
            parameters.put("iCompanyId", sCompanyId);
            // Example: after GetUnits the params hold sAction, sToken, iCompanyId and
            // sBlockStreet. Here sAction becomes getSearchProperties, sBlockStreet is dropped and
            // sSearchString is added.
            parameters.remove("sBlockStreet");
            parameters.put("sSearchString", sSearchString);
            result = ws.invokeWS(parameters);
            // Boolean.parseBoolean is true only for the text "true" in any letter case, so any
            // other value takes the failure branch.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject company = data.getJSONObject(i);

                        // getString throws JSONException if a row lacks one of these keys. The
                        // loop then stops, but rows already added to foundUnits are still shown,
                        // because status stays true.
                        String unitid = company.getString("PropertyId");
                        String unitno = company.getString("UnitNo");
                        String unit_status = company.getString("UnitStatus");
                        String unit_occupancy_status = company.getString("UnitOccupancyStatus");
                        String owner_id = company.getString("UserId");
                        String owner_name = company.getString("Name");
                        String owner_email = company.getString("Email");


                        HashMap<String, String> unit = new HashMap<String, String>();
                        unit.put("PropertyId", unitid);
                        unit.put("UnitNo", unitno);
                        unit.put("UnitStatus", unit_status);
                        unit.put("UnitOccupancyStatus", unit_occupancy_status);
                        unit.put("UserId", owner_id);
                        unit.put("Name", owner_name);
                        unit.put("Email", owner_email);

                        // The results are collected on the background thread. They replace the
                        // contents of unitsList only afterwards, in onPostExecute on the main thread.
                        foundUnits.add(unit);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");

                }
            }
            else
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            CommonUtilities.dismissProgress();
            // On failure nothing is cleared, so the earlier list stays on screen.
            if (status) {
                unitsList.clear();
                unitsList.addAll(foundUnits);
                // Getting adapter by passing xml data ArrayList

                adapter = new CustomUnitAdapter(getActivity(), unitsList, R.layout.list_unit_list, new String[]{},
                        new int[]{});
                adapter.notifyDataSetChanged();
                list_unit.setAdapter(adapter);
                list_unit.setTextFilterEnabled(true);
                list_unit.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                // getting values from selected ListItem
                                HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);
                                String unit_id = (String) obj.get("PropertyId");
                                String unit_no = (String) obj.get("UnitNo");
                                Fragment fragment = null;
                                fragment = new UnitResidencesListFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                Bundle argsUnit = new Bundle();
                                argsUnit.putString("FRAGMENT_FROM", "UnitFragment");
                                argsUnit.putString("UNIT_ID", unit_id);
                                argsUnit.putString("UNIT_NO", unit_no);
                                fragment.setArguments(argsUnit);

                                // add plus hide keeps this fragment and its list alive under the
                                // residents screen. Popping "ManageUnit" from there shows it again
                                // unchanged.
                                fragmentManager.beginTransaction()
                                        .add(R.id.frame_container, fragment)
                                        .hide(UnitListFragment.this)
                                        .addToBackStack("ManageUnit")
                                        .commit();

                            }
                        });

            }
        }
    }


    /*
    Get All Units Of Selected Block
     */
    private class GetUnits extends AsyncTask<Void, Void, Void> {
        //Post Data
        private final String sAction;
        private final String sToken;
        private final String sCompanyId;
        /**
         * Sent as sBlockStreet; this is the only request in this file that narrows results to one
         * block.
         */
        private final String sBlockStreet;

        //Server
        WebService ws = new WebService();


        GetUnits(String mAction, String token, String companyid, String blockstreet) {
            sAction = mAction;
            sToken = token;
            sCompanyId = companyid;
            sBlockStreet = blockstreet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Code to Run When The Progress is Started
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // Getting JSON Array from URL
            parameters.put("sAction", sAction);
            parameters.put("sToken", token);
            parameters.put("iCompanyId", sCompanyId);
            // put replaces any earlier sBlockStreet, so the shared params always carry the block
            // of the current request.
            parameters.put("sBlockStreet", sBlockStreet);
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject company = data.getJSONObject(i);

                        String unitid = company.getString("PropertyId");
                        String unitno = company.getString("UnitNo");
                        String unit_status = company.getString("UnitStatus");
                        String unit_occupancy_status = company.getString("UnitOccupancyStatus");
                        String owner_id = company.getString("UserId");
                        String owner_name = company.getString("Name");
                        String owner_email = company.getString("Email");

                        HashMap<String, String> unit = new HashMap<String, String>();
                        unit.put("PropertyId", unitid);
                        unit.put("UnitNo", unitno);
                        unit.put("UnitStatus", unit_status);
                        unit.put("UnitOccupancyStatus", unit_occupancy_status);
                        unit.put("UserId", owner_id);
                        unit.put("Name", owner_name);
                        unit.put("Email", owner_email);


                        // Rows are appended straight into unitsList on the background thread,
                        // without clearing it first. The list is only shown once onPostExecute
                        // sets the adapter.
                        unitsList.add(unit);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");

                }
            }
            else
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            CommonUtilities.dismissProgress();
            // With an empty "data" array the loop adds nothing, and an empty list is still shown.
            if (status) {
                // Getting adapter by passing xml data ArrayList

                adapter = new CustomUnitAdapter(getActivity(), unitsList, R.layout.list_unit_list, new String[]{},
                        new int[]{});
                adapter.notifyDataSetChanged();
                list_unit.setAdapter(adapter);
                list_unit.setTextFilterEnabled(true);
                list_unit.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                // getting values from selected ListItem
                                HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);
                                String unit_id = (String) obj.get("PropertyId");
                                String unit_no = (String) obj.get("UnitNo");
                                Fragment fragment = null;
                                fragment = new UnitResidencesListFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                Bundle argsUnit = new Bundle();
                                argsUnit.putString("FRAGMENT_FROM", "UnitFragment");
                                argsUnit.putString("UNIT_ID", unit_id);
                                argsUnit.putString("UNIT_NO", unit_no);
                                fragment.setArguments(argsUnit);

                                fragmentManager.beginTransaction()
                                        .add(R.id.frame_container, fragment)
                                        .hide(UnitListFragment.this)
                                        .addToBackStack("ManageUnit")
                                        .commit();

                            }
                        });


            }

        }
    }

}

/*
 * Runs the first step of walk-in visitor registration. Three cascading spinners let the user pick
 * a block/street, then a unit in it, then a resident of that unit, and Next passes the chosen
 * resident and unit details to RegisterWalkInVisitor2. onCreate reads the session and starts
 * GetBlockStreet. Each spinner's selection listener clears everything below it and starts the next
 * AsyncTask, whose onPostExecute fills the next spinner. All three tasks send their requests
 * through the one shared RequestParams instance. Every spinner shows a hint entry at position 0,
 * so the list row at index i appears at spinner position i + 1.
 */
package com.ralnedex.vms.i_neighbour.fragment.Security;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabVisitorFragment;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWalkInVisitor1 extends Fragment {
    private static final String TAG = "SearchVisitUnit";

    private Button btnCancel, btnNext;

    private Spinner spinBlockStreet, spinUnitNo, spinResidentName;
    SimpleAdapter adapter;

    private TextView tvResidentMobile;

    /**
     * Action names sent as sAction to the web service, one per task: block/streets, units of a
     * block/street, and residents of a unit.
     */
    private String mActionGetBlockStreet = "getBlockStreet";
    private String mActionGetUnits = "getUnitsByBlockStreet";
    private String mActionGetUnitResidence = "getUnitResidents";

    /**
     * These are set from the row chosen in each spinner and read when Next is pressed. The unit
     * number, block, level and street are taken from the chosen resident's row, not from the unit
     * spinner's row.
     */
    private String selected_unit_id, selected_block_street, selected_unit_no,
            selected_unit_block, selected_unit_level, selected_unit_street;
    private String selected_resident_id, selected_resident_name,
            selected_resident_mobile, selected_resident_email;

    /**
     * Result fields written by GetBlockStreet. GetUnits and GetUnitResidents declare their own
     * fields with the same names, which shadow these.
     */
    JSONArray data;
    /**
     * A single RequestParams object reused by every task. Each task puts its keys into it before
     * calling the web service, so keys put by an earlier task stay in it unless the same key is
     * put again.
     */
    RequestParams parameters = new RequestParams();
    HashMap<String, Object> result;
    Boolean status;
    /**
     * These hold the newest task of each kind. A task that finishes after its reference has been
     * replaced or set to null drops its rows, so only the latest selection fills the spinner
     * below.
     */
    private GetUnits unitsTask;
    private GetUnitResidents unitResidentsTask;

    /**
     * Rows behind each spinner, in the same order as the spinner entries after the hint. Spinner
     * position p therefore maps to row p - 1.
     */
    ArrayList<HashMap<String, String>> blockstreetList = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> unitslist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> unitResidentsList = new ArrayList<HashMap<String, String>>();

    SessionManager session;
    String token, userid, companyid, condoid, companyname;

    public RegisterWalkInVisitor1() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the logged-in user's details from the session. Of these values, only condoid is
        // passed on in this fragment.
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");
        condoid = user.get("condoid");
        companyname = user.get("companyname");

        // The block/street list is loaded once, when the fragment is created, and only if both the
        // network check and the host ping succeed. Otherwise an alert is shown and the first
        // spinner stays empty.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            // Check if able to access host
            if (CommonUtilities.pingHost()) {
                // condoid is passed in as the task's company id and goes out as iCompanyId. The
                // task's onPostExecute fills spinBlockStreet, which is assigned later by findById
                // in onCreateView.
                new GetBlockStreet(mActionGetBlockStreet, condoid).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            // Couldn't connect to the internet
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_walkin_reg_visitor1,
                container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // Views must be looked up before the listeners are attached, because setOnClick uses the
        // fields that findById sets.
        findById(mainView);
        setOnClick();
        return mainView;
    }

    public void findById(View view) {
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnNext = (Button) view.findViewById(R.id.btn_next);

        spinBlockStreet = (Spinner) view.findViewById(R.id.spin_block_street);
        spinUnitNo = (Spinner) view.findViewById(R.id.spin_unit_no);
        spinResidentName = (Spinner) view.findViewById(R.id.spin_resident_name);

        tvResidentMobile = (TextView) view
                .findViewById(R.id.tv_resident_mobile);

        // The unit and resident spinners start disabled. Each is enabled only once the spinner
        // above it has a real choice.
        spinUnitNo.setEnabled(false);
        spinResidentName.setEnabled(false);
    }

    public void setOnClick() {
        // Shows the action bar that onCreateView hid, then replaces the container's content with
        // the visitor tab, without adding a back-stack entry.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                Fragment fragment = new TabVisitorFragment();
                FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment).commit();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides this fragment and adds step two on top of it, on the back stack, so Back
                // returns here with the spinner choices still in place.
                Fragment fragment = new RegisterWalkInVisitor2();
                FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();
                Bundle bundle = new Bundle();
                // Any value whose field was never set goes into the bundle as null.
                bundle.putString("residentId", selected_resident_id);
                bundle.putString("residentName", selected_resident_name);
                bundle.putString("residentEmail", selected_resident_email);
                bundle.putString("unitId", selected_unit_id);
                bundle.putString("unitNo", selected_unit_no);
                bundle.putString("unitBlock", selected_unit_block);
                bundle.putString("unitLevel", selected_unit_level);
                bundle.putString("unitStreet", selected_unit_street);

                fragment.setArguments(bundle);
                fragmentManager
                        .beginTransaction()
                        .hide(RegisterWalkInVisitor1.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("WalkInRegistration").commit();
            }
        });

        // Position 0 is the hint, so it is ignored. Picking position 3, for example, reads the
        // block/street from blockstreetList row 2.
        spinBlockStreet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position > 0) {
                    selected_block_street = blockstreetList.get(position - 1).get("BlockStreet");

                    // Clears the units, the residents, the mobile text and Next before loading, so
                    // nothing left from the previous block/street can be picked or submitted while
                    // the new units load.
                    unitslist.clear();
                    spinUnitNo.setAdapter(null);
                    unitResidentsList.clear();
                    spinResidentName.setAdapter(null);
                    tvResidentMobile.setText(null);
                    btnNext.setEnabled(false);
                    // Nulling both task references makes any older task that is still running skip
                    // its spinner update.
                    unitsTask = null;
                    unitResidentsTask = null;

                    spinUnitNo.setClickable(true);
                    spinUnitNo.setEnabled(true);

                    if (CommonUtilities.isConnectionAvailable(getActivity())) {
                        // Check if able to access host
                        if (CommonUtilities.pingHost()) {
                            // condoid again goes out as iCompanyId, together with the chosen
                            // block/street.
                            unitsTask = new GetUnits(mActionGetUnits, condoid, selected_block_street);
                            unitsTask.execute();
                            CommonUtilities.stoprunning = false;
                        } else {
                            CommonUtilities.dismissProgress();
                            String message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showAlertDialog(getActivity(), message, false);
                        }
                    } else {
                        // Couldn't connect to the internet
                        String message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showAlertDialog(getActivity(), message, true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        spinUnitNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position > 0) {
                    // The PropertyId of the unit row behind the chosen entry becomes the unit id
                    // sent in the residents request and handed on by Next.
                    selected_unit_id = unitslist.get(position - 1).get("PropertyId");

                    // Only the resident level is reset here; the block/street choice and the unit
                    // list stay as they are.
                    unitResidentsList.clear();
                    spinResidentName.setAdapter(null);
                    tvResidentMobile.setText(null);
                    btnNext.setEnabled(false);
                    unitResidentsTask = null;

                    spinResidentName.setClickable(true);
                    spinResidentName.setEnabled(true);

                    if (CommonUtilities.isConnectionAvailable(getActivity())) {
                        // Check if able to access host
                        if (CommonUtilities.pingHost()) {
                            unitResidentsTask = new GetUnitResidents(mActionGetUnitResidence, selected_unit_id);
                            unitResidentsTask.execute();
                            CommonUtilities.stoprunning = false;
                        } else {
                            CommonUtilities.dismissProgress();
                            String message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showAlertDialog(getActivity(), message, false);
                        }
                    } else {
                        // Couldn't connect to the internet
                        String message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showAlertDialog(getActivity(), message, true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        spinResidentName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position > 0) {
                    // Copies every field of the chosen resident row. The values come from the
                    // residents response, and none of them is null, because each row was built
                    // with getString for all eight keys.
                    selected_resident_id = unitResidentsList.get(position - 1).get("UserId");
                    selected_resident_name = unitResidentsList.get(position - 1).get("Name");
                    selected_resident_mobile = unitResidentsList.get(position - 1).get("Mobile");
                    selected_resident_email = unitResidentsList.get(position - 1).get("Email");
                    selected_unit_no = unitResidentsList.get(position - 1).get("UnitNo");
                    selected_unit_block = unitResidentsList.get(position - 1).get("UnitBlock");
                    selected_unit_level = unitResidentsList.get(position - 1).get("UnitLevel");
                    selected_unit_street = unitResidentsList.get(position - 1).get("Street");

                    // A field that the server sent as JSON null arrives here as the text "null".
                    // It is replaced with an empty string so that the next step gets blank block,
                    // level or street values.
                    if (selected_unit_block.equals("null")) {
                        selected_unit_block = "";
                    }
                    if (selected_unit_level.equals("null")) {
                        selected_unit_level = "";
                    }
                    if (selected_unit_street.equals("null")) {
                        selected_unit_street = "";
                    }

                    // Next becomes usable again only once a resident is chosen, and
                    // tvResidentMobile shows that resident's mobile number.
                    btnNext.setEnabled(true);
                    tvResidentMobile.setText(selected_resident_mobile);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Loads the residents of one unit. Rows are built on the background thread in a private list.
     * They are copied into unitResidentsList only on the UI thread, and only if this task is still
     * unitResidentsTask.
     */
    private class GetUnitResidents extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String mUnitId;
        private JSONArray data;
        private Boolean status;
        private HashMap<String, Object> result;
        /**
         * A private buffer, so the background thread never touches unitResidentsList, which the
         * spinner listener reads.
         */
        private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        GetUnitResidents(String mAction, String unitid) {
            this.sAction = mAction;
            this.mUnitId = unitid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Adds the action and unit id to the shared parameters. Keys put there earlier by the
            // other tasks are still present too.
            parameters.put("sAction", sAction);
            parameters.put("iUnitId", mUnitId);

            result = ws.invokeWS(parameters);
            // status and data belong to this task. They are written here on the background thread
            // and read in onPostExecute.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            // On a JSONException, status is set to false and no residents are shown.
            if (status) {
                try {
                    // data must be a JSON array string, and every element must carry all eight
                    // keys. If any element lacks one, getString throws and no residents are shown.
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject units = data.getJSONObject(i);

                        String username = units.getString("Name");
                        String useremail = units.getString("Email");
                        String userid = units.getString("UserId");
                        String usermobile = units.getString("Mobile");
                        String unitno = units.getString("UnitNo");
                        String unitblock = units.getString("UnitBlock");
                        String unitlevel = units.getString("UnitLevel");
                        String unitstreet = units.getString("Street");

                        HashMap<String, String> unitResidence = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        unitResidence.put("UserId", userid);
                        unitResidence.put("Name", username);
                        unitResidence.put("Email", useremail);
                        unitResidence.put("Mobile", usermobile);
                        unitResidence.put("UnitNo", unitno);
                        unitResidence.put("UnitBlock", unitblock);
                        unitResidence.put("UnitLevel", unitlevel);
                        unitResidence.put("Street", unitstreet);

                        // adding resident to resident list
                        rows.add(unitResidence);
                    }
                } catch (JSONException e) {
                    status = false;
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
            CommonUtilities.dismissProgress();
            // dismissProgress runs before this check, so a stale task still closes the dialog. A
            // task that has been replaced or cleared by a newer selection then drops its rows.
            if (this != unitResidentsTask) {
                return;
            }
            if (status) {
                // data.length() equals rows.size() here, because status stays true only when every
                // element was parsed.
                unitResidentsList.addAll(rows);
                Log.d(TAG, String.valueOf(unitResidentsList));
                Log.d(TAG, String.valueOf(data.length()));
                List<String> list = new ArrayList<String>();
                // The hint takes position 0, so a resident at rows index 0 appears at position 1,
                // which matches the position - 1 lookup in the listener.
                list.add("Resident Name");
                for (int i = 0; i < data.length(); i++) {
                    String Unit = rows.get(i).get("Name");
                    list.add(String.valueOf(Unit));
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                        getActivity(), R.layout.spinner_with_front_change, list) {
                    @Override
                    public View getDropDownView(int position,
                                                View convertView, ViewGroup parent) {
                        // Position 0 gets a zero-height TextView with visibility GONE, so the hint
                        // can't be picked from the drop-down but still shows in the closed spinner
                        // until a choice is made.
                        View v = null;
                        if (position == 0) {
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            v = tv;
                        } else {
                            // convertView is ignored and each row is inflated fresh, so the hidden
                            // hint view is never reused for a real row.
                            v = super.getDropDownView(position, null, parent);
                        }
                        // The drop-down list's vertical scroll bar is turned off each time a row
                        // view is built.
                        parent.setVerticalScrollBarEnabled(false);
                        return v;
                    }
                };
                dataAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinResidentName.setAdapter(dataAdapter);
            }
        }
    }

    /**
     * Loads the units of one block/street. Like the residents task, it keeps its rows private
     * until onPostExecute confirms it is still unitsTask.
     */
    private class GetUnits extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String sCompanyId;
        private final String sBlockStreet;
        private JSONArray data;
        private Boolean status;
        private HashMap<String, Object> result;
        private final ArrayList<HashMap<String, String>> units = new ArrayList<HashMap<String, String>>();

        GetUnits(String mAction, String companyid, String blockstreet) {
            this.sAction = mAction;
            this.sCompanyId = companyid;
            this.sBlockStreet = blockstreet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading dialog, which onPostExecute dismisses whether or not the task is
            // still current.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Puts the action, the company id and the chosen block/street into the shared
            // parameters.
            parameters.put("sAction", sAction);
            parameters.put("iCompanyId", sCompanyId);
            parameters.put("sBlockStreet", sBlockStreet);

            result = ws.invokeWS(parameters);
            // Success is read the same way as in the residents task. A JSON error below also sets
            // status to false, so the unit spinner is left without an adapter.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // Each element must carry PropertyId and UnitNo; these become the unit row's
                    // id and its displayed label.
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject company = data.getJSONObject(i);

                        String unitid = company.getString("PropertyId");
                        String unitno = company.getString("UnitNo");

                        HashMap<String, String> unit = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        unit.put("PropertyId", unitid);
                        unit.put("UnitNo", unitno);

                        // adding unit to unit list
                        units.add(unit);
                    }
                } catch (JSONException e) {
                    status = false;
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
            CommonUtilities.dismissProgress();
            // A result from a task that a newer block/street selection replaced is dropped here,
            // after the dialog has been closed.
            if (this != unitsTask) {
                return;
            }
            if (status) {
                unitslist.addAll(units);
                List<String> list = new ArrayList<String>();
                // The hint goes at position 0, so the unit at units index i sits at spinner
                // position i + 1.
                list.add("Unit No");
                // units holds one entry per row of data, in the same order; unitslist was cleared
                // by the block/street listener and now holds the same rows.
                for (int i = 0; i < data.length(); i++) {
                    String block_street = units.get(i).get("UnitNo");
                    list.add(String.valueOf(block_street));
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                        getActivity(), R.layout.spinner_with_front_change, list) {
                    @Override
                    public View getDropDownView(int position,
                                                View convertView, ViewGroup parent) {

                        View v = null;
                        if (position == 0) {
                            // Hide the hint entry in the drop-down
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            v = tv;
                        } else {
                            // Real rows are inflated without convertView, so the hidden view built
                            // for position 0 is never recycled into a visible row.
                            v = super.getDropDownView(position, null, parent);
                        }

                        parent.setVerticalScrollBarEnabled(false);
                        return v;
                    }
                };
                dataAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinUnitNo.setAdapter(dataAdapter);
            }
        }
    }

    /**
     * Loads the block/street names for the condo. Unlike the other two tasks, it writes straight
     * into the fragment's result, status and data fields and into blockstreetList, and it has no
     * staleness check. It is started only from onCreate.
     */
    private class GetBlockStreet extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String sCompanyId;

        GetBlockStreet(String mAction, String companyid) {
            this.sAction = mAction;
            this.sCompanyId = companyid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading dialog for the initial load; onPostExecute dismisses it.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Puts the action and the condo id, as iCompanyId, into the shared parameters.
            parameters.put("sAction", sAction);
            parameters.put("iCompanyId", sCompanyId);

            result = ws.invokeWS(parameters);
            // The success text is parsed so that only "true" (case ignored) lets the rows be read.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject company = data.getJSONObject(i);

                        // Each element must carry BlockStreet; that text is both the displayed
                        // label and the value later sent as sBlockStreet.
                        String unitBlockStreet = company.getString("BlockStreet");

                        HashMap<String, String> blockstreet = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        blockstreet.put("BlockStreet", unitBlockStreet);

                        // adding block/street to block/street list
                        blockstreetList.add(blockstreet);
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
            CommonUtilities.dismissProgress();
            // The spinner entries are built from the first data.length() rows of blockstreetList,
            // which this task filled in the same order.
            if (status) {
                List<String> list = new ArrayList<String>();
                // The hint goes at position 0, matching the position - 1 lookup in the
                // block/street listener.
                list.add("Block/Street");
                for (int i = 0; i < data.length(); i++) {
                    String block_street = blockstreetList.get(i).get("BlockStreet");
                    list.add(String.valueOf(block_street));
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                        getActivity(), R.layout.spinner_with_front_change, list) {
                    @Override
                    public View getDropDownView(int position,
                                                View convertView, ViewGroup parent) {

                        View v = null;
                        if (position == 0) {
                            // Hide the hint entry in the drop-down
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            v = tv;
                        } else {
                            // A fresh view for each real row keeps the zero-height hint view out
                            // of reuse.
                            v = super.getDropDownView(position, null, parent);
                        }

                        parent.setVerticalScrollBarEnabled(false);
                        return v;
                    }
                };
                dataAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Setting the adapter shows the hint. Picking a real entry then starts GetUnits
                // through the block/street listener.
                spinBlockStreet.setAdapter(dataAdapter);
            }
        }
    }
}

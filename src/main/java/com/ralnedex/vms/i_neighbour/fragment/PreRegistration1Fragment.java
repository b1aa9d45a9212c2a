/*
 * Lets the user find a resident to pre-register a visit for: the user picks a block or street,
 * then a unit number, and types a resident name. onCreate reads the company id, name and property
 * type from the fragment arguments and starts GetBlockStreet, whose result fills the first
 * spinner. Choosing an entry there starts GetUnits to fill the unit spinner, and the Search button
 * runs attempt, which validates the form and starts searchVisitUnit. Each of the three AsyncTask
 * classes sends its action and inputs through the shared parameters object, parses the JSON data
 * array on a worker thread into one of the list fields, and builds an adapter on the main thread
 * in onPostExecute. Tapping a search result opens PreRegistration2Fragment with the resident and
 * unit details, and hides this fragment behind it on the back stack.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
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

public class PreRegistration1Fragment extends Fragment {
    /**
     * Log tag for every Log call in this class except the RESPONSE dumps of raw server replies.
     */
    private static final String TAG = "SearchVisitUnit";
    private Button btnCancel, btnSearch;
    private Spinner spinBlockStreet, spinUnitNo;
    private EditText edtResidentName;
    private ListView lv;
    /**
     * Values sent as sAction by GetBlockStreet, GetUnits and searchVisitUnit respectively.
     */
    private String mActionGetBlockStreet = "getBlockStreet";
    private String mActionGetUnits = "getUnitsByBlockStreet";
    private String mActionGetSearchUnit = "getSearchUnit";
    String companyid, companyname;
    /**
     * Each task's doInBackground writes result, status and data, and its onPostExecute reads them.
     * All three tasks share these fields instead of passing results through the AsyncTask return
     * value.
     */
    HashMap<String, Object> result;
    Boolean status;
    JSONArray data;
    /**
     * Adapter for the current search results. attempt only notifies it, and each successful search
     * builds a new one.
     */
    SimpleAdapter adapter;
    String token;
    /**
     * One request object reused by every task. Each put replaces the value under its key, but keys
     * from earlier requests are never removed. For example, iCompanyUserId set by GetUnits is
     * still present when searchVisitUnit later sends its request.
     */
    RequestParams parameters = new RequestParams();

    /**
     * Parsed server rows: blockstreetList feeds the block/street spinner, unitsList the unit
     * spinner, and visitUnitList the search result list. Spinner position p shows list entry p -
     * 1, because position 0 holds a hint item.
     */
    ArrayList<HashMap<String, String>> blockstreetList = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> unitsList = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> visitUnitList = new ArrayList<HashMap<String, String>>();

    /**
     * Selection state. Block/street, unit number and resident name come from the form. Unit id,
     * block, level and street come from the tapped search result. The form and result values are
     * then forwarded to the next fragment.
     */
    private String selected_block_street, selected_unit_block, selected_unit_street,
            selected_unit_id, selected_unit_level, selected_unit_no, selected_property_type, selected_resident_name,
            selected_resident_id, selected_resident_mobile, selected_resident_email;

    private TextView tvPropertyType;

    SessionManager session;
    private String userid = "";
    /**
     * Stays null when no session is logged in; it is then sent as GetUnits' iCompanyUserId.
     */
    private String LoggedInId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity());
        if (session.isLoggedIn()) {
            session.checkLogin();
            // get user data from session
            userid = (String) session.getUserDetails().get("userid");
            LoggedInId = userid;
        }

        // The fragment must be created with arguments holding these keys. A null bundle throws
        // here. A missing property type makes findById throw later, because it calls
        // equalsIgnoreCase on that value.
        Bundle bundle = this.getArguments();
        companyid = bundle.getString("VISIT_COMPANY_ID");
        companyname = bundle.getString("VISIT_COMPANY_NAME");
        selected_property_type = bundle.getString("VISIT_COMPANY_PROPERTY_TYPE");

        // Every request in this class is guarded by the same two checks: first that a network is
        // available, then that pingHost succeeds. A task starts only when both pass.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetBlockStreet(mActionGetBlockStreet, companyid).execute();
                CommonUtilities.stoprunning = false;
            } else {
                // Host unreachable: any progress dialog still showing is dismissed before the
                // alert appears.
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, true);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar is hidden while this form is shown; the Cancel handler shows it again
        // before leaving.
        View mainView = inflater.inflate(R.layout.fragment_pre_registration1, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        findById(mainView);
        setOnClick();
        return mainView;
    }

    /**
     * Binds the views and labels the first spinner by property type. LANDED, in any case, uses
     * street wording; any other value uses block wording. The unit spinner starts disabled and is
     * enabled only once a block or street is chosen.
     */
    public void findById(View rootView) {
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);
        btnSearch = (Button) rootView.findViewById(R.id.btn_search);
        spinBlockStreet = (Spinner) rootView.findViewById(R.id.spin_block_street);
        spinUnitNo = (Spinner) rootView.findViewById(R.id.spin_unit_no);
        edtResidentName = (EditText) rootView.findViewById(R.id.edt_residence_name);
        lv = (ListView) rootView.findViewById(R.id.listView);

        spinUnitNo.setEnabled(false);

        tvPropertyType = (TextView) rootView.findViewById(R.id.tv_company_property_type);

        if (selected_property_type.equalsIgnoreCase("LANDED")) {
            tvPropertyType.setText(getResources().getString(R.string.txt_street));
            spinBlockStreet.setPrompt("Street");
        } else {
            tvPropertyType.setText("Block");
            spinBlockStreet.setPrompt(getResources().getString(R.string.txt_block));
        }
    }

    public void setOnClick() {
        /**
         * Back to the previous fragment
         * */
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                // Popping the back stack returns to whatever fragment state was saved before this
                // one was added.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    attempt("Search");
                } catch (Exception exp) {
                    Log.e(TAG, "Error : Fail to search -->" + exp);
                }
            }
        });

        spinBlockStreet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Position 0 is the hint added in GetBlockStreet.onPostExecute, so only higher
            // positions count. Position p maps to blockstreetList entry p - 1; for example,
            // position 3 reads entry 2.
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position > 0) {
                    selected_block_street = blockstreetList.get(position - 1).get("BlockStreet");
                    // Old units are cleared and the unit adapter removed before the new request.
                    // This way GetUnits appends only the new block's units, and its index-based
                    // loop over data lines up with unitsList.
                    unitsList.clear();
                    spinUnitNo.setAdapter(null);
                    spinUnitNo.setClickable(true);
                    spinUnitNo.setEnabled(true);
                    if (CommonUtilities.isConnectionAvailable(getActivity())) {
                        if (CommonUtilities.pingHost()) {
                            // LoggedInId may be null here when no session was logged in.
                            new GetUnits(mActionGetUnits, companyid, selected_block_street, LoggedInId).execute();
                            CommonUtilities.stoprunning = false;
                        } else {
                            CommonUtilities.dismissProgress();
                            String message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showAlertDialog(getActivity(), message, false);
                        }
                    } else {
                        String message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showAlertDialog(getActivity(), message, true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        spinUnitNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Selecting a unit stores nothing here; attempt reads the unit spinner's selection
            // directly when Search is pressed.
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position > 0) {
                    int i = position - 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Validates the search form and starts the unit search.
     * If there are form errors (missing fields), the
     * errors are presented and no search is made.
     */

    public void attempt(String type) {
        // Only the type "Search" does anything; any other value returns without effect. Every
        // exception below is caught and only logged.
        boolean success = type.equals("Search");
        try {
            if (success == true) {
                View focusView;
                // Hides the soft keyboard from whichever view has focus, if any view has it.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Reset previous results.
                visitUnitList.clear();
                // The clear empties the list the current adapter was built on, so the notify here
                // and invalidateViews below blank the results shown.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The shown adapter keeps the cleared list, and the new search fills a fresh one.
                visitUnitList = new ArrayList<HashMap<String, String>>();
                lv.invalidateViews();
                boolean cancel = false;
                focusView = null;

                // Store values at the time of the search attempt.
                selected_resident_name = edtResidentName.getText().toString();

                // Check selected block/street
                int choosen_block_street = spinBlockStreet.getSelectedItemPosition();
                // Fields are checked in the order block/street, unit, name, and each failure
                // overwrites focusView. Focus therefore goes to the last failing field: with no
                // block chosen and an empty name, the name field gets focus.
                if (choosen_block_street <= 0) {
                    focusView = spinBlockStreet;
                    cancel = true;
                } else {
                    // The spinner text equals the blockstreetList value, because GetBlockStreet
                    // builds the spinner items from that list.
                    selected_block_street = spinBlockStreet.getSelectedItem().toString();
                }

                // Check selected unit no
                int choosen_unit_no = spinUnitNo.getSelectedItemPosition();
                if (choosen_unit_no <= 0) {
                    focusView = spinUnitNo;
                    cancel = true;
                } else {
                    // This is the displayed UnitNo text, not the PropertyId; it is later passed on
                    // as VISIT_UNIT_NO.
                    selected_unit_no = spinUnitNo.getSelectedItem().toString();
                }

                // Check name attemp field
                if (TextUtils.isEmpty(selected_resident_name)) {
                    focusView = edtResidentName;
                    cancel = true;
                }

                // When any check failed, no request is sent; one toast covers all failures.
                if (cancel) {
                    // Error in field contain.
                    // Focus to tht view they have error accordingly.
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                } else {
                    // Kick off a background task to perform the search.
                    if (CommonUtilities.isConnectionAvailable(getActivity())) {
                        if (CommonUtilities.pingHost()) {
                            // The form values are copied into the task here, so later edits to the
                            // form do not change the running request.
                            new searchVisitUnit(mActionGetSearchUnit, companyid, selected_block_street, selected_unit_no, selected_resident_name).execute();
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
        } catch (Exception exp) {
            Log.e(TAG, "Error : Fail to search unit -->" + exp);
        }
    }

    /**
     * Runs the resident search for one block/street, unit number and name, and shows the matches
     * in lv.
     */
    private class searchVisitUnit extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String sCompanyId;
        private final String sBlockStreet;
        private final String sUnitNo;
        private final String sOwnerName;

        searchVisitUnit(String mAction, String companyid, String blockstrret, String unitno, String ownername) {
            this.sAction = mAction;
            this.sCompanyId = companyid;
            this.sBlockStreet = blockstrret;
            this.sUnitNo = unitno;
            this.sOwnerName = ownername;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a progress dialog that onPostExecute dismisses.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set request parameters
            parameters.put("sAction", sAction);
            parameters.put("iCompanyId", sCompanyId);
            parameters.put("sBlockStreet", sBlockStreet);
            parameters.put("sUnitNo", sUnitNo);
            parameters.put("sOwnerName", sOwnerName);

            // invokeWS runs on this worker thread. Its map must contain a success entry, and a
            // data entry whenever success is true, or the toString calls throw.
            result = ws.invokeWS(parameters);
            // Get the server response
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            // Boolean.parseBoolean yields true only for the text true, in any case. Any other
            // success value, such as 1, is treated as failure.
            if (status) {
                try {
                    // Extract data from json and store into ArrayList as maps
                    data = new JSONArray(result.get("data").toString());
                    // get json array data
                    for (int i = 0; i < data.length(); i++) {

                        // Each JSON object needs all seven keys. getString throws on a missing
                        // one, and the catch below then keeps the rows added so far.
                        JSONObject company = data.getJSONObject(i);
                        String suserid = company.getString("UserId");
                        String sname = company.getString("Name");
                        String semail = company.getString("Email");
                        String data_unit = company.getString("PropertyId");
                        String data_block = company.getString("UnitBlock");
                        String data_level = company.getString("UnitLevel");
                        String data_street = company.getString("Street");

                        // Add the resident to the list
                        HashMap<String, String> units = new HashMap<String, String>();
                        units.put("UserId", suserid);
                        units.put("Name", sname);
                        units.put("Email", semail);
                        units.put("PropertyId", data_unit);
                        units.put("UnitBlock", data_block);
                        units.put("UnitLevel", data_level);
                        units.put("Street", data_street);
                        visitUnitList.add(units);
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
            // status is true even when data is an empty array; an empty list is then shown instead
            // of the no-result alert.
            if (status) {
                adapter = new SimpleAdapter(getActivity(), visitUnitList,
                        R.layout.common_list_item, new String[] {
                        "Name"}, new int[] { R.id.name }) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);

                        // Rows alternate shades by position: even rows (0, 2, ...) get the first
                        // color, odd rows the second.
                        if (position % 2 == 0) {
                            v.setBackgroundColor(Color.parseColor("#F3F3F5"));
                        } else {
                            v.setBackgroundColor(Color.parseColor("#D1D2D4"));
                        }
                        return v;
                    }
                };

                adapter.notifyDataSetChanged();
                lv.setAdapter(adapter);
                // Text filtering is switched on for the list; the adapter binds only the Name key
                // to R.id.name.
                lv.setTextFilterEnabled(true);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Open the next step with the selected resident
                        HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);
                        String nid = (String) obj.get("UserId");
                        String nname = (String) obj.get("Name");
                        String nemail = (String) obj.get("Email");

                        selected_unit_id = (String) obj.get("PropertyId");
                        selected_unit_block = (String) obj.get("UnitBlock");
                        selected_unit_level = (String) obj.get("UnitLevel");
                        selected_unit_street = (String) obj.get("Street");

                        // org.json's getString turns a JSON null into the text null, so these
                        // three values are blanked before being passed on.
                        if (selected_unit_level.equals("null")) {
                            selected_unit_level = "";
                        }
                        if (selected_unit_block.equals("null")) {
                            selected_unit_block = "";
                        }
                        if (selected_unit_street.equals("null")) {
                            selected_unit_street = "";
                        }

                        // The next step is added on top and this fragment is hidden rather than
                        // replaced. Popping the VisitorPreRegistration entry therefore shows this
                        // form again with its current selections.
                        Fragment fragment = new PreRegistration2Fragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle argsUnit = new Bundle();
                        argsUnit.putString("VISIT_PERSON_ID", nid);
                        argsUnit.putString("VISIT_PERSON_NAME", nname);
                        argsUnit.putString("VISIT_PERSON_EMAIL", nemail);
                        argsUnit.putString("VISIT_COMPANY_ID", companyid);
                        argsUnit.putString("VISIT_COMPANY_NAME", companyname);
                        argsUnit.putString("VISIT_UNIT_ID", selected_unit_id);
                        // VISIT_UNIT_NO comes from the search form, while block, level and street
                        // come from the tapped row.
                        argsUnit.putString("VISIT_UNIT_NO", selected_unit_no);
                        argsUnit.putString("VISIT_BLOCK", selected_unit_block);
                        argsUnit.putString("VISIT_LEVEL", selected_unit_level);
                        argsUnit.putString("VISIT_STREET", selected_unit_street);
                        fragment.setArguments(argsUnit);
                        fragmentManager.beginTransaction().add(R.id.frame_container, fragment).
                                hide(PreRegistration1Fragment.this).addToBackStack("VisitorPreRegistration").commit();
                    }
                });
            } else {
                // Reached when success was not true. A JSON parse error after a true success still
                // takes the branch above.
                CommonUtilities.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }
    }

    /**
     * Loads the unit numbers for one block or street into unitsList, then into the unit spinner.
     */
    private class GetUnits extends AsyncTask<Void, Void, Void> {
        WebService ws;
        private final String sAction;
        private final String sCompanyId;
        private final String sBlockStreet;
        private final String mCompanyUserId;

        GetUnits(String mAction, String companyid, String blockstreet, String userid) {
            ws = new WebService();
            this.sAction = mAction;
            this.sCompanyId = companyid;
            this.sBlockStreet = blockstreet;
            this.mCompanyUserId = userid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set request parameters
            parameters.put("sAction", sAction);
            parameters.put("iCompanyId", sCompanyId);
            parameters.put("sBlockStreet", sBlockStreet);
            // Sends the logged-in user id as the company user id, or null when no session was
            // logged in.
            parameters.put("iCompanyUserId", mCompanyUserId);

            result = ws.invokeWS(parameters);
            // Get the server response
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // Extract data from json and store into ArrayList as maps
                    data = new JSONArray(result.get("data").toString());
                    // get json array data
                    for (int i = 0; i < data.length(); i++) {
                        // Only PropertyId and UnitNo are kept for each unit.
                        JSONObject company = data.getJSONObject(i);

                        String unitid = company.getString("PropertyId");
                        String unitno = company.getString("UnitNo");

                        // Add the unit to the list
                        HashMap<String, String> unit = new HashMap<String, String>();
                        unit.put("PropertyId", unitid);
                        unit.put("UnitNo", unitno);

                        unitsList.add(unit);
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
            // The loop runs data.length() times over unitsList. It depends on unitsList having
            // been cleared before this task and on every row parsing. Entry i becomes spinner
            // position i + 1, behind the Unit No hint.
            if (status) {
                List<String> list = new ArrayList<String>();
                list.add("Unit No");
                for (int i = 0; i < data.length(); i++) {
                    String block_street = unitsList.get(i).get("UnitNo");

                    list.add(String.valueOf(block_street));
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, list) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v;
                        // Position 0 is the hint. In the drop-down it becomes a zero-height, GONE
                        // TextView so it cannot be picked, while the closed spinner still shows it
                        // through the unchanged getView.
                        if (position == 0) {
                            // Hide the hint item from the drop-down
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            v = tv;
                        } else {
                            // null is passed instead of convertView so a recycled hidden hint view
                            // is never reused for a real row.
                            v = super.getDropDownView(position, null, parent);
                        }
                        // The drop-down parent has its vertical scroll bar turned off each time a
                        // row is built.
                        parent.setVerticalScrollBarEnabled(false);
                        return v;
                    }
                };

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Setting this adapter puts the selection on the hint at position 0, so attempt
                // sees no unit chosen until the user picks one.
                spinUnitNo.setAdapter(dataAdapter);
            }
        }
    }

    /**
     * Loads the company's blocks or streets into blockstreetList and the first spinner. It is
     * started only from onCreate.
     */
    private class GetBlockStreet extends AsyncTask<Void, Void, Void> {
        WebService ws;
        private final String sAction;
        private final String sCompanyId;

        GetBlockStreet(String mAction, String companyid) {
            ws = new WebService();
            this.sAction = mAction;
            this.sCompanyId = companyid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set request parameters
            parameters.put("sAction", sAction);
            parameters.put("iCompanyId", sCompanyId);

            result = ws.invokeWS(parameters);
            // Get the server response
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // Extract data from json and store into ArrayList as maps
                    data = new JSONArray(result.get("data").toString());
                    // get json array data
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject company = data.getJSONObject(i);
                        String unitBlockStreet = company.getString("BlockStreet");

                        // Add the block/street to the list
                        HashMap<String, String> blockstreet = new HashMap<String, String>();
                        // Only the BlockStreet value is kept for each entry; it is both the
                        // spinner text and the value sent with later requests.
                        blockstreet.put("BlockStreet", unitBlockStreet);

                        // blockstreetList is not cleared before filling; it starts empty, and this
                        // task is started only from onCreate.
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
            if (status) {
                List<String> list = new ArrayList<String>();
                // The hint matches the label findById chose for the same property type.
                if (selected_property_type.equalsIgnoreCase("LANDED")) {
                    list.add("Street");
                } else {
                    list.add("Block");
                }
                // Entry i of blockstreetList becomes spinner position i + 1, matching the p - 1
                // lookup in the block/street listener.
                for (int i = 0; i < data.length(); i++) {
                    String block_street = blockstreetList.get(i).get("BlockStreet");

                    list.add(String.valueOf(block_street));
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, list) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v;
                        // Hides the hint row in the drop-down, the same way as in GetUnits.
                        if (position == 0) {
                            // Hide the hint item from the drop-down
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            v = tv;
                        } else {
                            v = super.getDropDownView(position, null, parent);
                        }
                        parent.setVerticalScrollBarEnabled(false);
                        return v;
                    }
                };

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Setting the adapter selects position 0, the hint, which the block/street
                // selection listener ignores, so no units are requested until a real choice is
                // made.
                spinBlockStreet.setAdapter(dataAdapter);
            }
        }
    }
}

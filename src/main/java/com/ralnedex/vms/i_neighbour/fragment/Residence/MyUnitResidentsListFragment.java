/*
 * Shows the residents of the logged-in user's unit and lets a unit owner change the unit's
 * occupancy status. onCreate reads the session credentials, and onCreateView checks the network
 * and starts GetUnit. GetUnit loads the unit record into fields, sets the spinner to match, then
 * starts GetResidents, which fills residentList and binds it to the ListView. A spinner change
 * sends UpdtUnitStatus; choosing Vacant first needs confirmation in a dialog and afterwards
 * empties the list. The three tasks share the parameters, result, status and data fields, and
 * tapping a row or the add icon shows another fragment over this one on the back stack.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.MyUnitAdapter;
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

public class MyUnitResidentsListFragment extends Fragment {
    private static final String TAG = "MyUnitResidentsListFragment";
    private ListView listview;
    private Spinner spinOccupancy;
    private TextView tvUnitNo;

    /**
     * Holds whichever child fragment was last created; both the add-resident and the row-click
     * paths assign it.
     */
    Fragment fragment = null;

    /**
     * Created in onCreate and shown only while UpdtUnitStatus runs.
     */
    ProgressDialog progressDialog;
    /**
     * status and result are written by whichever task's doInBackground ran last and read back in
     * that task's onPostExecute.
     */
    Boolean status;
    HashMap<String, Object> result;
    /**
     * Values sent as sAction to select the server operation for GetResidents, GetUnit and
     * UpdtUnitStatus respectively.
     */
    String mAction = "getMyUnitResidents", mActionGetUnit = "getUnit", mActionUpdtUnitStatus = "updtUnitStatus";
    /**
     * One object shared by every task; each task puts its own keys, so keys from an earlier
     * request (for example iCompanyId from GetUnit) are still present in later requests.
     */
    RequestParams parameters = new RequestParams();

    JSONArray data;
    /**
     * Appended to by GetResidents; the only place it is emptied is UpdtUnitStatus after a change
     * to Vacant.
     */
    ArrayList<HashMap<String, Object>> residentList = new ArrayList<HashMap<String, Object>>();

    private MyUnitAdapter adapter;

    private String[] OccupacncySpinnerItem = null;

    private SessionManager  session;
    private String token = "";
    private String companyid = "";
    private String usertype = "";
    private String userid = "";

    /**
     * Unit fields are filled by GetUnit and stay null until it succeeds.
     */
    private String unit_id;
    private String unit_no;
    private String unit_status;
    private String master_tenant_exist;
    private String owner_relationship;
    /**
     * Status fields use the codes O, R and V, matching spinner positions 0, 1 and 2;
     * previous_status keeps the last status sent or loaded so Cancel can restore it.
     */
    private String selected_status;
    private String previous_status;
    /**
     * Counts spinner callbacks; only callbacks after the first two are treated as user choices.
     */
    private int prevent_load = 0;
    /**
     * Becomes true on the first callback that counts as a user choice and is never reset, so from
     * then on every selection is acted on.
     */
    private Boolean cont = false;
    /**
     * false means the next Vacant selection is the programmatic one from GetUnit and must not open
     * the confirmation dialog.
     */
    private Boolean load = true;

    /**
     * Scratch values for the row currently being parsed in GetResidents; each row copies them into
     * its own map.
     */
    private String resident_id;
    private String resident_name;
    private String resident_relation;
    private String resident_gender;
    private String resident_status;
    private String activation_code;
    private String resident_photo;
    private String property_type;
    private String unit_street;

    private LinearLayout llLoading;

    private AlertDialog ChangeToVacantAlertDialog;
    private ImageView imgAddResident;

    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the progress dialog and reads token, company, user type and user id from the
        // session; any key missing from the details map yields null.
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        companyid = user.get("companyid");
        usertype = user.get("usertype");
        userid = user.get("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // GetUnit is started only when a connection exists and the host answers; otherwise an
        // alert is shown and the unit and list stay empty, while the spinner and click listener
        // are still set up.
        View rootView = inflater.inflate(R.layout.fragment_my_unit_resident, container, false);

        findViewById(rootView);

        if(CommonUtilities.isConnectionAvailable(getActivity())){
            if(CommonUtilities.pingHost()){
                // Its onPostExecute runs on the main thread after this method returns, so the
                // spinner adapter from setSpinOccupancy is in place before GetUnit selects a
                // position.
                new GetUnit(mActionGetUnit, token, companyid, userid).execute();
                CommonUtilities.stoprunning = false;
            }else{
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        }else{
            CommonUtilities.dismissProgress();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }

        setSpinOccupancy();

        setOnClick();

        return rootView;
    }

    /**
     * Must run before any other method here touches the views, since they all use these fields.
     */
    private void findViewById(View view) {
        spinOccupancy = (Spinner) view.findViewById(R.id.spin_occupancy);
        tvUnitNo = (TextView) view.findViewById(R.id.tv_unit_no);
        listview  = (ListView) view.findViewById(R.id.listview_resident);
        imgAddResident = (ImageView) view.findViewById(R.id.img_add_resident);
        llLoading = (LinearLayout) view.findViewById(R.id.ll_loading);
    }

    private void setOnClick() {

        // Opens the add-resident screen for this unit; if tapped before GetUnit finishes, the unit
        // values passed are still null.
        imgAddResident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fragment = new AddResidentFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("UNIT_ID", unit_id);
                args.putString("UNIT_STATUS", unit_status);
                args.putString("MASTER_TENANT_EXIST", master_tenant_exist);
                args.putString("OWNER_RELATION", owner_relationship);
                fragment.setArguments(args);

                // Hiding instead of replacing keeps this fragment, its list and its spinner state
                // alive for when the back stack returns to it.
                fragmentManager.beginTransaction()
                        .hide(MyUnitResidentsListFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("AddResidence")
                        .commit();

            }
        });

    }

    /**
     * Positions 0, 1 and 2 map to the codes O, R and V; GetUnit and the Cancel button rely on this
     * same order.
     */
    public void setSpinOccupancy() {

        OccupacncySpinnerItem = new String[3];
        OccupacncySpinnerItem[0] = "Owner";
        OccupacncySpinnerItem[1] = "Rental";
        OccupacncySpinnerItem[2] = "Vacant";

        spinOccupancy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Together with the next assignment this leaves previous_status unchanged, so it
                // still holds the last committed status when the dialog may need it.
                selected_status = previous_status;

                // The first two callbacks are programmatic: one when the adapter is first laid out
                // and one from GetUnit's setSelection (counted by hand for Owner). For those, cont
                // stays false and nothing is sent.
                if (prevent_load > 1) {
                    previous_status = selected_status;
                    cont = true;

                    if(position == 0)
                    {
                        selected_status = "O";
                    }

                    if(position == 1)
                    {
                        selected_status = "R";
                    }

                    if(position == 2)
                    {
                        selected_status = "V";
                    }

                }

                // After GetUnit finishes the counter is 2, so the first user pick sees 2 and is
                // acted on.
                prevent_load = prevent_load + 1;

                if(cont) {

                    // Choosing Vacant goes through a confirmation dialog, while Owner or Rental
                    // are sent straight away.
                    if(selected_status.equalsIgnoreCase("V")) {
                        // When GetUnit has just restored a vacant unit, load is false, so this
                        // callback skips the dialog once and only re-arms load.
                        if (load) {

                            // inflate the change-to-vacant confirmation view
                            LayoutInflater li = LayoutInflater.from(getActivity());
                            View promptsView = li.inflate(R.layout.dialog_change_unit_to_vacant, null);

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            // set the confirmation view to alertdialog builder
                            alertDialogBuilder.setView(promptsView);
                            // Not cancelable, so the dialog can only close through Continue or
                            // Cancel.
                            alertDialogBuilder.setCancelable(false);

                            Button btnContinue = (Button) promptsView.findViewById(R.id.btn_continue);
                            Button btnCancel = (Button) promptsView.findViewById(R.id.btn_cancel);

                            btnContinue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Continue sends the Vacant status; previous_status is not
                                    // changed here.
                                    if (CommonUtilities.isConnectionAvailable(getActivity())) {
                                        if(CommonUtilities.pingHost()){
                                            new UpdtUnitStatus(mActionUpdtUnitStatus, token, unit_id,selected_status).execute();
                                            CommonUtilities.stoprunning = false;

                                            // The dialog is dismissed only when the request was
                                            // started; on a network or host failure it stays open
                                            // under the alert.
                                            ChangeToVacantAlertDialog.dismiss();

                                        }else{
                                            CommonUtilities.dismissProgress();
                                            String message = getResources().getString(R.string.lost_connection_to_host);
                                            CommonUtilities.showAlertDialog(getActivity(), message , false);
                                        }
                                    } else {
                                        CommonUtilities.dismissProgress();
                                        String message = getResources().getString(R.string.no_internet_connection);
                                        CommonUtilities.showAlertDialog(getActivity(), message, false);
                                    }

                                }
                            });

                            ChangeToVacantAlertDialog = alertDialogBuilder.create();
                            // A transparent window background lets the inflated layout draw its
                            // own background.
                            ChangeToVacantAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            ChangeToVacantAlertDialog.show();

                            // This listener is attached after show(), which still works because it
                            // is only read when the button is tapped.
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ChangeToVacantAlertDialog.dismiss();

                                    // restore spinner to the previous status position

                                    int statusPosition = 0;

                                    if("O".equals(previous_status))
                                    {
                                        // make previous_status position selected spinner
                                        statusPosition = 0;
                                    }

                                    if("R".equals(previous_status))
                                    {
                                        // make previous_status position selected spinner
                                        statusPosition = 1;
                                    }

                                    if("V".equals(previous_status))
                                    {
                                        // make previous_status position selected spinner
                                        statusPosition = 2;
                                    }

                                    // Setting a different position fires onItemSelected again; for
                                    // O or R that callback takes the non-vacant branch and sends
                                    // that status to the server once more.
                                    spinOccupancy.setSelection(statusPosition);

                                }
                            });

                        }else{
                            // Consumes the one skip that GetUnit requested for a vacant unit.
                            load = true;
                        }
                    }else{
                        // A non-vacant pick means the next "V" selection is a user change.
                        load = true;

                        if (CommonUtilities.isConnectionAvailable(getActivity())) {
                            if(CommonUtilities.pingHost()){
                                // previous_status advances only when the request is actually
                                // started.
                                previous_status = selected_status;
                                new UpdtUnitStatus(mActionUpdtUnitStatus, token, unit_id,selected_status).execute();
                                CommonUtilities.stoprunning = false;
                            }else{
                                CommonUtilities.dismissProgress();
                                String message = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showAlertDialog(getActivity(), message , false);
                            }
                        } else {
                            CommonUtilities.dismissProgress();
                            String message = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showAlertDialog(getActivity(), message, false);
                        }

                    }
                    // Set as soon as a choice is acted on, even when the network check failed or
                    // Vacant is still awaiting confirmation; the add-resident button passes this
                    // value on.
                    unit_status = selected_status;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Setting this adapter causes the spinner's first selection callback, one of the two that
        // prevent_load skips.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_white_font , OccupacncySpinnerItem) {

        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinOccupancy.setAdapter(dataAdapter);

    }

    /**
     * Sends a new occupancy status for the unit while a blocking progress dialog is shown.
     */
    private class UpdtUnitStatus extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String sToken;
        private final String mPropertyId;
        private final String mStatus;

        UpdtUnitStatus(String mAction, String token, String propertyid, String status) {
            this.sAction = mAction;
            this.sToken = token;
            this.mPropertyId = propertyid;
            this.mStatus = status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            parameters.put("sAction", sAction);
            parameters.put("sToken", sToken);
            parameters.put("iPropertyId", mPropertyId);
            parameters.put("sUnitStatus", mStatus);

            result = ws.invokeWS(parameters);

            // Throws if the response has no success entry, since toString is called on the
            // looked-up value.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // The list is emptied based on the requested status alone; the server's success flag
            // is not checked here.
            if(mStatus.equalsIgnoreCase("V")) {
                residentList.clear();
                listview.setAdapter(null);
            }

        }
    }

    /**
     * Loads the user's unit, then configures the header, spinner and add button before chaining
     * GetResidents.
     */
    private class GetUnit extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String sToken;
        private final String mCompanyId;
        private final String mCompanyUserId;

        GetUnit(String mAction, String token, String companyid, String userid) {
            this.sAction = mAction;
            this.sToken = token;
            this.mCompanyId = companyid;
            this.mCompanyUserId = userid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading row is hidden here only when the unit request fails; otherwise
            // GetResidents hides it.
            llLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            parameters.put("sAction", sAction);
            parameters.put("sToken", sToken);
            parameters.put("iCompanyId", mCompanyId);
            parameters.put("iCompanyUserId", mCompanyUserId);

            result = ws.invokeWS(parameters);

            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {

                    data = new JSONArray(result.get("data").toString());

                    // Only the first unit is used; an empty array makes getJSONObject throw
                    // JSONException, which is caught below and turns status false.
                    JSONObject unit = data.getJSONObject(0);
                    unit_id = unit.getString("PropertyId");
                    unit_no = unit.getString("UnitNo");
                    unit_status = unit.getString("UnitStatus");
                    master_tenant_exist = unit.getString("MasterTenantExist");
                    owner_relationship = unit.getString("UnitRelationship");
                    property_type = unit.getString("PropertyType");
                    unit_street = unit.getString("Street");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                    status = false;
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Skips all UI work once the fragment is detached, because getResources and the views
            // would no longer be usable.
            if (isAdded()) {
                if(status) {
                    // For landed property the header shows unit number and street joined by ", ",
                    // otherwise the unit number alone.
                    if(property_type.equalsIgnoreCase("LANDED"))
                    {
                        tvUnitNo.setText(unit_no+", "+unit_street);
                    }else{
                        tvUnitNo.setText(unit_no);
                    }

                    // remember the current status as the previous one
                    previous_status = unit_status;

                    // Position 0 is already selected, so selecting it again raises no new
                    // callback; the manual increment stands in for it so the counter still reaches
                    // 2.
                    if(unit_status.equalsIgnoreCase("O"))
                    {
                        // make first position selected spinner
                        spinOccupancy.setSelection(0);
                        // prevent first selected load the same interface. Add 1 and continue w the actual load in spinner listener
                        prevent_load = prevent_load + 1;
                    }

                    if(unit_status.equalsIgnoreCase("R"))
                    {
                        // make second position selected spinner
                        spinOccupancy.setSelection(1);
                    }

                    // The selection of position 2 raises a Vacant callback that must not open the
                    // dialog; load is set false after setSelection but before that callback is
                    // delivered.
                    if(unit_status.equalsIgnoreCase("V"))
                    {
                        // make third position selected spinner
                        spinOccupancy.setSelection(2);
                        // prevent VACANT selected load the same interface
                        load = false;
                    }

                    // Only an owner can change occupancy; for others the spinner is disabled and
                    // the add icon keeps its layout visibility.
                    if(owner_relationship.equalsIgnoreCase("OWNER"))
                    {
                        spinOccupancy.setEnabled(true);
                        spinOccupancy.setBackground(getResources().getDrawable(R.drawable.spinner_with_gradient));

                        // An owner cannot add residents to a vacant unit, so the icon is hidden in
                        // that case.
                        if(unit_status.equalsIgnoreCase("V"))
                        {
                            imgAddResident.setVisibility(View.GONE);
                        }else{
                            imgAddResident.setVisibility(View.VISIBLE);
                        }

                    }else{
                        spinOccupancy.setEnabled(false);
                        spinOccupancy.setBackground(getResources().getDrawable(R.drawable.spinner_with_gradient_no_arrow));
                    }

                    // Residents are requested only after the unit loaded, so a failed unit request
                    // leaves the list empty.
                    new GetResidents(mAction, token, userid).execute();
                }else{
                    llLoading.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Fetches the user's unit residents, appends them to residentList and binds the list with a
     * row click handler.
     */
    private class GetResidents extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String sToken;
        private final String mCompanyUserId;

        GetResidents(String mAction, String token, String userid) {
            this.sAction = mAction;
            this.sToken = token;
            this.mCompanyUserId = userid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            parameters.put("sAction", sAction);
            parameters.put("sToken", sToken);
            // The shared parameters still carry GetUnit's iCompanyId alongside these keys.
            parameters.put("iCompanyUserId", mCompanyUserId);

            result = ws.invokeWS(parameters);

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
                        // The raw relationship value is passed through CommonString before being
                        // stored, so rows and the profile screen receive the converted text.
                        resident_relation = CommonString.ResidentUnitRelationship(resident_relation);
                        resident_gender = company.getString("Sex");
                        resident_status = company.getString("Status");
                        activation_code = company.getString("ActivationCode");
                        resident_photo = company.getString("Photo");

                        // Map keys match those read back in onItemClick below.
                        HashMap<String, Object> companys = new HashMap<String, Object>();
                        companys.put("UserId", resident_id);
                        companys.put("Name", resident_name);
                        companys.put("UnitRelationship", resident_relation);
                        companys.put("Sex", resident_gender);
                        companys.put("ActivationCode", activation_code);
                        companys.put("Status", resident_status);
                        companys.put("Photo", resident_photo);

                        // Rows are appended to whatever residentList already holds; nothing in
                        // this task clears it first.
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The loading row is hidden whether or not the request succeeded.
            llLoading.setVisibility(View.GONE);

            if(status) {
                try {

                    // The empty from and to arrays mean MyUnitAdapter receives no automatic column
                    // mapping.
                    adapter = new MyUnitAdapter(getActivity(), residentList,
                            R.layout.list_my_unit_resident_item, new String[] {}, new int[] {});

                    adapter.notifyDataSetChanged();
                    listview.setAdapter(adapter);
                    listview.setTextFilterEnabled(true);
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // The first tap sets the shared flag false, so further taps do nothing
                            // while it stays false.
                            if (CommonUtilities.flagEnable) {
                                CommonUtilities.flagEnable = false;

                                // Reads the tapped row's map and passes its values, plus the unit
                                // id and owner relationship, to the profile screen.
                                HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);
                                String nid = (String) obj.get("UserId");
                                String nname = (String) obj.get("Name");
                                String nrelation = (String) obj.get("UnitRelationship");
                                String nstatus = (String) obj.get("Status");
                                String nactivationcode = (String) obj.get("ActivationCode");

                                fragment = new MyUnitResidentProfileFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                Bundle args = new Bundle();
                                args.putString("USER_ID", nid);
                                args.putString("USER_NAME", nname);
                                args.putString("USER_RELATION", nrelation);
                                args.putString("UNIT_OWNER_RELATION", owner_relationship);
                                args.putString("USER_STATUS", nstatus);
                                args.putString("USER_ACTIVATION_CODE", nactivationcode);
                                args.putString("UNIT_ID", unit_id);
                                fragment.setArguments(args);

                                // The profile is added on top and this fragment is hidden, so back
                                // returns to this list with its state intact.
                                fragmentManager.beginTransaction()
                                        .add(R.id.frame_container, fragment)
                                        .hide(MyUnitResidentsListFragment.this)
                                        .addToBackStack("SearchVisitNeighbourhood")
                                        .commit();

                            }
                        }
                    });

                } catch (Exception exp) {
                    // Any failure while binding is logged and leaves the list as it was.
                    Log.e(TAG, "Error :" + exp.getMessage());
                }
            }
        }
    }
}

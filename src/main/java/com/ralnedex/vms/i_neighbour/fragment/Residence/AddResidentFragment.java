/*
 * Collects a new resident's name, email, mobile, gender and relationship for a unit and sends them
 * as the addResident action. onCreate reads the token and the unit arguments and builds
 * relationshipCodes. onCreateView shows one spinner entry for each code in the same order, so a
 * selected position maps straight back to a code. attempt() validates the form, checks the
 * connection and the host, then runs AddResident in the background. On success a dialog clears the
 * back stack and opens the profile tabs; on failure the service's error text is shown.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyProfileFragment;
import com.ralnedex.vms.i_neighbour.utils.CommonString;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds a resident to my unit (from MyUnitResidentsListFragment, arguments UNIT_ID, UNIT_STATUS,
 * MASTER_TENANT_EXIST, OWNER_RELATION). The relationships offered follow the unit: an
 * owner-occupied unit takes owners (added by an owner) and family, a rented unit takes a master
 * tenant while it has none, tenants and family. The new resident stays pending until activated.
 */
public class AddResidentFragment extends Fragment {

    private static final String TAG = "AddResidentFragment";
    private String token = "";
    /**
     * Read from the arguments in onCreate without a null check, so the fragment must be created
     * with an arguments bundle.
     */
    private String unit_id, unit_status, master_tenant_exist, owner_relation;

    private EditText edtName, edtEmail, edtMobile;
    private Spinner spinGender, spinRelationship;
    /**
     * Codes sent to the server, one for each relationship spinner entry and in the same order;
     * filled once in onCreate.
     */
    private final ArrayList<String> relationshipCodes = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");

        Bundle bundle = getArguments();
        unit_id = bundle.getString("UNIT_ID");
        unit_status = bundle.getString("UNIT_STATUS");
        master_tenant_exist = bundle.getString("MASTER_TENANT_EXIST");
        owner_relation = bundle.getString("OWNER_RELATION");

        // Examples: status "R" with master tenant "N" gives MASTER_TENANT, TENANT, FAMILY; "R"
        // with "Y" gives TENANT, FAMILY; any other status with owner relation "OWNER" gives OWNER,
        // FAMILY, and otherwise only FAMILY. Case is ignored, and a null argument matches nothing
        // because equalsIgnoreCase is called on the literal.
        if ("R".equalsIgnoreCase(unit_status)) {
            if (!"Y".equalsIgnoreCase(master_tenant_exist)) {
                relationshipCodes.add("MASTER_TENANT");
            }
            relationshipCodes.add("TENANT");
        } else if ("OWNER".equalsIgnoreCase(owner_relation)) {
            relationshipCodes.add("OWNER");
        }
        // FAMILY is added on every path, so the list is never empty and the spinner always has an
        // item to select.
        relationshipCodes.add("FAMILY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_resident, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        edtName = (EditText) rootView.findViewById(R.id.edt_name);
        edtEmail = (EditText) rootView.findViewById(R.id.edt_email);
        edtMobile = (EditText) rootView.findViewById(R.id.edt_mobile);
        spinGender = (Spinner) rootView.findViewById(R.id.spin_gender);
        spinRelationship = (Spinner) rootView.findViewById(R.id.spin_relationship);
        Button btnAdd = (Button) rootView.findViewById(R.id.btn_add);

        // Position 0 is male and 1 is female; attempt() turns the position into the code sent, so
        // this order must not change.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change,
                new String[]{getResources().getString(R.string.txt_male), getResources().getString(R.string.txt_female)});
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinGender.setAdapter(genderAdapter);

        ArrayList<String> relationshipNames = new ArrayList<String>();
        for (String code : relationshipCodes) {
            // Names are built in code order, so spinner position i shows the name of
            // relationshipCodes.get(i).
            relationshipNames.add(CommonString.ResidentUnitRelationship(code));
        }
        ArrayAdapter<String> relationshipAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change,
                relationshipNames);
        relationshipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinRelationship.setAdapter(relationshipAdapter);

        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                // Only pops the back stack, so nothing here is sent or saved.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attempt();
            }
        });

        return rootView;
    }

    private void attempt() {
        // Old errors are cleared first so only the problems found in this attempt remain marked.
        edtName.setError(null);
        edtEmail.setError(null);

        String name = edtName.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String mobile = edtMobile.getText().toString().trim();
        boolean cancel = false;
        View focusView = null;

        // Email is checked before name, so when both fail focus ends on the name field, the last
        // check to set it.
        if (!CommonUtilities.isEmailValid(email)) {
            edtEmail.setError(getString(R.string.error_invalid_email));
            focusView = edtEmail;
            cancel = true;
        }
        if (TextUtils.isEmpty(name)) {
            edtName.setError(getString(R.string.error_field_required));
            focusView = edtName;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                // Position 1 sends "F"; any other position sends "M".
                String sex = spinGender.getSelectedItemPosition() == 1 ? "F" : "M";
                // Valid because the spinner entries were built from relationshipCodes in the same
                // order.
                String relationship = relationshipCodes.get(spinRelationship.getSelectedItemPosition());
                new AddResident(name, email, mobile, sex, relationship).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgress();
            CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /** After a resident is added, My Profile is rebuilt on the My Unit tab so the list shows them. */
    private void showAddedDialog() {
        // Not cancelable, so the dialog closes only through OK, which is the button that performs
        // the navigation.
        new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.txt_resident_added))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        if (manager.getBackStackEntryCount() > 0) {
                            // Popping inclusively up to entry 0, the bottom of the stack, removes
                            // every entry, so the add and list screens are gone before the profile
                            // replaces the container.
                            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                        Fragment fragment = new TabMyProfileFragment();
                        Bundle args = new Bundle();
                        // The key is used exactly as spelled here, and whatever reads it must use
                        // the same spelling.
                        args.putInt("PERVIOUS_TAB", 1);
                        fragment.setArguments(args);
                        manager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                    }
                })
                .show();
    }

    private class AddResident extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        private final String mName, mEmail, mMobile, mSex, mRelationship;
        /**
         * Kept as a field so that onPostExecute, on the main thread, can show the error text the
         * service returned.
         */
        private HashMap<String, Object> result;

        AddResident(String name, String email, String mobile, String sex, String relationship) {
            mName = name;
            mEmail = email;
            mMobile = mobile;
            mSex = sex;
            mRelationship = relationship;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", "addResident");
            parameters.put("sToken", token);
            parameters.put("iPropertyId", unit_id);
            parameters.put("sName", mName);
            parameters.put("sEmail", mEmail);
            parameters.put("sMobile", mMobile);
            parameters.put("sSex", mSex);
            parameters.put("sRelationship", mRelationship);
            result = ws.invokeWS(parameters);
            Log.d("RESPONSE", String.valueOf(result));
            // Only the text "true" in any case counts as success; any other value sends
            // onPostExecute to the error branch.
            return Boolean.parseBoolean(result.get("success").toString());
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            CommonUtilities.dismissProgress();
            // The progress is dismissed first on every path; once the fragment is no longer
            // attached there is no activity to build a dialog on, so the method stops there.
            if (!isAdded()) {
                return;
            }
            if (status) {
                showAddedDialog();
            } else {
                // String.valueOf turns a missing error entry into the text "null" instead of
                // throwing.
                CommonUtilities.showAlertDialog(getActivity(), String.valueOf(result.get("error")), false);
            }
        }
    }
}

/*
 * Lets a signed-in user choose which role to continue as. onCreate copies the session fields,
 * checks the network and the host, and then starts GetProfileRole. GetProfileRole posts the
 * action, token and user id to the web service on a background thread and parses the returned
 * "data" array into ProfileRolesList and count. Back on the main thread, it reveals the resident
 * panel, the committee panel or both, with company name, logo and role label. Tapping a panel
 * scans the role list, rewrites the session with the first role that panel accepts, opens the
 * matching home activity and finishes. The back key is ignored.
 */
package com.ralnedex.vms.i_neighbour.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.DrawerNew.CommitteHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLoginProfileActivity extends AppCompatActivity {

    private String TAG = "VisitorHomeActivity";

    /**
     * Sent as the sAction parameter, which selects the service operation.
     */
    private String mAction = "getLoginProfileRoles";
    private String token;
    private String userid;
    private String condoid;
    private String usertype;
    private String companyid;
    private String companytype;

    private String username;
    private String companyname;
    private String companylogo;
    private String userphoto;

    /**
     * Filled in doInBackground just before the web service call.
     */
    RequestParams parameters = new RequestParams();
    private Intent intent;
    private static long back_pressed;
    private SessionManager session;
    /**
     * status, result and data are written in doInBackground and read in onPostExecute; AsyncTask
     * makes the background writes visible on the main thread.
     */
    Boolean status;
    HashMap<String, Object> result;
    JSONArray data;
    private ImageView imgResident, imgCommittee;

    private String company_photo, company_name;
    private TextView tvResdient, tvCommittee;
    private LinearLayout linearResident, linearCommittee;
    /**
     * Kept equal to ProfileRolesList's size. Both start empty, so panel taps do nothing until the
     * task has parsed roles.
     */
    private int count = 0;
    ArrayList<HashMap<String, String>> ProfileRolesList = new ArrayList<>();
    private TextView tvCompanyNameResident, tvCompanyNameCommittee;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_role);

        CommonUtilities.toggleRotationAdvance(this);

        session = new SessionManager(getApplicationContext());
        //Fetching user details from the session
        HashMap<String, String> user = session.getUserDetails();
        username = user.get("username");
        token = user.get("token");
        companyid = user.get("companyid");
        companyname = user.get("companyname");
        usertype = user.get("usertype");
        companylogo = user.get("companylogo");
        condoid = user.get("condoid");
        userid = user.get("userid");
        companytype = user.get("companytype");
        userphoto = user.get("userphoto");


        linearResident = (LinearLayout) findViewById(R.id.linear_resident);
        linearCommittee = (LinearLayout) findViewById(R.id.linear_committee);
        tvResdient = (TextView) findViewById(R.id.tv_resident);
        tvCommittee = (TextView) findViewById(R.id.tv_committee);

        imgResident = (ImageView) findViewById(R.id.img_resident);
        imgCommittee = (ImageView) findViewById(R.id.img_committee);

        tvCompanyNameResident = (TextView) findViewById(R.id.tv_company_name_resident);
        tvCompanyNameCommittee = (TextView) findViewById(R.id.tv_company_name_committee);

        /**
         * CALLING
         */

        if (CommonUtilities.isConnectionAvailable(this)) {

            // The request starts only when a connection exists and the host answers. Otherwise the
            // progress is dismissed and an alert is shown, and both panels keep their layout
            // visibility.
            if (CommonUtilities.pingHost()) {
                new GetProfileRole(mAction, token, userid).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                String message = this.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(this, message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String message = this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(this, message, false);
        }
        // Listeners are attached in every branch, but with count at 0 the loops inside them never
        // run.
        setListener();
    }

    private void setListener() {
        linearResident.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Scans roles in server order and acts on the first RESIDENT or RESIDENTOWNER. For
                // [COMMITTEE, RESIDENTOWNER] it picks RESIDENTOWNER; the return stops the loop
                // after one activity is started.
                for (int ii = 0; ii < count; ii++) {
                    String getted_role = ProfileRolesList.get(ii).get("UserRole");
                    switch (getted_role) {

                        case "RESIDENT":
                        case "RESIDENTOWNER":
                            afterSelect(getted_role);
                            intent = new Intent(ChooseLoginProfileActivity.this, ResidenceHomeActivityNew.class);
                            startActivity(intent);
                            finish();
                            return;
                    }
                }


            }
        });


        linearCommittee.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

               // STAFF or COMMITTEE is taken at once. OWNER is taken only when companytype is not
               // "PARTNER" in any letter case; otherwise the break moves on to the next entry. For
               // [OWNER, STAFF] with a PARTNER company, STAFF is chosen. If nothing matches, the
               // tap does nothing.
               for (int ii = 0; ii < count; ii++) {
                    String getted_role = ProfileRolesList.get(ii).get("UserRole");
                    switch (getted_role) {

                        case "STAFF":
                        case "COMMITTEE":
                            afterSelect(getted_role);
                            intent = new Intent(ChooseLoginProfileActivity.this, CommitteHomeActivityNew.class);
                            startActivity(intent);
                            finish();
                            return;
                        case "OWNER":
                            if(!companytype.equalsIgnoreCase("PARTNER"))
                            {
                                afterSelect(getted_role);
                                intent = new Intent(ChooseLoginProfileActivity.this, CommitteHomeActivityNew.class);
                                startActivity(intent);
                                finish();
                                return;
                            }

                            break;
                    }
                }
            }
        });
    }

    // Recreates the login session with the selected role
    private void afterSelect(String changedUserType) {

        // Rebuilds the session from the values copied in onCreate, changing only the user type to
        // the chosen role. resetSession runs first, so createLoginSession writes into a freshly
        // reset session.
        SessionManager afterSelect = new SessionManager(this);

        afterSelect.resetSession();
        afterSelect.createLoginSession(token, userid, companyid, companytype, changedUserType, username, companyname, condoid, companylogo, userphoto);
    }


    /**
     * The empty body makes the back key do nothing, so the screen is left only by choosing a role.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * Fetches the user's roles off the main thread while the progress dialog set up in
     * onPreExecute is shown, then updates the panels in onPostExecute.
     */
    private class GetProfileRole extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String sToken;
        private final String sCompanUseryId;

        GetProfileRole(String action, String token, String userid) {
            sAction = action;
            sToken = token;
            sCompanUseryId = userid;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgress(ChooseLoginProfileActivity.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            parameters.put("sAction", sAction);
            parameters.put("sToken", sToken);
            parameters.put("iCompanyUserId", sCompanUseryId);
            result = ws.invokeWS(parameters);
            // Boolean.parseBoolean returns true only for "true" in any letter case; any other text
            // leaves status false and skips parsing.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // Each element needs UserRole, CompanyName and Logo. A missing key throws
                    // JSONException, which is caught below and keeps the entries parsed so far.
                    // company_name and company_photo are overwritten on each pass, so they end up
                    // holding the last element's values.
                    data = new JSONArray(result.get("data").toString());
                    for (int ii = 0; ii < data.length(); ii++) {

                        JSONObject company = data.getJSONObject(ii);
                        String role = company.getString("UserRole");
                        company_name = company.getString("CompanyName");
                        company_photo = company.getString("Logo");

                        // adding each child node to HashMap key => value
                        HashMap<String, String> roles = new HashMap<String, String>();
                        roles.put("UserRole", role);

                        // adding data List

                        ProfileRolesList.add(roles);

                        // count grows only after the add succeeds, so it always equals the list's
                        // size.
                        count++;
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

                for (int ii = 0; ii < count; ii++) {
                    String getted_role = ProfileRolesList.get(ii).get("UserRole");
                    switch (getted_role) {

                        case "STAFF":
                        case "COMMITTEE":
                        case "OWNER":
                            // Both panels show company_name and company_photo, the values from the
                            // last parsed element. The committee label depends on the role:
                            // COMMITTEE maps to committee member, STAFF to admin, OWNER to master
                            // admin. When several committee-side roles are present, the last one
                            // in the list sets the label.
                            tvCompanyNameCommittee.setText(company_name);

                            new DownloadImageTask(imgCommittee)
                                    .execute(company_photo);

                            if (getted_role.equals("COMMITTEE")) {
                                tvCommittee.setText(getResources().getString(R.string.txt_role_committee_member));
                            }
                            if (getted_role.equals("STAFF")) {
                                tvCommittee.setText(getResources().getString(R.string.txt_role_admin));
                            }
                            if (getted_role.equals("OWNER")) {
                                tvCommittee.setText(getResources().getString(R.string.txt_role_master_admin));
                            }

                            linearCommittee.setVisibility(View.VISIBLE);
                            break;

                        case "RESIDENT":
                        case "RESIDENTOWNER":
                            tvCompanyNameResident.setText(company_name);

                            new DownloadImageTask(imgResident)
                                    .execute(company_photo);

                            // RESIDENT gets the resident label and RESIDENTOWNER the unit owner
                            // label; roles matching no case leave both panels untouched.
                            if (getted_role.equals("RESIDENT")) {
                                tvResdient.setText(getResources().getString(R.string.txt_role_resident));
                            } else {
                                tvResdient.setText(getResources().getString(R.string.txt_role_unit_owner));
                            }

                            linearResident.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }

        }
    }


}

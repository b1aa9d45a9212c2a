/*
 * Shows the profile of one committee member, fetched from a web service by the user id passed in
 * the fragment arguments. onCreate reads the session token, takes "iUserID" from the arguments
 * and, after checking the network and then the host, starts GetCommittee. onCreateView binds the
 * views and wires the click handlers, with the contact controls disabled. GetCommittee sends the
 * request on a background thread, copies the first record of the response into the committee_*
 * fields and sets status. onPostExecute then fills the views from those fields, starts the photo
 * download and turns on the call, message and email controls when their value is present. The
 * click handlers read committee_mobile and committee_email when clicked, so they use whatever the
 * task last stored.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommitteeProfileFragment extends Fragment {

    /**
     * Log tag for the task's parse and no-data messages.
     */
    private final static String TAG = "CommitteeProfileFragment";

    private TextView tvName, tvPosition, tvGender, tvEmail, tvMobile, tvTelephone, tvStatus, tvServiceDuration, tvUnitNo;
    private ImageView imgPhoto;
    private ImageButton imgNavigateBack, imgCall, imgMessage, imgEmail;
    private ProgressBar mProgressBar;
    private LinearLayout linearMobile, linearEmail;

    /**
     * Action name sent to the web service as the sAction parameter.
     */
    private String mAction = "getCommitteeMember";
    /**
     * All three are filled from the session details in onCreate, but only token is passed on to
     * GetCommittee.
     */
    private String token = "", userid = "", usertype = "";
    private String committee_name, committee_position,committee_gender;
    private String committee_unit_no, committee_street, committee_email, committee_mobile;
    private String committee_telephone, committee_start_date, committee_end_date;
    private String committee_service_duration ,committee_photo, committee_status,committee_property_type;
    /**
     * Id of the member to show, taken from the "iUserID" argument and sent as iCompanyUserId; it
     * stays null when the arguments lack that key.
     */
    private String icomID;

    private SessionManager session;
    /**
     * Response map written by the background task; only its "success" and "data" entries are read.
     */
    HashMap<String, Object> result;
    JSONArray data;

    /**
     * One parameter object held by the fragment and filled each time doInBackground runs.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Written on the background thread and read in onPostExecute. It is false when the call
     * reports no success or when the record cannot be parsed.
     */
    Boolean status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity().getApplicationContext());
        // The session is checked before its details are read for the request.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        userid = user.get("userid");
        usertype = user.get("usertype");

        Bundle bundle = this.getArguments();
        // When the arguments hold values, iUserID replaces icomID; if that key is absent,
        // getString returns the current icomID as its default.
        if (!bundle.isEmpty()) {
            icomID = bundle.getString("iUserID", icomID);
        }

        // The device connection is checked first and the host ping second. Either failure
        // dismisses the progress dialog, shows an alert and sends no request, so the contact
        // controls stay disabled.
        if(CommonUtilities.isConnectionAvailable(getActivity())){
            if(CommonUtilities.pingHost()){
                // Host reachable, load committee details from webservice
                new GetCommittee(mAction, token, icomID).execute();
                // The flag is cleared only on the path that starts the request.
                CommonUtilities.stoprunning = false;
            }else{
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        }else{
            CommonUtilities.dismissProgress();
            // No internet connection. Display error message.
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_committee_user_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        findViewById(rootView);
        return rootView;
    }

    /**
     * Binds every view the task later writes to. Because the handlers are attached at the end,
     * setOnClick must run after all buttons and layouts are found.
     */
    private void findViewById(View v) {
        tvName = (TextView) v.findViewById(R.id.tv_name);
        tvEmail = (TextView) v.findViewById(R.id.tv_email);
        tvGender = (TextView) v.findViewById(R.id.tv_gender);
        tvMobile = (TextView) v.findViewById(R.id.tv_mobile);
        tvTelephone = (TextView) v.findViewById(R.id.tv_telephone);
        tvPosition = (TextView) v.findViewById(R.id.tv_position);
        imgPhoto = (ImageView)v.findViewById(R.id.img_photo);
        tvStatus = (TextView) v.findViewById(R.id.tv_status);
        tvServiceDuration = (TextView) v.findViewById(R.id.tv_service_duration);
        tvUnitNo = (TextView) v.findViewById(R.id.tv_unit_no);


        imgNavigateBack = (ImageButton)v.findViewById(R.id.img_navigate_back);
        imgCall = (ImageButton)v.findViewById(R.id.img_call);
        imgMessage = (ImageButton)v.findViewById(R.id.img_message);
        imgEmail = (ImageButton)v.findViewById(R.id.img_email);
        mProgressBar = (ProgressBar)v.findViewById(R.id.pBar);

        linearMobile = (LinearLayout)v.findViewById(R.id.linear_mobile);
        linearEmail = (LinearLayout)v.findViewById(R.id.linear_email);

        //Disable button until data has loaded
        imgCall.setEnabled(false);
        imgCall.setAlpha(0.5f);
        imgMessage.setEnabled(false);
        imgMessage.setAlpha(0.5f);
        imgEmail.setEnabled(false);
        imgEmail.setAlpha(0.5f);
        linearMobile.setEnabled(false);
        linearEmail.setEnabled(false);

        setOnClick();
    }


    /**
     * Attaches the back handler and five contact handlers. Each contact handler builds its Intent
     * from the current field value at click time, not at binding time.
     */
    public void setOnClick(){
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = committee_mobile;
                // ACTION_CALL with a tel: URI places the call directly instead of only opening the
                // dialer. The chooser titled txt_action_no_app wraps it.
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneno));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = committee_mobile;
                // The smsto: URI opens a messaging app with the mobile number as the recipient.
                Uri uri = Uri.parse("smsto:"+phoneno);
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String msgNoEmail = getResources().getString(R.string.txt_no_email);
                String recipents[] = {committee_email};

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle mail, and the
                // single address goes in as the EXTRA_EMAIL array.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);

                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_action_no_app)));
                }catch (ActivityNotFoundException e){
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });


        // The mobile row places the same call as imgCall, so both are enabled and disabled
        // together.
        linearMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+committee_mobile));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        // The email row repeats the imgEmail handler, reaching the resources through the activity
        // instead.
        linearEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String msgNoEmail = getResources().getString(R.string.txt_no_email);
                String recipents[] = {committee_email};

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);

                try {
                    startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
                }catch (ActivityNotFoundException e){
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    /**
     * Runs the web call off the main thread. It writes its results straight into the fragment's
     * committee_* fields, result, data and status, which onPostExecute then reads on the main
     * thread.
     */
    private class GetCommittee extends AsyncTask<Void, Void, Void> {
        private final String sAction;
        private final String mToken;
        private final String mUserId;

        GetCommittee(String sAction, String token, String siUser){
            this.sAction = sAction;
            this.mToken = token;
            this.mUserId = siUser;
        }

        /**
         * Each task instance creates its own WebService.
         */
        WebService ws = new WebService();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The three request keys. For this fragment they carry "getCommitteeMember", the
            // session token and the member id from the arguments.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyUserId", mUserId);

            result = ws.invokeWS(parameters);
            // The success value is turned into text and parsed, so only the text "true", in any
            // case, gives true; any other value gives false.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if(status){
                try {
                    // The data entry is turned into text and parsed again as a JSON array.
                    data = new JSONArray(result.get("data").toString());
                    // Only the first record of the data array is read. An empty array or a missing
                    // key is logged and counts as a failure.
                    JSONObject committee = data.getJSONObject(0);
                    committee_name = committee.getString("Name");
                    committee_position = committee.getString("CommitteePosition");
                    committee_gender = committee.getString("Sex");    //M or F
                    committee_unit_no = committee.getString("UnitNo");
                    committee_email = committee.getString("Email");
                    committee_mobile = committee.getString("Mobile");
                    committee_telephone = committee.getString("Telephone");
                    committee_start_date = committee.getString("CommiteeStartDate");
                    committee_end_date = committee.getString("CommitteeEndDate");
                    committee_status = committee.getString("CommitteeStatus");
                    committee_photo = committee.getString("Photo");
                    committee_property_type = committee.getString("PropertyType");
                    committee_street = committee.getString("Street");
                }catch (JSONException e){
                    e.printStackTrace();
                    Log.d(TAG,"Fail to catch json data. ");
                    // Clearing status makes onPostExecute leave the views untouched. Any fields
                    // read before the failing key keep their new values.
                    status = false;
                }
            }else{
                Log.e(TAG,"Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The task can finish after the fragment is detached; returning here avoids
            // getResources and view updates without an activity.
            if (!isAdded()) {
                return;
            }

            if(status){

                // Gender and status are two-way choices: any Sex other than M, ignoring case,
                // shows female, and any CommitteeStatus other than A shows inactive.
                tvName.setText(committee_name);
                tvPosition.setText(committee_position);

                //Set Gender String
                if(committee_gender.equalsIgnoreCase("M"))
                    tvGender.setText(getResources().getString(R.string.txt_male));
                else
                    tvGender.setText(getResources().getString(R.string.txt_female));

                tvEmail.setText(committee_email);
                // For LANDED property the street follows the unit, so unit "12" on street "Main
                // Road" shows "12, Main Road". Other types show only the unit number.
                if(committee_property_type.equalsIgnoreCase("LANDED")){
                    tvUnitNo.setText(committee_unit_no + ", " + committee_street);
                }else{
                    tvUnitNo.setText(committee_unit_no);
                }

                tvMobile.setText(committee_mobile);
                tvTelephone.setText(committee_telephone);

                //Set Status String
                if(committee_status.equalsIgnoreCase("A"))
                    tvStatus.setText(getResources().getString(R.string.txt_active));
                else
                    tvStatus.setText(getResources().getString(R.string.txt_inactive));

                // The photo is loaded by a separate task that receives the gender along with the
                // progress bar and image view it updates.
                new DownloadProfilePhoto(committee_photo, committee_gender,mProgressBar,imgPhoto).execute();

                //set concat committee start date and end date
                committee_start_date = parseDateToddMMyyyy(committee_start_date);
                // Both dates are rewritten in place. An unparseable value becomes null, which
                // string concatenation then shows as "null".
                committee_end_date = parseDateToddMMyyyy(committee_end_date);
                // Joins the two converted dates with " - ", giving text of the form dd/MM/yyyy -
                // dd/MM/yyyy.
                committee_service_duration = committee_start_date + " - "+ committee_end_date;
                tvServiceDuration.setText(committee_service_duration);

                //To enable or disable button if the data is null or not
                if(!committee_mobile.equals(null) && !committee_mobile.equals("null")){   //the data is not null
                    // The text "null" counts as no value here, so a member whose mobile reads
                    // "null" keeps the call, message and mobile-row controls off.
                    imgCall.setAlpha(1.0f);
                    imgCall.setEnabled(true);
                    imgMessage.setAlpha(1.0f);
                    imgMessage.setEnabled(true);
                    linearMobile.setEnabled(true);
                }else{  //the data is null
                    imgCall.setEnabled(false);
                    imgCall.setAlpha(0.5f);
                    imgMessage.setEnabled(false);
                    imgMessage.setAlpha(0.5f);
                    linearMobile.setEnabled(false);
                }

                if(!committee_email.equals(null) && !committee_email.equals("null")){   //the data is not null
                    // The same rule covers the email: the text "null" keeps the email button and
                    // email row disabled.
                    imgEmail.setAlpha(1.0f);
                    imgEmail.setEnabled(true);
                    linearEmail.setEnabled(true);
                }else{  //the data is null
                    imgEmail.setEnabled(false);
                    imgEmail.setAlpha(0.5f);
                    linearEmail.setEnabled(false);
                }

            }
        }
    }


    /**
     * Reads a value in yyyy-MM-dd HH:mm:ss form and returns only the day, month and year as
     * dd/MM/yyyy, dropping the time part. New formatters are built on each call. On a
     * ParseException the trace is printed and null is returned.
     */
    public String parseDateToddMMyyyy(String time) {
        String inputPattern = "yyyy-MM-dd HH:mm:ss";
        String outputPattern = "dd/MM/yyyy";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        Date date = null;
        String str = null;

        try {
            date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }


}

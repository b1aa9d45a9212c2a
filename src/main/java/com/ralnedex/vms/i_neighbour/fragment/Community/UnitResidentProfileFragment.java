/*
 * Shows one resident's profile for a unit. onCreate reads the logged-in session and the fragment
 * arguments, checks connectivity and host reachability, then starts the GetUser task, which posts
 * the action, token and selected user id to the web service. The task parses the first record of
 * the returned data into the user_* fields on a worker thread. onPostExecute then fills the views
 * bound in onCreateView, loads either the remote photo or a default one, and enables the call, SMS
 * and email buttons from the contact values. The click listeners read those same user_* fields
 * when a button is tapped.
 */
package com.ralnedex.vms.i_neighbour.fragment.Community;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonString;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitResidentProfileFragment extends Fragment {
    /**
     * Response state written by GetUser.doInBackground on a worker thread and read back in
     * onPostExecute on the UI thread.
     */
    JSONArray data;
    Boolean status;
    HashMap<String, Object> result;
    /**
     * A single instance reused by every GetUser run, so each put replaces the previous value under
     * the same key.
     */
    RequestParams parameters = new RequestParams();
    private static final String TAG = "UnitResidentProfileFragment";
    private String selected_userid;
    private String unitno;
    private TextView tvName, tvEmail, tvMobile, tvGender, tvRelationship, tvTittle;
    private ImageView imgPhoto;
    private ImageButton imgNavigateBack, imgCall, imgMessage, imgEmail;
    private ProgressBar mProgressBar;
    private SessionManager session;
    private String user_name, user_mobile, user_email, user_gender, user_photo, user_relation;
    /**
     * Sent as the sAction parameter to choose the web service operation.
     */
    private String mAction = "getUser";
    private String token = "";
    private String userid = "";
    private String usertype = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        // Runs the session login check before the stored token, userid and usertype are read
        // below.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
        usertype = user.get("usertype");

        Bundle bundle = getArguments();
        // getString falls back to the current field value, which is null on first creation, so a
        // missing key leaves selected_userid or unitno null.
        if (!bundle.isEmpty()) {
            selected_userid = bundle.getString("USER_ID", selected_userid);
            unitno = bundle.getString("UNIT_NO", unitno);
        }
        // The request starts only when a connection exists and the host answers a ping; otherwise
        // any progress dialog is dismissed and a localized alert is shown.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {

            if (CommonUtilities.pingHost()) {
                new GetUser(mAction, token, selected_userid).execute();
                // Clears the shared CommonUtilities.stoprunning flag once the task has been
                // started.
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
        View rootView = inflater.inflate(R.layout.fragment_unit_resident_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        findViewById(rootView);
        return rootView;
    }

    /**
     * Binds every view field used later by setOnClick and GetUser.onPostExecute, so it must run
     * before either of them touches a view.
     */
    private void findViewById(View view) {

        tvName = (TextView) view.findViewById(R.id.tv_owner_name);
        tvTittle = (TextView) view.findViewById(R.id.tv_tittle);
        tvEmail = (TextView) view.findViewById(R.id.tv_owner_email);
        tvGender = (TextView) view.findViewById(R.id.tv_owner_gender);
        tvMobile = (TextView) view.findViewById(R.id.tv_owner_mobile);
        tvRelationship = (TextView) view.findViewById(R.id.tv_relationship);
        imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        imgNavigateBack = (ImageButton) view.findViewById(R.id.img_navigate_back);
        imgCall = (ImageButton) view.findViewById(R.id.img_call);
        imgMessage = (ImageButton) view.findViewById(R.id.img_message);
        imgEmail = (ImageButton) view.findViewById(R.id.img_email);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pBar);

        // Contact actions stay disabled until the user details are loaded
        imgCall.setEnabled(false);
        imgCall.setAlpha(.5f);
        imgMessage.setEnabled(false);
        imgMessage.setAlpha(.5f);
        imgEmail.setEnabled(false);
        imgEmail.setAlpha(.5f);

        // Listeners are attached while the buttons are still disabled, so taps have no effect
        // until onPostExecute enables them.
        setOnClick();
    }

    public void setOnClick() {

        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                // Sets the shared CommonUtilities.flagEnable flag after popping this fragment off
                // the back stack; onPostExecute also sets it when data loads.
                CommonUtilities.flagEnable = true;
            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read at click time, so the dialled number is whatever GetUser stored, e.g.
                // "0123" becomes the URI tel:0123.
                String phoneno = user_mobile;

                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));
                // Wraps the call intent in a chooser titled with txt_action_no_app rather than
                // launching a dialer directly.
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phoneno = user_mobile;
                // The smsto scheme with ACTION_SENDTO limits the chooser to messaging apps
                // addressed to that number.
                Uri uri = Uri.parse("smsto:" + phoneno);

                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String msgNoEmail = getResources().getString(R.string.txt_no_email);

                // EXTRA_EMAIL expects an array of addresses, so the single address is wrapped in a
                // one-element array.
                String[] recipents = {user_email};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);
                // If no activity can take the intent, the ActivityNotFoundException is caught and
                // the txt_no_email toast is shown.
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_action_no_app)));

                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Fetches one user's details off the UI thread, then updates the screen in onPostExecute.
     */
    private class GetUser extends AsyncTask<Void, Void, Void> {
        private final String mToken;
        WebService ws = new WebService();
        private final String mUserId;
        private final String sAction;

        GetUser(String mAction, String token, String userid) {
            this.sAction = mAction;
            this.mToken = token;
            this.mUserId = userid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Keys match the web service request fields: action name, session token and the
            // company user id of the selected resident.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyUserId", mUserId);


            result = ws.invokeWS(parameters);

            // parseBoolean is true only for "true" in any case, e.g. "TRUE" gives true while "1"
            // or "yes" gives false.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {

                try {

                    // The data value is converted to text and parsed as an array, and only its
                    // first object is used.
                    data = new JSONArray(String.valueOf(result.get("data")));
                    JSONObject security = data.getJSONObject(0);

                    user_name = security.getString("Name");
                    user_mobile = security.getString("Mobile");
                    user_email = security.getString("Email");
                    user_gender = security.getString("Sex");
                    user_relation = security.getString("UnitRelationship");
                    user_photo = security.getString("Photo");

                } catch (JSONException e) {
                    // A parse failure is turned into a failed status so onPostExecute leaves the
                    // views untouched.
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

            // Every view update below runs only when both the request and the JSON parse
            // succeeded.
            if (status) {

                CommonUtilities.flagEnable=true;

                tvTittle.setText(unitno);
                tvName.setText(user_name);

                // Sex is matched case-insensitively, so "m" or "M" shows Male and any other value
                // shows Female.
                if (user_gender.equalsIgnoreCase("M")) {
                    tvGender.setText("Male");
                } else {
                    tvGender.setText("Female");
                }
                tvEmail.setText(user_email);
                tvMobile.setText(user_mobile);

                // Converts the relationship value from the response into display text through
                // CommonString before it is shown.
                user_relation = CommonString.ResidentUnitRelationship(user_relation);

                tvRelationship.setText(user_relation);

                // A photo is downloaded only when the value is non-null, not the literal text
                // "null", and not blank after trimming.
                if (user_photo != null && !user_photo.equals("null") && !user_photo.trim().equals("")) {

                    new DownloadProfilePhoto(user_photo, user_gender, mProgressBar, imgPhoto).execute();

                } else {

                    // No photo available: show the default picture after a short loading delay
                    mProgressBar.setVisibility(View.VISIBLE);
                    imgPhoto.setVisibility(View.GONE);

                    if (user_gender.equalsIgnoreCase("M")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                    } else {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_user);
                    }

                    // The Handler is created in onPostExecute on the UI thread, so the Runnable
                    // runs there 1000 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mProgressBar.setVisibility(View.GONE);
                            imgPhoto.setVisibility(View.VISIBLE);
                        }
                    }, 1000);

                }
                // Call and SMS are enabled unless the mobile value is the literal text "null"; any
                // other value, including an empty one, enables them.
                if (!user_mobile.equals(null) && !user_mobile.equals(("null"))) {

                    imgCall.setAlpha(1);
                    imgCall.setEnabled(true);
                    imgMessage.setAlpha(1);
                    imgMessage.setEnabled(true);

                } else {

                    imgCall.setEnabled(false);
                    imgCall.setAlpha(0.5f);
                    imgMessage.setEnabled(false);
                    imgMessage.setAlpha(0.5f);
                }

                // Email is enabled under the same rule: any value except the literal text "null"
                // turns the button on.
                if (!user_email.equals(null) && !user_email.equals(("null"))) {

                    imgEmail.setAlpha(1);
                    imgEmail.setEnabled(true);

                } else {
                    imgEmail.setEnabled(false);
                    imgEmail.setAlpha(0.5f);
                }
            }
        }
    }


}

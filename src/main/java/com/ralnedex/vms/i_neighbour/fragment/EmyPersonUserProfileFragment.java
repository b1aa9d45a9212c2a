/*
 * Shows one user's name, gender, mobile, e-mail and photo, with buttons to call, text or e-mail
 * them. onCreate reads the session token and the user id argument and starts GetUser at once if
 * the device is online. onCreateView binds the views and wires the buttons, leaving the three
 * contact buttons disabled. GetUser fills the user_* fields in the background; its onPostExecute
 * writes them into the views onCreateView bound and enables each button whose value is present.
 * The click listeners read the same user_* fields, so they dial, text or mail whatever GetUser
 * last stored.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile of a security company's contact person or guard, the user id coming in the "iUserID"
 * argument. Loads the user with "getUser" and offers call, SMS and e-mail.
 */
public class EmyPersonUserProfileFragment extends Fragment {

    private static final String TAG = "EmyPersonUserProfile";

    /**
     * These three fields are written in GetUser.doInBackground and read in onPostExecute.
     */
    JSONArray data;
    Boolean status;
    HashMap<String, Object> result;
    /**
     * Created once per fragment; GetUser puts its action, token and user id into this shared
     * instance.
     */
    RequestParams parameters = new RequestParams();
    private String mAction = "getUser";

    private TextView tvName, tvGender, tvMobile, tvEmail;
    private ImageView imgPhoto;
    private ImageButton imgNavigateBack, imgCall, imgMessage, imgEmail;
    private ProgressBar mProgressBar;

    private String token = "";
    /**
     * Set from the "iUserID" argument in onCreate and sent to the service as iCompanyUserId.
     */
    private String selected_userid;
    /**
     * Filled by GetUser from the first record of the response; null until then, which is why the
     * contact buttons start disabled.
     */
    private String user_name, user_mobile, user_email, user_gender, user_photo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");

        // Precondition: the fragment must be created with an arguments bundle, because
        // getArguments() is used without a null check.
        selected_userid = getArguments().getString("iUserID");

        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                // Started from onCreate, before onCreateView has bound any views.
                new GetUser(mAction, token, selected_userid).execute();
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
        View rootView = inflater.inflate(R.layout.fragment_emy_person_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        tvName = (TextView) rootView.findViewById(R.id.tv_user_name);
        tvGender = (TextView) rootView.findViewById(R.id.tv_user_gender);
        tvMobile = (TextView) rootView.findViewById(R.id.tv_user_mobile);
        tvEmail = (TextView) rootView.findViewById(R.id.tv_user_email);
        imgPhoto = (ImageView) rootView.findViewById(R.id.img_photo);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        imgCall = (ImageButton) rootView.findViewById(R.id.img_call);
        imgMessage = (ImageButton) rootView.findViewById(R.id.img_message);
        imgEmail = (ImageButton) rootView.findViewById(R.id.img_email);

        // Contact actions stay disabled until the user details are loaded
        setEnabled(imgCall, false);
        setEnabled(imgMessage, false);
        setEnabled(imgEmail, false);

        setOnClick();
        return rootView;
    }

    /**
     * A disabled view is also drawn at half opacity (alpha 0.5), so the user can see it does not
     * respond.
     */
    private void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Rejects null, the literal text "null" and blank text; for example "  " gives false and
     * "0123" gives true.
     */
    private static boolean hasValue(String value) {
        return value != null && !value.equals("null") && !value.trim().equals("");
    }

    private void setOnClick() {
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                // Pops the top back-stack entry and returns to the screen that opened this
                // profile.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL starts the call directly with the tel: number, rather than opening
                // the dialer first.
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + user_mobile));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The smsto: URI opens a messaging app with the mobile number filled in as
                // recipient.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + user_mobile));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that send e-mail; EXTRA_EMAIL
                // takes an array, so the single address is wrapped in one.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{user_email});
                // If no activity can handle the intent, a short toast is shown instead of an
                // error.
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_email), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Takes the action, token and user id in its constructor and puts them into the fragment's
     * shared parameters.
     */
    private class GetUser extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mUserId;

        GetUser(String mAction, String token, String userid) {
            this.sAction = mAction;
            this.mToken = token;
            this.mUserId = userid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyUserId", mUserId);

            result = ws.invokeWS(parameters);
            // Parsed before the log line; "success" must be present in the response map.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    // Only the first object of "data" is read, and the keys are capitalised (Name,
                    // Mobile, Email, Sex, Photo).
                    JSONObject person = data.getJSONObject(0);
                    user_name = person.getString("Name");
                    user_mobile = person.getString("Mobile");
                    user_email = person.getString("Email");
                    user_gender = person.getString("Sex");
                    user_photo = person.getString("Photo");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                    // A missing key or bad JSON sets status to false, so onPostExecute leaves the
                    // views blank and the buttons disabled.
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
            // With a false status nothing is written, and the contact buttons keep the disabled
            // state set in onCreateView.
            if (status) {
                tvName.setText(user_name);
                // "M" in any case shows male; every other value, including empty, shows female.
                tvGender.setText(getResources().getString(
                        "M".equalsIgnoreCase(user_gender) ? R.string.txt_male : R.string.txt_female));
                tvMobile.setText(user_mobile);
                tvEmail.setText(user_email);

                if (hasValue(user_photo)) {
                    // If a photo value is present, DownloadProfilePhoto gets it with the gender,
                    // the progress bar and the image view; otherwise a default image for the
                    // gender is set here.
                    new DownloadProfilePhoto(user_photo, user_gender, mProgressBar, imgPhoto).execute();
                } else if ("M".equalsIgnoreCase(user_gender)) {
                    imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                } else {
                    imgPhoto.setImageResource(R.drawable.default_photo_female_user);
                }

                // Call and SMS need the mobile number, e-mail the address.
                setEnabled(imgCall, hasValue(user_mobile));
                setEnabled(imgMessage, hasValue(user_mobile));
                setEnabled(imgEmail, hasValue(user_email));
            }
        }
    }
}

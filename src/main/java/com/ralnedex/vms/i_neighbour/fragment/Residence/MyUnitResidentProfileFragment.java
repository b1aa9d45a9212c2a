/*
 * Fills a resident profile in two stages. The name, relationship and status passed in the
 * arguments appear at once, and the getUser call started in onCreate later fills name, gender,
 * mobile, e-mail and photo. GetUser writes its results into the fragment's fields on a background
 * thread, and onPostExecute copies them to the views on the main thread. The contact buttons start
 * dimmed and disabled and are enabled only for a mobile number or e-mail the server actually
 * returned.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A resident of my unit (from MyUnitResidentsListFragment): profile from getUser, relationship,
 * whether the resident has activated the account, and call / SMS / email. The unit owner also sees
 * a pending resident's activation code, to pass it on.
 */
public class MyUnitResidentProfileFragment extends Fragment {

    private static final String TAG = "MyUnitResidentProfile";
    private String token = "";
    /**
     * Seeded from the arguments in onCreate; user_name is later overwritten by GetUser.
     */
    private String user_id, user_name, user_relation, unit_owner_relation, user_status, activation_code;
    /**
     * Set only by GetUser; null until it succeeds.
     */
    private String user_mobile, user_email, user_gender, user_photo;

    private TextView tvName, tvRelationship, tvStatus, tvActivationCode, tvGender, tvMobile, tvEmail;
    private LinearLayout llActivationCode;
    private ImageView imgPhoto;
    private ProgressBar mProgressBar;
    private ImageButton imgCall, imgMessage, imgEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");

        // The arguments bundle is required: every value below is read from it, and USER_ID selects
        // the user fetched by getUser.
        Bundle bundle = getArguments();
        user_id = bundle.getString("USER_ID");
        user_name = bundle.getString("USER_NAME");
        user_relation = bundle.getString("USER_RELATION");
        unit_owner_relation = bundle.getString("UNIT_OWNER_RELATION");
        user_status = bundle.getString("USER_STATUS");
        activation_code = bundle.getString("USER_ACTIVATION_CODE");

        // The fetch starts only when a connection exists and the host answers; otherwise an alert
        // names the failed check and the profile keeps only the passed-in values.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                // Started before onCreateView has bound any view, so GetUser may finish before or
                // after the views exist; onPostExecute allows for both.
                new GetUser(user_id).execute();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_unit_resident_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        tvName = (TextView) rootView.findViewById(R.id.tv_name);
        tvRelationship = (TextView) rootView.findViewById(R.id.tv_relationship);
        tvStatus = (TextView) rootView.findViewById(R.id.tv_status);
        llActivationCode = (LinearLayout) rootView.findViewById(R.id.ll_activation_code);
        tvActivationCode = (TextView) rootView.findViewById(R.id.tv_activation_code);
        tvGender = (TextView) rootView.findViewById(R.id.tv_gender);
        tvMobile = (TextView) rootView.findViewById(R.id.tv_mobile);
        tvEmail = (TextView) rootView.findViewById(R.id.tv_email);
        imgPhoto = (ImageView) rootView.findViewById(R.id.img_photo);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
        imgCall = (ImageButton) rootView.findViewById(R.id.img_call);
        imgMessage = (ImageButton) rootView.findViewById(R.id.img_message);
        imgEmail = (ImageButton) rootView.findViewById(R.id.img_email);

        tvName.setText(user_name);
        tvRelationship.setText(user_relation);
        // Compared case-insensitively: "P" or "p" means pending, and any other value, including
        // null, reads as active.
        boolean pending = "P".equalsIgnoreCase(user_status);
        tvStatus.setText(getResources().getString(pending ? R.string.txt_resident_pending : R.string.txt_status_active));
        // Example: status "p" with UNIT_OWNER_RELATION "Owner" passes both case-insensitive tests
        // and shows the code row.
        if (pending && "OWNER".equalsIgnoreCase(unit_owner_relation)) {
            llActivationCode.setVisibility(View.VISIBLE);
            tvActivationCode.setText(activation_code);
        }
        // Dimmed and disabled until GetUser reports which contact details exist.
        enableContact(false, false);

        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                // The action bar hidden in onCreateView is shown again before popping back to the
                // list.
                getActivity().getSupportFragmentManager().popBackStack();
                CommonUtilities.flagEnable = true;
            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the mobile number from getUser; the button is enabled only when hasValue
                // accepted that number.
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + user_mobile));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + user_mobile));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type asks for apps that handle e-mail; an
                // ActivityNotFoundException from startActivity is answered with a toast.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{user_email});
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_email), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    private void enableContact(boolean phone, boolean email) {
        // The mobile number drives both call and SMS, and e-mail drives its own button. Disabled
        // buttons are drawn at half opacity.
        imgCall.setEnabled(phone);
        imgCall.setAlpha(phone ? 1f : .5f);
        imgMessage.setEnabled(phone);
        imgMessage.setAlpha(phone ? 1f : .5f);
        imgEmail.setEnabled(email);
        imgEmail.setAlpha(email ? 1f : .5f);
    }

    private static boolean hasValue(String s) {
        // Treats null, the empty string and the literal text "null" as no value; for example
        // "null" leaves the mobile field blank and its buttons disabled.
        return !TextUtils.isEmpty(s) && !s.equals("null");
    }

    private class GetUser extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        private final String mUserId;

        GetUser(String userid) {
            mUserId = userid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", "getUser");
            parameters.put("sToken", token);
            parameters.put("iCompanyUserId", mUserId);
            HashMap<String, Object> result = ws.invokeWS(parameters);
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    // Only the first entry of the data array is read; an empty array or a missing
                    // key throws JSONException, which turns the result into a failure.
                    JSONObject user = new JSONArray(result.get("data").toString()).getJSONObject(0);
                    user_name = user.getString("Name");
                    user_mobile = user.getString("Mobile");
                    user_email = user.getString("Email");
                    user_gender = user.getString("Sex");
                    user_photo = user.getString("Photo");
                } catch (JSONException e) {
                    Log.d(TAG, "Fail to catch json data. " + e);
                    status = false;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // flagEnable is set back to true whatever the outcome, before any check below.
            CommonUtilities.flagEnable = true;
            // Nothing is shown on failure, when the fragment is no longer attached, or when
            // onCreateView has not yet bound the views (tvName still null).
            if (!status || !isAdded() || tvName == null) {
                return;
            }
            tvName.setText(user_name);
            // Only "F", in any case, gives female; every other value, including null or empty,
            // shows male.
            tvGender.setText(getResources().getString("F".equalsIgnoreCase(user_gender) ? R.string.txt_female : R.string.txt_male));
            tvMobile.setText(hasValue(user_mobile) ? user_mobile : "");
            tvEmail.setText(hasValue(user_email) ? user_email : "");
            // Example: Mobile "0123" and Email "null" enable call and SMS but leave e-mail
            // disabled.
            enableContact(hasValue(user_mobile), hasValue(user_email));
            // The photo download starts only after a successful fetch and is handed this layout's
            // progress bar and image view.
            new DownloadProfilePhoto(user_photo, user_gender, mProgressBar, imgPhoto).execute();
        }
    }
}

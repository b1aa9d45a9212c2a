/*
 * Lets the user edit their own profile and save it to the server. onCreate reads the token and
 * user id from the session and the current values from the arguments. onCreateView fills the text
 * fields and the gender and nationality spinners and wires the back and save buttons. attemptSave
 * checks that a name is given and the e-mail is valid, then, when the device is online, starts
 * UpdtUser with the trimmed values. On success, the dialog's OK button stores the new name in the
 * session and restarts the host activity with the caller extra "EditProfileFragment".
 */
package com.ralnedex.vms.i_neighbour.fragment.MyAccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.bean.Country;
import com.ralnedex.vms.i_neighbour.helper.DatabaseHandler;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Edit form of UserProfileFragmentNew. It starts from the values the profile passes (userName,
 * userEmail, userMobile, userGender, userNationality, userIdLicense, userPhoto) and saves them with
 * updtUser; after the save the home reopens on the profile, which shows the stored values. The
 * photo is changed on the profile screen itself, so here it is only shown.
 */
public class UserEditProfileFragmentNew extends Fragment {

    private static final String TAG = "UserEditProfile";

    /**
     * Sent as sAction by UpdtUser.
     */
    String mAction = "updtUser";

    /**
     * Read from the session in onCreate; UpdtUser sends them, and the success dialog writes them
     * back into the new login session.
     */
    private String token, userid;
    /**
     * Empty by default, so values missing from the arguments leave their fields empty.
     */
    private String user_name = "", user_email = "", user_mobile = "", user_gender = "",
            user_nationality = "", user_id_license = "", user_photo = "";

    private EditText edtName, edtEmail, edtMobile, edtIdLicense;
    private Spinner spinGender, spinNationality;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getString with a default returns the current empty value when the key is
            // absent or maps to null.
            user_name = bundle.getString("userName", user_name);
            user_email = bundle.getString("userEmail", user_email);
            user_mobile = bundle.getString("userMobile", user_mobile);
            user_gender = bundle.getString("userGender", user_gender);
            user_nationality = bundle.getString("userNationality", user_nationality);
            user_id_license = bundle.getString("userIdLicense", user_id_license);
            user_photo = bundle.getString("userPhoto", user_photo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_edit_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        ImageView imgPhoto = (ImageView) rootView.findViewById(R.id.img_photo);
        ProgressBar mProgressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
        edtName = (EditText) rootView.findViewById(R.id.edt_name);
        edtEmail = (EditText) rootView.findViewById(R.id.edt_email);
        edtMobile = (EditText) rootView.findViewById(R.id.edt_mobile);
        edtIdLicense = (EditText) rootView.findViewById(R.id.edt_id_license);
        spinGender = (Spinner) rootView.findViewById(R.id.spin_gender);
        spinNationality = (Spinner) rootView.findViewById(R.id.spin_nationality);
        Button btnSave = (Button) rootView.findViewById(R.id.btn_save);

        // The stored photo value and gender go to DownloadProfilePhoto, which fills imgPhoto and
        // uses the progress bar; this screen only displays the photo.
        new DownloadProfilePhoto(user_photo, user_gender, mProgressBar, imgPhoto).execute();

        edtName.setText(user_name);
        edtEmail.setText(user_email);
        edtMobile.setText(user_mobile);
        edtIdLicense.setText(user_id_license);

        // Position 0 is male and position 1 is female; attemptSave turns the selected position
        // back into "M" or "F".
        String[] genders = {getString(R.string.txt_male), getString(R.string.txt_female)};
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genders);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinGender.setAdapter(genderAdapter);
        // "F" in any case selects female; any other value, including empty, selects male.
        spinGender.setSelection("F".equalsIgnoreCase(user_gender) ? 1 : 0);

        setNationalitySpinner();

        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });

        return rootView;
    }

    /**
     * The user's nationality (or an empty entry where none is stored) first, then every country of the country table by its nationality
     * (or its name where it has none).
     */
    private void setNationalitySpinner() {
        List<String> list = new ArrayList<String>();
        // TextUtils.isEmpty covers null and ""; the literal text "null" is also treated as no
        // nationality, which leaves an empty first entry.
        if (!TextUtils.isEmpty(user_nationality) && !user_nationality.equals("null")) {
            list.add(user_nationality);
        } else {
            list.add("");
        }
        // A value already in the list is skipped. For example, a stored "Malaysian" plus a country
        // whose nationality is "Malaysian" gives one entry, at the top.
        for (Country c : new DatabaseHandler(getActivity()).getAllCountries()) {
            String name = c.getNationality();
            // A country with a null or blank nationality is listed by its name instead.
            String value = (name == null || name.trim().equals("")) ? c.getName() : name;
            if (!list.contains(value)) {
                list.add(value);
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // No selection is set, so the spinner starts on position 0, which is the stored
        // nationality or the empty entry.
        spinNationality.setAdapter(dataAdapter);
    }

    private void attemptSave() {
        // Errors from an earlier attempt are cleared before the fields are checked again.
        edtName.setError(null);
        edtEmail.setError(null);

        String name = edtName.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String mobile = edtMobile.getText().toString().trim();
        String idLicense = edtIdLicense.getText().toString().trim();
        // Maps the spinner position back: 1 gives "F", and 0 or no selection (-1) gives "M".
        String sex = spinGender.getSelectedItemPosition() == 1 ? "F" : "M";
        // No selected item is sent as an empty nationality.
        String nationality = spinNationality.getSelectedItem() == null ? "" : spinNationality.getSelectedItem().toString();

        View focusView = null;
        // The e-mail is checked before the name, so when both fail the name field gets the focus,
        // and both fields still show their errors.
        if (TextUtils.isEmpty(email)) {
            edtEmail.setError(getString(R.string.error_field_required));
            focusView = edtEmail;
        } else if (!CommonUtilities.isEmailValid(email)) {
            edtEmail.setError(getString(R.string.error_invalid_email));
            focusView = edtEmail;
        }
        if (TextUtils.isEmpty(name)) {
            edtName.setError(getString(R.string.error_field_required));
            focusView = edtName;
        }
        // Any error stops here, before any network check or request.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                // Mobile, identity number and nationality are not checked and can be sent empty.
                new UpdtUser(mAction, token, userid, name, email, mobile, sex, nationality, idLicense).execute();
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

    private class UpdtUser extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        /**
         * The form values are kept as they were when Save was tapped, so edits made while the
         * request runs are not sent.
         */
        private final String sAction, mToken, mUserId, mName, mEmail, mMobile, mSex, mNationality, mIdentityNo;
        /**
         * Stays empty unless the server reports failure with an "error" entry; a failure without
         * one shows an alert with empty text.
         */
        private String error = "";

        UpdtUser(String action, String token, String userid, String name, String email, String mobile,
                 String sex, String nationality, String identityNo) {
            sAction = action;
            mToken = token;
            mUserId = userid;
            mName = name;
            mEmail = email;
            mMobile = mobile;
            mSex = sex;
            mNationality = nationality;
            mIdentityNo = identityNo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyUserId", mUserId);
            parameters.put("sName", mName);
            parameters.put("sEmail", mEmail);
            parameters.put("sMobile", mMobile);
            parameters.put("sSex", mSex);
            parameters.put("sNationality", mNationality);
            parameters.put("sIdentityNo", mIdentityNo);

            HashMap<String, Object> result = ws.invokeWS(parameters);
            // The response map must contain "success"; only the text "true", in any case, counts
            // as saved.
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (!status && result.get("error") != null) {
                error = result.get("error").toString();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            CommonUtilities.dismissProgress();
            // On failure the progress is closed and the server's error text is shown; the form
            // stays as it is.
            if (!status) {
                CommonUtilities.showAlertDialog(getActivity(), error, false);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.txt_profile_updated))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The session takes the new name for the drawer header; the home
                            // then reopens on the profile, as after a photo change, and loads the
                            // saved values.
                            SessionManager session = new SessionManager(getActivity().getApplicationContext());
                            HashMap<String, String> user = session.getUserDetails();
                            // createLoginSession rewrites the whole session, so every value except
                            // the name is copied from the current details, including the stored
                            // photo.
                            session.createLoginSession(token, userid, user.get("companyid"), user.get("companytype"), user.get("usertype"),
                                    mName, user.get("companyname"), user.get("condoid"), user.get("companylogo"), user.get("userphoto"));
                            // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance
                            // of the host class; without single-top that instance is restarted
                            // too, so it receives the caller extra on a fresh start.
                            Intent intent = new Intent(getActivity(), getActivity().getClass());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("caller", "EditProfileFragment");
                            startActivity(intent);
                            // Zero animations make the restart look like an in-place screen
                            // change.
                            getActivity().overridePendingTransition(0, 0);
                        }
                    });
            builder.create().show();
        }
    }
}

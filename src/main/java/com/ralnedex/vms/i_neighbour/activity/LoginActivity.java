/*
 * Reads the user name and password, validates them, and remembers the user name in the loginPrefs
 * preferences. After the connectivity and host checks, it runs LoginTask in the background, which
 * sends the hashed password. On success, onPostExecute picks the next screen first and writes the
 * session only once a target exists, so a type with no home leaves no session behind. homeIntent
 * is public and static and holds the mapping from user and company type to home activity.
 */
package com.ralnedex.vms.i_neighbour.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.DrawerNew.CommitteHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityAdminHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.VisitorMemberHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;

import java.util.HashMap;

/**
 * The login screen: sends the user name and the MD5 of the password (action Login), writes the
 * session from the answer and opens the home activity of the user type, or the role chooser for a
 * user who is both a resident and a committee member (Login data "multirole" = "Y").
 */
public class LoginActivity extends AppCompatActivity {

    private EditText txtEmail, txtPassword;
    private TextView tvError;
    private Button btnLogin;
    /**
     * Holds saveLogin and the user name across launches; onCreate prefills the fields from it.
     */
    private SharedPreferences loginPreferences;

    /**
     * The home activity of a user type (the one place that maps types to homes), or null for a type
     * with no home here: OWNER, COMMITTEE and STAFF of a PARTNER company, and unknown types.
     */
    public static Intent homeIntent(Context context, String usertype, String companytype) {
        Class<?> home = null;
        // A null type is switched on as the empty string, because a switch on a null String
        // throws. The empty string matches no case, so the method returns null.
        switch (usertype == null ? "" : usertype) {
            case "RESIDENT":
            case "RESIDENTOWNER":
                home = ResidenceHomeActivityNew.class;
                break;
            case "OWNER":
            case "COMMITTEE":
            case "STAFF":
                // Example: STAFF with companytype PARTNER gets no home. STAFF with companytype
                // null gets the committee home, because equalsIgnoreCase(null) is false.
                if (!"PARTNER".equalsIgnoreCase(companytype)) {
                    home = CommitteHomeActivityNew.class;
                }
                break;
            case "SECGUARD":
            case "SECGUARDHS":
                home = SecurityHomeActivityNew.class;
                break;
            case "SECADMIN":
                home = SecurityAdminHomeActivityNew.class;
                break;
            case "VISITOR":
                home = VisitorMemberHomeActivityNew.class;
                break;
        }
        return home == null ? null : new Intent(context, home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        CommonUtilities.toggleRotationAdvance(this);

        txtEmail = (EditText) findViewById(R.id.txt_email);
        txtPassword = (EditText) findViewById(R.id.txt_password);
        tvError = (TextView) findViewById(R.id.tv_login_error);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // The password field is also filled from a stored value, but attemptLogin removes that
        // key, so after any login attempt only the user name comes back.
        if (loginPreferences.getBoolean("saveLogin", false)) {
            txtEmail.setText(loginPreferences.getString("username", ""));
            txtPassword.setText(loginPreferences.getString("password", ""));
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.btnForgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    private void attemptLogin() {
        txtEmail.setError(null);
        txtPassword.setError(null);
        tvError.setVisibility(View.GONE);
        String email = txtEmail.getText().toString().trim();
        String password = txtPassword.getText().toString();

        View focusView = null;
        // The password is checked before the e-mail, so when both are empty the later assignment
        // wins and focus lands on the e-mail field.
        if (TextUtils.isEmpty(password)) {
            txtPassword.setError(getString(R.string.error_field_required));
            focusView = txtPassword;
        }
        if (TextUtils.isEmpty(email)) {
            txtEmail.setError(getString(R.string.error_field_required));
            focusView = txtEmail;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // The user name is saved before any network check, so it is remembered even when the login
        // cannot be sent. commit writes synchronously.
        loginPreferences.edit().putBoolean("saveLogin", true).putString("username", email)
                .remove("password").commit();

        if (CommonUtilities.isConnectionAvailable(this)) {
            if (CommonUtilities.pingHost()) {
                new LoginTask(email, password).execute();
                CommonUtilities.stoprunning = false;
            } else {
                showError(getString(R.string.lost_connection_to_host));
            }
        } else {
            showError(getString(R.string.no_internet_connection));
        }
    }

    private void showError(String error) {
        tvError.setText(error);
        tvError.setVisibility(View.VISIBLE);
    }

    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail, mPassword;
        private HashMap<String, String> data;
        private String error;

        LoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            btnLogin.setEnabled(false);
            CommonUtilities.showProgress(LoginActivity.this, getString(R.string.loading_progress));
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", "Login");
            parameters.put("sUserName", mEmail);
            // Only the hash is sent; the plain password stays in the task's field.
            parameters.put("sPassword", CommonUtilities.MD5(mPassword));
            HashMap<String, Object> result = new WebService().invokeWS(parameters);
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            if (status) {
                // The data entry is cast unchecked to a String map. Every value read below goes
                // through get, which returns null for a missing key.
                data = (HashMap<String, String>) result.get("data");
            } else {
                error = result.get("error").toString();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgress();
            btnLogin.setEnabled(true);
            // On failure, the server's error text is shown and neither a session nor navigation
            // follows.
            if (!success) {
                showError(error);
                return;
            }
            // A multirole value of "Y" takes precedence over the user type. Otherwise homeIntent
            // decides and may return null.
            Intent intent = "Y".equals(data.get("multirole"))
                    ? new Intent(LoginActivity.this, ChooseLoginProfileActivity.class)
                    : homeIntent(LoginActivity.this, data.get("usertype"), data.get("companytype"));
            if (intent == null) {
                showError(getString(R.string.login_no_home));
                return;
            }
            // The session is written only after a target is known, using the values straight from
            // the login data.
            new SessionManager(getApplicationContext()).createLoginSession(data.get("token"),
                    data.get("userid"), data.get("companyid"), data.get("companytype"),
                    data.get("usertype"), data.get("username"), data.get("companyname"),
                    data.get("condoid"), data.get("companylogo"), data.get("userphoto"));
            // a fresh login: a security admin picks the neighbourhood first
            SplashScreenActivity.isLoggedIn = false;
            // NEW_TASK together with CLEAR_TASK clears the task, so the login screen and
            // everything below it are gone, and back from the home screen leaves the app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}

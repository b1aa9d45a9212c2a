/*
 * Takes an e-mail address and checks, in order, its format, connectivity and host reachability on
 * the main thread. Only when all three pass does it send the forgotPassword action with that
 * address. The first failing check sets a field error or a message in tvResult, and nothing is
 * sent. While the request runs, the submit button is disabled, and the result line then shows
 * either the sent message or the server's error text.
 */
package com.ralnedex.vms.i_neighbour.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.WebService;

import java.util.HashMap;

/** Asks the server to mail a new password to the account's e-mail (action forgotPassword). */
public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText txtEmail;
    private TextView tvResult;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        txtEmail = (EditText) findViewById(R.id.txt_email);
        tvResult = (TextView) findViewById(R.id.tv_result);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that spaces around the address neither fail validation nor reach the
                // server.
                String email = txtEmail.getText().toString().trim();
                if (!CommonUtilities.isEmailValid(email)) {
                    txtEmail.setError(getString(R.string.error_invalid_email));
                    txtEmail.requestFocus();
                } else if (!CommonUtilities.isConnectionAvailable(ForgotPasswordActivity.this)) {
                    tvResult.setText(R.string.no_internet_connection);
                } else if (!CommonUtilities.pingHost()) {
                    tvResult.setText(R.string.lost_connection_to_host);
                } else {
                    new ForgotPasswordTask(email).execute();
                }
            }
        });
    }

    private class ForgotPasswordTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        /**
         * Read from every response, including a successful one, but shown only on failure.
         */
        private String error;

        ForgotPasswordTask(String email) {
            mEmail = email;
        }

        @Override
        protected void onPreExecute() {
            // Submit stays disabled until onPostExecute, so a second tap cannot start another
            // request. The previous result text is cleared first.
            btnSubmit.setEnabled(false);
            tvResult.setText("");
            CommonUtilities.showProgress(ForgotPasswordActivity.this, getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", "forgotPassword");
            parameters.put("sEmail", mEmail);
            HashMap<String, Object> result = new WebService().invokeWS(parameters);
            error = result.get("error").toString();
            // success arrives as text and is parsed, so only "true", in any letter case, counts as
            // success.
            return Boolean.parseBoolean(result.get("success").toString());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgress();
            btnSubmit.setEnabled(true);
            if (success) {
                tvResult.setText(R.string.forgot_password_sent);
            } else {
                tvResult.setText(error);
            }
        }
    }
}

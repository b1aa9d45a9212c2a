/*
 * Loads one security company record with the getSecurityCompany action, sending the session token
 * and the session's companyid as iCompanyId, and fills a details panel from it. onCreateView binds
 * the views, disables the call and e-mail buttons, and starts GetSecurityCompany only when the
 * network and host checks pass. The task parses the first item of the returned data array off the
 * main thread and stores the phone and e-mail in fields that the button listeners read later.
 * onPostExecute then either shows the details and turns on the buttons whose values are present,
 * or shows a no-company message.
 */
package com.ralnedex.vms.i_neighbour.Tab_PageViewer;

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
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Drawer Security for residents and the committee: the security company that guards the user's
 * neighbourhood (getSecurityCompany with the neighbourhood's id), with its logo, address and
 * contacts; the phone and e-mail buttons call or write to it.
 */
public class TabSecurityCompanyInfoFragment extends Fragment {

    private static final String TAG = "SecurityCompanyInfo";

    /**
     * Server action name, passed to the task on each load.
     */
    String mAction = "getSecurityCompany";

    private String token, companyid;
    /**
     * Written by the task in the background and read by the click listeners. Both start empty, and
     * the buttons stay disabled until a real value has arrived.
     */
    private String company_telephone = "", company_email = "";

    private LinearLayout linearInfo, linearMsg;
    private TextView tvMsg, tvCompanyName, tvAddress, tvTelephone, tvEmail;
    private ImageView imgLogo;
    private ImageButton imgCall, imgEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        companyid = user.get("companyid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_security_company, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_security));
        (getActivity().findViewById(R.id.toolbar_icon)).setVisibility(View.GONE);

        linearInfo = (LinearLayout) rootView.findViewById(R.id.linear_info);
        linearMsg = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        tvMsg = (TextView) rootView.findViewById(R.id.tv_msg);
        imgLogo = (ImageView) rootView.findViewById(R.id.img_logo);
        tvCompanyName = (TextView) rootView.findViewById(R.id.tv_company_name);
        tvAddress = (TextView) rootView.findViewById(R.id.tv_address);
        tvTelephone = (TextView) rootView.findViewById(R.id.tv_telephone);
        tvEmail = (TextView) rootView.findViewById(R.id.tv_email);
        imgCall = (ImageButton) rootView.findViewById(R.id.img_call);
        imgEmail = (ImageButton) rootView.findViewById(R.id.img_email);

        // Disabled until the company's phone and e-mail have arrived.
        imgCall.setEnabled(false);
        imgCall.setAlpha(0.5f);
        imgEmail.setEnabled(false);
        imgEmail.setAlpha(0.5f);

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call rather than only filling in the dialer, and the
                // chooser lets the user pick which app handles it.
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + company_telephone));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] recipents = {company_email};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle e-mail. The
                // recipient array holds the single loaded address.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);
                // Wrapped so that, when no app can send e-mail, a toast appears instead of the
                // exception ending the activity.
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_email), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The request starts only when a connection exists and the host answers. Otherwise any
        // open progress dialog is closed, an alert names the failed check, and both panels stay as
        // the layout defines them.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetSecurityCompany(mAction, token, companyid).execute();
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

        return rootView;
    }

    /**
     * Treats null, the empty string and the literal text "null" as absent, so a value read from
     * JSON as the text "null" counts as missing. Example: "null" gives false and "012" gives true.
     */
    private static boolean isGiven(String value) {
        return value != null && !value.equals("") && !value.equals("null");
    }

    private class GetSecurityCompany extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        private final String sAction, mToken, mCompanyId;
        /**
         * Filled in doInBackground and read only in onPostExecute, which runs after it.
         */
        private String name, address, logo;

        GetSecurityCompany(String action, String token, String companyid) {
            sAction = action;
            mToken = token;
            mCompanyId = companyid;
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
            parameters.put("iCompanyId", mCompanyId);

            HashMap<String, Object> result = ws.invokeWS(parameters);
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    // Only the first element of the data array is used. An empty array throws
                    // JSONException and ends in the failure branch.
                    JSONObject company = new JSONArray(result.get("data").toString()).getJSONObject(0);
                    name = company.getString("CompanyName");
                    logo = company.getString("Logo");
                    company_telephone = company.getString("CompanyTelephone");
                    company_email = company.getString("CompanyEmail");
                    // Address lines that are empty or "null" are left out.
                    StringBuilder sb = new StringBuilder();
                    // Example: address "Block A", postcode "null", area "", state "S" and country
                    // "C" give "Block A, S, C". The separator is added only once the builder
                    // already holds a part.
                    for (String key : new String[]{"CompanyAddress", "CompanyPostcode", "CompanyArea", "CompanyState", "CompanyCountry"}) {
                        String part = company.getString(key);
                        if (isGiven(part)) {
                            sb.append(sb.length() == 0 ? "" : ", ").append(part);
                        }
                    }
                    address = sb.toString();
                } catch (JSONException e) {
                    Log.d(TAG, "Fail to catch json data. ");
                    // A parse failure returns false even when success was true, so the screen
                    // shows the no-company message rather than half-filled fields.
                    return false;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            CommonUtilities.dismissProgress();
            if (status) {
                linearMsg.setVisibility(View.GONE);
                linearInfo.setVisibility(View.VISIBLE);
                tvCompanyName.setText(name);
                tvAddress.setText(address);
                // Missing values show as blank rather than as the text "null".
                tvTelephone.setText(isGiven(company_telephone) ? company_telephone : "");
                tvEmail.setText(isGiven(company_email) ? company_email : "");
                if (isGiven(logo)) {
                    // The logo is fetched by a separate task, which fills imgLogo when it
                    // finishes.
                    new DownloadImageTask(imgLogo).execute(logo);
                }
                // Each button is enabled on its own, so a company with a phone but no e-mail gets
                // only a working call button.
                if (isGiven(company_telephone)) {
                    imgCall.setEnabled(true);
                    imgCall.setAlpha(1.0f);
                }
                if (isGiven(company_email)) {
                    imgEmail.setEnabled(true);
                    imgEmail.setAlpha(1.0f);
                }
            } else {
                // Every failure, whether from the server or from parsing, ends here with the same
                // message. The server's error text is not shown.
                linearInfo.setVisibility(View.GONE);
                linearMsg.setVisibility(View.VISIBLE);
                tvMsg.setText(getResources().getString(R.string.txt_no_security_company));
            }
        }
    }
}

/*
 * Loads the security company named by the session's companyid with one getSecurityCompany request
 * and shows its name, address, telephone, e-mail and logo. GetSecurityCompany stores the reply in
 * fragment fields (status, data, result and the company_* strings) on a background thread.
 * onPostExecute then fills the views and enables each action only for values that are present. The
 * click handlers and the edit bundle read the same fields, so they hold null until a fetch
 * succeeds. The toolbar icon is an activity view, so this tab sets both its visibility and its
 * click handler.
 */
package com.ralnedex.vms.i_neighbour.fragment.Security;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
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
import com.ralnedex.vms.i_neighbour.fragment.Community.EditSecurityCompanyFragment;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First tab of TabSecurityViewSecurityCompanyInfoFragment: the profile of the user's security
 * company (session companyid), fetched with "getSecurityCompany". Call, e-mail and map act on the
 * fetched values; a security admin gets the toolbar edit icon, which opens
 * EditSecurityCompanyFragment with those values.
 */
public class SecurityViewSecurityCompanyInfoTabFragment extends Fragment {

    private static final String TAG = "SecurityCompanyInfoTab";

    /**
     * Request state shared with GetSecurityCompany: parameters is one instance reused by every
     * fetch, and status, result and data are written in doInBackground and read in onPostExecute.
     */
    String mAction = "getSecurityCompany";
    RequestParams parameters = new RequestParams();
    HashMap<String, Object> result;
    JSONArray data;
    Boolean status;

    private ProgressBar mProgressBar;
    private ImageView imgLogo;
    private TextView tvCompanyName, tvAddress, tvTelephone, tvEmail;
    private ImageButton imgCall, imgEmail, imgLocation;
    private ImageButton toolbar_icon;

    private String token = "";
    private String companyid = "";
    private String usertype = "";

    /**
     * All are filled from the first company object of the reply; latitude and longitude feed only
     * the map button, and the rest also go into the edit bundle.
     */
    private String company_name, company_address, company_area, company_postcode,
            company_state, company_country, company_telephone, company_email, company_logo,
            company_latitude, company_longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        // For security users companyid is their security company.
        companyid = user.get("companyid");
        usertype = user.get("usertype");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_security_company_info, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
        imgLogo = (ImageView) rootView.findViewById(R.id.img_logo);
        tvCompanyName = (TextView) rootView.findViewById(R.id.tv_company_name);
        tvAddress = (TextView) rootView.findViewById(R.id.tv_address);
        tvTelephone = (TextView) rootView.findViewById(R.id.tv_telephone);
        tvEmail = (TextView) rootView.findViewById(R.id.tv_email);
        imgCall = (ImageButton) rootView.findViewById(R.id.img_call);
        imgEmail = (ImageButton) rootView.findViewById(R.id.img_email);
        imgLocation = (ImageButton) rootView.findViewById(R.id.img_location);

        // Actions stay disabled until the values they use have arrived.
        setEnabled(imgCall, false);
        setEnabled(imgEmail, false);
        setEnabled(imgLocation, false);

        // Only the security admin may edit the company profile.
        toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        // Exact, case-sensitive match on SECADMIN; any other usertype, including null, hides the
        // icon.
        if ("SECADMIN".equals(usertype)) {
            toolbar_icon.setVisibility(View.VISIBLE);
            toolbar_icon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_edit));
        } else {
            toolbar_icon.setVisibility(View.GONE);
        }

        // Listeners are attached before the fetch starts; the buttons stay disabled until values
        // arrive, and the edit icon can be tapped once it is visible.
        setOnClick();

        // A fetch starts only with a connection and an answering host; otherwise an alert names
        // the failed check and all actions stay disabled.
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

    private void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled views are drawn at half opacity as well as ignoring taps.
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    private static boolean hasValue(String value) {
        // Null, the text "null" and blank or whitespace-only strings count as missing; "  " and
        // "null" both give false.
        return value != null && !value.equals("null") && !value.trim().equals("");
    }

    private void setOnClick() {
        toolbar_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bundle carries the values last stored by GetSecurityCompany; tapped before
                // the fetch succeeds, each of them is null.
                Fragment fragment = new EditSecurityCompanyFragment();
                Bundle bundle = new Bundle();
                bundle.putString("CompanyName", company_name);
                bundle.putString("CompanyAddress", company_address);
                bundle.putString("CompanyArea", company_area);
                bundle.putString("CompanyPostcode", company_postcode);
                bundle.putString("CompanyState", company_state);
                bundle.putString("CompanyCountry", company_country);
                bundle.putString("CompanyTelephone", company_telephone);
                bundle.putString("CompanyEmail", company_email);
                bundle.putString("CompanyLogo", company_logo);
                fragment.setArguments(bundle);
                // Replaced without a back-stack entry: the home activity's Back returns from
                // EditSecurityCompanyFragment to TabSecurityViewSecurityCompanyInfoFragment.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials company_telephone as fetched; the button is enabled only when hasValue
                // accepted it.
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + company_telephone));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                // EXTRA_EMAIL takes an array of addresses, here the single fetched one. An
                // ActivityNotFoundException from startActivity becomes a toast.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{company_email});
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_email), Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.ENGLISH forces a dot as decimal separator in the geo: URI. Example:
                // latitude "3.139" and longitude "101.6869" give "geo:3.139000,101.686900".
                String uri = String.format(Locale.ENGLISH, "geo:%f,%f",
                        Double.parseDouble(company_latitude), Double.parseDouble(company_longitude));
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        });
    }

    /**
     * Token and company id are captured when the task is created, so the request uses the values
     * read in onCreate.
     */
    private class GetSecurityCompany extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mCompanyid;

        GetSecurityCompany(String sAction, String mToken, String mCompanyid) {
            this.sAction = sAction;
            this.mToken = mToken;
            this.mCompanyid = mCompanyid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress shows from the moment the task starts until onPostExecute.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each run puts the same three keys, so reusing the shared parameters object replaces
            // the previous values.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyid);

            result = ws.invokeWS(parameters);
            // success in the reply map decides the outcome; the whole map is also logged.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // Only the first element of data is read; an empty array or a missing key
                    // throws JSONException and sets status to false, so nothing is shown.
                    data = new JSONArray(result.get("data").toString());
                    JSONObject company = data.getJSONObject(0);
                    company_name = company.getString("CompanyName");
                    company_address = company.getString("CompanyAddress");
                    company_area = company.getString("CompanyArea");
                    company_postcode = company.getString("CompanyPostcode");
                    company_state = company.getString("CompanyState");
                    company_country = company.getString("CompanyCountry");
                    company_telephone = company.getString("CompanyTelephone");
                    company_email = company.getString("CompanyEmail");
                    company_logo = company.getString("Logo");
                    company_latitude = company.getString("CompanyLatitude");
                    company_longitude = company.getString("CompanyLongitude");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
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
            // The progress bar hides whether or not the fetch succeeded; on failure the views and
            // disabled buttons stay as onCreateView left them.
            mProgressBar.setVisibility(View.GONE);
            if (status) {
                tvCompanyName.setText(company_name);
                // Example: address "1 Main St", area "Centre", postcode "10000", state "North" and
                // country "Land" show as "1 Main St, Centre" over "10000 North, Land".
                tvAddress.setText(company_address + ", " + company_area + "\n" + company_postcode + " "
                        + company_state + ", " + company_country);
                tvTelephone.setText(company_telephone);
                tvEmail.setText(company_email);

                // The logo view is made visible on success even without a logo; the download
                // starts only when hasValue accepts the logo value.
                imgLogo.setVisibility(View.VISIBLE);
                if (hasValue(company_logo)) {
                    new DownloadImageTask(imgLogo).execute(company_logo);
                }

                setEnabled(imgCall, hasValue(company_telephone));
                setEnabled(imgEmail, hasValue(company_email));
                // The map needs both coordinates; a present latitude with a missing longitude
                // leaves it disabled.
                setEnabled(imgLocation, hasValue(company_latitude) && hasValue(company_longitude));
            }
        }
    }
}

/*
 * Shows a neighbourhood's company and management details for the logged-in user and lets them open
 * its website, social pages, map location, phone numbers and email. onCreate reads the token and
 * company id from the session, checks connectivity and host reachability, then starts
 * GetCompanyDetail, which posts those values to the web service on a background thread and copies
 * the first returned record into string fields. Its onPostExecute fills the text views, starts the
 * logo loader and enables each action only when its value is present. onCreateView binds the views
 * through findById, which starts every action disabled and wires the click listeners. The toolbar
 * edit icon, shown only for some callers, hands the loaded fields to EditNeighbourhoodFragment.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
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
import com.ralnedex.vms.i_neighbour.fragment.Community.EditNeighbourhoodFragment;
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
 * Holds the loaded company data in plain fields shared by the fetch task, the logo task and the
 * click listeners, so every reader sees whatever the last fetch wrote.
 */
public class NeighbourhoodInformationFragment extends Fragment {
    // constant
    private static final String TAG = "NeighbourhoodInformation";
    /**
     * Set in findById from getArguments(); only the "caller" entry is read, to decide whether the
     * edit icon stays visible.
     */
    Bundle args = null;
    String caller = null;
    // spinner
    private ProgressBar mProgressBar;
    // button, textview
    private ImageButton imgWebsite, imgCall, imgFacebook, imgTwitter, imgLocation;
    private LinearLayout linearTelephone, linearManagementTelephone, linearManagementEmail;
    private TextView tvCompanyName, tvCompanyPropertyType, tvCompanyTotalUnits, tvManagementName, tvManagementEmail, tvManagementTelephone, tvManagementRegNo, tvManagementAddress, tvAddress, tvTelephone, tvUnitNo, tvEmail;
    private ImageView imgLogo;
    private TextView toolbar_title;
    private ImageButton toolbar_icon;
    /**
     * Session values filled in onCreate and handed to GetCompanyDetail; they remain empty strings
     * until onCreate reads the session.
     */
    private String token = "";
    private String userid = "";
    private String companyid = "";
    private String usertype;
    // session manager
    private SessionManager session;
    /**
     * Written by GetCompanyDetail.doInBackground and read by onPostExecute and the click
     * listeners. Each stays null until a successful fetch, and org.json turns a JSON null into the
     * text "null", which is why onPostExecute compares against that literal.
     */
    private String company_name, company_address, company_city, company_state, company_postcode, company_country, company_full_address, company_telephone, company_property_type, company_email, company_logo, company_facebook, company_latitude, company_longitude, company_google_map_url, company_twitter, company_total_units, company_url;
    private String management_name, management_email, management_telephone, management_reg_no, management_address, management_area, management_postcode, management_state, management_country, management_full_address;
    // REST service
    String mAction = "getCompany";
    /**
     * Shared request parameters: doInBackground puts sAction, sToken and iCompanyId into this one
     * object, so a repeated run overwrites the same three keys.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Raw response map, its data array and the parsed success flag, all set on the background
     * thread and then read by onPostExecute.
     */
    HashMap<String, Object> result;
    JSONArray data;
    Boolean status;
    // constructor

    public NeighbourhoodInformationFragment() {
    }

    /**
     * The fetch starts here, before onCreateView binds the views that
     * GetCompanyDetail.onPostExecute later fills.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // session
        session = new SessionManager(getActivity().getApplicationContext());
        //checking session
        session.checkLogin();
        //Fetching the user details
        HashMap<String, String> user = session.getUserDetails();
        // The keys token, userid, companyid and usertype come from the session's user-details map.
        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");
        usertype = user.get("usertype");
        // checking internet connection
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            // The request starts only when a connection exists and the host answers; on either
            // failure any progress dialog is dismissed and an alert with the matching message is
            // shown instead.
            if (CommonUtilities.pingHost()) {
                // execute company data service
                new GetCompanyDetail(mAction, token, companyid).execute();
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

    /**
     * Inflates the layout, shows the host's action bar and configures its toolbar icon before
     * findById binds this fragment's own views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflat the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_neighbourhood_information, container, false);
        // show action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The toolbar title and icon belong to the host activity's layout, not this fragment's, so
        // they are looked up through getActivity().
        toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        // Made visible with the edit drawable here; findById may hide it again depending on the
        // caller.
        toolbar_icon.setVisibility(View.VISIBLE);
        toolbar_icon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_edit));
        findById(mainView);
        return mainView;
    }

    /**
     * Binds every view, dims and disables each action until data arrives, chooses the edit icon's
     * visibility from the caller, then wires the listeners. It needs toolbar_icon already set by
     * onCreateView, since both the caller switch and setOnClick use it.
     */
    public void findById(View mainView) {
        imgWebsite = (ImageButton) mainView.findViewById(R.id.img_website);
        imgCall = (ImageButton) mainView.findViewById(R.id.img_call);
        imgFacebook = (ImageButton) mainView.findViewById(R.id.img_facebook);
        imgTwitter = (ImageButton) mainView.findViewById(R.id.img_twitter);
        imgLocation = (ImageButton) mainView.findViewById(R.id.img_location);
        imgLogo = (ImageView) mainView.findViewById(R.id.img_logo);
        tvAddress = (TextView) mainView.findViewById(R.id.tv_address);
        tvTelephone = (TextView) mainView.findViewById(R.id.tv_telephone);
        // tvUnitNo and tvCompanyTotalUnits are both bound to tv_company_total_units, so they
        // reference the same TextView.
        tvUnitNo = (TextView) mainView.findViewById(R.id.tv_company_total_units);
        tvCompanyName = (TextView) mainView.findViewById(R.id.tv_company_name);
        tvEmail = (TextView) mainView.findViewById(R.id.tv_email);
        tvCompanyPropertyType = (TextView) mainView.findViewById(R.id.tv_company_property_type);
        tvCompanyTotalUnits = (TextView) mainView.findViewById(R.id.tv_company_total_units);
        tvManagementName = (TextView) mainView.findViewById(R.id.tv_management_name);
        tvManagementEmail = (TextView) mainView.findViewById(R.id.tv_management_email);
        tvManagementTelephone = (TextView) mainView.findViewById(R.id.tv_management_telephone);
        tvManagementRegNo = (TextView) mainView.findViewById(R.id.tv_management_reg_no);
        tvManagementAddress = (TextView) mainView.findViewById(R.id.tv_management_address);
        linearTelephone = (LinearLayout) mainView.findViewById(R.id.linear_telephone);
        linearManagementTelephone = (LinearLayout) mainView.findViewById(R.id.linear_management_telephone);
        linearManagementEmail = (LinearLayout) mainView.findViewById(R.id.linear_management_email);
        mProgressBar = (ProgressBar) mainView.findViewById(R.id.pBar);

        // Half alpha plus disabled marks an action as unavailable; a disabled view does not
        // deliver clicks, so these listeners stay inert until onPostExecute enables the views
        // whose values are present.
        imgWebsite.setAlpha(0.5f);
        imgWebsite.setEnabled(false);
        imgCall.setAlpha(0.5f);
        imgCall.setEnabled(false);
        imgFacebook.setAlpha(0.5f);
        imgFacebook.setEnabled(false);
        imgTwitter.setAlpha(0.5f);
        imgTwitter.setEnabled(false);
        imgLocation.setAlpha(0.5f);
        imgLocation.setEnabled(false);
        imgLogo.setAlpha(0.5f);
        imgLogo.setEnabled(false);
        linearTelephone.setEnabled(false);
        linearManagementTelephone.setEnabled(false);
        linearManagementEmail.setEnabled(false);

        // The arguments bundle and its "caller" entry are expected from whoever adds this
        // fragment.
        args = getArguments();
        caller = args.getString("caller");
        // CommunityHomeActivity and NeighbourEditFragment keep the edit icon; ResidentHomeActivity
        // and any other caller hide it.
        switch (caller) {
            case "CommunityHomeActivity":
                toolbar_icon.setVisibility(View.VISIBLE);
                break;
            case "NeighbourEditFragment":
                toolbar_icon.setVisibility(View.VISIBLE);
                break;
            case "ResidentHomeActivity":
                toolbar_icon.setVisibility(View.GONE);
                break;
            default:
                toolbar_icon.setVisibility(View.GONE);
        }
        setOnClick();
    }

    /**
     * Attaches one listener per action; each reads the fields at click time, so a click after the
     * fetch uses the loaded values.
     */
    public void setOnClick() {
        toolbar_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The editor receives every company and management field under its own key, as
                    // loaded by the last fetch.
                    Fragment fragment = new EditNeighbourhoodFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("CompanyName", company_name);
                    bundle.putString("CompanyWebsite", company_url);
                    bundle.putString("CompanyTelephone", company_telephone);
                    bundle.putString("CompanyAddress", company_address);
                    bundle.putString("CompanyEmail", company_email);
                    bundle.putString("CompanyCity", company_city);
                    bundle.putString("CompanyState", company_state);
                    bundle.putString("CompanyPostcode", company_postcode);
                    bundle.putString("CompanyCountry", company_country);
                    bundle.putString("CompanyLogo", company_logo);
                    bundle.putString("ManagementName", management_name);
                    bundle.putString("ManagementTelephone", management_telephone);
                    bundle.putString("ManagementEmail", management_email);
                    bundle.putString("ManagementRegNo", management_reg_no);
                    bundle.putString("ManagementAddress", management_address);
                    bundle.putString("ManagementArea", management_area);
                    bundle.putString("ManagementPostcode", management_postcode);
                    bundle.putString("ManagementState", management_state);
                    bundle.putString("ManagementCountry", management_country);
                    fragment.setArguments(bundle);
                    // hide plus add keeps this fragment and its views alive under the editor, and
                    // the "NeighbourInfo" back-stack entry lets Back remove the editor and show
                    // this fragment again.
                    fragmentManager.beginTransaction().hide(NeighbourhoodInformationFragment.this).add(R.id.frame_container, fragment).addToBackStack("NeighbourInfo").commit();
                } catch (Exception ex) {
                    // Any failure while building or committing the transaction is logged, and the
                    // screen stays as it was.
                    Log.e(TAG, "Error :" + ex.getMessage());
                }
            }
        });

        imgWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // CATEGORY_BROWSABLE limits matches to activities that can be opened from a link;
                // when none matches, the toast below is shown instead.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(company_url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_action_no_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = company_telephone;
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));
                // The call intent is wrapped in a chooser titled with the txt_action_no_app
                // string.
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = company_facebook;
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_action_no_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = company_twitter;
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_action_no_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: latitude "3.139" and longitude "101.6869" become
                // geo:3.139000,101.686900, since %f prints six decimals; Locale.ENGLISH keeps a
                // dot as the decimal separator whatever the device locale.
                double latitude = Double.parseDouble(company_latitude);
                double longitude = Double.parseDouble(company_longitude);
                String uri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Launched through the activity, unlike the other actions, which call the
                // fragment's startActivity.
                getActivity().startActivity(intent);
            }
        });

        linearTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + company_telephone));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        linearManagementTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the management number rather than the company one; the row is enabled only
                // when that number is present.
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + management_telephone));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        linearManagementEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read up front so the catch block can show it without building the string again.
                final String msgNoEmail = getResources().getString(R.string.txt_no_email);
                String[] recipents = {management_email};
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to email apps, and EXTRA_EMAIL
                // expects an array, hence the one-element recipient list.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);
                try {
                    startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sequences the logo's UI steps: onPreExecute shows the spinner and hides the image, then,
     * with nothing done in doInBackground, onPostExecute starts DownloadImageTask for company_logo
     * and later swaps the spinner back for the image.
     */
    public class downloadCompanyLogo extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            imgLogo.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            new DownloadImageTask((ImageView) imgLogo).execute(company_logo);
            // The default logo is set right after the download task is started.
            imgLogo.setImageResource(R.drawable.default_logo);
            // The one-second delay is fixed and does not wait for the download, so the spinner
            // hides after 1000 ms either way.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    imgLogo.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
    }

    /**
     * Fetches the company record for one token and company id: doInBackground calls the web
     * service and fills the fragment's fields off the UI thread, then onPostExecute pushes them to
     * the views on the UI thread.
     */
    private class GetCompanyDetail extends AsyncTask<Void, Void, Void> {
        /**
         * Each task instance creates its own WebService client.
         */
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mCompanyid;

        GetCompanyDetail(String sAction, String mToken, String mCompanyid) {
            this.sAction = sAction;
            this.mToken = mToken;
            this.mCompanyid = mCompanyid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends the action name, session token and company id under the keys sAction, sToken
            // and iCompanyId.
            parameters.put("sAction", this.sAction);
            parameters.put("sToken", this.mToken);
            parameters.put("iCompanyId", this.mCompanyid);
            // The response map is expected to carry a "success" entry and, on success, a "data"
            // entry holding a JSON array.
            result = ws.invokeWS(parameters);
            // Boolean.parseBoolean is true only for the text "true" in any letter case, so values
            // such as "false", "1" or "yes" all skip parsing.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    // Only the first element of the data array is used; an empty array throws
                    // JSONException before any field is set.
                    data = new JSONArray(result.get("data").toString());
                    JSONObject company = data.getJSONObject(0);
                    // getString throws JSONException on a missing key, so every field after that
                    // key keeps its earlier value, while status stays true and onPostExecute still
                    // fills the views.
                    company_name = company.getString("CompanyName");
                    company_property_type = company.getString("PropertyType");
                    company_telephone = company.getString("CompanyTelephone");
                    company_email = company.getString("CompanyEmail");
                    company_address = company.getString("CompanyAddress");
                    company_city = company.getString("CompanyArea");
                    company_state = company.getString("CompanyState");
                    company_postcode = company.getString("CompanyPostcode");
                    company_country = company.getString("CompanyCountry");
                    company_logo = company.getString("Logo");
                    company_latitude = company.getString("CompanyLatitude");
                    company_longitude = company.getString("CompanyLongitude");
                    company_google_map_url = company.getString("CompanyGoogleMap");
                    company_total_units = company.getString("CompanyTotalUnits");
                    company_facebook = company.getString("CompanyFacebook");
                    company_twitter = company.getString("CompanyTwitter");
                    company_url = company.getString("CompanyUrl");
                    // Example: name A, address B, city C, postcode 12345, state S and country N
                    // give "A, B, C", then a new line with "12345 S, N".
                    company_full_address = company_name + ", " + company_address + ", " + company_city + "\n" + company_postcode + " " + company_state + ", " + company_country;
                    management_name = company.getString("ManagementName");
                    management_email = company.getString("ManagementEmail");
                    management_telephone = company.getString("ManagementTelephone");
                    management_reg_no = company.getString("ManagementRegNo");
                    management_address = company.getString("ManagementAddress");
                    management_area = company.getString("ManagementArea");
                    management_postcode = company.getString("ManagementPostcode");
                    management_state = company.getString("ManagementState");
                    management_country = company.getString("ManagementCountry");
                    // Same two-line layout as the company address: name, address and area, then
                    // postcode, state and country.
                    management_full_address = management_name + ", " + management_address + ", " + management_area + "\n" + management_postcode + " " + management_state + ", " + management_country;

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                // With a false status no field changes, and onPostExecute leaves the screen as
                // findById set it.
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so the fields it wrote are visible here.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On failure nothing is updated, and every action stays dimmed and disabled as
            // findById left it.
            if (status) {
                toolbar_title.setText(company_name);
                tvCompanyName.setText(company_name);
                tvCompanyPropertyType.setText(company_property_type);
                tvCompanyTotalUnits.setText(company_total_units);
                tvAddress.setText(company_full_address);
                tvTelephone.setText(company_telephone);
                tvEmail.setText(company_email);

                // Starts the logo sequence between the company and management text updates; it
                // reads company_logo, already set by doInBackground.
                new downloadCompanyLogo().execute();
                tvManagementName.setText(management_name);
                tvManagementTelephone.setText(management_telephone);
                tvManagementEmail.setText(management_email);
                tvManagementRegNo.setText(management_reg_no);
                tvManagementAddress.setText(management_full_address);

                // Each action is enabled only when its value is non-null, not the text "null" and
                // not empty; otherwise it is set back to dimmed and disabled.
                if (company_url != null && !company_url.equals("null") && !company_url.equals("")) {
                    imgWebsite.setAlpha(1.0f);
                    imgWebsite.setEnabled(true);
                } else {
                    imgWebsite.setEnabled(false);
                    imgWebsite.setAlpha(0.5f);
                }
                // One company number drives both the call button and the telephone row, so they
                // are always enabled together.
                if (company_telephone != null && !company_telephone.equals("null") && !company_telephone.equals("")) {
                    imgCall.setAlpha(1.0f);
                    imgCall.setEnabled(true);
                    linearTelephone.setEnabled(true);
                } else {
                    imgCall.setEnabled(false);
                    imgCall.setAlpha(0.5f);
                    linearTelephone.setEnabled(false);
                }
                // Location needs both coordinates, since the click handler parses latitude and
                // longitude separately.
                if (company_latitude != null && !company_latitude.equals("null") && !company_latitude.equals("") && company_longitude != null && !company_longitude.equals("null") && !company_longitude.equals("")) {
                    imgLocation.setAlpha(1.0f);
                    imgLocation.setEnabled(true);
                } else {
                    imgLocation.setEnabled(false);
                    imgLocation.setAlpha(0.5f);
                }
                if (company_facebook != null && !company_facebook.equals("null") && !company_facebook.equals("")) {
                    imgFacebook.setAlpha(1.0f);
                    imgFacebook.setEnabled(true);
                } else {
                    imgFacebook.setAlpha(0.5f);
                    imgFacebook.setEnabled(false);
                }
                if (company_twitter != null && !company_twitter.equals("null") && !company_twitter.equals("")) {
                    imgTwitter.setAlpha(1.0f);
                    imgTwitter.setEnabled(true);
                } else {
                    imgTwitter.setEnabled(false);
                    imgTwitter.setAlpha(0.5f);
                }
                // The management rows only toggle their enabled state and get no alpha change.
                if (management_telephone != null && !management_telephone.equals("null") && !management_telephone.equals("")) {
                    linearManagementTelephone.setEnabled(true);
                } else {
                    linearManagementTelephone.setEnabled(false);
                }
                if (management_email != null && !management_email.equals("null") && !management_email.equals("")) {
                    linearManagementEmail.setEnabled(true);
                } else {
                    linearManagementEmail.setEnabled(false);
                }
            }
        }
    }
}

/*
 * Home screen for a security user inside one neighbourhood: it shows that neighbourhood's name,
 * property type and logo, and offers buttons to other screens. onCreate reads the token, condo id
 * and user type from the session. onCreateView shows the action bar, unlocks the drawer and binds
 * the views. When the network and host checks pass, it starts GetCompanyDetail with the condo id
 * as the company id. The task takes the first entry of the reply, and onPostExecute puts the name
 * in the toolbar title, the type in a label, and starts the logo download. Three buttons replace
 * the content frame; the switch button adds the QR scanner over this fragment.
 */
package com.ralnedex.vms.i_neighbour.fragment.Security;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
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

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabImportantResourceFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabVisitorFragment;
import com.ralnedex.vms.i_neighbour.fragment.ScanQRcodeFragment;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityHomeFragment extends Fragment {
    private static final String TAG = "NeighbourInformation";

    private SessionManager session;

    /**
     * Sent as sAction when the company detail is requested.
     */
    String mAction = "getCompany";

    private String token;
    private String condoid;
    private String user_type;

    private ProgressBar mProgressBar;

    // Toolbar views

    private TextView toolbar_title;
    private ImageView toolbar_icon;

    private ImageView imgCompanyLogo;
    private TextView tvCompanyName;
    private TextView tvCompanyType;

    Fragment fragment = null;

    RequestParams parameters = new RequestParams();

    JSONArray data;
    HashMap<String, Object> result;

    // Neighbourhood data
    Boolean status;

    private String company_name;
    private String company_property_type;
    private String company_logo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize for session manager
        SessionManager session = new SessionManager(getActivity().getApplicationContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        // get token, neighbourhood id and user type
        token = user.get("token");
        // This condo id is what the neighbourhood picker stores in the session, and it is sent as
        // iCompanyId.
        condoid = user.get("condoid");

        user_type = user.get("usertype");


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_security_home, container, false);

        // Show the action bar that ownner fragment provide
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        // Cleared until the reply supplies the company name.
        toolbar_title.setText("");

        toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        // The activity's toolbar icon is hidden on this screen.
        toolbar_icon.setVisibility(View.GONE);

        // Unlock the drawer
        DrawerLayout mDrawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // Unlocked because the neighbourhood selection screen leaves it locked closed.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // set references
        tvCompanyName = (TextView) rootView.findViewById(R.id.tv_company_name);
        tvCompanyType = (TextView) rootView.findViewById(R.id.tv_company_property_type);
        imgCompanyLogo = (ImageView) rootView.findViewById(R.id.img_logo);

        // The progress bar and logo view must be bound before the task starts, because
        // onPreExecute changes their visibility.
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pBar);

        // Runs on every onCreateView, so each return to this screen (for example after the scanner
        // is popped) requests the company detail again.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetCompanyDetail(mAction, token, condoid).execute();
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

        // Visitor button
        LinearLayout btnVisitor = (LinearLayout) rootView.findViewById(R.id.btn_visitor);
        btnVisitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fragment = new TabVisitorFragment();

                // Inserting fragment
                if (fragment != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Replaced without addToBackStack, so pressing back does not return to this
                    // home screen.
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                }
            }
        });

        // Important resources button
        LinearLayout btnImportantResources = (LinearLayout) rootView.findViewById(R.id.btn_imp_resources);
        btnImportantResources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fragment = new TabImportantResourceFragment();


                // Inserting fragment
                if (fragment != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                }
            }
        });

        // Secrity Guard
        LinearLayout btnSecurity = (LinearLayout) rootView.findViewById(R.id.btn_security);
        btnSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fragment = new SecurityViewSecurityGuardsFragment();

                // Inserting fragment
                if (fragment != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Like the other two buttons, this swaps the whole content frame for the
                    // chosen screen.
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                }
            }
        });

        // Switch button: opens the QR code scanner on top of this fragment
        LinearLayout btnSwitch = (LinearLayout) rootView.findViewById(R.id.btn_switch);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading the fragment
                Fragment fragment = new ScanQRcodeFragment();

                // Inserting fragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Hiding instead of replacing keeps this fragment and its loaded detail alive. The
                // entry added to the back stack as "ScanQrCode" means back removes the scanner and
                // shows this fragment again.
                fragmentManager.beginTransaction()
                        .hide(SecurityHomeFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("ScanQrCode")
                        .commit();

            }
        });

        return rootView;
    }

    // Get the company detail
    private class GetCompanyDetail extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        /**
         * Holds the condo id passed from onCreateView, sent as the company id.
         */
        private final String mCompanyid;

        GetCompanyDetail(String mAction, String token, String companyid) {
            sAction = mAction;
            mToken = token;
            mCompanyid = companyid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            imgCompanyLogo.setVisibility(View.GONE);

        }

        /**
         * Runs on a worker thread; the company fields it sets are read by onPostExecute on the UI
         * thread afterwards.
         */
        protected Void doInBackground(Void... args) {
            // API AND ITS PARAMETER
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyid);

            result = ws.invokeWS(parameters);
            // Only the text "true", in any case, counts as success; anything else takes the error
            // branch.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());

                    // Take the first entry for the company detail
                    JSONObject company = data.getJSONObject(0);

                    // Get company name, logo and company property type
                    company_name = company.getString("CompanyName");
                    company_property_type = company.getString("PropertyType");
                    company_logo = company.getString("Logo");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                    // Routes a parse failure to the error branch in onPostExecute, so fields left
                    // unset are never shown.
                    status = false;
                }

            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When status is false the progress bar is hidden, the logo stays hidden and an
            // error message is shown.
            if (status) {
                // The company name goes to the activity toolbar title; tvCompanyName is bound but
                // not written here.
                toolbar_title.setText(company_name);
                tvCompanyType.setText(company_property_type);

                // Download company_logo
                new DownloadImageTask(imgCompanyLogo).execute(company_logo);

                //Set delay to show progressbar
                Handler handler = new Handler();
                // After 1000 ms the progress bar is swapped for the logo view, whether or not the
                // download has finished by then.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        //This method will automatically
                        // be called when the time is done
                        mProgressBar.setVisibility(View.GONE);
                        imgCompanyLogo.setVisibility(View.VISIBLE);
                    }
                }, 1000);

            } else {
                mProgressBar.setVisibility(View.GONE);
                // The message is a fixed English text, not a string resource.
                CommonUtilities.showAlertDialog(getActivity(), "Couldn't get the company details.", false);
            }
        }
    }


}

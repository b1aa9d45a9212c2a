/*
 * Lets the user search companies by name and choose one to pre-register a visit to. onCreate reads
 * the user's company id from the session and the FRAGMENT_FROM argument, and onCreateView sets up
 * the toolbar for that origin and wires the Enter key to searchCompanysByName. That method checks
 * connectivity and then starts GetCompanysBySortName, which calls the web service on a worker
 * thread, builds one row map per company with its logo bitmap, and on the main thread fills
 * companysList and the grid. Tapping a row opens PreRegistration1Fragment over this one, unless
 * the row is the user's own company, which shows showErrorDialog instead. The fields result,
 * status, data, parameters and the company_* values are shared by both AsyncTask classes:
 * doInBackground writes them and onPostExecute reads them.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.CustomNeighbourhoodAdapter;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchNeighbourhoodFragment extends Fragment {

    /**
     * The TAG_* keys name fields in each JSON element of the response and also key each row map
     * given to the adapter, and the click handlers read rows back by the same keys.
     */
    private static final String TAG = "SearchVisitNeighbourhood";
    private static final String TAG_ID = "CompanyId";
    private static final String TAG_NAME = "CompanyName";
    private static final String TAG_AREA = "CompanyArea";
    private static final String TAG_Logo = "CompanyLogo";

    Fragment fragment = null;

    private GridView grid_neighbourhood;

    /**
     * Assigned in showErrorDialog and dismissed by that dialog's OK button through this field.
     */
    private AlertDialog ShowErrorAlertDialog;
    private AlertDialog SearchUnitAlertDialog;

    private CustomNeighbourhoodAdapter adapter;

    private EditText edtInputSearch;

    /**
     * Written in doInBackground on the worker thread and read in onPostExecute on the main thread.
     * AsyncTask runs onPostExecute only after doInBackground returns, so the values are set by
     * then.
     */
    JSONArray data;
    HashMap<String, Object> result;
    Boolean status;

    String mAction = "getCompanys";
    String mActionByName = "getCompanysByName";
    /**
     * One instance is shared by both tasks and every search, so keys put by an earlier call stay
     * in it and are sent with later calls unless overwritten.
     */
    RequestParams parameters = new RequestParams();

    /**
     * These are scratch values overwritten for each JSON element in the parse loops, and each row
     * map takes its own references to them.
     */
    private String company_id;
    private String company_name;
    private String company_area;
    private String company_logo;
    private String property_type;

    /**
     * Passed to every CustomNeighbourhoodAdapter created here. The search task changes it only on
     * the main thread, in onPostExecute.
     */
    ArrayList<HashMap<String, Object>> companysList = new ArrayList<HashMap<String, Object>>();
    private TextView tvMsg;

    /**
     * Stays empty unless the session reports a login. It is compared with a tapped row's company
     * id to block visits to the user's own company.
     */
    private String user_companyid = "";
    SessionManager session;

    /**
     * Defaults to an empty string when no arguments bundle is set, so the origin checks in
     * onCreateView compare against "".
     */
    private String fragment_from = "";

    private TextView toolbar_title;
    private ImageButton ibNavigateBack;
    private ImageView toolbar_icon;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Runs before onCreateView, so user_companyid and fragment_from are ready when the view and
     * click handlers are set up.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session class instance
        session = new SessionManager(getActivity());

        if (session.isLoggedIn()) {
            // get user data from session
            session.checkLogin();
            HashMap<String, String> user = session.getUserDetails();

            // company id
            user_companyid = user.get("companyid");

        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragment_from = bundle.getString("FRAGMENT_FROM");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_neighbourhood, container, false);

        // Calendar origins hide the activity action bar and use a fake bar inside this layout.
        // Other origins use the activity's own toolbar.
        if (fragment_from.equalsIgnoreCase("MyCalendar") || fragment_from.equalsIgnoreCase("MyCalendarDetails")) {
            // Toolbard
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            rootView.findViewById(R.id.ll_fake_action_bar).setVisibility(View.VISIBLE);

            toolbar_title = (TextView) rootView.findViewById(R.id.tv_title);
            toolbar_title.setText(getResources().getString(R.string.txt_pre_registration));
            ibNavigateBack = (ImageButton) rootView.findViewById(R.id.ib_navigate_back);
            ibNavigateBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On back, the action bar is shown again for MyCalendar and kept hidden for
                    // MyCalendarDetails, before returning to the previous back-stack entry.
                    if (fragment_from.equalsIgnoreCase("MyCalendar")) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    }
                    else {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }
        else {
            // Toolbard
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();

            // These views are looked up in the activity, not in rootView, so the activity's layout
            // must contain toolbar_title and toolbar_icon.
            toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
            toolbar_title.setText(getResources().getString(R.string.txt_pre_registration));

            toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
            toolbar_icon.setVisibility(View.GONE);
        }

        // Keeps the soft keyboard hidden when the fragment opens, until the user taps the search
        // field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        grid_neighbourhood = (GridView) rootView.findViewById(R.id.grid_neighbourhood);
        edtInputSearch = (EditText) rootView.findViewById(R.id.edt_input_search);

        // Shows the search hint at first. onPostExecute later replaces it with the empty-result
        // text or hides it.
        tvMsg = (TextView) rootView.findViewById(R.id.tv_msg);
        tvMsg.setVisibility(View.VISIBLE);
        tvMsg.setText(getResources().getString(R.string.txt_desc_search_neighbourhood));

        // Only the ACTION_DOWN of Enter runs a search and is consumed, so one key press starts one
        // search. The matching up event returns false and passes through.
        edtInputSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The switch has a single case that the condition above already guarantees.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            searchCompanysByName();
                            break;
                    }
                    handled = true;
                }
                return handled;
            }
        });

        return rootView;
    }

    /**
     * Blank input does nothing. Connectivity is checked before the host is pinged. The task
     * replaces the list with its own rows when it finishes, so results from an earlier search are
     * not kept.
     */
    public void searchCompanysByName() {
        String searchName = edtInputSearch.getText().toString();
        if (!searchName.equals("")) {
            if (CommonUtilities.isConnectionAvailable(getActivity())) {
                if (CommonUtilities.pingHost()) {
                    // execute returns at once, so stoprunning is cleared while the request is
                    // still running. For example, typing "Park" sends sAction=getCompanysByName
                    // and sCompanyName=Park.
                    new GetCompanysBySortName(mActionByName, searchName).execute();
                    CommonUtilities.stoprunning = false;
                } else {
                    // close the progress bar
                    CommonUtilities.dismissProgress();
                    String message = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showAlertDialog(getActivity(), message, false);
                }
            } else {
                // close the progress bar
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        }
    }

    /**
     * Builds a dialog from dialog_common that can't be cancelled, so only its OK button closes it.
     * The transparent window background lets the layout draw its own shape.
     */
    private void showErrorDialog() {
        // get dialog_common.xml view
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set dialog_common.xml to alertdialog builder
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        final Button btnOk = (Button) promptsView.findViewById(R.id.btn_ok);

        // This local tvMsg belongs to the dialog's layout and hides the fragment's tvMsg field
        // inside this method.
        final TextView tvMsg = (TextView) promptsView.findViewById(R.id.tv_msg);

        final ImageView img_icon = (ImageView) promptsView.findViewById(R.id.img_icon);
        img_icon.setImageResource(R.drawable.icon_alert);
        tvMsg.setText(getResources().getString(R.string.txt_disable_visit_own_neighbourhood));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is assigned below, before show(), so it is set by the time OK can be
                // tapped.
                ShowErrorAlertDialog.dismiss();
            }
        });
        // create alert dialog
        ShowErrorAlertDialog = alertDialogBuilder.create();
        ShowErrorAlertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        // show it
        ShowErrorAlertDialog.show();
    }

    /**
     * Runs one name search. mCompanyId holds the search text passed in as companyname and is sent
     * as sCompanyName.
     */
    private class GetCompanysBySortName extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String sAction;
        private final String mCompanyId;
        /**
         * Rows are collected per task on the worker thread and copied into companysList only in
         * onPostExecute, so the list the grid shows is never changed off the main thread.
         */
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        GetCompanysBySortName(String  mAction,String  companyname){
            this.sAction = mAction;
            this.mCompanyId = companyname;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show the progress bar
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Building parameters for get companys
            parameters.put("sAction", sAction);
            parameters.put("sCompanyName", mCompanyId);

            result = ws.invokeWS(parameters);
            // parseBoolean yields true only for "true" in any case, so any other success value
            // counts as failure and no rows are built.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // The data value is re-parsed from its string form. For example, an array of
                    // two company objects gives two iterations and two rows.
                    data = new JSONArray(result.get("data").toString());

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject company = data.getJSONObject(i);
                        // getString throws if any of these keys is missing, which ends the loop in
                        // the catch below; rows added before that point stay in rows.
                        company_id = company.getString(TAG_ID);
                        company_name = company.getString(TAG_NAME);
                        company_area = company.getString(TAG_AREA);
                        property_type = company.getString("PropertyType");
                        company_logo = company.getString(TAG_Logo);

                        // loadImageSync blocks the worker thread, so logos download one after
                        // another before their rows are added.
                        Bitmap bmp = imageLoader.loadImageSync(company_logo);

                        HashMap<String, Object> companys = new HashMap<String, Object>();
                        companys.put(TAG_ID, company_id);
                        companys.put(TAG_NAME, company_name);
                        companys.put(TAG_AREA, company_area);
                        companys.put("PropertyType",property_type);
                        companys.put(TAG_Logo, bmp);

                        rows.add(companys);
                    }
                } catch (JSONException e) {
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

            // close the progress bar
            CommonUtilities.dismissProgress();
            // The progress indicator is closed before this check, so it closes even when the
            // fragment is no longer attached and the results are dropped.
            if (!isAdded()) {
                return;
            }

            // The list is changed only here, on the main thread, and the adapter still showing an
            // earlier search is told of it.
            companysList.clear();
            companysList.addAll(rows);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // For example, if a first search showed three results and a second returns an empty
            // array, the list is cleared and the old adapter notified, so the grid empties and the
            // empty-result text appears. When status is false, the list is still cleared but tvMsg
            // is left as it was.
            if (status){
                Log.d("Jack", String.valueOf(data.length()));
                if (data.length() == 0){
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(getResources().getString(R.string.txt_desc_search_neighbourhood_empty));
                }
                else {
                    try {
                        tvMsg.setVisibility(View.GONE);

                        // Each non-empty result builds a new adapter and a new click listener,
                        // replacing those from earlier searches.
                        adapter = new CustomNeighbourhoodAdapter(getActivity(), companysList, R.layout.grid_item_neighbourhood, new String[0], new int[0]);
                        adapter.notifyDataSetChanged();

                        grid_neighbourhood.setAdapter(adapter);
                        grid_neighbourhood.setTextFilterEnabled(true);

                        grid_neighbourhood.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // getItem returns the row map built in doInBackground, so the ids
                                // and names are read back with the same keys.
                                HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);
                                String nid = (String) obj.get(TAG_ID);
                                String nname = (String) obj.get(TAG_NAME);
                                String nproperty_type = (String) obj.get("PropertyType");

                                // Tapping the user's own company shows the error dialog instead of
                                // opening pre-registration.
                                if (user_companyid.equalsIgnoreCase(nid)) {
                                    showErrorDialog();
                                }
                                else {
                                    fragment = new PreRegistration1Fragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle argsUnit = new Bundle();
                                    argsUnit.putString("VISIT_COMPANY_ID", nid);
                                    argsUnit.putString("VISIT_COMPANY_NAME", nname);
                                    argsUnit.putString("VISIT_COMPANY_PROPERTY_TYPE", nproperty_type);
                                    fragment.setArguments(argsUnit);
                                    // add plus hide keeps this fragment and its grid alive under
                                    // the new one. Because the transaction is added to the back
                                    // stack under TAG, Back removes PreRegistration1Fragment and
                                    // shows this one again.
                                    fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(SearchNeighbourhoodFragment.this).addToBackStack(TAG).commit();
                                }
                            }
                        });
                    } catch (Exception exp) {
                        Log.e(TAG, "Error :" + exp.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Loads companies with the getCompanys action. Unlike the search task, it appends straight to
     * companysList from the worker thread without clearing it, reads no PropertyType, and has no
     * own-company check on tap.
     */
    private class GetCompanys extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String sAction;

        GetCompanys(String  mAction){
            this.sAction = mAction;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show the progress bar
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Building parameters for get companys
            parameters.put("sAction", sAction);

            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject company = data.getJSONObject(i);
                        company_id = company.getString(TAG_ID);
                        company_name = company.getString(TAG_NAME);
                        company_area = company.getString(TAG_AREA);
                        company_logo = company.getString(TAG_Logo);

                        Bitmap bmp = imageLoader.loadImageSync(company_logo);

                        HashMap<String, Object> companys = new HashMap<String, Object>();
                        companys.put(TAG_ID, company_id);
                        companys.put(TAG_NAME, company_name);
                        companys.put(TAG_AREA, company_area);
                        companys.put(TAG_Logo, bmp);

                        companysList.add(companys);
                    }
                } catch (JSONException e) {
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

            // close the progress bar
            CommonUtilities.dismissProgress();

            // When status is true, an adapter is built even for an empty array, and tvMsg is left
            // unchanged.
            if (status){
                try {
                    adapter = new CustomNeighbourhoodAdapter(getActivity(), companysList, R.layout.grid_item_neighbourhood, new String[0], new int[0]);
                    adapter.notifyDataSetChanged();

                    grid_neighbourhood.setAdapter(adapter);
                    grid_neighbourhood.setTextFilterEnabled(true);

                    grid_neighbourhood.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);
                            String nid = (String) obj.get(TAG_ID);
                            String nname = (String) obj.get(TAG_NAME);

                            // These arguments carry no VISIT_COMPANY_PROPERTY_TYPE, unlike those
                            // built by the search task.
                            fragment = new PreRegistration1Fragment();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Bundle argsUnit = new Bundle();
                            argsUnit.putString("VISIT_COMPANY_ID", nid);
                            argsUnit.putString("VISIT_COMPANY_NAME", nname);
                            fragment.setArguments(argsUnit);
                            fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(SearchNeighbourhoodFragment.this).addToBackStack(TAG).commit();

                        }
                    });
                } catch (Exception exp) {
                    Log.e(TAG, "Error :" + exp.getMessage());
                }
            }
        }
    }
}

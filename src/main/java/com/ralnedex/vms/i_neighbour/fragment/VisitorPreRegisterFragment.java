/*
 * Shows a grid of today's pre-registered visitors, loaded from a web service, and lets the user
 * search it, refresh it, open a visitor's profile, scan a QR code or start a walk-in registration.
 * onCreate reads the session, picks the id to query by, and starts the first load; onCreateView
 * then binds the views and listeners. Each load or search runs as an AsyncTask that calls
 * WebService.invokeWS on a background thread and parses the JSON rows into its own list.
 * onPostExecute then appends those rows to visitorsList on the UI thread and rebuilds the grid
 * adapter from it. Callers clear visitorsList before a refresh or search so the grid shows only
 * the latest response.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.CustomVisitor2Adapter;
import com.ralnedex.vms.i_neighbour.fragment.Security.RegisterWalkInVisitor1;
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

/**
 * Fragment for the pre-registered visitor grid; one instance owns the shared list, request
 * parameters and progress dialog that its two inner tasks use.
 */
public class VisitorPreRegisterFragment extends Fragment {
    private static final String TAG = "Pre-RegisterVisitor";
    JSONArray data;
    private EditText edtInputSearch;
    private GridView grid_visitor;
    private CustomVisitor2Adapter adapter;
    private ImageButton imgScanQR;
    private ImageButton toolbar_icon;

    /**
     * Holds the profile fragment most recently opened from a grid tap.
     */
    Fragment fragment = null;

    /**
     * Action names sent as sAction; one lists today's visitors and the other searches them by
     * name.
     */
    String mAction = "getTodayPreVisitors";
    String mActionSearch = "SearchTodayPreVisitors";
    /**
     * One RequestParams instance is shared by every request this fragment sends, and each task
     * puts its keys on it before calling invokeWS.
     */
    RequestParams parameters = new RequestParams();
    HashMap<String, Object> result;
    Boolean status;
    /**
     * Rows shown in the grid, each a map keyed VisitorId, VisitorName, Status, VisitTime, Sex and
     * Photo; it is changed only in onPostExecute and the clear calls, all on the UI thread.
     */
    ArrayList<HashMap<String, Object>> visitorsList = new ArrayList<HashMap<String, Object>>();

    /**
     * Per-row scratch values written by doInBackground while it parses; each row's values are
     * copied into a new map before the next row overwrites them.
     */
    private String visitor_id;
    private String visitor_name;
    private String visitor_vist_time;
    private String visit_status;
    private String visitor_gender;
    private String visitor_photo;

    ImageLoader imageLoader = ImageLoader.getInstance();

    private String token = "";
    private String companyid = "";
    private String usertype = "";
    private String condoid ="";
    /**
     * Id sent as iCompanyId in every request; it is the condo id for security staff and the
     * company id for everyone else.
     */
    private String tempId;

    /**
     * Shown by each task's onPreExecute and dismissed in its onPostExecute, so only one loading
     * dialog is visible however many tasks run.
     */
    ProgressDialog progressDialog;

    private SessionManager session;

    SwipeRefreshLayout pullToRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity()
                .getApplicationContext());

        // Check login status
        session.checkLogin();

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        // These keys come from the session map; usertype must not be null here, because a switch
        // on a null String throws NullPointerException.
        token = user.get("token");
        companyid = user.get("companyid");
        usertype = user.get("usertype");
        condoid = user.get("condoid");

        // security staff work on the condo, everyone else on their company
        switch (usertype) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                // For example, a SECGUARD user queries by condoid, while any usertype not listed
                // falls to default and queries by companyid.
                tempId = condoid;
                break;
            default:
                tempId = companyid;
                break;
        }

        //to check condition of network
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            //to check that the host is reachable
            if (CommonUtilities.pingHost()) {
                // The first load starts here, before onCreateView has bound the grid; the grid is
                // filled only when onPostExecute runs on the UI thread, after the view has
                // normally been created.
                new GetTodayPreVisitor(mAction, token, tempId).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                String err_msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), err_msg, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String err_msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), err_msg, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to its container itself.
        View rootView = inflater.inflate(R.layout.fragment_visitors_grid, container, false);
        // Keeps the soft keyboard hidden when this screen gets focus, even though the search field
        // is on it.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The toolbar icon is looked up in the activity, not in rootView, because it sits in the
        // activity's toolbar rather than in this fragment's layout.
        toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);

        // Views must be bound before setOnClick runs, since that method attaches listeners to the
        // fields set here.
        findById(rootView);
        setOnClick();

        return rootView;
    }

    public void findById(View rootView) {
        grid_visitor = (GridView) rootView.findViewById(R.id.grid_visitor);
        edtInputSearch = (EditText) rootView.findViewById(R.id.edt_input_search);
        imgScanQR = (ImageButton) rootView.findViewById(R.id.img_scan_qr);

        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        // Only security staff see the QR scan button; for every other usertype it is GONE, so it
        // also takes no layout space.
        pullToRefresh.setVisibility(View.VISIBLE);

        // only security staff may scan QR codes
        switch (usertype) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                imgScanQR.setVisibility(View.VISIBLE);
                break;
            default:
                imgScanQR.setVisibility(View.GONE);
                break;
        }

    }

    public void setOnClick() {
        // Detect when the enter key is pressed
        edtInputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down half of Enter triggers a search, so one press sends one
                // request instead of two.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {

                    // Do the search
                    searchFunction();

                    // Returning true consumes Enter so the EditText does not handle it as well;
                    // any other key returns false and is typed as usual.
                    handled = true;
                }
                return handled;
            }
        });

        imgScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ScanQRcodeFragment();
                android.support.v4.app.FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();
                // Hiding this fragment and adding the scanner, rather than replacing it, keeps
                // this instance and its grid alive; Back pops the ScanQrCode entry and shows the
                // grid again.
                fragmentManager
                        .beginTransaction().hide(VisitorPreRegisterFragment.this)
                        .add(R.id.frame_container, fragment).addToBackStack("ScanQrCode").commit();

            }
        });

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();

            }

        });

        toolbar_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new RegisterWalkInVisitor1();
                android.support.v4.app.FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();
                // Replace removes this fragment, and with no addToBackStack call Back does not
                // return here through the back stack.
                fragmentManager
                        .beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });

    }

    private void refreshContent() {
        //to check condition of network
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            //to check that the host is reachable
            if (CommonUtilities.pingHost()) {
                // Turns the refresh spinner on; GetTodayPreVisitor's onPostExecute turns it off
                // when the load ends.
                pullToRefresh.setRefreshing(true);

                // Each load appends to visitorsList and never clears it. Clearing here keeps
                // a refresh from showing every visitor twice.
                visitorsList.clear();
                new GetTodayPreVisitor(mAction, token, tempId).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                String err_msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), err_msg, false);
                // With no task started, nothing else would stop the spinner, so each failure
                // branch stops it here.
                pullToRefresh.setRefreshing(false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String err_msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), err_msg, false);
            pullToRefresh.setRefreshing(false);
        }

    }

    public void searchFunction() {
        // The current text is sent as sName; an empty field still sends a search with an empty
        // name.
        String strSearch = edtInputSearch.getText().toString();

        //to check condition of network
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            //to check that the host is reachable
            if (CommonUtilities.pingHost()) {
                // Clears before starting, like refreshContent, because SearchTodayPreVisitor's
                // onPostExecute appends to visitorsList.
                visitorsList.clear();
                new SearchTodayPreVisitor(mActionSearch, token, tempId, strSearch).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                String err_msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), err_msg, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String err_msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), err_msg, false);
        }

    }


    // searches today's pre-registered visitors by name on the server
    private class SearchTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        /**
         * Runs one name search; the action, token, id and name are captured when the task is
         * built, so later field changes do not affect a task already started.
         */
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mCompanyId;
        private final String mName;
        /**
         * Rows parsed on the background thread collect here and reach visitorsList only in
         * onPostExecute, on the UI thread the grid reads from.
         */
        private final ArrayList<HashMap<String, Object>> fetched = new ArrayList<HashMap<String, Object>>();

        SearchTodayPreVisitor(String action, String token, String companyId, String name) {
            this.sAction = action;
            this.mToken = token;
            this.mCompanyId = companyId;
            this.mName = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            // Non-cancelable so Back cannot dismiss the dialog while the request is still running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyId);
            parameters.put("sName", mName);

            // invokeWS runs on the background thread, and its result map must hold a success
            // entry, since toString is called on it at once.
            result = ws.invokeWS(parameters);
            // convert string to boolean value
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // The data entry is re-parsed from its string form; each element must be an
                    // object with all six keys, or getString throws.
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject visitor = data.getJSONObject(i);

                        visitor_id = visitor.getString("VisitorId");
                        visitor_name = visitor.getString("VisitorName");
                        visitor_vist_time = visitor.getString("VisitTime");
                        visit_status = visitor.getString("Status");
                        visitor_gender = visitor.getString("Sex");
                        visitor_photo = visitor.getString("Photo");


                        HashMap<String, Object> visitors = new HashMap<String, Object>();
                        visitors.put("VisitorId", visitor_id);
                        visitors.put("VisitorName", visitor_name);
                        visitors.put("Status", visit_status);
                        visitors.put("VisitTime", visitor_vist_time);
                        visitors.put("Sex", visitor_gender);
                        visitors.put("Photo", visitor_photo);


                        // A JSONException stops the loop, but rows added before the bad element
                        // stay in fetched and are still shown.
                        fetched.add(visitors);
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
            // This body runs on the UI thread after doInBackground returns, so it may touch the
            // views.
            super.onPostExecute(result);

            progressDialog.dismiss();
            // Appends rather than replaces; the callers' clear before the task starts is what
            // keeps old rows out.
            visitorsList.addAll(fetched);
            // A new adapter is built over visitorsList on each load, replacing the previous one on
            // the grid.
            adapter = new CustomVisitor2Adapter(getActivity(), visitorsList, R.layout.grid_item_visitor, new String[0], new int[]{});
            adapter.notifyDataSetChanged();
            grid_visitor.setAdapter(adapter);
            grid_visitor.setTextFilterEnabled(true);
            grid_visitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // CommonUtilities.flagEnable is a shared one-shot guard: the first tap sets it
                    // false, so quick repeated taps do not open several profiles; here it is set
                    // true again only when opening fails.
                    if (CommonUtilities.flagEnable) {
                        CommonUtilities.flagEnable = false;

                        try {
                            // The cast expects the adapter item to be the row map built in
                            // doInBackground; if it throws, the catch below re-enables taps.
                            HashMap<String, Object> mapCondo = (HashMap<String, Object>) adapter.getItem(position);
                            String nid = (String) mapCondo.get("VisitorId");

                            fragment = new VisitorProfileFragment();
                            android.support.v4.app.FragmentManager fragmentManager = getActivity()
                                    .getSupportFragmentManager();

                            Bundle argsVisitor = new Bundle();
                            argsVisitor.putString("ID", nid);
                            // The profile fragment gets the visitor's id and the caller tag
                            // CheckInVisitor as its arguments.
                            argsVisitor.putString("caller", "CheckInVisitor");
                            fragment.setArguments(argsVisitor);
                            // The profile is added on top and this fragment hidden, with a back
                            // stack entry, so Back returns to this grid with its rows.
                            fragmentManager
                                    .beginTransaction().add(R.id.frame_container, fragment).hide(VisitorPreRegisterFragment.this).addToBackStack("VisitorProfileFragment")
                                    .commit();
                        } catch (Exception e) {
                            CommonUtilities.flagEnable = true;
                            Log.d(TAG, String.valueOf(e.getMessage()));
                        }

                    } else {
                        Log.d("Jack", "flag disable");
                    }
                }
            });

        }
    }


    // loads today's pre-registered visitors from the server
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        /**
         * Loads today's full list for the captured action, token and id; the initial load and
         * pull-to-refresh both use it.
         */
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mCompanyId;

        /**
         * Same role as fetched in the search task: filled off the UI thread, then merged in
         * onPostExecute.
         */
        private final ArrayList<HashMap<String, Object>> fetched = new ArrayList<HashMap<String, Object>>();

        GetTodayPreVisitor(String action, String token, String companyId) {
            this.sAction = action;
            this.mToken = token;
            this.mCompanyId = companyId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            // No sName is put here; the request carries the action, token and id.
            parameters.put("iCompanyId", mCompanyId);

            result = ws.invokeWS(parameters);
            // convert string to boolean value
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject visitor = data.getJSONObject(i);

                        visitor_id = visitor.getString("VisitorId");
                        visitor_name = visitor.getString("VisitorName");
                        visitor_vist_time = visitor.getString("VisitTime");
                        visit_status = visitor.getString("Status");
                        visitor_gender = visitor.getString("Sex");
                        visitor_photo = visitor.getString("Photo");


                        HashMap<String, Object> visitors = new HashMap<String, Object>();
                        visitors.put("VisitorId", visitor_id);
                        visitors.put("VisitorName", visitor_name);
                        visitors.put("Status", visit_status);
                        visitors.put("VisitTime", visitor_vist_time);
                        visitors.put("Sex", visitor_gender);
                        visitors.put("Photo", visitor_photo);


                        // As in the search task, rows parsed before a JSONException are kept in
                        // fetched.
                        fetched.add(visitors);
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

            progressDialog.dismiss();
            // Stops the pull-to-refresh spinner whether or not any rows were loaded, which ends
            // the refresh started by refreshContent.
            pullToRefresh.setRefreshing(false);
            // Appends this load's rows to whatever visitorsList holds; refreshContent clears it
            // first, the first load in onCreate does not.
            visitorsList.addAll(fetched);
            adapter = new CustomVisitor2Adapter(getActivity(), visitorsList, R.layout.grid_item_visitor, new String[0], new int[]{});
            adapter.notifyDataSetChanged();
            grid_visitor.setAdapter(adapter);
            grid_visitor.setTextFilterEnabled(true);
            grid_visitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Uses the same shared CommonUtilities.flagEnable guard as the search results,
                    // so one tap opens one profile until the flag is set true again.
                    if (CommonUtilities.flagEnable) {
                        CommonUtilities.flagEnable = false;

                        try {
                            HashMap<String, Object> mapCondo = (HashMap<String, Object>) adapter.getItem(position);
                            String nid = (String) mapCondo.get("VisitorId");

                            fragment = new VisitorProfileFragment();
                            android.support.v4.app.FragmentManager fragmentManager = getActivity()
                                    .getSupportFragmentManager();

                            Bundle argsVisitor = new Bundle();
                            argsVisitor.putString("ID", nid);
                            argsVisitor.putString("caller", "CheckInVisitor");
                            fragment.setArguments(argsVisitor);
                            fragmentManager
                                    .beginTransaction().add(R.id.frame_container, fragment).hide(VisitorPreRegisterFragment.this).addToBackStack("VisitorProfileFragment")
                                    .commit();
                        } catch (Exception e) {
                            // Re-enables taps after a failed open so the grid does not stay
                            // locked.
                            CommonUtilities.flagEnable = true;
                            Log.d(TAG, String.valueOf(e.getMessage()));
                        }


                    } else {
                        Log.d("Jack", "flag disable");
                    }

                }
            });

        }
    }

}

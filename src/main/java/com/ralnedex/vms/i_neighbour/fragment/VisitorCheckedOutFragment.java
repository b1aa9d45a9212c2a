/*
 * Shows today's checked-out visitors for the signed-in user's site in a grid, with a name search,
 * pull-to-refresh and, for security staff, a QR scan shortcut. onCreate reads the session, picks
 * the site id and, once the network check and host ping pass, starts a load task; onCreateView
 * then wires up the search box, the scan button and the refresh gesture. Each inner AsyncTask
 * posts the shared RequestParams to the web service on a background thread and turns every JSON
 * row into a seven-key map in visitorsList. Back on the main thread it binds a fresh adapter and a
 * tap handler that opens that visitor's profile. Both tasks write into the fragment's result,
 * status, data and per-row fields rather than into locals.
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

public class VisitorCheckedOutFragment extends Fragment {
    private static final String TAG = "Checked-OutVisitor";
    private GridView grid_visitor;
    private EditText edtInputSearch;
    private ImageButton imgScanQR, toolbar_icon;
    private CustomVisitor2Adapter adapter;
    SwipeRefreshLayout pullToRefresh;
    Fragment fragment = null;
    /**
     * Scratch holders for one JSON row; each is overwritten for every row before being copied into
     * that row's map.
     */
    private String visitor_id, visitor_check_out, visit_status, visitor_vist_time, visitor_name, visitor_gender, visitor_photo;
    /**
     * Sent as sAction to pick the service call: this one loads the full list, the next one runs a
     * name search.
     */
    private String mAction = "getTodayCheckedOutVisitor";
    private String mActionSearch = "SearchTodayCheckedOutVisitor";
    /**
     * A single RequestParams instance that both tasks reuse; each run puts its keys into it just
     * before calling the service.
     */
    RequestParams parameters = new RequestParams();
    /**
     * The raw response map from the last service call; its success and data entries drive the
     * parsing.
     */
    HashMap<String, Object> result;
    ArrayList<HashMap<String, Object>> visitorsList = new ArrayList<HashMap<String, Object>>();
    JSONArray data;
    Boolean status;
    /**
     * These start as empty strings and are replaced with the session's values in onCreate.
     */
    private String token = "", companyid = "", usertype = "", condoid = "";
    /**
     * Site id sent as iCompanyId: the condo id for SECADMIN, SECGUARD and SECGUARDHS users, the
     * company id for every other user type.
     */
    private String tempId;
    private SessionManager session;

    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shared by both tasks: it is shown in onPreExecute and dismissed in onPostExecute, so it
     * covers the screen for the length of each request.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it already exists when the first task's onPreExecute shows it.
        progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before the user details below are read.
        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        companyid = user.get("companyid");
        usertype = user.get("usertype");
        condoid = user.get("condoid");
        // Example: a SECGUARD user whose condoid is C1 and companyid is K9 gets tempId C1; a user
        // of any other type gets K9.
        switch (usertype) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                tempId = condoid;
                break;
            default:
                tempId = companyid;
                break;
        }

        // The load starts only when a network is available and the host ping succeeds; otherwise
        // an alert with the matching message is shown, and the grid stays empty until a refresh or
        // search.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                // This runs in onCreate, before any view exists; the grid is only touched later,
                // in onPostExecute.
                new GetTodayPreVisitor(mAction, token, tempId).execute();
                CommonUtilities.stoprunning = false;

            } else {
                CommonUtilities.dismissProgress();
                String message = ("" +
                        getResources().getString(R.string.lost_connection_to_host));
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String message = ("" +
                    getResources().getString(R.string.no_internet_connection));
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visitors_grid, container, false);
        // Keeps the keyboard closed when the screen opens, even though it contains a text field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);

        // Must run before setOnClick, which attaches listeners to the views found here.
        findViewById(rootView);
        setOnClick();
        return rootView;
    }

    /**
     * Looks up the layout's views and shows the QR button only for the three security roles; for
     * everyone else it is GONE and takes no space.
     */
    private void findViewById(View rootView) {
        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        imgScanQR = (ImageButton) rootView.findViewById(R.id.img_scan_qr);
        pullToRefresh.setVisibility(View.VISIBLE);
        grid_visitor = (GridView) rootView.findViewById(R.id.grid_visitor);
        edtInputSearch = (EditText) rootView.findViewById(R.id.edt_input_search);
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

        edtInputSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consuming the Enter key-down starts the search and keeps the EditText from
                // acting on Enter itself; other keys return false, so typing works as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                    searchFunction();
                    return true;
                }
                return false;
            }
        }

        );

        imgScanQR.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = new ScanQRcodeFragment();
                android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Hiding this fragment instead of replacing it keeps its grid alive; pressing back
                // pops the transaction, which removes the scanner and shows the grid again.
                fragmentManager.beginTransaction().hide(VisitorCheckedOutFragment.this).add(R.id.frame_container, fragment).addToBackStack("ScanQrCode").commit();
            }
        });

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
    }

    /**
     * Reloads the full list behind the same network and host-ping checks used in onCreate.
     */
    private void refreshContent() {
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                pullToRefresh.setRefreshing(true);
                // Both tasks append to visitorsList in doInBackground, so a new list replaces it
                // before each load; without that, every refresh would add a second copy of
                // each visitor.
                visitorsList = new ArrayList<HashMap<String, Object>>();
                new GetTodayPreVisitor(mAction, token, tempId).execute();
                CommonUtilities.stoprunning = false;
                // execute returns at once, so the swipe spinner clears straight away and the
                // progress dialog from onPreExecute shows the load instead.
                pullToRefresh.setRefreshing(false);
            } else {
                CommonUtilities.dismissProgress();
                String message = ("" +
                        getResources().getString(R.string.lost_connection_to_host));
                CommonUtilities.showAlertDialog(getActivity(), message, false);
                // Each failure branch also stops the spinner, so the gesture never leaves it
                // stuck.
                pullToRefresh.setRefreshing(false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String message = ("" +
                    getResources().getString(R.string.no_internet_connection));
            CommonUtilities.showAlertDialog(getActivity(), message, false);
            pullToRefresh.setRefreshing(false);
        }
    }

    public void searchFunction() {
        // The text is read when Enter is pressed; an empty box is still sent as the sName value.
        String searchName = edtInputSearch.getText().toString();
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                // A new list means the grid shows only the matches instead of adding them to the
                // current rows.
                visitorsList = new ArrayList<HashMap<String, Object>>();
                new SearchTodayPreVisitor(mActionSearch, token, tempId, searchName).execute();
                CommonUtilities.stoprunning = false;

            } else {
                CommonUtilities.dismissProgress();
                String message = ("" +
                        getResources().getString(R.string.lost_connection_to_host));
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }

        } else {
            CommonUtilities.dismissProgress();
            String message = ("" +
                    getResources().getString(R.string.no_internet_connection));
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }
    }

    /**
     * Name search over today's checked-out visitors: it sends the search action with the site id
     * and the typed name, then rebuilds the grid from the matches.
     */
    private class SearchTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mCompanyId;
        private final String mName;


        /**
         * The companyId argument receives tempId, so it holds either the condo id or the company
         * id.
         */
        SearchTodayPreVisitor(String mAction, String token, String companyId, String name) {
            this.sAction = mAction;
            this.mToken = token;
            this.mCompanyId = companyId;
            this.mName = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            //make a request to url and get response
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyId);
            parameters.put("sName", mName);

            // invokeWS runs synchronously on this background thread; the fields set from here on
            // are read by onPostExecute only after this method returns.
            result = ws.invokeWS(parameters);

            // parseBoolean yields true only for the text true in any letter case; a value of 1 or
            // yes counts as failure and takes the logging branch.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {

                    // The data entry is read back as text and parsed again as a JSON array.
                    data = new JSONArray(result.get("data").toString());

                    // getString throws JSONException for a missing key, which ends the loop; rows
                    // added before that stay, so a bad third row leaves two visitors in the grid.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject visitor = data.getJSONObject(i);

                        visitor_id = visitor.getString("VisitorId");
                        visitor_name = visitor.getString("VisitorName");
                        visitor_check_out = visitor.getString("CheckOut");
                        visit_status = visitor.getString("Status");
                        visitor_vist_time = visitor.getString("VisitTime");
                        visitor_gender = visitor.getString("Sex");
                        visitor_photo = visitor.getString("Photo");

                        HashMap<String, Object> visitors = new HashMap<String, Object>();

                        visitors.put("VisitorId", visitor_id);
                        visitors.put("VisitorName", visitor_name);
                        visitors.put("CheckOut", visitor_check_out);
                        visitors.put("Status", visit_status);
                        visitors.put("VisitTime", visitor_vist_time);
                        visitors.put("Sex", visitor_gender);
                        visitors.put("Photo", visitor_photo);

                        // Appends to visitorsList, which searchFunction replaced before starting
                        // this task.
                        visitorsList.add(visitors);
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

            // A new adapter is built on every load over the current visitorsList; an empty list
            // gives an empty grid.
            adapter = new CustomVisitor2Adapter(getActivity(), visitorsList, R.layout.grid_item_visitor, new String[]{}, new int[]{});

            adapter.notifyDataSetChanged();
            grid_visitor.setAdapter(adapter);
            grid_visitor.setTextFilterEnabled(true);
            // The listener is attached again on each load so that it reads from the adapter just
            // built.
            grid_visitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // flagEnable lets only one tap open a profile, so a double tap cannot stack
                    // two profile fragments. This class sets it back to true only if opening fails.
                    if (CommonUtilities.flagEnable) {
                        CommonUtilities.flagEnable = false;
                        try {
                            //get the selected item value first
                            HashMap<String, Object> visitorsList = (HashMap<String, Object>) adapter.getItem(position);
                            String nid = (String) visitorsList.get("VisitorId");
                            fragment = new VisitorProfileFragment();

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Bundle argsVisitor = new Bundle();
                            // The profile screen receives the visitor id under ID, along with the
                            // caller tag below.
                            argsVisitor.putString("ID", nid);
                            argsVisitor.putString("caller", "CheckInVisitor");
                            fragment.setArguments(argsVisitor);
                            // The profile is added on top while this fragment stays hidden, so
                            // going back shows the same grid without reloading it.
                            fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(VisitorCheckedOutFragment.this).addToBackStack("VisitorProfileFragment").commit();

                        } catch (Exception e) {
                            // Restoring the flag after a failed open lets the next tap try again.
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

    /**
     * Loads the full list of today's checked-out visitors for the site; unlike the search task, it
     * puts no name into the parameters.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mCompanyId;


        GetTodayPreVisitor(String mAction, String token, String companyId) {
            this.sAction = mAction;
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
        protected Void doInBackground(Void... params) {

            //make a request to url and get response
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyId);

            // The same synchronous call as the search task, made with the list action.
            result = ws.invokeWS(parameters);

            // Same rule as the search task: only the text true, in any letter case, counts as
            // success.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {

                    data = new JSONArray(result.get("data").toString());

                    // A row with a missing key ends the loop here too, keeping the rows already
                    // added.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject visitor = data.getJSONObject(i);

                        visitor_id = visitor.getString("VisitorId");
                        visitor_name = visitor.getString("VisitorName");
                        visitor_check_out = visitor.getString("CheckOut");
                        visit_status = visitor.getString("Status");
                        visitor_vist_time = visitor.getString("VisitTime");
                        visitor_gender = visitor.getString("Sex");
                        visitor_photo = visitor.getString("Photo");
                        HashMap<String, Object> visitors = new HashMap<String, Object>();

                        visitors.put("VisitorId", visitor_id);
                        visitors.put("VisitorName", visitor_name);
                        visitors.put("CheckOut", visitor_check_out);
                        visitors.put("Status", visit_status);
                        visitors.put("VisitTime", visitor_vist_time);
                        visitors.put("Sex", visitor_gender);
                        visitors.put("Photo", visitor_photo);

                        // visitorsList is replaced by refreshContent before each reload, while the
                        // first load from onCreate appends to the initial empty list.
                        visitorsList.add(visitors);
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

            // The adapter is rebuilt over the refreshed list, then bound and given the tap
            // handler, as in the search task.
            adapter = new CustomVisitor2Adapter(getActivity(), visitorsList, R.layout.grid_item_visitor, new String[]{}, new int[]{});

            adapter.notifyDataSetChanged();
            grid_visitor.setAdapter(adapter);
            grid_visitor.setTextFilterEnabled(true);
            grid_visitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The same single-tap guard as in the search task's listener, backed by the
                    // same shared flag.
                    if (CommonUtilities.flagEnable) {
                        CommonUtilities.flagEnable = false;
                        try {
                            //get the selected item value first
                            HashMap<String, Object> visitorsList = (HashMap<String, Object>) adapter.getItem(position);
                            String nid = (String) visitorsList.get("VisitorId");
                            fragment = new VisitorProfileFragment();

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Bundle argsVisitor = new Bundle();
                            argsVisitor.putString("ID", nid);
                            argsVisitor.putString("caller", "CheckInVisitor");
                            fragment.setArguments(argsVisitor);
                            // This uses the same add-and-hide transaction as the search results,
                            // so back returns to this grid.
                            fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(VisitorCheckedOutFragment.this).addToBackStack("VisitorProfileFragment").commit();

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

}

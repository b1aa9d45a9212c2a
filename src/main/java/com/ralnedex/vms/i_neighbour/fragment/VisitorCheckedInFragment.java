/*
 * Shows, in a grid, the visitors checked in for the signed-in user's site or company, loaded from
 * a web service when the fragment is created and on pull-to-refresh, and filtered by name when
 * Enter is pressed in the search box. onCreate reads the session and chooses the id sent with
 * every request: the condo id for security user types, the company id otherwise. Both loading
 * tasks call the service on a worker thread, turn each JSON record into a map of seven string
 * fields, then on the main thread append those maps to visitorsList and rebuild the grid adapter.
 * Tapping a grid item opens a visitor profile, and the QR button, visible only to security users,
 * opens a scanner; both add the new screen over this fragment, hide it, and put it on the back
 * stack. Each request path first checks connectivity and then host reachability, and shows an
 * alert instead of fetching when either check fails.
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

public class VisitorCheckedInFragment extends Fragment {
    private static final String TAG = "Checked-InVisitor";
    private ImageButton toolbar_icon, imgScanQR;
    private GridView grid_visitor;
    private CustomVisitor2Adapter adapter;
    private EditText edtInputSearch;

    /**
     * Last JSON array parsed by whichever task ran most recently; written on the worker thread and
     * only read inside the same loop.
     */
    JSONArray data;

    Fragment fragment = null;
    /**
     * Scratch fields reused for every record in both parsing loops; after a load they hold the
     * values of the last record parsed.
     */
    private String visitor_id, visitor_name, visitor_vist_time, visitor_check_in;
    private String visitor_photo, visitor_gender, visit_status;
    /**
     * Raw response map from the most recent web service call, shared by both task types.
     */
    HashMap<String, Object> result;
    SwipeRefreshLayout pullToRefresh;
    ProgressDialog progressDialog;
    /**
     * Set in doInBackground and read in onPostExecute of the same task; it stays null until the
     * first task reaches its parse step.
     */
    Boolean status;

    /**
     * Action names sent as sAction: the first lists every checked-in visitor, the second filters
     * by name.
     */
    String mAction = "getCheckedInVisitor";
    String mActionSearch = "SearchCheckedInVisitor";
    /**
     * A single RequestParams instance shared by every task this fragment starts; each task puts
     * its keys into it just before calling the service, and it is never recreated.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Backing list handed to each new adapter; it is cleared before each new request and filled
     * again in onPostExecute.
     */
    ArrayList<HashMap<String, Object>> visitorsList = new ArrayList<HashMap<String, Object>>();
    /**
     * tempId is the id sent as iCompanyId in every request; it is set once in onCreate from the
     * user type.
     */
    private String token = "", companyid = "", usertype = "", condoid = "", tempId;
    private SessionManager session;
    ImageLoader imageLoader = ImageLoader.getInstance();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here and reused by every task, which shows it in onPreExecute and dismisses
        // it in onPostExecute.
        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, so the token and ids below come from the stored
        // login session.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        companyid = user.get("companyid");
        usertype = user.get("usertype");
        condoid = user.get("condoid");

        // Security user types query by condo and all others by company; for example "SECGUARD"
        // gives tempId = condoid. A null user type would throw NullPointerException at this
        // switch, as switching on a null String does in Java.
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

        // The first load starts here, before onCreateView, so the grid is filled whenever the task
        // finishes rather than as part of view creation.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetTodayPreVisitor(mAction, token, tempId).execute();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_visitors_grid,
                container, false);
        // Keeps the soft keyboard closed when the grid appears, even though the search box can
        // take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Looked up in the host activity's layout, not in rootView, because the toolbar is not
        // part of this fragment's inflated view.
        toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);

        // Must run before setOnClick, which attaches listeners to the views assigned here;
        // reversing the order would pass null views to the listener setters.
        findViewById(rootView);
        setOnClick();

        return rootView;

    }

    /**
     * Binds this fragment's views and applies the same user type rule as onCreate, so only
     * security users see the QR scan button.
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

    /**
     * Wires three actions: Enter in the search box runs a search, the QR button opens the scanner,
     * and pull-to-refresh reloads the full list.
     */
    public void setOnClick() {
        edtInputSearch.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isEntered = false;
                // onKey is called for both the press and the release of a key, so only ACTION_DOWN
                // with Enter triggers a search, giving one request per press; returning true
                // consumes that event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    searchFunction();
                    isEntered = true;
                }

                return isEntered;
            }
        });

        // The scanner is added over this fragment and this one is hidden rather than replaced, so
        // its view and list survive and pressing back shows it again.
        imgScanQR.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentManager fm = getActivity().getSupportFragmentManager();
                Fragment fragment = new ScanQRcodeFragment();
                fm.beginTransaction()
                        .hide(VisitorCheckedInFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("ScanQrCode")
                        .commit();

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
     * Reloads the unfiltered list. The list is cleared and the adapter notified first, so the grid
     * empties before the new rows are appended.
     */
    private void refreshContent() {

        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                pullToRefresh.setRefreshing(true);
                visitorsList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                new GetTodayPreVisitor(mAction, token, tempId).execute();
                CommonUtilities.stoprunning = false;
                // The swipe indicator is cleared as soon as the task has been started; while the
                // request runs, the task's progress dialog is what the user sees.
                pullToRefresh.setRefreshing(false);
            } else {
                // Each failure branch also clears the swipe indicator so the pull gesture does not
                // keep spinning.
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
                pullToRefresh.setRefreshing(false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
            pullToRefresh.setRefreshing(false);
        }


    }

    /**
     * Sends the search box text exactly as typed, so an empty box still sends an empty sName. The
     * current grid is emptied before the filtered rows are appended.
     */
    public void searchFunction() {
        String name = edtInputSearch.getText().toString();

        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                visitorsList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                new SearchTodayPreVisitor(mActionSearch, token, tempId, name).execute();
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
     * Loads visitors matching a name. Arguments are copied into final fields at construction, so
     * later edits to the search box do not change a task that is already running.
     */
    private class SearchTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        private final String sAction, mToken, mCompanyId, mName;
        WebService ws = new WebService();
        /**
         * Filled only on the worker thread and handed to visitorsList in onPostExecute on the main
         * thread, so the list the adapter reads is never changed off the UI thread.
         */
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        SearchTodayPreVisitor(String mAction, String token, String companyId, String name) {
            sAction = mAction;
            mToken = token;
            mCompanyId = companyId;
            mName = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            // Not cancellable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyId);
            parameters.put("sName", mName);

            // A blocking network call, which is why it sits in doInBackground.
            // Boolean.parseBoolean gives true only for the text "true" in any letter case; any
            // other value counts as failure.
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // The data value is parsed from its string form, so it must be a JSON array in
                    // text.
                    data = new JSONArray(result.get("data").toString());

                    // getString throws JSONException if a record lacks any of the seven keys. The
                    // catch then ends the loop, but status stays true, so rows parsed before that
                    // record are still shown; for example, if the third of five records has no
                    // Photo, two visitors appear.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject visitors;

                        visitors = data.getJSONObject(i);

                        visitor_id = visitors.getString("VisitorId");
                        visitor_name = visitors.getString("VisitorName");
                        visitor_check_in = visitors.getString("CheckIn");
                        visit_status = visitors.getString("Status");
                        visitor_vist_time = visitors.getString("VisitTime");
                        visitor_gender = visitors.getString("Sex");
                        visitor_photo = visitors.getString("Photo");

                        HashMap<String, Object> visitor = new HashMap<String, Object>();

                        visitor.put("VisitorId", visitor_id);
                        visitor.put("VisitorName", visitor_name);
                        visitor.put("VisitTime", visitor_vist_time);
                        visitor.put("Status", visit_status);
                        visitor.put("CheckIn", visitor_check_in);
                        visitor.put("Sex", visitor_gender);
                        visitor.put("Photo", visitor_photo);

                        rows.add(visitor);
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

            if (status) {

                // Appends to the list cleared by searchFunction, then builds a new adapter over it
                // each time instead of updating the old one.
                visitorsList.addAll(rows);
                adapter = new CustomVisitor2Adapter(getActivity(), visitorsList,
                        R.layout.grid_item_visitor, new String[]{}, new int[]{});

                adapter.notifyDataSetChanged();
                grid_visitor.setAdapter(adapter);
                grid_visitor.setTextFilterEnabled(true);

                // The click listener is set again on every successful load; each new one reads
                // from the adapter field, which now points at the adapter just built.
                grid_visitor
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {

                                if (CommonUtilities.flagEnable) {
                                    CommonUtilities.flagEnable = false;

                                    try {
                                        @SuppressWarnings("unchecked")
                                        HashMap<String, Object> item = (HashMap<String, Object>) adapter
                                                .getItem(position);

                                        // The clicked row's VisitorId is the only value passed to
                                        // the profile screen.
                                        String nid = (String) item.get("VisitorId");

                                        fragment = new VisitorProfileFragment();

                                        FragmentManager fm = getActivity().getSupportFragmentManager();

                                        Bundle argsVisitor = new Bundle();

                                        argsVisitor.putString("ID", nid);
                                        // The profile receives the visitor id under "ID" and the
                                        // fixed string "CheckInVisitor" under "caller".
                                        argsVisitor.putString("caller", "CheckInVisitor");
                                        fragment.setArguments(argsVisitor);
                                        // The profile is added and this fragment hidden in one
                                        // transaction, so pressing back pops both changes together
                                        // and shows the grid again.
                                        fm.beginTransaction()
                                                .add(R.id.frame_container, fragment)
                                                .hide(VisitorCheckedInFragment.this)
                                                .addToBackStack("VisitorProfileFragment")
                                                .commit();


                                    } catch (Exception e) {
                                        // Any failure here is logged and sets flagEnable true
                                        // again.
                                        CommonUtilities.flagEnable = true;
                                        Log.d(TAG, String.valueOf(e.getMessage()));
                                    }
                                } else {
                                    Log.d("Robin", "flag disable");
                                }

                            }
                        });
            }

        }
    }

    /**
     * Loads every checked-in visitor for tempId; it matches SearchTodayPreVisitor except that no
     * sName is added to the request.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        private final String sAction, mToken, mCompanyId;
        WebService ws = new WebService();
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        GetTodayPreVisitor(String mAction, String token, String companyId) {
            sAction = mAction;
            mToken = token;
            mCompanyId = companyId;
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
            // Puts its three keys into the shared parameters object, replacing any values left by
            // an earlier request under the same keys.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyId);

            result = ws.invokeWS(parameters);
            // On failure status is false, so onPostExecute only dismisses the dialog and leaves
            // the grid as it was after the clear.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // Any JSONException here or in the loop keeps the rows parsed so far, as in
                    // the search task.
                    data = new JSONArray(result.get("data").toString());

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject visitors;

                        visitors = data.getJSONObject(i);

                        visitor_id = visitors.getString("VisitorId");
                        visitor_name = visitors.getString("VisitorName");
                        visitor_vist_time = visitors.getString("VisitTime");
                        visitor_check_in = visitors.getString("CheckIn");
                        visit_status = visitors.getString("Status");
                        visitor_gender = visitors.getString("Sex");
                        visitor_photo = visitors.getString("Photo");

                        HashMap<String, Object> visitor = new HashMap<String, Object>();

                        visitor.put("VisitorId", visitor_id);
                        visitor.put("VisitorName", visitor_name);
                        visitor.put("VisitTime", visitor_vist_time);
                        visitor.put("Status", visit_status);
                        visitor.put("CheckIn", visitor_check_in);
                        visitor.put("Sex", visitor_gender);
                        visitor.put("Photo", visitor_photo);

                        rows.add(visitor);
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

            if (status) {
                // On an initial load visitorsList is still empty; on a refresh it was cleared by
                // refreshContent, so the grid shows only this response.
                visitorsList.addAll(rows);

                // A new adapter over the same list replaces the previous one; the empty from and
                // to arrays mean no automatic field binding is set up here.
                adapter = new CustomVisitor2Adapter(getActivity(), visitorsList,
                        R.layout.grid_item_visitor, new String[]{}, new int[]{});

                adapter.notifyDataSetChanged();
                grid_visitor.setAdapter(adapter);
                grid_visitor.setTextFilterEnabled(true);

                grid_visitor
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {

                                // This is the shared double-tap guard. It is cleared here before
                                // navigating and is reset in this class only if opening fails.
                                if (CommonUtilities.flagEnable) {
                                    CommonUtilities.flagEnable = false;

                                    try {
                                        @SuppressWarnings("unchecked")
                                        HashMap<String, Object> item = (HashMap<String, Object>) adapter
                                                .getItem(position);

                                        // The id is read from the adapter's item at the clicked
                                        // position, which is the map built in doInBackground.
                                        String nid = (String) item.get("VisitorId");

                                        fragment = new VisitorProfileFragment();

                                        FragmentManager fm = getActivity().getSupportFragmentManager();

                                        Bundle argsVisitor = new Bundle();

                                        argsVisitor.putString("ID", nid);
                                        argsVisitor.putString("caller", "CheckInVisitor");
                                        fragment.setArguments(argsVisitor);
                                        // Same add, hide and back stack pattern as the search
                                        // task, under the back stack name
                                        // "VisitorProfileFragment".
                                        fm.beginTransaction()
                                                .add(R.id.frame_container, fragment)
                                                .hide(VisitorCheckedInFragment.this)
                                                .addToBackStack("VisitorProfileFragment")
                                                .commit();

                                    } catch (Exception e) {
                                        // The error is logged and flagEnable is set true again.
                                        CommonUtilities.flagEnable = true;
                                        Log.d(TAG, String.valueOf(e.getMessage()));
                                    }
                                } else {
                                    Log.d("Robin", "flag disable");
                                }

                            }
                        });
            }

        }
    }
}

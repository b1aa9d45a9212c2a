/*
 * Shows the signed-in user's blacklisted visitors in a grid, reloads them on pull-to-refresh,
 * searches them by name when Enter is pressed, and opens a visitor's profile on tap. onCreate
 * reads the session, picks which id to send and starts the first load, while onCreateView finds
 * the views and attaches the listeners. Each load or search is an AsyncTask: doInBackground posts
 * the action, token and id (plus a name for search) through WebService and parses the "data" array
 * into the task's own row list. onPostExecute, on the UI thread, copies those rows into
 * visitorsList and installs a new adapter and click listener. Both tasks write the fragment's
 * shared fields parameters, result, status, data and the visitor_* strings, and a request starts
 * only after the connection check and the host ping both pass.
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

/**
 * Holds the views, session values and request state that both inner task classes read and write
 * directly, since they are non-static inner classes of this fragment.
 */
public class VisitorBlacklistedFragment extends Fragment {
    Fragment fragment = null;
    private GridView grid_visitor;
    private EditText edtInputSearch;
    private CustomVisitor2Adapter adapter;
    private ImageButton toolbar_icon;
    /**
     * Scratch strings that doInBackground fills one row at a time; being fields rather than
     * locals, they keep the last row parsed by whichever task ran most recently.
     */
    private String visitor_id,visitor_name,visitor_status,visitor_photo,visitor_vist_time,visitor_gender;
    private static final String TAG = "BlacklistedVisitor";
    /**
     * Sent as sAction: this one for a full load, mActionSearch for a name search.
     */
    private String mAction = "getBlacklistedVisitors";
    private String mActionSearch = "SearchBlacklistedVisitors";

    ProgressDialog progressDialog;
    SwipeRefreshLayout pullToRefresh;
    /**
     * result and status are written in doInBackground and read again in onPostExecute to decide
     * whether the grid is replaced.
     */
    HashMap<String,Object> result;
    JSONArray data;
    /**
     * One RequestParams object is reused for every request; each task puts its keys before calling
     * invokeWS, replacing earlier values stored under the same key.
     */
    RequestParams parameters = new RequestParams();
    Boolean status;
    /**
     * Backing list given to each new adapter; search and refresh clear it before a request, and
     * only onPostExecute fills it, on the UI thread.
     */
    ArrayList<HashMap<String,Object>> visitorsList = new ArrayList<>();

    private SessionManager session;
    private String token = "" ;
    private String companyid = "";
    private String usertype = "";
    private String condoid = "";
    /**
     * Sent as iCompanyId in every request; set once in onCreate from the user type.
     */
    private String tempId;

    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        this.token = user.get("token");
        this.companyid = user.get("companyid");
        this.usertype = user.get("usertype");
        this.condoid = user.get("condoid");

        // Security roles are scoped by condo, everyone else by company; for example usertype
        // "SECGUARD" sends condoid, any other value sends companyid.
        switch (this.usertype){
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                tempId = condoid;
                break;
            default:
                tempId = companyid;
        }

        // The device must report a connection and the host must answer the ping before any request
        // is made; each failure shows its own alert instead.
        if (CommonUtilities.isConnectionAvailable(getActivity()))
        {
            if (CommonUtilities.pingHost())
            {
                new GetTodayPreVisitor(mAction, token, tempId).execute();
                CommonUtilities.stoprunning = false;
            }
            else
            {
                // This dismisses CommonUtilities' own progress indicator, not progressDialog,
                // which is shown only once a task starts.
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showAlertDialog(getActivity(),message,false);
            }
        }
        else
        {
            CommonUtilities.dismissProgress();

            String message = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_visitors_grid, container, false);

        // Keeps the keyboard closed when the grid opens, even though the layout contains a search
        // field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        // Must run before setOnClick, because the listeners are attached to edtInputSearch and
        // pullToRefresh, which this assigns.
        findViewById(rootView);
        setOnClick();

        return rootView;
    }

    private void findViewById(View rootView){
        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setVisibility(View.VISIBLE);
        grid_visitor = (GridView)rootView.findViewById(R.id.grid_visitor);
        edtInputSearch = (EditText)rootView.findViewById(R.id.edt_input_search);
    }

    public void setOnClick(){

        //run the search when user presses the "enter" key in the search field
        edtInputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checking ACTION_DOWN makes one Enter press start one search instead of two,
                // since the key also sends an ACTION_UP event.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchFunction();
                    // Returning true consumes the Enter key so the EditText does not handle it as
                    // well; other keys fall through to normal typing.
                    return true;
                }
                return false;
            }
        });

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

    }

    public void searchFunction(){
        // The text is sent as typed, without trimming; an empty field still starts a search with
        // an empty sName.
        String searchName = edtInputSearch.getText().toString();

        if (CommonUtilities.isConnectionAvailable(getActivity()))
        {
            if (CommonUtilities.pingHost())
            {
                // The list is cleared before the search starts; onPostExecute refills it with the
                // search results.
                visitorsList.clear();
                new SearchTodayPreVisitor(mActionSearch, token, tempId,searchName).execute();
                CommonUtilities.stoprunning = false;
            }
            else
            {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showAlertDialog(getActivity(),message,false);
            }
        }
        else
        {
            CommonUtilities.dismissProgress();

            String message = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }
    }

    private void refreshContent(){
        if (CommonUtilities.isConnectionAvailable(getActivity()))
        {
            if (CommonUtilities.pingHost())
            {
                // execute returns at once, so the spinner set here is cleared again two lines
                // below right after the task starts; the progress dialog from onPreExecute is what
                // stays up during the load.
                pullToRefresh.setRefreshing(true);
                // Cleared as in searchFunction; onPostExecute refills it with the reloaded rows.
                visitorsList.clear();
                new GetTodayPreVisitor(mAction, token, tempId).execute();
                CommonUtilities.stoprunning = false;
                pullToRefresh.setRefreshing(false);
            }
            else
            {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showAlertDialog(getActivity(),message,false);
                // Clears the spinner the swipe gesture turned on, so it does not stay up after a
                // failed check.
                pullToRefresh.setRefreshing(false);
            }
        }
        else
        {
            CommonUtilities.dismissProgress();

            String message = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showAlertDialog(getActivity(), message, false);
            pullToRefresh.setRefreshing(false);
        }
    }

    /**
     * Runs a name search; it mirrors GetTodayPreVisitor except that it also sends sName.
     */
    private class SearchTodayPreVisitor extends AsyncTask<Void, Void, Void> {

        private final String sAction;
        private final String mToken;
        private final String mCompanyId;
        private final String mName;
        /**
         * Each task collects rows in its own list so the background thread never touches
         * visitorsList, which the adapter reads on the UI thread.
         */
        private final ArrayList<HashMap<String,Object>> rows = new ArrayList<>();

        WebService ws = new WebService();

        SearchTodayPreVisitor(String mAction, String token, String companyId, String name ){
            this.sAction = mAction;
            this.mToken = token;
            this.mCompanyId = companyId;
            this.mName = name;

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground; the dialog is not
            // cancelable, so it stays until onPostExecute dismisses it.
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {

            // These keys go into the shared parameters, so sName stays in that object after this
            // search finishes.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyId);
            parameters.put("sName", mName);

            result = ws.invokeWS(parameters);

            // parseBoolean is true only for "true" in any letter case; "True" gives true, while
            // "1" or "yes" gives false and the grid is left unchanged.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // The parse stops at the first row missing a field. Rows read before it are
                    // kept, and since status is still true, onPostExecute shows that
                    // partial list.
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject oResponse = data.getJSONObject(i);
                        // getString turns non-string values into text, so a numeric VisitorId of
                        // 42 is stored as "42"; a missing key throws JSONException.
                        visitor_id =  oResponse.getString("VisitorId");
                        visitor_name =  oResponse.getString("VisitorName");
                        visitor_vist_time = oResponse.getString("VisitTime");
                        visitor_status = oResponse.getString("Status");
                        visitor_gender = oResponse.getString("Sex");
                        visitor_photo = oResponse.getString("Photo");

                        // tmp hash map for single data
                        HashMap<String, Object> oVisitors = new HashMap<>();

                        oVisitors.put("VisitorId", visitor_id);
                        oVisitors.put("VisitorName", visitor_name);
                        oVisitors.put("VisitTime", visitor_vist_time);
                        oVisitors.put("Status", visitor_status);
                        oVisitors.put("Sex",visitor_gender);
                        oVisitors.put("Photo", visitor_photo);

                        // Only fully read rows are added, so rows holds as many maps as rows
                        // parsed before any failure.
                        rows.add(oVisitors);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {
                // With a false status, rows stays empty and onPostExecute does not touch the grid.
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed whether or not the request succeeded, matching the show in onPreExecute.
            progressDialog.dismiss();

            if (status) {
                // Clearing before addAll makes the list hold exactly this task's rows, even if
                // another task filled it in the meantime.
                visitorsList.clear();
                visitorsList.addAll(rows);
                //Updating parsed JSON data into GridView
                adapter = new CustomVisitor2Adapter(
                        getActivity(),
                        visitorsList,
                        R.layout.grid_item_visitor,
                        new String[]{},
                        new int[]{});
                // A new adapter is built and set on every success rather than notifying the old
                // one, so the grid always reads the current visitorsList.
                grid_visitor.setAdapter(adapter);

                //Grid View Click Listener
                grid_visitor.setTextFilterEnabled(true);
                // The listener is installed again on each success; it reads the adapter field when
                // tapped, so it always uses the newest adapter.
                grid_visitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // CommonUtilities.flagEnable gates taps: the first tap sets it false, and
                        // further taps are only logged until it is true again.
                        if(CommonUtilities.flagEnable == true)
                        {
                            CommonUtilities.flagEnable = false;
                            try
                            {
                                Log.d("Jack","clicked gridview");
                                // The tapped position indexes the adapter's row map, and its
                                // VisitorId is passed as the profile's "ID".
                                String nid = (((HashMap<String, String>) adapter.getItem(position)).get("VisitorId"));
                                fragment = new VisitorProfileFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                Bundle argsVisitor = new Bundle();
                                argsVisitor.putString("ID", nid);
                                argsVisitor.putString("caller", "CheckInVisitor");
                                fragment.setArguments(argsVisitor);

                                // The profile is added over this fragment, which is hidden, not
                                // removed; with the back stack entry, Back removes the profile and
                                // shows this grid with its list intact.
                                fragmentManager.beginTransaction().add(R.id.frame_container,fragment)
                                        .hide(VisitorBlacklistedFragment.this)
                                        .addToBackStack("VisitorProfileFragment")
                                        .commit();
                            }
                            catch (Exception e){
                                // Any failure in building or committing the transaction is only
                                // logged, and flagEnable stays false.
                                Log.d(TAG,e.getMessage());
                            }
                        }
                        else
                        {
                            Log.d("Jack","flag disable");
                        }


                    }
                });
            }
        }

    }

    /**
     * Loads the full blacklist; used for the first load in onCreate and for pull-to-refresh.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {

        private final String sAction;
        private final String mToken;
        private final String mCompanyId;

        WebService ws = new WebService();
        /**
         * Filled only by doInBackground and copied into visitorsList in onPostExecute, as in the
         * search task.
         */
        private final ArrayList<HashMap<String,Object>> rows = new ArrayList<>();

        GetTodayPreVisitor(String mAction, String token, String companyId ){
            this.sAction = mAction;
            this.mToken = token;
            this.mCompanyId = companyId;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same dialog as the search task; both share the one progressDialog field.
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {

            // Only three keys are put here; any other key already in the shared parameters object
            // is sent unchanged with them.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyId);

            result = ws.invokeWS(parameters);

            // Same rule as the search: only a case-insensitive "true" counts as success.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // The response's "data" value is read as text and parsed again as a JSON
                    // array; a value that is not an array ends in the catch below with no rows.
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject oResponse = data.getJSONObject(i);
                        visitor_id =  oResponse.getString("VisitorId");
                        visitor_name =  oResponse.getString("VisitorName");
                        visitor_vist_time = oResponse.getString("VisitTime");
                        visitor_status = oResponse.getString("Status");
                        visitor_gender = oResponse.getString("Sex");
                        visitor_photo = oResponse.getString("Photo");

                        // tmp hash map for single data
                        HashMap<String, Object> oVisitors = new HashMap<>();

                        oVisitors.put("VisitorId", visitor_id);
                        oVisitors.put("VisitorName", visitor_name);
                        oVisitors.put("VisitTime", visitor_vist_time);
                        oVisitors.put("Status", visitor_status);
                        oVisitors.put("Sex",visitor_gender);
                        oVisitors.put("Photo", visitor_photo);

                        // Row maps use the same keys as the search task, so the one adapter layout
                        // serves both result sets.
                        rows.add(oVisitors);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {
                // With a false status, rows stays empty and onPostExecute skips the grid update.
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed on both success and failure.
            progressDialog.dismiss();

            if (status) {
                visitorsList.clear();
                // Replaces whatever the list held with exactly this load's rows.
                visitorsList.addAll(rows);
                //Updating parsed JSON data into GridView
                adapter = new CustomVisitor2Adapter(
                        getActivity(),
                        visitorsList,
                        R.layout.grid_item_visitor,
                        new String[]{},
                        new int[]{});
                // A new adapter on each success, as in the search task.
                grid_visitor.setAdapter(adapter);

                //Grid View Click Listener
                grid_visitor.setTextFilterEnabled(true);
                grid_visitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Same tap gate as the search results; a tap is ignored while flagEnable
                        // is false.
                        if(CommonUtilities.flagEnable == true)
                        {
                            CommonUtilities.flagEnable = false;
                            try
                            {
                                Log.d("Jack","clicked gridview");
                                // Reads VisitorId from the tapped row and passes it as the
                                // profile's "ID".
                                String nid = (((HashMap<String, String>) adapter.getItem(position)).get("VisitorId"));
                                fragment = new VisitorProfileFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                Bundle argsVisitor = new Bundle();
                                argsVisitor.putString("ID", nid);
                                argsVisitor.putString("caller", "CheckInVisitor");
                                fragment.setArguments(argsVisitor);

                                // Adds the profile, hides this grid and records the step on the
                                // back stack, so Back returns here.
                                fragmentManager.beginTransaction().add(R.id.frame_container,fragment)
                                        .hide(VisitorBlacklistedFragment.this)
                                        .addToBackStack("VisitorProfileFragment")
                                        .commit();
                            }
                            catch (Exception e){
                                Log.d(TAG,e.getMessage());
                            }
                        }
                        else
                        {
                            Log.d("Jack","flag disable");
                        }


                    }
                });
            }
        }

    }
}

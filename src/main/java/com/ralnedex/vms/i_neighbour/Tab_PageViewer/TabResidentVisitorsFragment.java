/*
 * Shows the logged-in user's visitors as an endless list, fetching pages of 20 from the
 * getVisitors action with the session token and user id. onCreateView wires the toolbar search
 * icon, row clicks, pull-to-refresh and a scroll listener, then asks for the first page. Every
 * fetch goes through sendRequest, which starts a GetVisitors task only when the network and host
 * checks pass. The task builds a page of rows off the main thread, and onPostExecute appends it to
 * visitorsList, which the adapter shows. dataCount, lastId and flag_loading are the shared paging
 * state: refresh resets them and the scroll listener advances them.
 */
package com.ralnedex.vms.i_neighbour.Tab_PageViewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.CustomResidenceVisitorAdapter;
import com.ralnedex.vms.i_neighbour.fragment.Residence.AdvanceSearchVisitorFragment;
import com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentVisitorProfileFragment;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer Visitors ▸ Visitors: the resident's visitors, newest first, 20 at a time. A row opens
 * ResidentVisitorProfileFragment; the toolbar search icon opens AdvanceSearchVisitorFragment.
 */
public class TabResidentVisitorsFragment extends Fragment {

    private static final String TAG = "TabResidentVisitors";
    private String token = "";
    private String userid = "";

    private ListView lv_visitor;
    private SwipeRefreshLayout srl_refresh;
    private LinearLayout ll_no_visitor;
    private TextView tv_no_visitor;

    /**
     * Backing list of the adapter. Each row is a HashMap keyed by the JSON field names, and the
     * list only grows until a refresh clears it.
     */
    ArrayList<HashMap<String, Object>> visitorsList = new ArrayList<HashMap<String, Object>>();
    CustomResidenceVisitorAdapter adapter;
    /**
     * Number of rows received so far. onScroll compares it with the list size, and onPostExecute
     * uses 0 to tell a failed first load from a failed later page.
     */
    int dataCount;
    final int limit = 20;
    /**
     * Offset sent as iLastId. It is 0 for the first page, then 20, 40 and so on as onScroll adds
     * limit.
     */
    int lastId = 0;
    /**
     * Set while a next-page request is in flight, so further scroll callbacks do not ask for the
     * same page again. It is cleared when a page arrives and on refresh.
     */
    Boolean flag_loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkLogin runs before the session details are read. The token and userid read here are
        // sent with every getVisitors request.
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resident_visitors, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_visitors));

        ImageButton toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.VISIBLE);
        toolbar_icon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_search_visitor));
        toolbar_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen has its own bar; its back button shows the action bar again.
                Fragment fragment = new AdvanceSearchVisitorFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .hide(TabResidentVisitorsFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("AdvanceSearchVisitor")
                        .commit();
            }
        });

        lv_visitor = (ListView) rootView.findViewById(R.id.lv_visitor);
        srl_refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        ll_no_visitor = (LinearLayout) rootView.findViewById(R.id.ll_no_visitor);
        tv_no_visitor = (TextView) rootView.findViewById(R.id.tv_no_visitor);

        adapter = new CustomResidenceVisitorAdapter(getActivity(), visitorsList,
                R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
        lv_visitor.setAdapter(adapter);

        lv_visitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CommonUtilities.flagEnable is a global gate that is cleared here before the
                // profile opens. While it is false, a tap only logs and opens nothing, and this
                // class never sets it back.
                if (CommonUtilities.flagEnable) {
                    CommonUtilities.flagEnable = false;
                    // VisitorId is stored as a String in doInBackground, so the cast holds for
                    // rows built there.
                    String nid = (String) ((HashMap<String, Object>) adapter.getItem(position)).get("VisitorId");

                    Fragment fragment = new ResidentVisitorProfileFragment();
                    Bundle argsVisitor = new Bundle();
                    argsVisitor.putString("ID", nid);
                    // The caller key carries this screen's name to the profile screen along with
                    // the visitor id.
                    argsVisitor.putString("caller", "TabResidentVisitors");
                    fragment.setArguments(argsVisitor);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Using hide plus add rather than replace keeps this fragment and its loaded
                    // list alive under the profile. Popping the back stack entry shows the list
                    // again as it was.
                    fragmentManager.beginTransaction()
                            .hide(TabResidentVisitorsFragment.this)
                            .add(R.id.frame_container, fragment)
                            .addToBackStack("VisitorProfileFragment")
                            .commit();
                } else {
                    Log.d(TAG, "flag disable");
                }
            }
        });

        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh starts over: the list is emptied, and the offset, count and loading flag
                // return to their initial values before offset 0 is requested again.
                visitorsList.clear();
                adapter.notifyDataSetChanged();
                lastId = 0;
                dataCount = 0;
                flag_loading = false;
                sendRequest(lastId, limit);
                // The swipe spinner stops at once; the task's own progress dialog covers the
                // reload.
                srl_refresh.setRefreshing(false);
            }
        });

        lv_visitor.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A full page at the end of the list means there may be more: fetch the next one.
                if (dataCount >= totalItemCount && totalItemCount > visibleItemCount
                        && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0
                        && totalItemCount % limit == 0 && !flag_loading) {
                    flag_loading = true;
                    lastId += limit;
                    sendRequest(lastId, limit);
                }
            }
        });

        // Requests the page at the current lastId, which is 0 when the fragment is new.
        sendRequest(lastId, limit);
        return rootView;
    }

    /**
     * Checks connectivity first, then whether the host answers, before starting a task. On either
     * failure it closes any open progress dialog and shows an alert instead, and the paging state
     * is left as it was.
     */
    private void sendRequest(int lastid, int limit) {
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetVisitors(lastid, limit).execute();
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

    /** One page of getVisitors, appended to visitorsList. */
    private class GetVisitors extends AsyncTask<Void, Void, Boolean> {

        WebService ws = new WebService();
        private final String mAction = "getVisitors";
        private final int mLastId, mLimit;
        /**
         * Rows of this page only. They join visitorsList on the main thread in onPostExecute,
         * never from the background thread.
         */
        private final ArrayList<HashMap<String, Object>> page = new ArrayList<HashMap<String, Object>>();
        /**
         * Kept as a field so onPostExecute can read the server's error text.
         */
        private HashMap<String, Object> result;

        GetVisitors(int lastId, int limit) {
            mLastId = lastId;
            mLimit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", mAction);
            parameters.put("sToken", token);
            parameters.put("iCompanyUserId", userid);
            parameters.put("iLastId", mLastId);
            parameters.put("iLimit", mLimit);

            result = ws.invokeWS(parameters);
            // success is parsed from its string form, so anything other than a case-insensitive
            // "true" counts as failure.
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // A malformed item stops parsing at that point. Rows already built stay in the
                    // page, and the task still reports success.
                    JSONArray data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject visitor = data.getJSONObject(i);
                        HashMap<String, Object> row = new HashMap<String, Object>();
                        row.put("VisitorId", visitor.getString("VisitorId"));
                        row.put("VisitorName", visitor.getString("VisitorName"));
                        row.put("VisitDate", visitor.getString("VisitDate"));
                        row.put("VisitTime", visitor.getString("VisitTime"));
                        row.put("Status", visitor.getString("Status"));
                        row.put("Sex", visitor.getString("Sex"));
                        row.put("PersonalNote", visitor.getString("PersonalNote"));
                        row.put("Photo", visitor.getString("Photo"));
                        page.add(row);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Fail to catch json data. " + e);
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            CommonUtilities.dismissProgress();
            // The dialog is closed first; the result is then dropped if the fragment is no longer
            // attached, because the views and resources below need it attached.
            if (!isAdded()) {
                return;
            }
            if (status) {
                // dataCount grows by the rows actually received, which is the figure onScroll
                // compares with the list size.
                dataCount += page.size();
                visitorsList.addAll(page);
                adapter.notifyDataSetChanged();
                lv_visitor.setVisibility(View.VISIBLE);
                ll_no_visitor.setVisibility(View.GONE);
                flag_loading = false;
            } else if (dataCount == 0) {
                lv_visitor.setVisibility(View.GONE);
                ll_no_visitor.setVisibility(View.VISIBLE);
                tv_no_visitor.setText("No Record".equals(result.get("error"))
                        ? getResources().getString(R.string.txt_no_visitor) : String.valueOf(result.get("error")));
            }
        }
    }
}

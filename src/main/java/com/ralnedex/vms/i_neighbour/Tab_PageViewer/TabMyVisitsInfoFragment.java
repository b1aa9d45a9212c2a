/*
 * Shows the user's visits in a list loaded page by page from the getMyVisits service. onCreate
 * reads the token and user id from the session; onCreateView sets up the toolbar search icon, row
 * taps and a scroll listener, then asks for the first page at lastId 0. Each GetMyVisits task
 * posts the offset and page size, parses rows on a background thread, and on the UI thread appends
 * them to visitList, creating the adapter on the first page and notifying it afterwards.
 * flag_loading blocks another request while a page is in flight, and after an empty page it blocks
 * them for good.
 */
package com.ralnedex.vms.i_neighbour.Tab_PageViewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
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
import com.ralnedex.vms.i_neighbour.adapter.MyVisitsAdapter;
import com.ralnedex.vms.i_neighbour.fragment.MyAccount.AdvanceSearchMyVisitFragment;
import com.ralnedex.vms.i_neighbour.fragment.MyAccount.MyVisitDetail2;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * My Visits > My visit (Upcoming visit for visitor members): the visits the user made to residents
 * of other neighbourhoods (getMyVisits), twenty at a time. A row opens the visit's detail
 * (MyVisitDetail2); the toolbar's search icon opens AdvanceSearchMyVisitFragment.
 */
public class TabMyVisitsInfoFragment extends Fragment {

    /**
     * Log tag for a failed JSON parse.
     */
    private static final String TAG = "MyVisitsInfo";

    /**
     * Sent as the request's sAction.
     */
    String mAction = "getMyVisits";

    /**
     * userid is sent as iCompanyUserId.
     */
    private String token, userid;

    private ListView lvVisit;
    private LinearLayout linearMsg;
    private TextView tvMsg;
    private MyVisitsAdapter adapter;

    /**
     * Grows by one page at a time; the adapter wraps this same list, so appending and notifying is
     * enough to show new rows.
     */
    ArrayList<HashMap<String, Object>> visitList = new ArrayList<HashMap<String, Object>>();

    /**
     * Page size; a page that comes back full means another may follow.
     */
    final int limit = 20;
    /**
     * Advanced by limit before each further request, so the values sent as iLastId run 0, 20, 40
     * and so on.
     */
    int lastId = 0;
    /**
     * True while a page is loading, and stays true after an empty page; onScroll requests nothing
     * while it is set.
     */
    Boolean flag_loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_visits, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_my_visit));

        // The toolbar icon belongs to the activity, so its look and click listener are replaced
        // here each time this view is created.
        ImageButton toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.VISIBLE);
        toolbar_icon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icon_search_my_visit));
        toolbar_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen hides the action bar and shows it again when it pops itself.
                Fragment fragment = new AdvanceSearchMyVisitFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .hide(TabMyVisitsInfoFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("AdvanceSearchMyVisit")
                        .commit();
            }
        });

        lvVisit = (ListView) rootView.findViewById(R.id.listview);
        linearMsg = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        tvMsg = (TextView) rootView.findViewById(R.id.tv_msg);

        lvVisit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // MyVisitDetail2 sets the flag back when it is closed, so a second tap meanwhile
                // opens nothing.
                if (CommonUtilities.flagEnable) {
                    CommonUtilities.flagEnable = false;
                    // The row position is also the index into visitList, which the adapter shows
                    // in order.
                    String visitId = (String) visitList.get(position).get("VisitorId");

                    Fragment fragment = new MyVisitDetail2();
                    Bundle args = new Bundle();
                    args.putString("ID", visitId);
                    args.putString("caller", "TabMyVisitsInfo");
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .hide(TabMyVisitsInfoFragment.this)
                            .add(R.id.frame_container, fragment)
                            .addToBackStack("MyVisitDetail")
                            .commit();
                }
            }
        });

        // Only onScroll is used; scroll state changes need no work.
        lvVisit.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // At the last row of a list longer than the screen, a full last page asks for the
                // next one.
                if (totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount
                        && totalItemCount % limit == 0 && !flag_loading) {
                    // With 20 rows loaded and 8 on screen, reaching first visible row 12 gives 12
                    // + 8 = 20 and 20 % 20 == 0, so lastId becomes 20 and the second page is
                    // requested; with 35 rows, 35 % 20 != 0 and nothing is asked.
                    flag_loading = true;
                    lastId += limit;
                    sendRequest(lastId);
                }
            }
        });

        // The first page starts at lastId 0.
        sendRequest(lastId);

        return rootView;
    }

    /**
     * Starts one GetMyVisits task for the given offset when the network and host are reachable,
     * and shows an alert otherwise.
     */
    private void sendRequest(int last_id) {
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetMyVisits(mAction, token, userid, last_id).execute();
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

    private class GetMyVisits extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        private final String sAction, mToken, mUserId;
        /**
         * Copied when the task is made, so a later change to lastId does not alter this request.
         */
        private final int mLastId;
        /**
         * Collected in the background and added to visitList only on success, on the UI thread.
         */
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        GetMyVisits(String action, String token, String userid, int last_id) {
            sAction = action;
            mToken = token;
            mUserId = userid;
            mLastId = last_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dismissed in onPostExecute, even when the fragment has been detached by then.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyUserId", mUserId);
            parameters.put("iLastId", mLastId);
            // The page size; a page of fewer rows means the list has ended.
            parameters.put("iLimit", limit);

            HashMap<String, Object> result = ws.invokeWS(parameters);
            // Any text other than "true", in any case, parses as false.
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    JSONArray data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject visit = data.getJSONObject(i);
                        HashMap<String, Object> row = new HashMap<String, Object>();
                        for (String key : new String[]{"VisitorId", "OwnerName", "VisitDate", "VisitTime",
                                "TrackingNo", "Status", "OwnerGender", "Photo"}) {
                            // Each value is read as text, so a numeric VisitorId arrives as a
                            // String, which the row tap's cast expects.
                            row.put(key, visit.getString(key));
                        }
                        rows.add(row);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Fail to catch json data. ");
                    // A missing key discards the whole page, because rows are appended only when
                    // the result is true.
                    return false;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            CommonUtilities.dismissProgress();
            // The fragment may have been removed while the request ran; its views and resources
            // are not touched then.
            if (!isAdded()) {
                return;
            }
            if (status) {
                visitList.addAll(rows);
                // The adapter is made on the first successful page; later pages only notify it.
                if (adapter == null) {
                    adapter = new MyVisitsAdapter(getActivity(), visitList, R.layout.list_single_resident_visitor_item,
                            new String[]{}, new int[]{});
                    lvVisit.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // An empty page keeps the flag set, so paging stops at the end of the list.
                flag_loading = rows.isEmpty();
            }
            // An empty first page (or a failed one) shows the message instead of the list; a later
            // empty page leaves the list as it is and stops paging.
            if (visitList.isEmpty()) {
                lvVisit.setVisibility(View.GONE);
                linearMsg.setVisibility(View.VISIBLE);
                tvMsg.setText(getResources().getString(R.string.txt_no_visits));
            } else {
                linearMsg.setVisibility(View.GONE);
                lvVisit.setVisibility(View.VISIBLE);
            }
        }
    }
}

/*
 * Shows the visitors invited for one chosen date and lets the user open a visit or send a new
 * invitation for that date. onCreate reads the session credentials and the date passed in the
 * arguments, and marks the date as past when it falls before today. If the network and host are
 * reachable, it starts GetVisitorsDaily. That task posts the request, turns each returned record
 * into a map holding a loaded photo Bitmap, and appends it to visitorsList; onPostExecute then
 * binds the list or shows an empty panel. The status, result and visitorsList fields pass data
 * from the task's background thread to the UI thread. TIMEPASSED decides which invitation controls
 * and which empty-state text appear.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.CustomVisitorDailyAdapter;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorListingDailyFragment extends Fragment {
    private static final String TAG = "VisitorsListingDailyFragment";
    private ListView listView;
    private TextView tvTittle;
    private ImageButton imgNavigateBack;
    /**
     * Action name sent as sAction on every fetch, both the first one and each pull-to-refresh.
     */
    private String mAction = "getInvitedVisitors";
    private String token = "";
    private String userid = "";
    private String companyid = "";
    private String selectedDate = "";
    private String selectedDay = "";
    /**
     * selectedDate after CommonUtilities.ChangeDateFormat. It is used for the title and passed to
     * the invitation screen, while the raw selectedDate is parsed as yyyy-MM-dd and sent to the
     * service.
     */
    private String convert_selectedDate;
    /**
     * Written by doInBackground and read by onPostExecute. It stays null until the first response
     * arrives.
     */
    Boolean status;
    Fragment fragment = null;
    /**
     * One RequestParams object shared by every fetch; each run puts the same four keys into it
     * again.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Rows are appended here by doInBackground. refreshContent swaps in a new list before each
     * refetch.
     */
    ArrayList<HashMap<String, Object>> visitorsList = new ArrayList<HashMap<String, Object>>();
    HashMap<String, Object> result;
    ProgressDialog progressDialog;
    JSONArray data;
    SimpleAdapter adapter;
    SwipeRefreshLayout pullToRefresh;
    private LinearLayout ll_no_invitation;
    private Button btnSendInvitation;
    private TextView tv_no_invitation;

    ImageLoader imageLoader = ImageLoader.getInstance();

    private ImageButton toolbar_icon;
    private TextView toolbar_title;

    private SessionManager session;
    private ImageView imgSendInvitation;

    /**
     * Set in onCreate before any view is bound, so findViewById and onPostExecute can both rely on
     * it.
     */
    boolean TIMEPASSED = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());

        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");

        Bundle bundle = getArguments();
        // The fragment must be created with arguments whose selectedDate is in yyyy-MM-dd form,
        // because sdfc parses it below and the task sends it as sVisitDate.
        selectedDate = bundle.getString("selectedDate");
        selectedDay = bundle.getString("selectedDay");

        convert_selectedDate = CommonUtilities.ChangeDateFormat(selectedDate);

        // Formatting today and parsing it back drops the time of day, so both Dates sit at
        // midnight and compare by calendar day. Choosing today gives equal Dates, before() is
        // false and TIMEPASSED stays false; only earlier days count as past.
        SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = sdfc.format(Calendar.getInstance().getTime());
        Date strTodayDate = null;
        Date strCheckDate = null;

        try {
            Log.d("Jack", selectedDate);
            Log.d("Jack", todayDate);
            strTodayDate = sdfc.parse(todayDate);
            strCheckDate = sdfc.parse(selectedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (strCheckDate.before(strTodayDate)) {
            TIMEPASSED = true;
        } else {
            TIMEPASSED = false;
        }

        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                // The user id, not the company id, goes into the task's companyuserid slot and is
                // sent as iCompanyUserId.
                new GetVisitorsDaily(mAction, token, userid, selectedDate).execute();
                CommonUtilities.stoprunning = false;
            } else {
                // No task starts on this path, so this fragment never updates the list or the
                // empty panel.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visitor_listing_daily, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // The action bar hidden just above is shown again by the back button before it pops the
        // back stack.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(rootView);
        setOnClick();

        return rootView;
    }

    private void findViewById(View rootView) {
        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setVisibility(View.VISIBLE);
        listView = (ListView) rootView.findViewById(R.id.listView);
        tvTittle = (TextView) rootView.findViewById(R.id.tv_name);
        // Title reads as the converted date, a comma, then the day name from the arguments.
        tvTittle.setText(convert_selectedDate + ", " + selectedDay);
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        ll_no_invitation = (LinearLayout) rootView.findViewById(R.id.ll_no_invitation);
        tv_no_invitation = (TextView) rootView.findViewById(R.id.tv_no_invitation);
        btnSendInvitation = (Button) rootView.findViewById(R.id.btn_send_invitation);
        imgSendInvitation = (ImageView) rootView.findViewById(R.id.img_send_invitation);

        // Past dates cannot receive new invitations
        if (TIMEPASSED) {
            btnSendInvitation.setVisibility(View.GONE);
            imgSendInvitation.setVisibility(View.GONE);
        }
    }

    public void setOnClick() {

        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Reverses the last back-stack transaction, for example the hide and add done when
                // this screen was opened.
                fragmentManager.popBackStack();
            }
        });

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

        btnSendInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide plus add, rather than replace, keeps this fragment and its loaded list
                // alive. Popping back therefore reveals it unchanged, without onCreate running
                // again or refetching.
                Fragment fragment = new sendInvitationFragment();

                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "InvitationListing");
                args.putString("SELECTED_DATE", convert_selectedDate);
                fragment.setArguments(args);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .hide(VisitorListingDailyFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("InvitationListing")
                        .commit();
            }
        });

        imgSendInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same navigation as the send-invitation button, for the image version of the
                // control.
                Fragment fragment = new sendInvitationFragment();

                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "InvitationListing");
                args.putString("SELECTED_DATE", convert_selectedDate);
                fragment.setArguments(args);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .hide(VisitorListingDailyFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("InvitationListing")
                        .commit();
            }
        });
    }

    private void refreshContent() {
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                pullToRefresh.setRefreshing(true);
                // doInBackground only appends, so it gets a fresh list that the shown adapter does
                // not hold. Otherwise a refresh would show every row twice.
                visitorsList = new ArrayList<HashMap<String, Object>>();
                new GetVisitorsDaily(mAction, token, userid, selectedDate).execute();
                CommonUtilities.stoprunning = false;
                // execute() returns at once, so the swipe spinner is cleared right away and the
                // progress dialog from onPreExecute covers the loading.
                pullToRefresh.setRefreshing(false);
            } else {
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

    private class GetVisitorsDaily extends AsyncTask<Void, Void, Void> {
        /**
         * Each task instance builds its own WebService in this initializer, before the constructor
         * body runs.
         */
        WebService ws;
        {
            ws = new WebService();
        }

        private final String sAction;
        private final String sToken;
        private final String sCompanyUserId;
        private final String sVisitDate;

        /**
         * Arguments are stored in the order they are sent: action, token, user id, then visit
         * date.
         */
        GetVisitorsDaily(String mAction, String token, String companyuserid, String selectedDate) {

            this.sAction = mAction;
            this.sToken = token;
            this.sCompanyUserId = companyuserid;
            this.sVisitDate = selectedDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Showing the ProgressBar to the screen.
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            parameters.put("sAction", sAction);
            parameters.put("sToken", sToken);
            parameters.put("iCompanyUserId", sCompanyUserId);
            parameters.put("sVisitDate", sVisitDate);
            // Blocks on the background thread until the service answers; the returned map is kept
            // in the shared result field.
            result = ws.invokeWS(parameters);

            // Boolean.parseBoolean returns true only for the text true in any letter case; any
            // other success value sends the task to the empty-state branch.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // The data value is rebuilt from its string form into a JSONArray.
                    data = new JSONArray(result.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject company = data.getJSONObject(i);
                        String visitor_id = company.getString("VisitorId");
                        String visitor_name = company.getString("VisitorName");
                        String visit_date = company.getString("VisitDate");
                        String visit_time = company.getString("VisitTime");
                        String visit_purpose = company.getString("VisitPurpose");
                        String visit_status = company.getString("Status");
                        String visitor_gender = company.getString("Sex");
                        // getString throws JSONException when any of these keys is missing, which
                        // ends the loop at that record.
                        String visitor_photo = company.getString("Photo");

                        // loadImageSync blocks, which works here because doInBackground runs off
                        // the UI thread. Photos load one after another, so total time grows with
                        // the number of rows.
                        Bitmap bmp = imageLoader.loadImageSync(visitor_photo);

                        HashMap<String, Object> historys = new HashMap<String, Object>();

                        historys.put("VisitorId", visitor_id);
                        historys.put("VisitorName", visitor_name);
                        historys.put("VisitDate", visit_date);
                        historys.put("VisitTime", visit_time);
                        historys.put("VisitPurpose", visit_purpose);
                        historys.put("Status", visit_status);
                        historys.put("Sex", visitor_gender);
                        historys.put("Photo", bmp);
                        // Appended, never cleared here. A second fetch without refreshContent's
                        // new list would add the rows again.
                        visitorsList.add(historys);

                    }
                } catch (JSONException e) {
                    // Rows added before the bad record stay in visitorsList and status stays true,
                    // so onPostExecute still shows that partial list.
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
                listView.setVisibility(View.VISIBLE);
                ll_no_invitation.setVisibility(View.GONE);
                // A new adapter is built over the current visitorsList each time. Its empty from
                // and to arrays mean SimpleAdapter maps no keys itself, so row contents depend on
                // CustomVisitorDailyAdapter.
                adapter = new CustomVisitorDailyAdapter(getActivity(), visitorsList, R.layout.list_visitor_daily_item, new String[]{}, new int[]{});
                listView.setAdapter(adapter);
                listView.setTextFilterEnabled(true);
                adapter.notifyDataSetChanged();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Only proceeds while the shared flag is true and clears it first. A
                        // second tap before something sets the flag again is only logged.
                        if (CommonUtilities.flagEnable) {
                            CommonUtilities.flagEnable = false;
                            // The item is the map built in doInBackground, so VisitorId holds the
                            // string read from the JSON.
                            String nid = (String) ((HashMap) adapter.getItem(position)).get("VisitorId");
                            fragment = new VisitDetailsDailyFragment();

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Bundle argsVisitor = new Bundle();
                            argsVisitor.putString("ID", nid);
                            argsVisitor.putString("caller", "VisitorListingDaily");

                            fragment.setArguments(argsVisitor);
                            // Same hide-and-add pattern as the invitation screen, so returning
                            // from the details screen keeps this list and its scroll state.
                            fragmentManager.beginTransaction()
                                    .hide(VisitorListingDailyFragment.this)
                                    .add(R.id.frame_container, fragment)
                                    .addToBackStack("VisitDetailsDailyFragment")
                                    .commit();
                        } else {
                            Log.d("Jack", "flag disable");
                        }
                    }
                });

            } else {
                //no visitors returned
                listView.setVisibility(View.GONE);
                // Taken whenever status is false, including a failed request. A successful reply
                // with an empty data array takes the list branch instead and shows an empty list.
                ll_no_invitation.setVisibility(View.VISIBLE);
                // For a past date the text only says no invitation was sent; for today or later it
                // also invites the user to send one, matching the controls left visible.
                if (TIMEPASSED) {
                    tv_no_invitation.setText(getResources().getString(R.string.txt_no_invitation_sent));
                } else {
                    tv_no_invitation.setText(getResources().getString(R.string.txt_no_invitation_sent_lets_invite));
                }

            }

        }
    }
}

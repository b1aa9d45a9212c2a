/*
 * Shows the signed-in user's incident reports as a swipeable list, loaded in pages of 20 from a
 * web service, with an empty state when there are none. The view is built in onCreateView, which
 * starts the first request; scrolling to the bottom asks for the next page, and pull-to-refresh
 * starts again from offset 0. Each request runs in a ReqReportTask, which appends parsed rows to
 * reportList; ReportAdapter shares that same list. Row taps mark a report read and open its
 * detail, and the trash button deletes it and may fetch one row to refill the page. The fragment
 * fields dataCount, lastId and flag_loading carry paging state between these paths.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.ralnedex.vms.i_neighbour.DrawerNew.NavDrawerItemNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.helper.Reports;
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
 * List screen for reports. It replaces itself with the add or detail screens by hiding itself and
 * adding them to the back stack, so popping the stack brings this list back.
 */
public class ReportFragment extends Fragment {
    private static final String TAG = "ReportFragment";

    //private
    private LinearLayout ll_no_report;
    /**
     * Filled with the empty-list text when the first page comes back as "No Record".
     */
    private TextView tv_no_report;
    private Button btn_add_report;
    private ListView listView;
    private SwipeRefreshLayout srl_refresh;

    //global
    private SessionManager session;
    /**
     * Read from the session in onCreate. token is sent with read and delete updates, and userid is
     * sent as iCompanyUserId on list requests.
     */
    private String token = "", userid = "", companyid = "", usertype = "", retrievaltype = "";
    AlertDialog alertDialog;

    //Asyntask
    RequestParams parameters = new RequestParams();
    /**
     * parameters, result, status and data are fragment fields. Each task keeps its own copies
     * and does not overwrite them.
     */
    HashMap<String, Object> result;
    /**
     * Holds the running list request and is cleared in its onPostExecute.
     */
    private ReqReportTask task = null;
    boolean status;
    JSONArray data;
    String message;

    //JSON
    int reportCount, dataCount;

    /**
     * Created when a page at offset 0 arrives; later pages only notify it.
     */
    ReportAdapter reportAdapter = null;
    /**
     * Same instance the adapter holds, so removals made through the adapter also change this list.
     */
    ArrayList<Reports> reportList = new ArrayList<>();

    final int limit = 20;
    /**
     * Offset of the most recently requested page. It moves up by 20 per scroll load and goes back
     * to 0 on refresh.
     */
    int lastId = 0;
    /**
     * Set before a scroll load starts so the repeated onScroll callbacks cannot queue a second
     * request for the same page. It is cleared when a page arrives successfully.
     */
    Boolean flag_loading = false;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Reads the stored user details after checkLogin. Owner and Staff users get retrievaltype
     * "ADMIN"; all other users keep the empty string.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");
        usertype = user.get("usertype");

        Boolean isMasterAdmin = usertype.equalsIgnoreCase("Owner");
        Boolean isAdmin = usertype.equalsIgnoreCase("Staff");

        if (isMasterAdmin || isAdmin) {
            retrievaltype = "ADMIN";
        }
    }

    /**
     * Inflates the layout, wires the toolbar, add button, refresh and scroll listeners, then
     * requests the first page at offset lastId.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report, container, false);

        ll_no_report = (LinearLayout) rootView.findViewById(R.id.ll_no_report);
        tv_no_report = (TextView) rootView.findViewById(R.id.tv_no_report);
        btn_add_report = (Button) rootView.findViewById(R.id.btn_add_report);
        listView = (ListView) rootView.findViewById(R.id.lvReport);

        /* activity */
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        /* toolbar */
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_report));

        ImageView toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));
        toolbar_icon.setVisibility(View.VISIBLE);
        // The toolbar icon and the add button run the same transaction. Both add ReportAddFragment
        // over frame_container, hide this list and record the step under "fragment_report" so Back
        // returns here.
        toolbar_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ReportAddFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.frame_container, fragment, "fragment_report_add");
                ft.hide(ReportFragment.this);
                ft.addToBackStack("fragment_report");
                ft.commit();
            }
        });

        /* button */
        btn_add_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ReportAddFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.frame_container, fragment, "fragment_report_add");
                ft.hide(ReportFragment.this);
                ft.addToBackStack("fragment_report");
                ft.commit();
            }
        });

        /* Swipe to refresh */
        srl_refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        // A refresh first checks the network and then pings the host. Only when both pass does it
        // clear the list and the counters and ask again from offset 0. Otherwise it shows an alert
        // and stops the spinner.
        srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isConnectionAvailable(getActivity())) {
                    if (CommonUtilities.pingHost()) {
                        srl_refresh.setRefreshing(true);
                        // Clearing here and resetting lastId to 0 makes the next successful page
                        // build a new adapter, not append to the old rows.
                        reportList.clear();
                        dataCount = 0;
                        lastId = 0;
                        sendRequest(lastId, 20);
                        CommonUtilities.stoprunning = false;
                        srl_refresh.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgress();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showAlertDialog(getActivity(), message, false);
                        srl_refresh.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgress();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showAlertDialog(getActivity(), message, false);
                    srl_refresh.setRefreshing(false);
                }
            }
        });

        /* Listview */
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (dataCount >= totalItemCount) {
                    if (totalItemCount > visibleItemCount) {
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                            if (totalItemCount != 0) {
                                if (totalItemCount % 20 == 0) {
                                    if (flag_loading == false) {
                                        flag_loading = true;
                                        lastId += 20;
                                        sendRequest(lastId, 20);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // First load when the view is built. lastId is 0 on first creation, so the result sets a
        // new adapter.
        reportList.clear();
        sendRequest(lastId, 20);

        return rootView;
    }

    /**
     * Runs one list request at the given offset and page size, after the same connectivity and
     * host checks as refresh. The progress dialog shown here is dismissed in the task's
     * onPostExecute, or at once when a check fails.
     */
    private void sendRequest(int lastId, int limit) {
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                CommonUtilities.showProgress(getActivity(), "Loading Report");

                task = new ReqReportTask(lastId, limit);
                task.execute((Void) null);

            } else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }
    }

    /**
     * Non-cancelable message dialog whose OK button dismisses it and, when finish is true, also
     * ends the host activity.
     */
    public void showAlertDialog(String message, final boolean finish) {
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finish) {
                    getActivity().finish();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Fetches one page through WebService with action getReports. It parses the rows in the
     * background and turns them into list entries on the UI thread.
     */
    public class ReqReportTask extends AsyncTask<Void, Void, Boolean> {

        private final String mAction = "getReports";
        /**
         * Offset and page size for this request. A limit of 1 marks the single-row refill after a
         * delete.
         */
        private final int mLastId;
        private final int mLimit;
        WebService ws = new WebService();
        RequestParams parameters;
        HashMap<String, Object> result;
        boolean status;
        JSONArray data;

        ReqReportTask(int lastId, int limit) {
            mLastId = lastId;
            mLimit = limit;
        }

        @Override
        protected void onPreExecute() {
            // Built on the UI thread before the call, because the background step reads this
            // field.
            parameters = new RequestParams();
            parameters.put("sAction", mAction);
            parameters.put("iCompanyUserId", userid);
            parameters.put("iLastId", mLastId);
            parameters.put("iLimit", mLimit);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // invokeWS returns a map whose "success" value is parsed with Boolean.parseBoolean.
            // Any value other than a case-insensitive "true" counts as failure.
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());

            if (status) {
                // A bad or missing "data" payload is only logged. status keeps the value read from
                // "success".
                try {

                    data = new JSONArray(result.get("data").toString());
                    // dataCount totals the rows received across all pages since the list last
                    // started from offset 0. The scroll check and the delete refill both compare against it.
                    dataCount += data.length();

                } catch (JSONException jsone) {
                    Log.e(TAG, mAction + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                } catch (NullPointerException npe) {
                    Log.e(TAG, "Webservice " + mAction + " returns null. Error: " + npe);
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            task = null;
            CommonUtilities.dismissProgress();
            if (success) {
                reportCount = data.length();
                for (int i = 0; i < reportCount; i++) {
                    try {
                        JSONObject jo = data.getJSONObject(i);
                        // Field order here is the order the Reports constructor reads them in: id,
                        // readid, photo, gender, title, time, priority, share, resolved, read.
                        String reportArr[] = {
                                jo.getString("id"),
                                jo.getString("readid"),
                                jo.getString("userphoto"),
                                jo.getString("gender"),
                                jo.getString("title"),
                                jo.getString("createdtime"),
                                jo.getString("priority"),
                                jo.getString("sharepublic"),
                                jo.getString("resolved"),
                                jo.getString("read")
                        };
                        Reports _reports = new Reports(reportArr, false, false, false);
                        reportList.add(_reports);
                    } catch (JSONException jsone) {
                        Log.e(TAG, mAction + "Error:" + jsone);
                    }
                }

                // Nothing touches the views once the fragment has left its activity. Offset 0
                // means a fresh list, so a new adapter is set; any other offset only appends.
                if (getActivity() != null) {
                    if (mLastId == 0) {
                        reportAdapter = new ReportAdapter(getActivity(), R.layout.list_single_report, reportList);
                        listView.setAdapter(reportAdapter);
                    } else {
                        reportAdapter.notifyDataSetChanged();
                    }
                }
                flag_loading = false;
            } else {
                // Failure is handled only when the service reports "No Record". With no rows
                // received so far, the list is swapped for the empty state. Otherwise a "no more
                // reports" toast is shown, except for the single-row refill.
                if (result.get("error").equals("No Record") && getActivity() != null) {
                    if (dataCount == 0) {
                        listView.setVisibility(View.GONE);
                        ll_no_report.setVisibility(View.VISIBLE);
                        tv_no_report.setText(getResources().getString(R.string.txt_no_incident_report));
                    } else {
                        if (mLimit != 1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_incident_report), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds Reports to swipe rows from list_single_report. Each row opens the report's detail on
     * tap and has a trash button that deletes the report.
     */
    private class ReportAdapter extends ArraySwipeAdapter<Reports> {

        /**
         * Same list object passed to the superclass and held by the fragment, so remove() here
         * changes what the adapter shows.
         */
        private ArrayList<Reports> reportList;

        ReportAdapter(Context context, int textViewResourceId, ArrayList<Reports> reportList) {
            super(context, textViewResourceId, reportList);
            this.reportList = reportList;
        }

        /**
         * Tells the swipe library which view in the row layout is the SwipeLayout.
         */
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.sl_reveal;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_single_report, null);
                holder = new ViewHolder();

                holder.sl_reveal = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);
                holder.ll_report_bg = (LinearLayout) convertView.findViewById(R.id.ll_report_bg);
                holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.iv_priority = (ImageView) convertView.findViewById(R.id.iv_priority);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tv_resolved = (TextView) convertView.findViewById(R.id.tv_resolved);
                holder.iv_public = (ImageView) convertView.findViewById(R.id.iv_public);
                holder.ib_trash = (ImageButton) convertView.findViewById(R.id.ib_trash);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // set to false
            holder.sl_reveal.setSwipeEnabled(false);

            final Reports report = reportList.get(position);

            // A non-empty photo URL is loaded by the shared image loader. Otherwise gender "F"
            // picks the female placeholder and any other value the male one.
            if (!report.getPhoto().equals("")) {
                imageLoader.displayImage(report.getPhoto(), holder.iv_photo);
            } else {
                if (report.getGender().equalsIgnoreCase("F")) {
                    holder.iv_photo.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    holder.iv_photo.setImageResource(R.drawable.default_photo_male_user);
                }
            }

            holder.tv_title.setText(report.getTitle());
            holder.tv_time.setText(CommonUtilities.getRelativeDateTimeByMinute(getContext(), report.getTime()));

            if (report.isResolved()) {
                holder.tv_resolved.setVisibility(View.VISIBLE);
            } else {
                holder.tv_resolved.setVisibility(View.GONE);
            }
            // Only the exact string "HIGH" shows the priority marker.
            if (report.getPriority().equals("HIGH")) {
                holder.iv_priority.setVisibility(View.VISIBLE);
            } else {
                holder.iv_priority.setVisibility(View.GONE);
            }
            if (report.isShared()) {
                holder.iv_public.setVisibility(View.VISIBLE);
            } else {
                holder.iv_public.setVisibility(View.GONE);
            }
            // Read rows get the plain typeface and one background; unread rows get bold and the
            // other.
            if (report.isRead()) {
                holder.tv_title.setTypeface(Typeface.DEFAULT);
                holder.ll_report_bg.setBackgroundColor(Color.parseColor("#33eef9fd"));
            } else {
                holder.tv_title.setTypeface(Typeface.DEFAULT_BOLD);
                holder.ll_report_bg.setBackgroundColor(Color.parseColor("#eef9fd"));
            }

            // The show mode follows the report's swiped flag, which the listener below sets on
            // open and clears on close. A rebound row keeps its previous style.
            if (report.isSwiped()) {
                holder.sl_reveal.setShowMode(SwipeLayout.ShowMode.PullOut);
            } else {
                holder.sl_reveal.setShowMode(SwipeLayout.ShowMode.LayDown);
            }

            holder.sl_reveal.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    report.setSwiped(true);
                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {
                    report.setSwiped(false);
                }

                @Override
                public void onUpdate(SwipeLayout layout, int x, int y) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }
            });

            // A tap on an unread report first marks it read. It updates the local flag, lowers the
            // drawer's Reports count by one and posts sRead "Y" in the background. Then it opens
            // ReportDetailFragment with the report id, without waiting for that call.
            holder.sl_reveal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!report.isRead()) {
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected void onPreExecute() {
                                // Done before the request, so the flag and drawer count change
                                // even if the server call fails.
                                report.setRead(true);

                                /* update drawer - new inactive reports count*/
                                for (NavDrawerItemNew drawerItemNew : CommonUtilities.listDrawerParent) {
                                    if (drawerItemNew.getTitle().equals(getString(R.string.txt_reports))) {
                                        drawerItemNew.setCount(drawerItemNew.getCount() - 1);
                                        CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                RequestParams parameters = new RequestParams();
                                parameters.put("sAction", "updtReportStatus");
                                parameters.put("sToken", token);
                                parameters.put("iReportId", report.getId());
                                parameters.put("sRead", "Y");

                                final WebService ws = new WebService();
                                HashMap<String, Object> result = ws.invokeWS(parameters);
                                boolean status = Boolean.parseBoolean(result.get("success").toString());

                                return status;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Restyles the row as read whatever the call returned. holder may
                                // by then belong to another row if the view was recycled.
                                holder.tv_title.setTypeface(Typeface.DEFAULT);
                                holder.ll_report_bg.setBackgroundColor(Color.parseColor("#33eef9fd"));
                            }
                        }.execute(new Void[]{null, null, null});
                    }

                    // The detail screen receives the id under iReportId and is stacked like the
                    // add screen, hiding this list until Back.
                    Bundle args = new Bundle();
                    args.putString("iReportId", report.getId());

                    Fragment reportDetailFragment = new ReportDetailFragment();
                    reportDetailFragment.setArguments(args);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.frame_container, reportDetailFragment, "fragment_report_detail");
                    ft.hide(ReportFragment.this);
                    ft.addToBackStack("fragment_report");
                    ft.commit();
                }
            });

            holder.ib_trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Removes the row at once, then sends a DELETE status update for its id. When
                    // the count before removal was a whole number of pages, it fetches one row
                    // afterwards to fill the gap.
                    new AsyncTask<Void, Void, Boolean>() {
                        String reportId = "";
                        boolean proceedLoad = false;

                        @Override
                        protected void onPreExecute() {
                            // Tested before the decrement. For example, 40 rows gives 40 % 20 ==
                            // 0, so proceedLoad is set and dataCount becomes 39. The later request
                            // at offset 39 with limit 1 brings the total back to 40, so scroll
                            // paging still sees a full page.
                            if (dataCount % 20 == 0) {
                                proceedLoad = true;
                            }
                            dataCount -= 1;

                            // The id is copied on the UI thread before the report leaves the list,
                            // so the background step does not read the list.
                            reportId = report.getId();
                            ReportAdapter.this.reportList.remove(report);

                            ReportAdapter.this.notifyDataSetChanged();
                            listView.invalidateViews();

                            /* update drawer - new inactive reports count*/
                            for (NavDrawerItemNew drawerItemNew : CommonUtilities.listDrawerParent) {
                                // The drawer's unread count drops only when the deleted report was
                                // still unread.
                                if (!report.isRead() && drawerItemNew.getTitle().equals(getString(R.string.txt_reports))) {
                                    drawerItemNew.setCount(drawerItemNew.getCount() - 1);
                                    CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            RequestParams parameters = new RequestParams();
                            parameters.put("sAction", "updtReportStatus");
                            parameters.put("sToken", token);
                            parameters.put("iReportId", reportId);
                            parameters.put("sStatusType", "DELETE");

                            WebService ws = new WebService();
                            HashMap<String, Object> result = ws.invokeWS(parameters);
                            boolean status = Boolean.parseBoolean(result.get("success").toString());

                            return status;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // Runs after the delete call whether it succeeded or not, and only
                            // while the fragment is still attached.
                            if (proceedLoad && getActivity() != null) {
                                sendRequest(dataCount, 1);
                            }
                        }
                    }.execute(new Void[]{null, null, null});
                }
            });

            holder.ll_report_bg.setTag(report);
            holder.iv_photo.setTag(report);
            holder.tv_title.setTag(report);
            holder.tv_time.setTag(report);
            holder.iv_public.setTag(report);
            holder.ib_trash.setTag(report);

            return convertView;
        }

        /**
         * Caches a row's child views so rebinding a recycled row needs no further view lookups.
         */
        private class ViewHolder {
            SwipeLayout sl_reveal;
            LinearLayout ll_report_bg;
            ImageView iv_photo;
            ImageView iv_priority;
            TextView tv_title;
            TextView tv_time;
            TextView tv_resolved;
            ImageView iv_public;
            ImageButton ib_trash;
        }
    }
}

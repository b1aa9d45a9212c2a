/*
 * Lists the user's notifications in pages of 20 and loads the next page when the list is scrolled
 * to its end. onCreateView wires the click and scroll listeners and requests the first page.
 * sendRequest checks connectivity, shows a progress dialog and starts a ReqNotificationTask, which
 * builds its parameters in onPreExecute and calls the service in the background. Its onPostExecute
 * appends the rows to notificationList, lowers the drawer's notification badge by the page's
 * unread count, and creates or refreshes the adapter. The request state (parameters, result,
 * status, data) lives in fragment fields shared by whichever task runs, and flag_loading keeps the
 * scroll listener from asking for another page while one is loading.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.DrawerNew.NavDrawerItemNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabPanicEventFragment;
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
 * The drawer's Notifications screen: lists the user's notifications page by page (getNotifications).
 * A panic-event notification opens the panic event (TabPanicEventFragment) with its id.
 */
public class NotificationFragment extends Fragment {
    private static final String TAG = "NotificationFragment";

    private LinearLayout ll_no_notification;
    private TextView tv_no_notification;
    private ListView listView;

    private SessionManager session;
    private String token = "", userid = "";

    /**
     * These are shared by every ReqNotificationTask: onPreExecute replaces parameters,
     * doInBackground sets result, status and data, and onPostExecute reads data.
     */
    RequestParams parameters = new RequestParams();
    HashMap<String, Object> result;
    boolean status;
    JSONArray data;

    /**
     * Null until the first page arrives; later pages reuse it, because it is backed by
     * notificationList.
     */
    NotificationAdapter notificationAdapter = null;
    ArrayList<HashMap<String, String>> notificationList = new ArrayList<>();

    /**
     * The page size; it is also the step for the offset and the divisor the scroll listener uses
     * to tell whether the last page was full.
     */
    final int limit = 20;
    /**
     * The offset of the next page, sent as iLastId: 0 for the first page, then 20, 40 and so on,
     * advanced before each further request.
     */
    int lastId = 0;
    /**
     * Counts parsed rows across pages, so an empty page can be told apart as an empty inbox (0) or
     * the end of the list.
     */
    int dataCount = 0;
    /**
     * Set when a further page is requested and cleared only after a page with rows; after an empty
     * or failed page it stays set, and scrolling asks for no more pages.
     */
    Boolean flag_loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);

        ll_no_notification = (LinearLayout) rootView.findViewById(R.id.ll_no_notification);
        tv_no_notification = (TextView) rootView.findViewById(R.id.tv_no_notification);
        listView = (ListView) rootView.findViewById(R.id.lvNotification);

        /* activity */
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        /* toolbar */
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_notifications));

        // The view is cast to ImageButton but only its visibility is used, so an ImageView
        // reference is enough.
        ImageView toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is backed by notificationList, so a list position indexes the same
                // notification.
                HashMap<String, String> notification = notificationList.get(position);

                // Only a panic event has a screen of its own; it reads the event id from the
                // static TabPanicEventFragment.panicId.
                if (notification.get("Type").equalsIgnoreCase("PANIC")) {
                    TabPanicEventFragment.panicId = notification.get("RefId");

                    Fragment fragment = new TabPanicEventFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // The event screen is added and this fragment is hidden, not replaced, so the
                    // loaded list and scroll position remain when back pops the entry.
                    ft.add(R.id.frame_container, fragment, "fragment_panic_event");
                    ft.hide(NotificationFragment.this);
                    ft.addToBackStack("fragment_notification");
                    ft.commit();
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is asked for when the last row shows and the last page was full.
                if (totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount
                        && totalItemCount % limit == 0 && !flag_loading) {
                    flag_loading = true;
                    lastId += limit;
                    sendRequest(lastId, limit);
                }
            }
        });

        // The list is emptied before the first page, so recreating the view does not keep rows
        // from an earlier one.
        notificationList.clear();
        sendRequest(lastId, limit);

        return rootView;
    }

    /**
     * The parameters shadow the fields of the same name; the offset passed in is the one the task
     * sends.
     */
    private void sendRequest(int lastId, int limit) {
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                // The progress dialog shown here is closed in onPostExecute; on the offline paths
                // any open progress is closed at once.
                CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.txt_loading_notification));
                new ReqNotificationTask(lastId, limit).execute((Void) null);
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
     * Fetches one page of notifications at offset mLastId with mLimit rows.
     */
    public class ReqNotificationTask extends AsyncTask<Void, Void, Boolean> {

        private final String mAction = "getNotifications";
        private final int mLastId;
        private final int mLimit;
        WebService ws = new WebService();

        ReqNotificationTask(int lastId, int limit) {
            mLastId = lastId;
            mLimit = limit;
        }

        @Override
        protected void onPreExecute() {
            // A fresh RequestParams per task, so values from the previous page's request are not
            // carried over.
            parameters = new RequestParams();
            parameters.put("sAction", mAction);
            parameters.put("sToken", token);
            parameters.put("iCompanyUserId", userid);
            parameters.put("iLastId", mLastId);
            parameters.put("iLimit", mLimit);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            result = ws.invokeWS(parameters);
            // Only the text "true", in any case, counts as success; a parse failure below turns
            // success into false.
            status = Boolean.parseBoolean(result.get("success").toString());

            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                } catch (JSONException jsone) {
                    Log.e(TAG, mAction + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                    status = false;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            CommonUtilities.dismissProgress();
            // An empty page, whether sent as "No Record" or as an empty list, ends the list.
            if (success && data.length() > 0) {
                int unread = 0;
                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject jo = data.getJSONObject(i);
                        HashMap<String, String> notification = new HashMap<String, String>();
                        notification.put("NotificationId", jo.getString("NotificationId"));
                        notification.put("Title", jo.getString("Title"));
                        notification.put("Message", jo.getString("Message"));
                        notification.put("Type", jo.getString("Type"));
                        notification.put("RefId", jo.getString("RefId"));
                        notification.put("CreatedDate", jo.getString("CreatedDate"));
                        notification.put("IsRead", jo.getString("IsRead"));
                        notificationList.add(notification);
                        // Incremented only after a row parses fully; a row with a missing key is
                        // logged and skipped without being counted.
                        dataCount++;
                        if (!notification.get("IsRead").equalsIgnoreCase("Y")) {
                            unread++;
                        }
                    } catch (JSONException jsone) {
                        Log.e(TAG, mAction + " Error:" + jsone);
                    }
                }

                // If the fragment has left its activity, the rows are still added to the list, but
                // the drawer and views are not touched.
                if (getActivity() != null) {
                    // The server counts a listed notification as read, so the unread ones of this
                    // page leave the drawer badge.
                    for (NavDrawerItemNew drawerItemNew : CommonUtilities.listDrawerParent) {
                        if (drawerItemNew.getTitle().equals(getString(R.string.txt_notifications))) {
                            // Math.max keeps the badge from going negative; for example, a count
                            // of 3 with 5 unread on this page gives 0.
                            drawerItemNew.setCount(Math.max(0, drawerItemNew.getCount() - unread));
                            CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                        }
                    }
                    // The first page creates the adapter on notificationList; later pages only
                    // notify it, because the new rows are already in that list.
                    if (mLastId == 0) {
                        notificationAdapter = new NotificationAdapter(getActivity(), notificationList);
                        listView.setAdapter(notificationAdapter);
                    } else {
                        notificationAdapter.notifyDataSetChanged();
                    }
                }
                flag_loading = false;
            } else if (getActivity() != null) {
                // With no rows ever loaded, the list is swapped for the empty panel; otherwise a
                // toast says there are no more notifications and the loaded rows stay.
                if (dataCount == 0) {
                    listView.setVisibility(View.GONE);
                    ll_no_notification.setVisibility(View.VISIBLE);
                    tv_no_notification.setText(getResources().getString(R.string.txt_no_notification));
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_notification), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Renders the shared notificationList with the title, message, relative time and a bold title
     * for unread rows.
     */
    private class NotificationAdapter extends ArrayAdapter<HashMap<String, String>> {

        NotificationAdapter(Context context, ArrayList<HashMap<String, String>> notificationList) {
            super(context, R.layout.list_single_notification, notificationList);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when none is recycled; its TextViews are stored in a
            // ViewHolder tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_notification, parent, false);
                holder = new ViewHolder();
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> notification = getItem(position);
            holder.tv_title.setText(notification.get("Title"));
            holder.tv_message.setText(notification.get("Message"));
            // CreatedDate is passed to CommonUtilities.getRelativeDateTimeByMinute, which formats
            // it as a relative time.
            holder.tv_time.setText(CommonUtilities.getRelativeDateTimeByMinute(getContext(), notification.get("CreatedDate")));

            // Unread notifications have a bold title.
            if (notification.get("IsRead").equalsIgnoreCase("Y")) {
                // Both typefaces are set explicitly, because a recycled row may still carry the
                // bold title of an unread notification.
                holder.tv_title.setTypeface(Typeface.DEFAULT);
            } else {
                holder.tv_title.setTypeface(Typeface.DEFAULT_BOLD);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView tv_title;
            TextView tv_message;
            TextView tv_time;
        }
    }
}

/*
 * A resident searches visitors by optional name text within a required from/to date range, sees
 * the results in a paged list, and taps a row to open that visitor's profile. The search button
 * runs attempt, which validates and converts the two dates, resets the paging state and calls
 * sendRequest. sendRequest checks connectivity and starts a GetVisitors task, which posts the
 * query and parses the returned JSON rows off the UI thread. onPostExecute appends the rows to the
 * list that the adapter shows. The scroll listener asks for the next page when the last row comes
 * into view. The two date pickers write into shared year/month/day fields that the dialogs read
 * back.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.adapter.CustomResidenceVisitorAdapter;
import com.ralnedex.vms.i_neighbour.utils.CommonString;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paging state (lastId, dataCount, flag_loading), the last submitted search values and the task's
 * result fields are all instance fields, shared between the UI callbacks and the background task.
 */
public class AdvanceSearchVisitorFragment extends Fragment {

    private static final String TAG = "AdvanceSearchVisitorFragment";
    private SessionManager session;
    private ListView lv_visitor;
    private EditText edtFromDate, edtToDate, edtInput;
    private ImageButton ibNavigateBack;
    private TextView tv_no_result;
    private LinearLayout ll_no_result;
    private Button btnSearch;

    /**
     * Filled from the session in onCreate; only token is sent with each search request.
     */
    private String token = "";
    private String userid = "";
    private String companyid = "";

    private RequestParams parameters = new RequestParams();
    ProgressDialog progressDialog;
    /**
     * The adapter is built over this same list, so appending to it and calling
     * notifyDataSetChanged is enough to show a new page.
     */
    ArrayList<HashMap<String, Object>> visitorsList = new ArrayList<HashMap<String, Object>>();

    CustomResidenceVisitorAdapter adapter;
    /**
     * Written by doInBackground and read by onPostExecute on the UI thread after the task
     * finishes.
     */
    HashMap<String, Object> result;
    JSONArray data;
    String message;
    boolean status;

    /**
     * Running total of rows received since the last new search, reset to 0 by attempt.
     */
    int dataCount;
    /**
     * Page size; the scroll listener also uses it to tell whether the last page was full.
     */
    final int limit = 20;
    /**
     * Offset of the page being requested: 0 for a new search, then 20, 40 and so on as pages load.
     */
    int lastId = 0;
    /**
     * True while a scroll-triggered page request is in flight, so repeated onScroll calls do not
     * start duplicate requests.
     */
    Boolean flag_loading = false;

    static final int DATE_FORM_DIALOG_ID = 1;
    static final int DATE_TO_DIALOG_ID = 2;

    /**
     * The last date picked in either picker; the to-date dialog opens on it.
     */
    private int year, day, month;
    /**
     * Set only by the from-date picker and stay 0 until it is used; the to-date dialog uses them
     * as its minimum date.
     */
    private int fromYear, fromMonth, fromDay;
    /**
     * from_date, to_date and inputtext keep the last submitted search so that later pages reuse
     * the same filters.
     */
    private String from_date, to_date, inputtext, Month;

    /**
     * Builds the progress dialog and loads the stored user details once, before any view exists.
     */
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
    }

    /**
     * Hides the action bar while the search screen is shown; the back button shows it again before
     * popping the back stack.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_advance_search, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        lv_visitor = (ListView) rootView.findViewById(R.id.listview);
        edtFromDate = (EditText) rootView.findViewById(R.id.edt_first_date);
        edtToDate = (EditText) rootView.findViewById(R.id.edt_last_date);
        edtInput = (EditText) rootView.findViewById(R.id.edt_input_search);

        ibNavigateBack = (ImageButton) rootView.findViewById(R.id.ib_navigate_back);

        tv_no_result = (TextView) rootView.findViewById(R.id.tv_msg);
        ll_no_result = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        ibNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Each date field opens its own picker on click; the chosen date is written back into the
        // field by the matching listener.
        edtFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(DATE_FORM_DIALOG_ID).show();
            }
        });

        edtToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(DATE_TO_DIALOG_ID).show();
            }
        });

        btnSearch = (Button) rootView.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any exception thrown while starting the search is logged rather than allowed to
                // crash the screen.
                try {
                    // Hide the keyboard if a view has focus:
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    attempt("Search");
                }catch (Exception exp){
                    Log.e(TAG, "Error :" +exp);
                }
            }
        });

        // Loads the next page when the user has scrolled to the end of a list that holds
        // everything fetched so far.
        lv_visitor.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The remaining checks are that the list is taller than the screen, the last row
                // is visible, and the total is a nonzero multiple of limit. A multiple means the
                // last page was full, so more rows may exist. For example, 20 rows gives 20 % 20
                // == 0, so lastId becomes 20 and the next page is requested. After a short page of
                // 13, the total is 33, 33 % 20 != 0, and paging stops.
                if(dataCount >= totalItemCount) {
                    if(totalItemCount > visibleItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            if (totalItemCount != 0)
                                if (totalItemCount % limit == 0)
                                    if (!flag_loading) {
                                        flag_loading = true;
                                        lastId = lastId + limit;
                                        sendRequest(lastId, limit, inputtext, from_date, to_date);
                                    }
                        }
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Starts a GetVisitors task only when a network connection exists and the host answers a ping.
     * Otherwise it dismisses progress, clears flag_loading and shows an alert.
     */
    private void sendRequest(int lastid, int limit, String name, String from, String to) {

        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetVisitors(lastid, limit, name, from, to).execute();
            } else {
                CommonUtilities.dismissProgress();
                flag_loading = false;
                // Rolls the offset back one page, for example 40 to 20, so the next scroll retries
                // the page that could not be sent. For the first page (lastid 0) nothing is rolled
                // back.
                if (lastid > 0) lastId = lastid - limit;
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            flag_loading = false;
            if (lastid > 0) lastId = lastid - limit;
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }

    }

    /**
     * Fetches one page of search results. The rows are parsed in the background into mRows, and
     * only onPostExecute touches the views or the shared visitorsList.
     */
    private class GetVisitors extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final String mAction = "searchVisitors";
        private final int mLastId, mLimit;
        private String mFromDate, mToDate, mName;
        /**
         * Rows from this page only; they are merged into visitorsList on the UI thread in
         * onPostExecute.
         */
        private final ArrayList<HashMap<String, Object>> mRows = new ArrayList<HashMap<String, Object>>();

        GetVisitors(int lastId, int limit, String name, String from, String to){
            mLastId = lastId;
            mLimit = limit;
            mName = name;
            mFromDate = from;
            mToDate = to;
        }

        /**
         * The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * The request carries the fragment's lastId and limit fields, the token, and the name and
         * date filters captured when the task was built.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            parameters = new RequestParams();
            parameters.put("sAction", mAction);
            parameters.put("sToken", token);
            parameters.put("iLastId", lastId);
            parameters.put("iLimit", limit);
            parameters.put("sName", mName);
            parameters.put("sStartDate", mFromDate);
            parameters.put("sEndDate", mToDate);


            // call web service
            result = ws.invokeWS(parameters);
            // Boolean.parseBoolean gives true only for the text "true" in any case; any other
            // value counts as failure.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));
            if (status) {

                try {

                    data = new JSONArray(result.get("data").toString());

                    // Counts rows before parsing them, so the scroll check knows how many rows the
                    // server has sent in total.
                    dataCount += data.length();

                    for (int i=0; i < data.length();i++){

                        // Copies the eight fields of each JSON object into a map under the same
                        // keys, for the adapter and the item click handler. getString throws on a
                        // missing key; the loop then stops, and rows parsed before the bad one
                        // stay in mRows.
                        JSONObject company = data.getJSONObject(i);

                        final String visitor_id = company.getString("VisitorId");
                        final String visitor_name = company.getString("VisitorName");
                        final String visit_date = company.getString("VisitDate");
                        final String visit_time = company.getString("VisitTime");
                        final String visit_status = company.getString("Status");
                        final String visitor_gender = company.getString("Sex");
                        final String visitor_personal_notes = company.getString("PersonalNote");
                        final String visitor_photo = company.getString("Photo");

                        HashMap<String, Object> historys = new HashMap<String, Object>();
                        historys.put("VisitorId", visitor_id);
                        historys.put("VisitorName", visitor_name);
                        historys.put("VisitDate", visit_date);
                        historys.put("VisitTime", visit_time);
                        historys.put("Status", visit_status);
                        historys.put("Sex", visitor_gender);
                        historys.put("PersonalNote", visitor_personal_notes);
                        historys.put("Photo", visitor_photo);

                        mRows.add(historys);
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

        /**
         * Runs on the UI thread. It first merges the page into visitorsList; on a failed call
         * mRows is empty, so nothing is added.
         */
        @Override
        protected void onPostExecute(Void cresult) {
            super.onPostExecute(cresult);

            progressDialog.dismiss();
            visitorsList.addAll(mRows);

            if (status)
            {
                // A new search (offset 0) builds a fresh adapter and click handler over
                // visitorsList. Later pages only notify the existing adapter.
                if (mLastId == 0) {

                    ll_no_result.setVisibility(View.GONE);
                    try {

                        lv_visitor.setVisibility(View.VISIBLE);
                        adapter = new CustomResidenceVisitorAdapter(getActivity(), visitorsList,
                                R.layout.list_single_resident_visitor_item,
                                new String[] {},new int[] {});

                        lv_visitor.setAdapter(adapter);
                        lv_visitor.setTextFilterEnabled(true);
                        adapter.notifyDataSetChanged();

                        // Each tap reads the VisitorId of the tapped row from the adapter's map.
                        lv_visitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                // prevent user clicking many times
                                if (CommonUtilities.flagEnable) {
                                    // The shared CommonUtilities.flagEnable flag is cleared here,
                                    // so further taps are ignored until other code sets it again.
                                    CommonUtilities.flagEnable = false;

                                    HashMap<String, Object> obj_itemDetails = (HashMap<String, Object>) adapter.getItem(i);
                                    String nid = (String) obj_itemDetails.get("VisitorId");

                                    Fragment fragment = new ResidentVisitorProfileFragment();
                                    // Passes the visitor id and a caller tag to the profile
                                    // screen. This fragment is hidden rather than replaced, so its
                                    // view and list survive, and popping the back stack shows them
                                    // again.
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                    Bundle argsVisitor = new Bundle();
                                    argsVisitor.putString("ID", nid);
                                    argsVisitor.putString("caller", "searchvisitors");
                                    fragment.setArguments(argsVisitor);

                                    fragmentManager.beginTransaction()
                                            .hide(AdvanceSearchVisitorFragment.this)
                                            .add(R.id.frame_container, fragment)
                                            .addToBackStack("VisitorProfileFragment")
                                            .commit();
                                }else {
                                    Log.d(TAG, "flag disable");
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.e(TAG, "ERROR :" + e.getMessage());
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }
                flag_loading = false;
            } else if (result.get("error").equals("No Record")) {
                // A "No Record" reply shows the empty-result message only when no rows have
                // arrived for this search; on later pages the rows already shown stay as they are.
                if (dataCount == 0) {
                    lv_visitor.setVisibility(View.GONE);
                    ll_no_result.setVisibility(View.VISIBLE);
                    tv_no_result.setText(getActivity().getResources().getString(R.string.txt_no_search_result));
                } else {
                    if (mLimit == 1) ;
                }
            }
        }
    }

    /**
     * Only the "Search" action is handled. A search needs both dates; the name text may be empty.
     */
    public void attempt(String Action) {

        if(Action.equals("Search")) {
            // Reset errors.
            edtFromDate.setError(null);
            edtToDate.setError(null);

            // Get Value
            inputtext = edtInput.getText().toString();
            from_date = edtFromDate.getText().toString();
            to_date = edtToDate.getText().toString();

            boolean cancel = false;
            View focusView = null;


            // Require a start date.
            if (TextUtils.isEmpty(from_date)) {
                edtFromDate.setError(getString(R.string.error_field_required));
                focusView = edtFromDate;
                cancel = true;
            }

            // Require an end date.
            if (TextUtils.isEmpty(to_date)) {
                edtToDate.setError(getString(R.string.error_field_required));
                focusView = edtToDate;
                cancel = true;
            }

            // When both dates are missing, focus goes to the to-date field, because it is checked
            // last.
            if (cancel) {
                focusView.requestFocus();
            } else {

                // Turns the displayed "dd MMM yyyy" text into the "yyyy-MM-dd" form sent to the
                // server.
                from_date = ChangeDateFormat(from_date);
                to_date = ChangeDateFormat(to_date);

                // Clearing the list and zeroing lastId and dataCount makes the first reply take
                // the new-adapter branch in onPostExecute.
                visitorsList.clear();
                lastId = 0;
                dataCount = 0;
                sendRequest(lastId, limit, inputtext, from_date, to_date);
            }
        }
    }

    /**
     * Builds the picker for the given id and returns null for any other id. The from picker always
     * opens on today's date.
     */
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DATE_FORM_DIALOG_ID:

                try {
                    Calendar c = Calendar.getInstance();
                    int cyear = c.get(Calendar.YEAR);
                    int cmonth = c.get(Calendar.MONTH);
                    int cday = c.get(Calendar.DAY_OF_MONTH);
                    final DatePickerDialog dpd = new DatePickerDialog(getActivity(), FromPickerListener, cyear, cmonth, cday);
                    DatePicker dp = dpd.getDatePicker();

                    Calendar minTime = Calendar.getInstance();

                    return dpd;
                }catch (Exception Excp){
                    // The fallback opens on the last picked fields, which are still 0 if nothing
                    // has been picked yet.
                    return new DatePickerDialog(getActivity(), FromPickerListener, year, month, day);
                }

            case DATE_TO_DIALOG_ID:

                try {
                    Calendar myCal = Calendar.getInstance();
                    myCal.add(Calendar.YEAR, year);
                    myCal.add(Calendar.MONTH, month);
                    myCal.add(Calendar.DATE, day);
                    // set overwrites year, month and day but keeps the current time of day. The
                    // minimum is therefore the picked from-date.
                    myCal.set(fromYear, fromMonth, fromDay);

                    // Both pickers write the same year, month and day fields, so this dialog opens
                    // on whichever date was picked last. Before any pick, it opens on today.
                    Calendar openCal = Calendar.getInstance();
                    if (year > 0) openCal.set(year, month, day);
                    final DatePickerDialog dpd = new DatePickerDialog(getActivity(), ToPickerListener, openCal.get(Calendar.YEAR), openCal.get(Calendar.MONTH), openCal.get(Calendar.DAY_OF_MONTH));
                    DatePicker dp = dpd.getDatePicker();

                    // The minimum applies only after a from-date has been picked, since fromYear
                    // stays 0 until then.
                    if (fromYear > 0) dp.setMinDate(myCal.getTimeInMillis());

                    return dpd;
                }catch (Exception Excp){
                    return new DatePickerDialog(getActivity(), ToPickerListener, year, month, day);
                }

        }
        return null;
    }

    /**
     * Zero-pads to two digits, so 5 becomes "05" and 12 stays "12"; a four-digit year passes
     * through unchanged.
     */
    private static String pad(int c) {
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    /**
     * Records the pick both as the shared last date and as the from-date used for the to-picker's
     * minimum.
     */
    private DatePickerDialog.OnDateSetListener FromPickerListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            fromYear = selectedYear;
            fromMonth = selectedMonth;
            fromDay = selectedDay;

            // DatePicker months are zero-based, so the month index is raised by one before it is
            // turned into the month text; index 2 is passed as 3.
            Month = CommonString.setMonth((month + 1));

            // The text ends in a space. ChangeDateFormat still parses it, because
            // SimpleDateFormat.parse(String) ignores trailing text.
            edtFromDate.setText(pad(day) + " " + Month + " " + pad(year) + " ");
        }
    };

    /**
     * Updates only the shared year, month and day fields, so the from-date minimum is left
     * unchanged.
     */
    private DatePickerDialog.OnDateSetListener ToPickerListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;

            Month = CommonString.setMonth((month + 1));

            edtToDate.setText(pad(day) + " " + Month + " " + pad(year) + " ");
        }
    };

    /**
     * Parsing uses the default locale, so the month text must match one of that locale's month
     * names.
     */
    public static String ChangeDateFormat(String dates) {

        String inputPattern = "dd MMM yyyy";
        String outputPattern = "yyyy-MM-dd";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        Date date = null;
        String str = null;

        try {
            // The whole pattern must match from the start of the text; for example, "05" followed
            // by the month text and "2024" gives "2024-03-05" when the month is the third.
            date = inputFormat.parse(dates);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns null when parsing fails, so the search is then sent with a null date.
        return str;
    }

}

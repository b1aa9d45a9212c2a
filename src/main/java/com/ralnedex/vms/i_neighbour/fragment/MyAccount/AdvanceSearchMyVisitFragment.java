/*
 * Lets a signed-in user search their own visits by an optional text and a required date range, and
 * shows the matches in a list that loads more pages as it scrolls. Each date field opens a picker
 * whose listener writes the chosen day, month name and year into the field. Pressing search checks
 * both dates, converts them to yyyy-MM-dd, resets the list and paging state and starts a
 * GetVisitors task. That task posts the query with the session token to the web service off the UI
 * thread, then appends the rows to visitorsList on the UI thread. Scrolling to the end asks for
 * the next page of 20 while flag_loading blocks overlapping requests, and tapping a row opens a
 * visitor profile on top of this fragment.
 */
package com.ralnedex.vms.i_neighbour.fragment.MyAccount;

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
import com.ralnedex.vms.i_neighbour.adapter.MyVisitsAdapter;
import com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentVisitorProfileFragment;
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
 * Keeps all search and paging state in fields so the date listeners, the scroll listener and the
 * GetVisitors task can share it; a new search in attempt resets that state.
 */
public class AdvanceSearchMyVisitFragment extends Fragment {
    private static final String TAG = "AdvanceSearchVisitorFragment";

    /**
     * Created once in onCreate and reused by every GetVisitors task, which shows it before the
     * request and dismisses it when the result comes back.
     */
    ProgressDialog progressDialog;

    private SessionManager session;
    /**
     * Filled from the session in onCreate; of these three, only the token is sent with the search
     * request.
     */
    private String token = "";
    private String userid = "";
    private String companyid = "";

    RequestParams parameters = new RequestParams();
    /**
     * Response map from the web service, written in doInBackground and read again in
     * onPostExecute, where its "error" entry decides whether the no-result message appears.
     */
    HashMap<String, Object> result;

    /**
     * True when the last response reported success; set on the background thread and checked in
     * onPostExecute to choose between appending rows and handling an error.
     */
    boolean status;
    JSONArray data;

    /**
     * Backing list for the adapter, changed only on the UI thread: cleared by a new search and
     * extended by each successful page.
     */
    ArrayList<HashMap<String, Object>> visitorsList = new ArrayList<>();
    MyVisitsAdapter adapter;

    /**
     * Page size and paging cursor: lastId is the offset sent with the next request, starting at 0
     * and growing by limit per extra page, so the offsets read are 0, 20, 40 and so on.
     */
    final int limit = 20;
    int lastId = 0;
    /**
     * Running count of rows parsed from all responses since the last search; compared with the
     * list size in the scroll listener and used to tell an empty search from one whose later page
     * came back empty.
     */
    int dataCount;

    /**
     * Set before a next-page request and cleared only after a successful page, so the scroll
     * listener, which fires many times per scroll, starts at most one load at a time.
     */
    Boolean flag_loading = false;

    private ListView lv_visitor;
    private EditText edtFromDate,edtToDate, edtInput;
    private ImageButton ibNavigateBack;
    private Button btnSearch;
    private LinearLayout ll_no_result;
    private TextView tv_no_result;

    String message;
    private String inputtext;
    private String from_date;
    private String to_date;

    /**
     * Ids passed to onCreateDialog to choose which picker to build and which listener receives the
     * date.
     */
    static final int DATE_FORM_DIALOG_ID= 1;
    static final int DATE_TO_DIALOG_ID= 2;

    /**
     * Last date picked in either picker, with month counted from 0 as Calendar does; the To picker
     * uses it as its start and minimum date, and year 0 means nothing has been picked yet.
     */
    private int year;
    private int month;
    private int day;
    private String Month;

    public AdvanceSearchMyVisitFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());

        // session manager
        session = new SessionManager(getActivity().getApplicationContext());
        // Check user login (this is the current authorized user)
        session.checkLogin();

        // Reads the stored login details; the token taken from here is sent with every search
        // request as sToken.
        final HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_advance_search, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        lv_visitor = (ListView) rootView.findViewById(R.id.listview);

        edtFromDate = (EditText) rootView.findViewById(R.id.edt_first_date);
        edtToDate = (EditText) rootView.findViewById(R.id.edt_last_date);
        edtInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        ibNavigateBack = (ImageButton) rootView.findViewById(R.id.ib_navigate_back);
        tv_no_result = (TextView) rootView.findViewById(R.id.tv_msg);
        ll_no_result = (LinearLayout) rootView.findViewById(R.id.linear_msg);

        // Going back shows the action bar again, which onCreateView hid, before leaving this
        // fragment through the back stack.
        ibNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Each tap builds a fresh picker dialog through onCreateDialog and shows it.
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

        //search button
        btnSearch = (Button) rootView.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from hiding the keyboard or from the search is logged and
                // swallowed, so the click does not end the activity.
                try {
                    // The keyboard is hidden through the focused view's window token; with no
                    // focused view there is nothing to hide, so that step is skipped.
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    attempt("Search");
                }
                catch (Exception exp){
                    Log.e(TAG, "Error :" + exp);
                }
            }
        });

        lv_visitor.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads another page only when all parsed rows are in the list, the list is longer
                // than the screen, the last item is visible and the item count is a whole multiple
                // of limit. With limit 20, a first page of 20 rows gives 20 items, so reaching the
                // bottom requests offset 20. A first page of 13 rows gives 13 % 20 = 13, so no
                // further request is made.
                if (dataCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        if (totalItemCount % limit == 0) {
                            if (!flag_loading) {
                                // The flag is set before the request starts, so scroll callbacks
                                // that arrive during the load are ignored.
                                flag_loading = true;
                                lastId += limit;
                                sendRequest(lastId, limit,inputtext,from_date,to_date);
                            }
                        }
                    }
                }
            }
        });


        return rootView;
    }

    /**
     * Checks that a network is available and that the host answers before starting the task. On
     * either failure it dismisses any progress shown through CommonUtilities and shows an alert
     * instead of requesting.
     */
    private void sendRequest(int last_id, int limit, String inputtext, String from_date, String to_date) {
        if(CommonUtilities.isConnectionAvailable(getActivity())){
            if (CommonUtilities.pingHost()){
                new GetVisitors(last_id,limit,inputtext,from_date,to_date).execute();
            }else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(),
                        message,
                        false);
            }
        }else{
            CommonUtilities.dismissProgress();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(),
                    message,
                    false);
        }
    }



    /**
     * Only the "Search" action is handled; any other value does nothing.
     */
    public void attempt(String param){

        if(param.equals("Search")){
            // perform the user searching attempt.
            // Reset errors.
            edtFromDate.setError(null);
            edtToDate.setError(null);

            // The search text may be empty; only the two dates are required.
            inputtext = edtInput.getText().toString();
            from_date = edtFromDate.getText().toString();
            to_date = edtToDate.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid from date.
            if (TextUtils.isEmpty(from_date)) {
                edtFromDate.setError(getString(R.string.error_field_required));
                focusView = edtFromDate;
                cancel = true;
            }

            // Check for a valid to date.
            if (TextUtils.isEmpty(to_date)) {
                edtToDate.setError(getString(R.string.error_field_required));
                focusView = edtToDate;
                cancel = true;
            }

            // When both dates are empty, the To field gets the focus, because its check runs last
            // and overwrites focusView.
            if (cancel) {
                // There was an error; focus the form field with an error.
                focusView.requestFocus();
            } else {
                // everything is fine, proceed with the search.

                from_date = ChangeDateFormat(from_date);
                // Each date becomes yyyy-MM-dd for the request; if a field's text does not parse,
                // ChangeDateFormat returns null and that null is passed on to sendRequest.
                to_date = ChangeDateFormat(to_date);

                // Clears the old rows and resets the offset, row count and loading flag, so the
                // request below is a first page with mLastId 0 and its result builds a fresh
                // adapter.
                visitorsList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                lastId = 0;
                dataCount = 0;
                flag_loading = false;

                sendRequest(lastId, limit,inputtext,from_date,to_date);
            }
        }

    }



    /**
     * Builds, but does not show, a date picker for the given id; callers show it, and an unknown
     * id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case DATE_FORM_DIALOG_ID:
                try {

                    // The From picker opens on today's date; the catch branch falls back to the
                    // last picked date held in the fields.
                    final Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    dialog = new DatePickerDialog(getActivity(), this.FromPickerListener, year,month,day);
                    final DatePicker dp = ((DatePickerDialog)dialog).getDatePicker();
                    Calendar calendar = Calendar.getInstance();

                } catch (Exception e) {
                    dialog = new DatePickerDialog(getActivity(), this.FromPickerListener,year,month,day);
                }
                break;
            case DATE_TO_DIALOG_ID:
                try {

                    Calendar calendar1 = Calendar.getInstance();
                    // After any pick, the To picker starts on the last picked date. The set call
                    // overwrites the year, month and day that the add calls changed, keeping the
                    // current time of day. Because both listeners write these fields, that date is
                    // whichever was picked last in either picker. The same instant becomes the
                    // minimum date, so earlier days cannot be chosen.
                    if (year != 0) {
                        calendar1.add(Calendar.YEAR, year);
                        calendar1.add(Calendar.MONTH, month);
                        calendar1.add(Calendar.DATE, day);
                        calendar1.set(year,month,day);
                    }
                    dialog = new DatePickerDialog(getActivity(), this.ToPickerListener, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
                    final DatePicker dp1 = ((DatePickerDialog)dialog).getDatePicker();
                    if (year != 0) {
                        dp1.setMinDate(calendar1.getTimeInMillis());
                    }

                } catch (Exception e) {
                    dialog = new DatePickerDialog(getActivity(), this.ToPickerListener,year,month,day);
                }
                break;
        }
        return dialog;

    }
    /**
     * Stores the picked date in the shared fields and writes it to the From field as padded day,
     * month name and year separated by spaces, with a trailing space. The picker's month counts
     * from 0, so 1 is added before CommonString.setMonth turns it into the text shown.
     */
    private DatePickerDialog.OnDateSetListener FromPickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            Month = CommonString.setMonth(month+1);

            edtFromDate.setText(new StringBuilder().append(pad(day)).append(" ")
                    .append(Month).append(" ").append(pad(year)).append(" "));

        }
    };
    /**
     * Works like FromPickerListener but writes the To field; it also overwrites the shared date
     * fields, so the next To picker uses the To date as its minimum.
     */
    private DatePickerDialog.OnDateSetListener ToPickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            year = selectedYear;
            month   = selectedMonth;
            day     = selectedDay;
            Month = CommonString.setMonth(month+1);

            edtToDate.setText(new StringBuilder().append(pad(day))
                    .append(" ").append(Month).append(" ").append(pad(year)).append(" "));

        }
    };
    /**
     * Left-pads single digits with a zero: 7 becomes "07" while 12 stays "12", and a four-digit
     * year is returned unchanged.
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
    /**
     * Converts field text from "dd MMM yyyy" to "yyyy-MM-dd". SimpleDateFormat.parse(String) stops
     * after the pattern, so the trailing space the listeners add is ignored. Month names are
     * matched against the default locale's names. Text that cannot be parsed is logged and yields
     * null.
     */
    public static String ChangeDateFormat(String dates)
    {

        String inputPattern = "dd MMM yyyy";
        String outputPattern = "yyyy-MM-dd";

        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        String str = null;

        try {
            Date date = inputFormat.parse(dates);
            str = outputFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return str;

    }


    //get visitors list
    private class GetVisitors extends AsyncTask<Void, Void, Void> {

        /**
         * A new WebService is made for each task, and a task runs once, so every page gets its
         * own.
         */
        WebService ws = new WebService();


        private final String mAction;
        private final int mLastId;
        private final int mLimit;
        private String mName, mFromDate,mToDate;
        /**
         * Rows parsed off the UI thread are kept here and added to visitorsList only in
         * onPostExecute, so the adapter's list is never changed from the background thread.
         */
        private final ArrayList<HashMap<String, Object>> mRows = new ArrayList<>();

        /**
         * The action is always "searchMyVisits"; last_id is 0 for a new search and a multiple of
         * limit for later pages.
         */
        GetVisitors(int last_id, int limit, String name, String from, String to) {
            mAction="searchMyVisits";
            mLastId = last_id;
            mLimit  = limit;
            mName = name;
            mFromDate = from;
            mToDate = to;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled by the user, so it stays up until onPostExecute
            // dismisses it.
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The offset and page size sent are the fragment's lastId and limit fields, which
            // equal the values given to the constructor at every call site here.
            parameters = new RequestParams();

            parameters.put("sAction",mAction);
            parameters.put("sToken",token);
            parameters.put("iLastId",lastId);
            parameters.put("iLimit",limit);
            parameters.put("sName",mName);
            parameters.put("sStartDate",mFromDate);
            parameters.put("sEndDate",mToDate);

            result = ws.invokeWS(parameters);
            // success is turned into text and parsed, so any value other than "true" (in any case)
            // counts as failure.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status == true)
            {
                try {

                    // dataCount grows by the array length before the rows are read, so a row that
                    // fails to parse still counts, and rows parsed before that failure stay in
                    // mRows and are still appended.
                    data = new JSONArray(result.get("data").toString());

                    dataCount += data.length();
                    for (int i = 0; i < data.length(); i++) {

                        JSONObject company = data.getJSONObject(i);
                        String visitor_id = company.getString("VisitorId");
                        String visit_host = company.getString("OwnerName");
                        String visit_date = company.getString("VisitDate");
                        String visit_time = company.getString("VisitTime");
                        String track_no = company.getString("TrackingNo");
                        // This local string holds the row's own visit status; it shadows the
                        // boolean field, which keeps the value parsed from the response.
                        String status = company.getString("Status");
                        String visitorOwnerGender = company.getString("OwnerGender");
                        String visit_owner_photo= company.getString("Photo");

                        // Each row map uses the response's field names as keys; the click handler
                        // later reads VisitorId from it.
                        HashMap<String, Object> historys = new HashMap<>();
                        historys.put("VisitorId", visitor_id);
                        historys.put("OwnerName", visit_host);
                        historys.put("VisitDate", visit_date);
                        historys.put("VisitTime", visit_time);
                        historys.put("TrackingNo", track_no);
                        historys.put("Status", status);
                        historys.put("OwnerGender", visitorOwnerGender);
                        historys.put("Photo", visit_owner_photo);
                        mRows.add(historys);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void cresult) {
            super.onPostExecute(cresult);

            progressDialog.dismiss();

            if (status == true) {
                visitorsList.addAll(mRows);

                // Offset 0 means a new search, so a fresh adapter is built over visitorsList and
                // the click handler is attached; later pages only refresh the existing adapter.
                if (mLastId == 0) {

                    ll_no_result.setVisibility(View.GONE);

                    try {

                        lv_visitor.setVisibility(View.VISIBLE);
                        adapter =   new MyVisitsAdapter
                                (getActivity(), visitorsList,
                                        R.layout.list_single_resident_visitor_item,
                                        new String[] {}, new int[] {});

                        lv_visitor.setAdapter(adapter);
                        lv_visitor.setTextFilterEnabled(true);
                        adapter.notifyDataSetChanged();

                        lv_visitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // CommonUtilities.flagEnable is cleared on the first tap so
                                // repeated taps do not open several profile fragments; while it is
                                // false, taps only log.
                                if (CommonUtilities.flagEnable) {
                                    CommonUtilities.flagEnable = false;
                                    String nid = (String) ((HashMap) adapter.getItem(position)).get("VisitorId");

                                    // The profile is added on top and this fragment is hidden
                                    // rather than replaced, so its list and paging state are still
                                    // there when the back stack is popped.
                                    Fragment fragment = new ResidentVisitorProfileFragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle argsVisitor = new Bundle();
                                    argsVisitor.putString("ID", nid);
                                    argsVisitor.putString("caller", "searchvisitors");
                                    fragment.setArguments(argsVisitor);
                                    fragmentManager.beginTransaction()
                                            .hide(AdvanceSearchMyVisitFragment.this)
                                            .add(R.id.frame_container, fragment)
                                            .addToBackStack("VisitorProfileFragment").commit();
                                }
                                else{
                                    Log.d(TAG,"flag disable");
                                }

                            }
                        });

                    } catch (Exception e) {
                        Log.e(TAG, "ERROR :" + e.getMessage());
                    }
                } else {

                    adapter.notifyDataSetChanged();

                }
                // Clearing the flag here, only after a successful page, lets the scroll listener
                // ask for the next page; after a failed request it stays set until a new search
                // resets it.
                flag_loading = false;
            }
            else
            {
                // A "No Record" error with no rows since the search shows the no-result message in
                // place of the list; when earlier pages did load, the rows already shown are left
                // as they are.
                if (result.get("error").equals("No Record")) {

                    //no data found
                    if (dataCount == 0) {

                        lv_visitor.setVisibility(View.GONE);
                        ll_no_result.setVisibility(View.VISIBLE);
                        tv_no_result.setText(getActivity().getResources().getString(R.string.txt_no_search_result));

                    } else {
                        if (mLimit==1){

                        }
                    }
                }

            }

        }
    }
}

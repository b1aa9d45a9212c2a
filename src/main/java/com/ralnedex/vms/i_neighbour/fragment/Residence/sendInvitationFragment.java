/*
 * Lets a resident build and send a visit invitation for one to five visitors, then share a
 * shortened approval link together with a QR image. Spinner listeners and picker dialogs write
 * shared fields (visitType, purposeOfVisit, cyear/cmonth/cday, hour/minute) and the date and time
 * text boxes, which attempt later reads, validates and converts into server formats. attempt
 * starts the sendInvitationToVisitor task; its background call stores trackno and visitor_token,
 * and its UI-thread finish opens the sent dialog. That dialog's share button builds a link from
 * those two values and runs URLShort, which hands the shortened text to shareTextUrl.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.helper.URLShortener;
import com.ralnedex.vms.i_neighbour.qrcode.QRCodeEncoder;
import com.ralnedex.vms.i_neighbour.utils.CommonString;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Implements View.OnClickListener only for the two visitor count buttons, which findById registers
 * with this; every other view gets its own anonymous listener in setOnClick or in the sent dialog.
 */
public class sendInvitationFragment extends Fragment implements View.OnClickListener{
    private ImageButton imgNavigateBack;
    private Spinner spinVisitType;
    private Spinner spinPurposeOfVisit;
    private Spinner spinSubPurposeSubVisit;
    private EditText edtPurposeOthers;
    private EditText edtVisitDate;
    private EditText edtVisitTime;
    private EditText edtDepartureDate;
    private EditText edtDepartureTime;
    private LinearLayout linearSubPurpose;
    private LinearLayout linearVisitor1;
    private LinearLayout linearVisitor2;
    private LinearLayout linearVisitor3;
    private LinearLayout linearVisitor4;
    private LinearLayout linearVisitor5;
    private EditText edtVisitorName1;
    private EditText edtVisitorName2;
    private EditText edtVisitorName3;
    private EditText edtVisitorName4;
    private EditText edtVisitorName5;
    private EditText edtVisitorEmail1;
    private EditText edtVisitorEmail2;
    private EditText edtVisitorEmail3;
    private EditText edtVisitorEmail4;
    private EditText edtVisitorEmail5;
    private Button btnSend;
    private Button btnOk;
    private AlertDialog InvitationSentDialog;
    private LinearLayout linearVisitDateTime;
    private LinearLayout linearDepartureDateTime;
    /**
     * Array positions matter: the visit type listener maps index 0 to "ONE" and index 1 to
     * "MULTIPLE", so reordering these labels changes what is sent.
     */
    private String[] visitTypeSpinnerItem = null;
    private String[] purposeOfVisitSpinnerItem = null;
    /**
     * Rebuilt on every purpose change by setSpinSubPurposeOfVisit; its index order must match the
     * codes the sub-purpose listener assigns for the same position.
     */
    private String[] SubPurposeOfVisitSpinnerItem = null;
    private String visit_date;
    private String visit_time;
    /**
     * Start as "" rather than null because attempt calls equals and trim on them even for a
     * one-time visit, where the departure row is hidden and they are never read from the form.
     */
    private String departure_date = "";
    private String departure_time = "";
    private String username, companyid, token, userphoto, userid, usertype, companyname, companylogo;
    /**
     * Filled by the send task from the server reply, then used by the share button's link and as
     * the content of the shared QR code; it keeps the value of the last successful send.
     */
    private String trackno;
    private String fragment_from;
    private String selected_date;
    /**
     * One RequestParams object is kept for the fragment's life and reused by every send; each put
     * replaces the value under the same key, so the key set stays the same between sends.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Written on the background thread in doInBackground and read afterwards in onPostExecute on
     * the UI thread.
     */
    HashMap<String, Object> result;
    Boolean status;
    /**
     * Ids passed to onCreateDialog by the four date and time text boxes to pick which picker to
     * build.
     */
    static final int DATE_DIALOG_ID = 1;
    static final int TIME_DIALOG_ID = 2;
    static final int DATE_DEPART_ID = 3;
    static final int TIME_DEPART_ID = 4;
    /**
     * year, month and day hold the last departure date pick; hour and minute are shared by both
     * time pickers and hold the converted 12-hour value, not the raw picker hour.
     */
    private int year,month,day,hour,minute,second;
    /**
     * Set only by datePickerListener; they stay 0 until the visit date is picked through the
     * dialog, and the departure date dialog builds its range from them.
     */
    private int cyear,cmonth,cday;
    private String Month;
    ArrayList<HashMap<String, String>> blockstreetList = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> unitsList = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> visitUnitList = new ArrayList<HashMap<String, String>>();
    JSONArray data;
    TextView tvNumOfVisitor;
    ImageView btnIncrease;
    ImageView btnDecrease;
    /**
     * Kept between submits and recomputed only when both the current time and the chosen visit
     * time parse; otherwise the previous verdict is used.
     */
    private boolean TIMEALLOWED = true;
    private String visitType, purposeOfVisit, selected_visit_purpose;
    private String selected_visit_type;
    SimpleAdapter adapter;
    /**
     * Bounds of the visitor counter; nEnd matches the five visitor rows that onClick can reveal.
     */
    int nStart=1;
    int nEnd=5;
    /**
     * Reset to null at the start of each submit, so a row that is hidden keeps null and is sent as
     * such.
     */
    private String rec_name1;
    private String rec_name2;
    private String rec_name3;
    private String rec_name4;
    private String rec_name5;
    private String rec_email1;
    private String rec_email2;
    private String rec_email3;
    private String rec_email4;
    private String rec_email5;
    private String visitor_token;
    /**
     * Approval link built by the share button and read by URLShort in the background.
     */
    private String sLink;
    private static final String TAG = "Invitation";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;
        SessionManager session = new SessionManager(getActivity());
        HashMap<String, String> user = session.getUserDetails();
        username = user.get("username");
        companyid = user.get("companyid");
        companyname = user.get("companyname");
        companylogo = user.get("companylogo");
        usertype = user.get("usertype");
        userid = user.get("userid");
        token = user.get("token");
        userphoto = user.get("userphoto");
        bundle = getArguments();
        fragment_from = bundle.getString("FRAGMENT_FROM");
        // A pre-chosen date is only read for these two origins; findById copies it into the visit
        // date box under the same condition.
        if(fragment_from.equalsIgnoreCase("InvitationListing") || fragment_from.equalsIgnoreCase("MyCalendarDetails")) {
            selected_date = bundle.getString("SELECTED_DATE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView;
        mainView = inflater.inflate(R.layout.fragment_send_invitation, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        findById(mainView);
        setOnClick();
        return mainView;
    }

    /**
     * Binds every view and sets up both spinners before returning, so their listeners are in place
     * when the spinners report a selection. The visitor counter starts at "1", matching only the
     * first visitor row being used.
     */
    public void findById(View rootView){
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        spinVisitType = (Spinner) rootView.findViewById(R.id.spin_visit_type);
        spinPurposeOfVisit = (Spinner) rootView.findViewById(R.id.spin_purpose_of_visit);
        spinSubPurposeSubVisit = (Spinner) rootView.findViewById(R.id.spin_sub_purpose_of_visit);
        edtPurposeOthers = (EditText) rootView.findViewById(R.id.edt_other_sub_purpose);
        edtVisitDate = (EditText) rootView.findViewById(R.id.edt_visit_date);
        edtVisitTime = (EditText) rootView.findViewById(R.id.edt_visit_time);
        edtDepartureDate = (EditText) rootView.findViewById(R.id.edt_departure_date);
        edtDepartureTime = (EditText) rootView.findViewById(R.id.edt_departure_time);
        linearSubPurpose = (LinearLayout) rootView.findViewById(R.id.linear_sub_purpose);
        linearVisitor1 = (LinearLayout) rootView.findViewById(R.id.linear_visitor1);
        linearVisitor2 = (LinearLayout) rootView.findViewById(R.id.linear_visitor2);
        linearVisitor3 = (LinearLayout) rootView.findViewById(R.id.linear_visitor3);
        linearVisitor4 = (LinearLayout) rootView.findViewById(R.id.linear_visitor4);
        linearVisitor5 = (LinearLayout) rootView.findViewById(R.id.linear_visitor5);
        edtVisitorName1 = (EditText) rootView.findViewById(R.id.edt_visitor_name1);
        edtVisitorName2 = (EditText) rootView.findViewById(R.id.edt_visitor_name2);
        edtVisitorName3 = (EditText) rootView.findViewById(R.id.edt_visitor_name3);
        edtVisitorName4 = (EditText) rootView.findViewById(R.id.edt_visitor_name4);
        edtVisitorName5 = (EditText) rootView.findViewById(R.id.edt_visitor_name5);
        edtVisitorEmail1 = (EditText) rootView.findViewById(R.id.edt_visitor_email1);
        edtVisitorEmail2 = (EditText) rootView.findViewById(R.id.edt_visitor_email2);
        edtVisitorEmail3 = (EditText) rootView.findViewById(R.id.edt_visitor_email3);
        edtVisitorEmail4 = (EditText) rootView.findViewById(R.id.edt_visitor_email4);
        edtVisitorEmail5 = (EditText) rootView.findViewById(R.id.edt_visitor_email5);
        btnSend = (Button) rootView.findViewById(R.id.btn_send);
        linearVisitDateTime = (LinearLayout) rootView.findViewById(R.id.linear_visit_date_time);
        linearDepartureDateTime = (LinearLayout) rootView.findViewById(R.id.linear_departure_date_time);
        setSpinVisitType();
        setSpinPurposeOfVisit();
        btnIncrease =(ImageView)rootView.findViewById(R.id.btn_increase);
        btnDecrease =(ImageView)rootView.findViewById(R.id.btn_decrease);
        tvNumOfVisitor=(TextView)rootView.findViewById(R.id.tv_num_visitor);
        tvNumOfVisitor.setText("1");
        btnIncrease.setOnClickListener(this);
        btnDecrease.setOnClickListener(this);
        if(fragment_from.equalsIgnoreCase("InvitationListing") || fragment_from.equalsIgnoreCase("MyCalendarDetails")) {
            // The date arrives as text, not through the picker, so cyear, cmonth and cday remain
            // unchanged and the departure date range is not based on it.
            edtVisitDate.setText(selected_date);
        }
    }


    /**
     * Handles the increase and decrease buttons. The current count is parsed from the counter
     * text, moved by one within nStart..nEnd, then shown. For example, text "3" and increase gives
     * 4; at 5 increase does nothing, and at 1 decrease does nothing.
     */
    public void onClick(View v) {
        int curent;
        String getString = String.valueOf(tvNumOfVisitor.getText());
        curent = Integer.parseInt(getString);
        if (v == btnIncrease)
            if (curent < nEnd) {
                ++curent;
                tvNumOfVisitor.setText(String.valueOf(curent));
            }
        if (v == btnDecrease)
            if (curent > nStart) {
                --curent;
                tvNumOfVisitor.setText(String.valueOf(curent));
            }
        // The count is parsed again after any change, and the switch shows the first n visitor
        // rows and hides the rest; for 4, rows one to four are visible and row five is gone.
        int numVisitor = Integer.parseInt(tvNumOfVisitor.getText().toString());
        switch(numVisitor){
            case 1:
                linearVisitor1.setVisibility(View.VISIBLE);
                linearVisitor2.setVisibility(View.GONE);
                linearVisitor3.setVisibility(View.GONE);
                linearVisitor4.setVisibility(View.GONE);
                linearVisitor5.setVisibility(View.GONE);
                break;
            case 2:
                linearVisitor1.setVisibility(View.VISIBLE);
                linearVisitor2.setVisibility(View.VISIBLE);
                linearVisitor3.setVisibility(View.GONE);
                linearVisitor4.setVisibility(View.GONE);
                linearVisitor5.setVisibility(View.GONE);
                break;
            case 3:
                linearVisitor1.setVisibility(View.VISIBLE);
                linearVisitor2.setVisibility(View.VISIBLE);
                linearVisitor3.setVisibility(View.VISIBLE);
                linearVisitor4.setVisibility(View.GONE);
                linearVisitor5.setVisibility(View.GONE);
                break;
            case 4:
                linearVisitor1.setVisibility(View.VISIBLE);
                linearVisitor2.setVisibility(View.VISIBLE);
                linearVisitor3.setVisibility(View.VISIBLE);
                linearVisitor4.setVisibility(View.VISIBLE);
                linearVisitor5.setVisibility(View.GONE);
                break;
            case 5:
                linearVisitor1.setVisibility(View.VISIBLE);
                linearVisitor2.setVisibility(View.VISIBLE);
                linearVisitor3.setVisibility(View.VISIBLE);
                linearVisitor4.setVisibility(View.VISIBLE);
                linearVisitor5.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Wires the back button, the four date and time boxes and the send button; each date or time
     * box opens a fresh dialog from onCreateDialog on every tap.
     */
    public void setOnClick() {
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action bar is shown again only when returning to these two screens; for
                // other origins it stays hidden after the pop.
                if(fragment_from.equalsIgnoreCase("Invitation") || fragment_from.equalsIgnoreCase("MyCalendar"))
                {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        edtVisitTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_DIALOG_ID).show();
            }
        });

        edtVisitDate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Opening the visit date dialog also enables the departure date box, whether or
                // not a date is then picked.
                onCreateDialog(DATE_DIALOG_ID).show();
                edtDepartureDate.setEnabled(true);
                edtDepartureDate.setClickable(true);
            }
        });

        edtDepartureDate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onCreateDialog(DATE_DEPART_ID).show();
            }
        });

        edtDepartureTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_DEPART_ID).show();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attempt("Submit");
            }
        });
    }

    /**
     * Only the "Submit" type does anything. Errors are cleared, every visible visitor row and the
     * date and time rows are checked, and each failing check sets cancel and points focusView at
     * its field, so the last failing field receives focus. When every check passes, the dates and
     * times are converted and the send task is started.
     */
    public void attempt(String type){
        if(type.equals("Submit")) {
            edtVisitorName1.setError(null);
            edtVisitorName2.setError(null);
            edtVisitorName3.setError(null);
            edtVisitorName4.setError(null);
            edtVisitorName5.setError(null);
            edtVisitorEmail1.setError(null);
            edtVisitorEmail2.setError(null);
            edtVisitorEmail3.setError(null);
            edtVisitorEmail4.setError(null);
            edtVisitorEmail5.setError(null);
            boolean cancel = false;
            boolean sp_cancel = false;
            View focusView = null;
            // Clearing all ten values first makes hidden rows send null instead of values left
            // from an earlier submit.
            rec_name1 = rec_email1 = rec_name2 = rec_email2 = rec_name3 = rec_email3 = rec_name4 = rec_email4 = rec_name5 = rec_email5 = null;

            // visitType comes from the visit type spinner listener, "ONE" or "MULTIPLE".
            selected_visit_type = visitType;

            // Position 0 is the "Select Type" hint, so it counts as no purpose chosen.
            int choosen_purpose = spinPurposeOfVisit.getSelectedItemPosition();
            if (choosen_purpose == 0) {
                focusView = spinPurposeOfVisit;
                sp_cancel = true;
            } else {
                // When the Other text box is showing, its typed text replaces whatever code the
                // spinner listeners stored in purposeOfVisit.
                if (edtPurposeOthers.getVisibility() == View.VISIBLE) {
                    purposeOfVisit = edtPurposeOthers.getText().toString();
                }
            }

            // A row counts only while visible; a name must be non-empty and the email must pass
            // CommonUtilities.isEmailValid.
            if (linearVisitor1.getVisibility() == View.VISIBLE) {
                rec_name1 = edtVisitorName1.getText().toString();
                if (TextUtils.isEmpty(rec_name1)) {
                    edtVisitorName1.setError(getString(R.string.error_field_required));
                    focusView = edtVisitorName1;
                    cancel = true;
                }
                rec_email1 = edtVisitorEmail1.getText().toString();
                if (!CommonUtilities.isEmailValid(rec_email1)) {
                    edtVisitorEmail1.setError(getString(R.string.error_invalid_email));
                    focusView = edtVisitorEmail1;
                    cancel = true;
                }
            }

            if (linearVisitor2.getVisibility() == View.VISIBLE) {
                rec_name2 = edtVisitorName2.getText().toString();
                if (TextUtils.isEmpty(rec_name2)) {
                    edtVisitorName2.setError(getString(R.string.error_field_required));
                    focusView = edtVisitorName2;
                    cancel = true;
                }
                rec_email2 = edtVisitorEmail2.getText().toString();
                if (!CommonUtilities.isEmailValid(rec_email2)) {
                    edtVisitorEmail2.setError(getString(R.string.error_invalid_email));
                    focusView = edtVisitorEmail2;
                    cancel = true;
                }
            }

            if (linearVisitor3.getVisibility() == View.VISIBLE) {
                rec_name3 = edtVisitorName3.getText().toString();
                if (TextUtils.isEmpty(rec_name3)) {
                    edtVisitorName3.setError(getString(R.string.error_field_required));
                    focusView = edtVisitorName3;
                    cancel = true;
                }
                rec_email3 = edtVisitorEmail3.getText().toString();
                if (!CommonUtilities.isEmailValid(rec_email3)) {
                    edtVisitorEmail3.setError(getString(R.string.error_invalid_email));
                    focusView = edtVisitorEmail3;
                    cancel = true;
                }
            }

            if (linearVisitor4.getVisibility() == View.VISIBLE) {
                rec_name4 = edtVisitorName4.getText().toString();
                if (TextUtils.isEmpty(rec_name4)) {
                    edtVisitorName4.setError(getString(R.string.error_field_required));
                    focusView = edtVisitorName4;
                    cancel = true;
                }
                rec_email4 = edtVisitorEmail4.getText().toString();
                if (!CommonUtilities.isEmailValid(rec_email4)) {
                    edtVisitorEmail4.setError(getString(R.string.error_invalid_email));
                    focusView = edtVisitorEmail4;
                    cancel = true;
                }
            }

            if (linearVisitor5.getVisibility() == View.VISIBLE) {
                rec_name5 = edtVisitorName5.getText().toString();
                if (TextUtils.isEmpty(rec_name5)) {
                    edtVisitorName5.setError(getString(R.string.error_field_required));
                    focusView = edtVisitorName5;
                    cancel = true;
                }
                rec_email5 = edtVisitorEmail5.getText().toString();
                if (!CommonUtilities.isEmailValid(rec_email5)) {
                    edtVisitorEmail5.setError(getString(R.string.error_invalid_email));
                    focusView = edtVisitorEmail5;
                    cancel = true;
                }
            }

            if (linearVisitDateTime.getVisibility() == View.VISIBLE) {
                visit_date = edtVisitDate.getText().toString();
                visit_time = edtVisitTime.getText().toString();

                if (TextUtils.isEmpty(visit_date)) {
                    edtVisitDate.setError(getString(R.string.error_field_required));
                    focusView = edtVisitDate;
                    cancel = true;
                }
                if (TextUtils.isEmpty(visit_time)) {
                    edtVisitTime.setError(getString(R.string.error_field_required));
                    focusView = edtVisitTime;
                    cancel = true;
                }
                // Both sides are compared at minute precision: now is formatted with this pattern
                // and parsed back, which drops seconds. For example, at 10:15:40 now becomes 10:15
                // AM, so choosing 10:15 AM today is not in the past and is allowed.
                SimpleDateFormat sdfc = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
                String mDate = sdfc.format(Calendar.getInstance().getTime());

                String getDate = (visit_date + " " + visit_time);
                Date strTodayDate = null;
                Date strCheckDate = null;
                try {
                    Log.d("Jack",visit_time);
                    Log.d("Jack",mDate);
                    strTodayDate = sdfc.parse(mDate);
                    strCheckDate = sdfc.parse(getDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A visit time in the past is rejected on submit
                if (strTodayDate != null && strCheckDate != null) {
                    // Sets the flag that the submit branch checks before any network work; a check
                    // time exactly equal to now stays allowed.
                    if (strTodayDate.after(strCheckDate)) {
                        TIMEALLOWED = false;
                    }else{
                        TIMEALLOWED = true;
                    }
                }
                // Converts the form's 12-hour text to the server's 24-hour form, for example
                // "02:05 PM" becomes "14:05:00".
                visit_time = ChangeTimeToDB(visit_time);
                Log.d("Jack", "time =>" + visit_time);
            }

            // For a multiple-entry visit both departure fields are required; when one is missing,
            // focus goes to the date if it is empty, otherwise to the time.
            if (linearDepartureDateTime.getVisibility() == View.VISIBLE) {
                departure_date = edtDepartureDate.getText().toString();
                departure_time = edtDepartureTime.getText().toString();

                if (!departure_date.equalsIgnoreCase("") && !departure_time.equalsIgnoreCase("")) {
                    // Converted only once both values are present, so the stored departure time is
                    // always in "HH:mm:ss" form when it reaches the send task.
                    departure_time = ChangeTimeToDB(departure_time);
                } else {
                    focusView = departure_date.equalsIgnoreCase("") ? edtDepartureDate : edtDepartureTime;
                    cancel = true;
                }
            }

            // An unpicked purpose also sets cancel here. Otherwise the purpose code (e.g.
            // "FAMILY") or the Other text read above is what is sent as sVisitPurpose.
            if (spinPurposeOfVisit.getSelectedItemPosition() == 0){
                focusView = spinVisitType;
                cancel = true;
            }else{
                selected_visit_purpose = purposeOfVisit;
            }

            // When any check failed, nothing is sent and focus moves to the field stored in
            // focusView.
            if (cancel ||  sp_cancel) {
                if (cancel) {
                    focusView.requestFocus();
                } else if(sp_cancel) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                }
            } else {
                // Checks run in order: the visit must not be in the past, a network connection
                // must exist, then the host must answer pingHost; each failure shows its own
                // message.
                if(TIMEALLOWED) {
                    if (CommonUtilities.isConnectionAvailable(getActivity())) {
                        if (CommonUtilities.pingHost()) {
                            // Reformats the displayed dates from "dd-MMM-yyyy" to "yyyy-MM-dd";
                            // the departure date is only converted when present, so a one-time
                            // visit still sends "".
                            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
                            Date newVisitDate = null;
                            Date newDepartDate = null;
                            try {
                                newVisitDate = format.parse(visit_date);
                                if (!departure_date.equals("")) {
                                    newDepartDate = format.parse(departure_date);
                                }
                                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
                                visit_date = format1.format(newVisitDate);
                                if (newDepartDate != null)
                                    departure_date = format1.format(newDepartDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // All values are passed into the task's constructor, so edits to the
                            // form while the request runs do not change what is sent.
                            new sendInvitationToVisitor("sendInvitationtoVisitor", token, companyid, userid, rec_name1, rec_email1, rec_name2, rec_email2, rec_name3, rec_email3,
                                    rec_name4, rec_email4, rec_name5, rec_email5, visit_date, visit_time, selected_visit_type, selected_visit_purpose,departure_date,departure_time)
                                    .execute();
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
                }else{
                    Toast.makeText(getActivity(),"Request invalid. Time selected has passed.",Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void setSpinVisitType(){

        // Two fixed entries; the listener below turns them into server codes and shows the
        // departure row only for "Multiple In-Out".
        visitTypeSpinnerItem = new String[2];
        visitTypeSpinnerItem[0] = "One Time";
        visitTypeSpinnerItem[1] = "Multiple In-Out";

        spinVisitType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 hides the departure row, which also makes attempt skip the departure
                // checks and send the empty departure values.
                if(position==0) {
                    visitType = "ONE";
                    linearDepartureDateTime.setVisibility(View.GONE);
                }
                else if(position==1) {
                    visitType = "MULTIPLE";
                    linearDepartureDateTime.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Uses the app's own closed-spinner layout with the platform drop-down row layout.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, visitTypeSpinnerItem) {
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinVisitType.setAdapter(dataAdapter);
    }

    /**
     * Shown after a successful send. It cannot be dismissed by back or outside touch, so the user
     * must pick More, Ok or Share. The transparent window background lets the inflated layout
     * supply its own shape.
     */
    private void InvitationSentDialog(){
        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_invitation_sent, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);
        btnOk = (Button) promptsView.findViewById(R.id.btn_ok);
        Button btnMore = (Button) promptsView.findViewById(R.id.btn_more);
        Button btnShare = (Button) promptsView.findViewById(R.id.btn_share);

        InvitationSentDialog = alertDialogBuilder.create();
        InvitationSentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        InvitationSentDialog.show();

        btnMore.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // More resets the form for another invitation: spinners back to their first
                // entries, all text cleared, counter back to "1" and visitor rows two to five
                // hidden, then the dialog closes.
                spinVisitType.setSelection(0);
                spinPurposeOfVisit.setSelection(0);
                spinSubPurposeSubVisit.setSelection(0);
                edtPurposeOthers.setText("");
                edtVisitDate.setText("");
                edtVisitTime.setText("");
                edtDepartureDate.setText("");
                edtDepartureTime.setText("");
                linearSubPurpose.setVisibility(View.GONE);
                linearVisitor2.setVisibility(View.GONE);
                linearVisitor3.setVisibility(View.GONE);
                linearVisitor4.setVisibility(View.GONE);
                linearVisitor5.setVisibility(View.GONE);
                tvNumOfVisitor.setText("1");
                edtVisitorName1.setText("");
                edtVisitorName2.setText("");
                edtVisitorName3.setText("");
                edtVisitorName4.setText("");
                edtVisitorName5.setText("");
                edtVisitorEmail1.setText("");
                edtVisitorEmail2.setText("");
                edtVisitorEmail3.setText("");
                edtVisitorEmail4.setText("");
                edtVisitorEmail5.setText("");
                InvitationSentDialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Ok replaces this form with the invitation list in frame_container, then empties
                // the back stack so Back from the list does not lead to earlier entries.
                InvitationSentDialog.dismiss();
                Fragment fragment = new InvitationFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
                clearBackStack();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The link carries the tracking number and visitor token stored by the last
                // successful send; URLShort shortens it and then shares it.
                sLink = CommonUtilities.WEBSITE +"/visit_approval_process.php?"+"iTrackNo="+trackno+"&sStatus=A&token="+visitor_token;
                new URLShort().execute();
            }
        });
    }

    /**
     * Pops back to and including the first entry, which empties the stack; nothing happens when it
     * is already empty.
     */
    private void clearBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Builds a share intent limited to one fixed app package, carrying the invitation text and a
     * QR image of the tracking number saved to external storage.
     */
    private void shareTextUrl(String link) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/*");
        share.setPackage("com.whatsapp");

        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        share.putExtra(Intent.EXTRA_SUBJECT, "Share Link");
        share.putExtra(Intent.EXTRA_TEXT, link);

        Bitmap icon;
        String qrData = trackno;
        int qrCodeDimention = 500;
        // Encodes trackno as a 500-pixel QR code; the bitmap is then compressed to JPEG at quality
        // 100 into memory before being written to disk.
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrData,null,"TEXT_TYPE",BarcodeFormat.QR_CODE.toString(),qrCodeDimention);
        try {
            icon = qrCodeEncoder.encodeAsBitmap();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // A fixed file name is used, so each share overwrites the image from the previous one.
            File f = new File(Environment.getExternalStorageDirectory() + File.separator + "ineighbour_temp.jpg");
            try {
                f.createNewFile();
                FileOutputStream fo = null;
                fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // The stream extra always points at the fixed path, even when encoding or writing failed,
        // in which case whatever file is already there is attached.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "ineighbour_temp.jpg")));
        startActivity(Intent.createChooser(share, "Share link"));
    }

    public void setSpinPurposeOfVisit(){

        // Index order is fixed: the listener sets codes directly for 2 and 3, shows the Other box
        // for 5, and leaves 1 and 4 to the sub-purpose spinner.
        purposeOfVisitSpinnerItem = new String[6];
        purposeOfVisitSpinnerItem[0] = "Select Type";
        purposeOfVisitSpinnerItem[1] = "Contractor";
        purposeOfVisitSpinnerItem[2] = "Family";
        purposeOfVisitSpinnerItem[3] = "Friend";
        purposeOfVisitSpinnerItem[4] = "Open House";
        purposeOfVisitSpinnerItem[5] = "Other";

        spinPurposeOfVisit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Contractor and Open House set no code here; the sub-purpose listener assigns one
                // when a sub-purpose is reported as selected.
                if(position==1){
                    edtPurposeOthers.setVisibility(View.GONE);
                }
                else if(position==2){
                    purposeOfVisit = "FAMILY";
                    edtPurposeOthers.setVisibility(View.GONE);
                }else if(position==3){
                    purposeOfVisit = "FRIEND";
                    edtPurposeOthers.setVisibility(View.GONE);
                }else if(position==4){
                    edtPurposeOthers.setVisibility(View.GONE);
                }else if(position==5){
                    edtPurposeOthers.setVisibility(View.VISIBLE);
                }
                // Runs for every purpose change, so the sub-purpose list and its row visibility
                // always follow the current purpose.
                setSpinSubPurposeOfVisit(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, purposeOfVisitSpinnerItem) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                // Hide the "Select Type" hint entry from the drop-down list
                if(position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                    // convertView is passed as null so a recycled hidden zero-height view is never
                    // reused for a real entry.
                    v = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinPurposeOfVisit.setAdapter(dataAdapter);
    }

    /**
     * Builds the sub-purpose list for the chosen purpose: two entries for Open House, five for
     * Contractor, and an empty list with the row made invisible for all others.
     */
    public void setSpinSubPurposeOfVisit(final int purpose_position){
        if(purpose_position==4){
            SubPurposeOfVisitSpinnerItem = new String[2];
            SubPurposeOfVisitSpinnerItem[0] = "Funeral";
            SubPurposeOfVisitSpinnerItem[1] = "Party";
            linearSubPurpose.setVisibility(View.VISIBLE);
        }
        else if(purpose_position==1){
            SubPurposeOfVisitSpinnerItem = new String[5];
            SubPurposeOfVisitSpinnerItem[0] = "Carpenter";
            SubPurposeOfVisitSpinnerItem[1] = "Gas";
            SubPurposeOfVisitSpinnerItem[2] = "Tutor";
            SubPurposeOfVisitSpinnerItem[3] = "WiringMan";
            SubPurposeOfVisitSpinnerItem[4] = "Other";
            linearSubPurpose.setVisibility(View.VISIBLE);
        }
        else{
            SubPurposeOfVisitSpinnerItem = new String[0];
            linearSubPurpose.setVisibility(View.INVISIBLE);
        }

        spinSubPurposeSubVisit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The same index maps to different codes depending on the purpose: 0 is FUNERAL
                // for Open House and CARPENTER for Contractor, 1 is PARTY or GAS. Indexes 2 and 3
                // exist only in the Contractor list.
                if(position==0){
                    if(purpose_position==4){
                        purposeOfVisit = "FUNERAL";
                    }
                    else {
                        purposeOfVisit = "CARPENTER";
                    }
                    edtPurposeOthers.setVisibility(View.GONE);
                }
                else if(position==1){
                    if(purpose_position==4){
                        purposeOfVisit = "PARTY";
                    }
                    else {
                        purposeOfVisit = "GAS";
                    }
                    edtPurposeOthers.setVisibility(View.GONE);
                }else if(position==2){
                    purposeOfVisit = "TUTOR";
                    edtPurposeOthers.setVisibility(View.GONE);
                }else if(position==3){
                    purposeOfVisit = "WIRINGMAN";
                    edtPurposeOthers.setVisibility(View.GONE);
                }else{
                    // Index 4, the Contractor "Other" entry, shows the free-text box, whose text
                    // attempt then sends as the purpose.
                    edtPurposeOthers.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, SubPurposeOfVisitSpinnerItem) {
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSubPurposeSubVisit.setAdapter(dataAdapter);
    }

    /**
     * Builds a new dialog for each id; unknown ids return null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                try{
                    Calendar c=Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog date= new DatePickerDialog(getActivity(), datePickerListener, year, month, day);
                    DatePicker dp=date.getDatePicker();
                    // The visit date can range from now to the same day twelve months ahead;
                    // month+12 relies on Calendar's default lenient rollover, so month index 2
                    // becomes 14 and rolls into the next year.
                    dp.setMinDate(c.getTimeInMillis());

                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.set(year,month+12,day);
                    dp.setMaxDate(calendar2.getTimeInMillis());
                    return date;
                }
                catch (Exception e){
                    // Inside the catch the try block's locals are out of scope, so this fallback
                    // opens at the fields year, month and day, which are set by the departure date
                    // listener.
                    return new DatePickerDialog(getActivity(), datePickerListener, year, month, day);
                }

            case TIME_DIALOG_ID:
                // Both time dialogs open at the shared hour and minute fields, which hold the
                // converted 12-hour value; after picking 14:05, the next dialog opens at hour 2.
                return new TimePickerDialog(getActivity(), timePickerListener, hour, minute, false);

            case DATE_DEPART_ID:
                try{
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.add(Calendar.YEAR, cyear);
                    calendar1.add(Calendar.MONTH, cmonth);
                    calendar1.add(Calendar.DAY_OF_MONTH, cday);
                    // set overrides the year, month and day that the add calls changed, leaving
                    // only the current time of day; the minimum is therefore the picked visit
                    // date.
                    calendar1.set(cyear,cmonth,cday);

                    DatePickerDialog date = new DatePickerDialog(getActivity(), dateDepartPickerListener, cyear, cmonth,cday);
                    DatePicker dp=date.getDatePicker();

                    dp.setMinDate(calendar1.getTimeInMillis());

                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.add(Calendar.YEAR, cyear);
                    calendar2.add(Calendar.MONTH, cmonth);
                    calendar2.add(Calendar.DAY_OF_MONTH, cday);
                    // The maximum is three months after the visit date; with lenient rollover,
                    // month index 10 plus 3 gives 13, which becomes index 1 of the next year.
                    calendar2.set(cyear,cmonth+3,cday);

                    dp.setMaxDate(calendar2.getTimeInMillis());
                    return date;
                }
                catch (Exception e){
                    return new DatePickerDialog(getActivity(), dateDepartPickerListener, cyear, cmonth,cday);
                }

            case TIME_DEPART_ID:
                return new TimePickerDialog(getActivity(), timeDepartPickerListener, hour, minute, false);
        }
        return null;
    }

    /**
     * Stores the visit date in cyear, cmonth and cday for the departure range and writes it as
     * day-month-year text; the month text from CommonString.setMonth must match the "MMM" part of
     * the patterns attempt parses with.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
            cyear = selectedYear;
            cmonth = selectedMonth;
            cday = selectedDay;
            Month = CommonString.setMonth(cmonth + 1);
            // The text ends with a space; the send task trims the date before sending.
            edtVisitDate.setText(new StringBuilder().append(pad(cday)).append("-").append(Month).append("-").append(pad(cyear)).append(" "));
        }
    };

    /**
     * Converts the picker's 24-hour value for display: 14:05 shows "02:05 PM", 12:30 shows "12:30
     * PM" and 9:07 shows "09:07 AM". The converted hour is stored back into the shared hour field.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;
            String zone;
            if (hour > 12) {
                hour = hour - 12;
                zone = " PM";
            } else if (hour == 12) {
                hour = 12;
                zone = " PM";
            } else {
                zone = " AM";
            }
            edtVisitTime.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(minute)).append(zone));
        }
    };

    /**
     * Same as the visit date listener, but it writes year, month and day and the departure date
     * box.
     */
    private DatePickerDialog.OnDateSetListener dateDepartPickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            Month = CommonString.setMonth(month + 1);
            edtDepartureDate.setText(new StringBuilder().append(pad(day)).append("-").append(Month).append("-").append(pad(year)).append(" "));
        }
    };

    /**
     * Same conversion as the visit time listener, writing the departure time box and the shared
     * hour and minute.
     */
    private TimePickerDialog.OnTimeSetListener timeDepartPickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;
            String zone;
            if (hour > 12) {
                hour = hour - 12;
                zone = " PM";
            } else if (hour == 12) {
                hour = 12;
                zone = " PM";
            } else {
                zone = " AM";
            }
            edtDepartureTime.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(minute)).append(zone));
        }
    };

    /**
     * Zero-pads values below 10 to two digits, for example 7 gives "07"; values of 10 or more are
     * returned unchanged.
     */
    private static String pad(int c) {
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    /**
     * Turns "hh:mm a" text into "HH:mm:ss", for example "09:07 PM" gives "21:07:00".
     */
    public static String ChangeTimeToDB(String time){
        String str = null;
        String inputPattern = "hh:mm a";
        String outputPattern = "HH:mm:ss";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        try {
            if(time != "null") {
                Date date = inputFormat.parse(time);
                str = outputFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns null when the text does not parse, and attempt stores that null as the time to
        // send.
        return str;
    }

    /**
     * Shortens sLink in the background behind a non-cancelable progress dialog, then builds the
     * invitation message and opens the share flow.
     */
    private class URLShort extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog pDialog;
        String ShortUrl;
        String longUrl;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected JSONObject doInBackground(String... args) {
            URLShortener jParser = new URLShortener();
            // Runs the network call off the UI thread; a null result leads onPostExecute to just
            // close the progress dialog.
            JSONObject json  = jParser.getJSONFromUrl(CommonUtilities.SHORTEN_URL_API, sLink);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            pDialog.dismiss();
            try {
                if (json != null) {
                    // The reply's "id" value is taken as the short URL.
                    ShortUrl = json.getString("id");
                    pDialog.dismiss();
                    // By this point attempt has already converted visit_date to "yyyy-MM-dd" and
                    // visit_time to "HH:mm:ss", so the message shows those forms.
                    ShortUrl = "Hi there! You are cordially invited to my house on " + visit_date + " at "+ visit_time +"." +" " +
                        "Please register with us before your visit by clicking the URL below, you will be provided" +
                        " with a QR code in this message for easy access. \n"+ ShortUrl + "\n See you soon!";
                    shareTextUrl(ShortUrl);
                } else {
                    pDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one invitation to the web service on a background thread, stores the tracking number
     * and visitor token from the reply, then shows the sent dialog or a no-result alert.
     */
    private class sendInvitationToVisitor extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String sToken;
        private final String sCompanyId;
        private final String sHostId;
        private final String sVisitorName1;
        private final String sVisitorName2;
        private final String sVisitorName3;
        private final String sVisitorName4;
        private final String sVisitorName5;
        private final String sVisitorEmail1;
        private final String sVisitorEmail2;
        private final String sVisitorEmail3;
        private final String sVisitorEmail4;
        private final String sVisitorEmail5;
        private final String sVisitDate;
        private final String sVisitTime;
        private final String sVisitType;
        private final String sVisitPurpose;
        private final String sDepartDate;
        private final String sDepartTime;

        /**
         * The argument order pairs each name with its email, while the fields group the five names
         * apart from the five emails.
         */
        sendInvitationToVisitor(String mAction, String token, String companyid, String userid, String visitorname1, String visitoremail1, String visitorname2,  String visitoremail2, String visitorname3, String visitoremail3, String visitorname4, String visitoremail4, String visitorname5, String visitoremail5,
                                String visitdate, String visittime, String visittype, String visitpurpose, String departdate, String departtime) {
            sAction = mAction;
            sToken = token;
            sCompanyId = companyid;
            sHostId = userid;
            sVisitorName1 = visitorname1;
            sVisitorName2 = visitorname2;
            sVisitorName3 = visitorname3;
            sVisitorName4 = visitorname4;
            sVisitorName5 = visitorname5;
            sVisitorEmail1 = visitoremail1;
            sVisitorEmail2 = visitoremail2;
            sVisitorEmail3 = visitoremail3;
            sVisitorEmail4 = visitoremail4;
            sVisitorEmail5 = visitoremail5;
            sVisitDate = visitdate;
            sVisitTime = visittime;
            sVisitType = visittype;
            sVisitPurpose = visitpurpose;
            sDepartDate = departdate;
            sDepartTime = departtime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress shown here is closed in onPostExecute whether the send succeeded or
            // not.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Keys are the form field names the web service reads; the same keys are written on
            // every send.
            parameters.put("sAction", sAction);
            parameters.put("sToken", sToken);
            parameters.put("iCompanyId", sCompanyId);
            parameters.put("iHostId", sHostId);
            parameters.put("sVisitorName1",sVisitorName1);
            parameters.put("sVisitorName2",sVisitorName2);
            parameters.put("sVisitorName3",sVisitorName3);
            parameters.put("sVisitorName4",sVisitorName4);
            parameters.put("sVisitorName5",sVisitorName5);
            parameters.put("sVisitorEmail1",sVisitorEmail1);
            parameters.put("sVisitorEmail2",sVisitorEmail2);
            parameters.put("sVisitorEmail3",sVisitorEmail3);
            parameters.put("sVisitorEmail4",sVisitorEmail4);
            parameters.put("sVisitorEmail5",sVisitorEmail5);
            // trim drops the trailing space the date listeners add, in case the date was sent
            // without being reformatted.
            parameters.put("sVisitDate",sVisitDate.trim());
            parameters.put("sVisitTime",sVisitTime);
            parameters.put("sVisitType",sVisitType);
            parameters.put("sVisitPurpose",sVisitPurpose);
            parameters.put("sDepartDate",sDepartDate.trim());
            parameters.put("sDepartTime",sDepartTime);

            // invokeWS runs synchronously here, on the task's background thread.
            result = ws.invokeWS(parameters);
            // parseBoolean yields true only for the text "true" in any letter case; any other
            // value counts as failure.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(status));
            if (status) {
                try {
                    // Only the first element of the returned data array is read; if parsing fails,
                    // status stays true, so the sent dialog still opens with the previous tracking
                    // number and token.
                    data = new JSONArray(result.get("data").toString());
                    JSONObject visitor = data.getJSONObject(0);
                    trackno = visitor.getString("TrackingNo");
                    visitor_token = visitor.getString("VisitorToken");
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
            CommonUtilities.dismissProgress();
            // Runs on the UI thread, so it can show the dialogs that a background thread cannot.
            if (status) {
                InvitationSentDialog();
            } else {
                CommonUtilities.showAlertDialog(getActivity(),  getActivity().getResources().getString(R.string.txt_no_result),false);
            }
        }
    }
}

/*
 * Collects the second step of a visitor pre-registration: visit type, check-in type, purpose and
 * sub-purpose, vehicle details, and either a visit date and time or a weekly schedule. On submit
 * it validates these and passes them, along with the unit and resident details it received, in a
 * Bundle to PreRegistration3Fragment. onCreate reads those details from its arguments and starts
 * GetDynamicForm, which loads company settings that decide whether the vehicle type and vehicle
 * number rows are shown. Spinner, radio and checkbox listeners set string codes in fields and show
 * or hide sections; attempt then uses section visibility to decide which inputs are required. The
 * picker dialogs share the year, month, day, hour and minute fields. A user who is not logged in
 * can sign in through a dialog that runs LoginTask and then restarts into a home activity chosen
 * by user type.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.DrawerNew.CommitteHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityAdminHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.VisitorMemberHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.activity.ForgotPasswordActivity;
import com.ralnedex.vms.i_neighbour.utils.AlertDialogManager;
import com.ralnedex.vms.i_neighbour.utils.CommonString;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second page of the pre-registration flow. All state lives in instance fields written by view
 * listeners and the two AsyncTask inner classes, and read back by attempt when the user presses
 * Next.
 */
public class PreRegistration2Fragment extends Fragment {

    /**
     * Log tag shared by the error and debug output of attempt, the Next button handler and
     * GetDynamicForm.
     */
    private final static String TAG = "Pre-RegistrationForm";

    private LinearLayout linearVehicleGroup, linearSubPurpose, linearVisitationSchedule, linearDepartureDateTime;
    private LinearLayout linearVisitDateTime, linearVehicleType, linearVehicleNo, linearSignIn;
    private Spinner spinVisitType, spinCheckiInType, spinPurposeOfVisit, spinSubPurposeSubVisit, spinVehicleType;
    private RadioGroup rdbCheckInBy;
    /**
     * Request codes passed to onCreateDialog. Each one selects which picker is built and which
     * listener receives the result, so a new picker needs both a code here and a case there.
     */
    static final int DATE_DIALOG_ID = 1;
    static final int TIME_DIALOG_ID = 2;
    static final int TIME_SUNDAY_ID = 3;
    static final int TIME_MONDAY_ID = 4;
    static final int TIME_TUESDAY_ID = 5;
    static final int TIME_WEDNESDAY_ID = 6;
    static final int TIME_THURSDAY_ID = 7;
    static final int TIME_FRIDAY_ID = 8;
    static final int TIME_SATURDAY_ID = 9;
    static final int DATE_END_ID = 10;
    static final int DATE_DEPART_ID = 11;
    static final int TIME_DEPART_ID = 12;
    static final int DATE_START_ID = 13;
    /**
     * Values collected for the next page. visitType holds ONE, MULTIPLE or REGULAR, checkInType
     * INDIVIDUAL or GROUP, and withVehicle Y or N; each is set by a listener and copied into the
     * Bundle by attempt.
     */
    private String vehicleNo, Month, visitType, otherPurpose, purposeOfVisit, withVehicle, vehicleType, checkInType, visit_date, visit_time, departure_date, departure_time;
    private SessionManager session;
    /**
     * Action name that GetDynamicForm sends as sAction to load the company's form settings.
     */
    private String mActionGetDynamic = "getCompanySetting";
    JSONArray data;
    /**
     * Spinner labels. Listeners map the selected position to a code, so the order of entries in
     * each array must match the position checks in its listener.
     */
    private String[] visitTypeSpinnerItem = null, checkInTypeSpinnerItem = null, purposeOfVisitSpinnerItem = null, SubPurposeOfVisitSpinnerItem = null, vehicleTypeSpinnerItem = null;
    private RadioButton radioVehicle, radioWalkIn;
    private EditText edtVisitDate, edtVisitTime, edtDepartureDate, edtDepartureTime, edtStartDate, edtEndDate;
    private Button btnCancel, btnNext, btnSignIn;
    /**
     * Calendar-style date parts, with months zero-based. year/month/day are written by the
     * end-date and departure-date listeners and give the end picker its starting date;
     * cyear/cmonth/cday hold the chosen visit date and set the departure picker's bounds; start_*
     * hold the schedule start and set the end picker's bounds.
     */
    private int year, month, day, hour, minute, second, cyear, cmonth, cday, start_year, start_month, start_day;
    HashMap<String, Object> result;
    /**
     * One request object shared by GetDynamicForm and LoginTask. Each put replaces a key of the
     * same name, and since the object is never cleared, keys added by one request remain when the
     * other runs.
     */
    RequestParams parameters = new RequestParams();
    private ImageButton imgNavigateBack;
    private TextView tvSunday, tvMonday, tvTuesday, tvWednesday, tvThursday, tvFriday, tvSaturday;
    private EditText edtPurposeOthers, edtVehicleNo;
    /**
     * Filled from the login response by LoginTask and handed to SessionManager.createLoginSession
     * on success.
     */
    private String token, userid = "", companyid, companytype, usertype, username;
    private String condoid, companyname, companylogo, userphoto, language;
    private String setting_photo, setting_vehicletype, setting_vehicleno;
    /**
     * Home activity to open after login. LoginTask sets it only for the user types its switch
     * recognises; otherwise it stays null.
     */
    private Intent intObj = null;
    private String unit_id, unit_no, unit_block, unit_level, unit_street, visit_company_id, visit_company_name, resident_id, resident_name, resident_email, error;
    /**
     * Back stack depth captured when the view is built. Zero means this form is the root, which
     * hides the back arrow and changes what Cancel does.
     */
    private int countBackstate;
    /**
     * Success flag shared by both AsyncTasks. Each doInBackground writes it from the response, and
     * GetDynamicForm.onPostExecute reads it.
     */
    Boolean status;
    /**
     * Weekly schedule values for REGULAR visits. Day flags are Y or N; times hold the HH:mm:ss
     * text of the matching day label. checkRegularDay refreshes them before each submit.
     */
    private String sunday = "N", monday = "N", tuesday = "N", wednesday = "N", thursday = "N", friday = "N", saturday = "N", start_date, end_date, sundayTime = "", mondayTime = "", tuesdayTime = "", wednesdayTime = "", thursdayTime = "", fridayTime = "", saturdayTime = "";
    private CheckBox chkSunday, chkMonday, chkTuesday, chkWednesday, chkThursday, chkFriday, chkSaturday;
    private Boolean IsLoggedIn = false;
    /**
     * Set to false by attempt when the chosen visit date and time lie before the current time. A
     * false value blocks navigation even when every field is valid.
     */
    private boolean TIMEALLOWED = true;
    /**
     * Preferences file remembering the last login email for the sign-in dialog.
     */
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    private AlertDialog LoginAlertDialog;

    public PreRegistration2Fragment() {

    }

    /**
     * Reads the visited unit and resident from the arguments and starts loading the company
     * settings. The fragment must be created with an arguments Bundle, since a null one throws
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session state is read once here. A login made later through the dialog replaces the
        // activity instead of updating this flag.
        session = new SessionManager(getActivity());
        if(session.isLoggedIn()){
            IsLoggedIn = true;
        }
        Bundle bundle = this.getArguments();
        visit_company_id = bundle.getString("VISIT_COMPANY_ID");
        visit_company_name = bundle.getString("VISIT_COMPANY_NAME");
        resident_id = bundle.getString("VISIT_PERSON_ID");
        resident_name = bundle.getString("VISIT_PERSON_NAME");
        resident_email = bundle.getString("VISIT_PERSON_EMAIL");
        unit_id = bundle.getString("VISIT_UNIT_ID");
        unit_no = bundle.getString("VISIT_UNIT_NO");
        unit_block = bundle.getString("VISIT_BLOCK");
        unit_level = bundle.getString("VISIT_LEVEL");
        unit_street = bundle.getString("VISIT_STREET");
        // The settings request is sent only when a network is available and the host answers. The
        // stoprunning flag is reset after the task is launched.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetDynamicForm(mActionGetDynamic, visit_company_id).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            // No network at all. The settings stay null, so the vehicle rows keep their layout
            // default visibility.
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), message, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The action bar is hidden while this form is shown; the Cancel handler shows it again.
        View mainView = inflater.inflate(R.layout.fragment_pre_registration2, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // findById must run first, because setOnClick attaches listeners to the fields it assigns.
        findById(mainView);
        setOnClick();

        return mainView;
    }

    /**
     * Binds every view, then sets default dates, spinner contents and the initial vehicle state. A
     * Spinner reports its initial selection after layout, so visitType and the visibility of the
     * date and schedule sections get their first values through the listeners installed here.
     */
    public void findById(View rootView) {

        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);
        btnNext = (Button) rootView.findViewById(R.id.btn_next);
        btnSignIn = (Button) rootView.findViewById(R.id.btn_sign_in);
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        spinVisitType = (Spinner) rootView.findViewById(R.id.spin_visit_type);
        spinCheckiInType = (Spinner) rootView.findViewById(R.id.spin_check_in_type);
        spinPurposeOfVisit = (Spinner) rootView.findViewById(R.id.spin_purpose_of_visit);
        spinSubPurposeSubVisit = (Spinner) rootView.findViewById(R.id.spin_sub_purpose_of_visit);
        edtPurposeOthers = (EditText) rootView.findViewById(R.id.edt_other_sub_purpose);
        edtVehicleNo = (EditText) rootView.findViewById(R.id.edt_vehicle_no);
        spinVehicleType = (Spinner) rootView.findViewById(R.id.spin_vehicle_type);
        rdbCheckInBy = (RadioGroup) rootView.findViewById(R.id.radioGrp_check_in_by);
        radioVehicle = (RadioButton) rootView.findViewById(R.id.radio_vehicle);
        radioWalkIn = (RadioButton) rootView.findViewById(R.id.radio_walk_in);
        linearVehicleGroup = (LinearLayout) rootView.findViewById(R.id.linear_vehicle_group);
        linearSubPurpose = (LinearLayout) rootView.findViewById(R.id.linear_sub_purpose);
        linearVisitationSchedule = (LinearLayout) rootView.findViewById(R.id.linear_regular_visit);
        linearDepartureDateTime = (LinearLayout) rootView.findViewById(R.id.linear_departure_date_time);
        linearVisitDateTime = (LinearLayout) rootView.findViewById(R.id.linear_visit_date_time);
        linearVehicleType = (LinearLayout) rootView.findViewById(R.id.linear_vehicle_type);
        linearVehicleNo = (LinearLayout) rootView.findViewById(R.id.linear_vehicle_no);
        linearSignIn = (LinearLayout) rootView.findViewById(R.id.linear_sign_in);
        edtVisitDate = (EditText) rootView.findViewById(R.id.edt_visit_date);
        edtVisitTime = (EditText) rootView.findViewById(R.id.edt_visit_time);
        edtDepartureDate = (EditText) rootView.findViewById(R.id.edt_departure_date);
        edtDepartureTime = (EditText) rootView.findViewById(R.id.edt_departure_time);
        edtStartDate = (EditText) rootView.findViewById(R.id.edt_start_date);
        edtEndDate = (EditText) rootView.findViewById(R.id.edt_end_date);
        chkSunday = (CheckBox) rootView.findViewById(R.id.chkSunday);
        chkMonday = (CheckBox) rootView.findViewById(R.id.chkMonday);
        chkTuesday = (CheckBox) rootView.findViewById(R.id.chkTuesday);
        chkWednesday = (CheckBox) rootView.findViewById(R.id.chkWednesday);
        chkThursday = (CheckBox) rootView.findViewById(R.id.chkThursday);
        chkFriday = (CheckBox) rootView.findViewById(R.id.chkFriday);
        chkSaturday = (CheckBox) rootView.findViewById(R.id.chkSaturday);
        tvSunday = (TextView) rootView.findViewById(R.id.tvSunday);
        tvMonday = (TextView) rootView.findViewById(R.id.tvMonday);
        tvTuesday = (TextView) rootView.findViewById(R.id.tvTuesday);
        tvWednesday = (TextView) rootView.findViewById(R.id.tvWednesday);
        tvThursday = (TextView) rootView.findViewById(R.id.tvThursday);
        tvFriday = (TextView) rootView.findViewById(R.id.tvFriday);
        tvSaturday = (TextView) rootView.findViewById(R.id.tvSaturday);

        // Upper-cases vehicle numbers as they are typed, so the value read in attempt is already
        // in capitals.
        edtVehicleNo.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // Default dates and times are written before the spinners are set up, so each section has
        // text before it becomes visible.
        setDateTimeOnView();
        setSpinVisitType(); // ONE TIME , MULTIPLE IN -OUT , RECURRING

        setSpinCheckiInType(); // INDIVIDUAL , GROUP

        setSpinPurposeOfVisit(); // CONTRACTOR , FAMILY , FRIEND, OPEN HOUSE , OTHER

        setSpinVehicleType(); // MOTORCYCLE, CAR, VAN, LORRY

        // Reads which radio button the layout checks by default, so withVehicle and the vehicle
        // group match it before the user touches the group.
        setRadioButtonCheckInBy();

        // Logged-in users need no sign-in prompt.
        if (IsLoggedIn){
             linearSignIn.setVisibility(View.GONE);
        }

        // With nothing on the back stack there is no earlier screen to pop to, so the back arrow
        // is hidden.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        countBackstate = fm.getBackStackEntryCount();
        if(countBackstate == 0){
            imgNavigateBack.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches every click handler. Date and time fields open pickers through onCreateDialog, and
     * weekday checkboxes show or hide their time labels.
     */
    public void setOnClick() {

        // Cancel leaves the whole flow. As root, it clears the back stack and swaps in a new
        // search screen; otherwise it pops back to and including the entry named
        // SearchVisitNeighbourhood, removing every form page above it.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();

                if (countBackstate == 0) {
                    Fragment fragment = new SearchNeighbourhoodFragment();
                    clearBackStack();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack(
                            "SearchVisitNeighbourhood", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        // attempt does the validation and navigation. Any exception thrown there is only logged,
        // so the user stays on the form with no message.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    attempt("Submit");
                } catch (Exception exp) {
                    Log.e(TAG, "Error :" + exp);
                }
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });

        // Pops only the top entry, returning to the previous page of the flow.
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        edtVisitTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_DIALOG_ID).show();
            }
        });

        // Picking a visit date enables the departure date, whose picker bounds come from the visit
        // date that datePickerListener stores.
        edtVisitDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(DATE_DIALOG_ID).show();

                edtDepartureDate.setEnabled(true);
                edtDepartureDate.setClickable(true);
            }
        });

        edtDepartureDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(DATE_DEPART_ID).show();
            }
        });

        edtDepartureTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_DEPART_ID).show();
            }
        });

        // The end date is enabled once a start date is being chosen, since the end picker's range
        // is built from start_*.
        edtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(DATE_START_ID).show();
                edtEndDate.setEnabled(true);
                edtEndDate.setClickable(true);
            }
        });

        edtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(DATE_END_ID).show();
            }
        });

        // Each weekday label opens a 24-hour picker that writes HH:mm:ss text back into that
        // label.
        tvSunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_SUNDAY_ID).show();
            }
        });

        tvMonday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_MONDAY_ID).show();
            }
        });

        tvTuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_TUESDAY_ID).show();
            }
        });

        tvWednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_WEDNESDAY_ID).show();
            }
        });

        tvThursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_THURSDAY_ID).show();
            }
        });

        tvFriday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_FRIDAY_ID).show();
            }
        });

        tvSaturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateDialog(TIME_SATURDAY_ID).show();
            }
        });

        // A checked day shows its time label. checkRegularDay reads the label text only for
        // checked days.
        chkSunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    tvSunday.setVisibility(View.VISIBLE);
                } else {
                    tvSunday.setVisibility(View.GONE);
                }
            }
        });

        chkMonday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    tvMonday.setVisibility(View.VISIBLE);
                } else {
                    tvMonday.setVisibility(View.GONE);
                }
            }
        });

        chkTuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    tvTuesday.setVisibility(View.VISIBLE);
                } else {
                    tvTuesday.setVisibility(View.GONE);
                }
            }
        });

        chkWednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    tvWednesday.setVisibility(View.VISIBLE);
                } else {
                    tvWednesday.setVisibility(View.GONE);
                }
            }
        });

        chkThursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    tvThursday.setVisibility(View.VISIBLE);
                } else {
                    tvThursday.setVisibility(View.GONE);
                }
            }
        });

        chkFriday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    tvFriday.setVisibility(View.VISIBLE);
                } else {
                    tvFriday.setVisibility(View.GONE);
                }
            }
        });

        chkSaturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked) {
                    tvSaturday.setVisibility(View.VISIBLE);
                } else {
                    tvSaturday.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Validates the visible parts of the form and, if valid, opens PreRegistration3Fragment. Only
     * the "Submit" type is handled. cancel marks a text-field error shown with setError; sp_cancel
     * marks a spinner or schedule error shown as a toast. Each failing check overwrites focusView,
     * so focus goes to the last failure in the order below.
     */
    public void attempt(String type) {
        if (type.equals("Submit")) {
            boolean cancel = false;
            boolean sp_cancel = false;
            View focusView = null;

            // Reset errors.
            edtPurposeOthers.setError(null);
            edtVehicleNo.setError(null);
            edtStartDate.setError(null);
            edtEndDate.setError(null);

            // Position 0 is the "Select Type" placeholder, so it counts as no choice. MULTIPLE and
            // REGULAR visits force position 1, so only one-time visits can fail here.
            int choosen_checkin_type = spinCheckiInType.getSelectedItemPosition();
            if (choosen_checkin_type == 0) {
                focusView = spinCheckiInType;
                sp_cancel = true;
            }

            // Same placeholder rule for the purpose spinner.
            int choosen_purpose = spinPurposeOfVisit.getSelectedItemPosition();
            if (choosen_purpose == 0) {
                focusView = spinPurposeOfVisit;
                sp_cancel = true;
            }

            // Vehicle number is required only when the vehicle group is shown
            if (linearVehicleGroup.getVisibility() == View.VISIBLE) {

                // The vehicle number is read only while its field is visible; otherwise vehicleNo
                // keeps its previous value.
                if (edtVehicleNo.getVisibility() == View.VISIBLE) {
                    vehicleNo = edtVehicleNo.getText().toString();
                    if (TextUtils.isEmpty(vehicleNo)) {
                        edtVehicleNo.setError(getString(R.string.error_field_required));
                        focusView = edtVehicleNo;
                        cancel = true;
                    }
                }
            } else {
                // Walk-in visits send an empty vehicle type.
                vehicleType = "";
            }

            // The free-text box is visible for purpose Other or sub-purpose Other, and in that
            // case its text replaces any code already stored in purposeOfVisit.
            if (edtPurposeOthers.getVisibility() == View.VISIBLE) {
                otherPurpose = edtPurposeOthers.getText().toString();
                purposeOfVisit = otherPurpose;
                if (TextUtils.isEmpty(otherPurpose)) {
                    edtPurposeOthers.setError(getString(R.string.error_field_required));
                    focusView = edtPurposeOthers;
                    cancel = true;
                }
            }

            // Regular visits skip the past-time check below, so TIMEALLOWED is reset to true here
            // in case an earlier submit set it false.
            if (linearVisitationSchedule.getVisibility() == View.VISIBLE) {
                TIMEALLOWED = true;
                checkRegularDay();

                // Converts the dd-MMM-yyyy field text to yyyy-MM-dd. An unparsable or empty field
                // gives null, which TextUtils.isEmpty treats as empty, so that field is flagged as
                // required.
                start_date = edtStartDate.getText().toString();
                start_date = ChangeDateFormat(start_date);
                if (TextUtils.isEmpty(start_date)) {
                    edtStartDate.setError(getString(R.string.error_field_required));
                    focusView = edtStartDate;
                    cancel = true;
                }

                end_date = edtEndDate.getText().toString();
                end_date = ChangeDateFormat(end_date);
                if (TextUtils.isEmpty(end_date)) {
                    edtEndDate.setError(getString(R.string.error_field_required));
                    focusView = edtEndDate;
                    cancel = true;
                }

                // A schedule needs at least one weekday ticked.
                if ((!chkMonday.isChecked()) && (!chkTuesday.isChecked()) && (!chkWednesday.isChecked()) && (!chkThursday.isChecked())
                        && (!chkFriday.isChecked()) && (!chkSaturday.isChecked()) && (!chkSunday.isChecked())) {
                    focusView = linearVisitationSchedule;
                    sp_cancel = true;
                }
            }

            // For ONE and MULTIPLE visits, the chosen date and time are compared with the current
            // time, using one pattern for both so they compare at second precision.
            if (linearVisitDateTime.getVisibility() == View.VISIBLE) {
                visit_date = edtVisitDate.getText().toString();
                visit_time = edtVisitTime.getText().toString();

                // Today is formatted and parsed back with the same pattern, so both Date objects
                // are built the same way.
                SimpleDateFormat sdfc = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
                String todayDate = sdfc.format(Calendar.getInstance().getTime());
                String getDate;
                Date strTodayDate = null;
                Date strCheckDate = null;

                try {
                    getDate = visit_date + " " + visit_time;

                    strTodayDate = sdfc.parse(todayDate);
                    strCheckDate = sdfc.parse(getDate);
                } catch (ParseException e) {
                    // The first parse can fail when the locale writes its AM/PM markers as a.m.
                    // and p.m. The time text is rewritten to that spelling and parsed again, and
                    // visit_time keeps the rewritten form for ChangeTimeToDB.
                    try{
                        if(visit_time.contains("PM")){
                            visit_time = visit_time.replace("PM","p.m.");
                        }
                        if(visit_time.contains("AM")){
                            visit_time = visit_time.replace("AM","a.m.");
                        }

                        getDate = visit_date + " " + visit_time;

                        strTodayDate = sdfc.parse(todayDate);
                        strCheckDate = sdfc.parse(getDate);
                    }catch (ParseException exp){
                        exp.printStackTrace();
                    }
                }

                // A null Date means neither attempt parsed, which is shown as a missing time.
                // before/after is strict, so a time equal to now still counts as allowed.
                if (strTodayDate == null || strCheckDate == null) {
                    edtVisitTime.setError(getString(R.string.error_field_required));
                    focusView = edtVisitTime;
                    cancel = true;
                } else if (strTodayDate.after(strCheckDate)) {
                    // Date is passed
                    TIMEALLOWED = false;
                } else {
                    TIMEALLOWED = true;
                }

                // Stored in 24-hour form for the next page; for example, 02:30:00 PM becomes
                // 14:30:00. An unparsable time gives null.
                visit_time = ChangeTimeToDB(visit_time);
            }

            // Only MULTIPLE visits show departure fields. The time is converted to 24-hour form,
            // but the date keeps the dd-MMM-yyyy text from the field.
            if (linearDepartureDateTime.getVisibility() == View.VISIBLE) {
                departure_date = edtDepartureDate.getText().toString();
                departure_time = edtDepartureTime.getText().toString();

                departure_time = ChangeTimeToDB(departure_time);
            }

            // Check for a valid fields.
            if (cancel || sp_cancel) {
                if (cancel) {
                    focusView.requestFocus();// there was an error
                } else if (sp_cancel) {
                    focusView.requestFocusFromTouch();
                    String message = getActivity().getResources().getString(R.string.error_field_required);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show(); // there was an error
                }
            } else {
                // The past-time check applies only after every field has passed validation.
                if (TIMEALLOWED){
                    Fragment fragment = new PreRegistration3Fragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // Re-sends the unit and resident details this page received, under the same
                    // keys, together with the values collected here.
                    Bundle argsUnit = new Bundle();
                    argsUnit.putString("VISIT_PERSON_ID", resident_id);
                    argsUnit.putString("VISIT_PERSON_NAME", resident_name);
                    argsUnit.putString("VISIT_PERSON_EMAIL", resident_email);
                    argsUnit.putString("VISIT_COMPANY_ID", visit_company_id);
                    argsUnit.putString("VISIT_COMPANY_NAME", visit_company_name);
                    argsUnit.putString("VISIT_UNIT_ID", unit_id);
                    argsUnit.putString("VISIT_UNIT_NO", unit_no);
                    argsUnit.putString("VISIT_BLOCK", unit_block);
                    argsUnit.putString("VISIT_LEVEL", unit_level);
                    argsUnit.putString("VISIT_STREET", unit_street);

                    argsUnit.putString("SETTING_PHOTO", setting_photo);
                    argsUnit.putString("VISIT_TYPE", visitType);
                    argsUnit.putString("CHECK_IN_TYPE", checkInType);
                    argsUnit.putString("PURPOSE_VISIT", purposeOfVisit);
                    argsUnit.putString("CHECK_IN_BY", withVehicle);
                    argsUnit.putString("VEHICLE_TYPE", vehicleType);
                    argsUnit.putString("VEHICLE_NO", vehicleNo);
                    argsUnit.putString("VISIT_DATE", visit_date);
                    argsUnit.putString("VISIT_TIME", visit_time);
                    argsUnit.putString("DEPARTURE_DATE", departure_date);
                    argsUnit.putString("DEPARTURE_TIME", departure_time);
                    // Schedule keys are added only for REGULAR visits. Other visit types send none
                    // of them.
                    if (visitType.equals("REGULAR")) {
                        argsUnit.putString("START_DATE", start_date);
                        argsUnit.putString("END_DATE", end_date);
                        argsUnit.putString("RECURRING_SUNDAY", sunday);
                        argsUnit.putString("RECURRING_MONDAY", monday);
                        argsUnit.putString("RECURRING_TUESDAY", tuesday);
                        argsUnit.putString("RECURRING_WEDNESDAY", wednesday);
                        argsUnit.putString("RECURRING_THURSDAY", thursday);
                        argsUnit.putString("RECURRING_FRIDAY", friday);
                        argsUnit.putString("RECURRING_SATURDAY", saturday);
                        argsUnit.putString("RECURRING_SUNDAY_TIME", sundayTime);
                        argsUnit.putString("RECURRING_MONDAY_TIME", mondayTime);
                        argsUnit.putString("RECURRING_TUESDAY_TIME", tuesdayTime);
                        argsUnit.putString("RECURRING_WEDNESDAY_TIME", wednesdayTime);
                        argsUnit.putString("RECURRING_THURSDAY_TIME", thursdayTime);
                        argsUnit.putString("RECURRING_FRIDAY_TIME", fridayTime);
                        argsUnit.putString("RECURRING_SATURDAY_TIME", saturdayTime);
                    }

                    fragment.setArguments(argsUnit);

                    // The next page is added on top and this one is hidden rather than replaced,
                    // so Back returns to this form with its inputs intact.
                    fragmentManager.beginTransaction().hide(this)
                            .addToBackStack("VisitorPreRegistration")
                            .add(R.id.frame_container, fragment).commit();
                }else{
                    Toast.makeText(getActivity(), "Request invalid. Time selected has passed.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the Y/N flags and time strings for the weekly schedule from the checkboxes and
     * labels. Flags are reset to N on every call, but times are not cleared, so an unchecked day
     * can keep an old time while its flag reads N.
     */
    public void checkRegularDay() {
        sunday = monday = tuesday = wednesday = thursday = friday = saturday = "N";
        if (chkSunday.isChecked()) {
            sunday = "Y";
            sundayTime = tvSunday.getText().toString();
            String getSundayDay = chkSunday.getText().toString();
        }
        if (chkMonday.isChecked()) {
            monday = "Y";
            mondayTime = tvMonday.getText().toString();
            String getMondayDay = chkMonday.getText().toString();
        }
        if (chkTuesday.isChecked()) {
            tuesday = "Y";
            tuesdayTime = tvTuesday.getText().toString();
            String getTuesdayDay = chkTuesday.getText().toString();
        }
        if (chkWednesday.isChecked()) {
            wednesday = "Y";
            wednesdayTime = tvWednesday.getText().toString();
            String getWednesdayDay = chkWednesday.getText().toString();
        }
        if (chkThursday.isChecked()) {
            thursday = "Y";
            thursdayTime = tvThursday.getText().toString();
            String getThursdayDay = chkThursday.getText().toString();
        }
        if (chkFriday.isChecked()) {
            friday = "Y";
            fridayTime = tvFriday.getText().toString();
            String getFridayDay = chkFriday.getText().toString();
        }
        if (chkSaturday.isChecked()) {
            saturday = "Y";
            saturdayTime = tvSaturday.getText().toString();
            String getSaturdayDay = chkSaturday.getText().toString();
        }
    }

    /**
     * Fills the visit type spinner. Its listener sets visitType and decides which date sections
     * attempt will check: a visit date and time for One Time, plus a departure for Multiple
     * In-Out, or only the weekly schedule for Recurring.
     */
    public void setSpinVisitType() {

        visitTypeSpinnerItem = new String[3];

        visitTypeSpinnerItem[0] = "One Time";
        visitTypeSpinnerItem[1] = "Multiple In-Out";
        visitTypeSpinnerItem[2] = "Recurring";

        spinVisitType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // One Time re-enables the check-in spinner but keeps whatever selection the other
                // types forced.
                if (position == 0) {
                    visitType = "ONE";

                    spinCheckiInType.setEnabled(true);

                    linearVisitationSchedule.setVisibility(View.GONE);// CHANGE VISIBILITY LINEARLAYOUT TO GONE
                    linearVisitDateTime.setVisibility(View.VISIBLE);// CHANGE VISIBILITY LINEARLAYOUT TO VISIBLE
                    linearDepartureDateTime.setVisibility(View.GONE);

                } else if (position == 1) {
                    // Multiple In-Out is fixed to Individual: selection 1 is set and the spinner
                    // is locked, which also satisfies attempt's check-in check.
                    visitType = "MULTIPLE";

                    spinCheckiInType.setSelection(1);
                    spinCheckiInType.setEnabled(false);

                    linearVisitationSchedule.setVisibility(View.GONE);// CHANGE VISIBILITY LINEARLAYOUT TO GONE
                    linearVisitDateTime.setVisibility(View.VISIBLE);// CHANGE VISIBILITY LINEARLAYOUT TO VISIBLE
                    linearDepartureDateTime.setVisibility(View.VISIBLE);

                } else if (position == 2) {
                    // Recurring uses the weekly schedule in place of a single visit date and time,
                    // and is also fixed to Individual.
                    visitType = "REGULAR";

                    spinCheckiInType.setSelection(1);
                    spinCheckiInType.setEnabled(false);

                    linearVisitationSchedule.setVisibility(View.VISIBLE);// CHANGE VISIBILITY LINEARLAYOUT TO VISIBLE
                    linearVisitDateTime.setVisibility(View.GONE);// CHANGE VISIBILITY LINEARLAYOUT TO GONE
                    linearDepartureDateTime.setVisibility(View.GONE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, visitTypeSpinnerItem) {
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinVisitType.setAdapter(dataAdapter);
    }

    /**
     * Fills the check-in spinner behind a placeholder at position 0. Selecting the placeholder
     * leaves checkInType at its previous value, which is why attempt checks the position and not
     * the field.
     */
    public void setSpinCheckiInType() {

        checkInTypeSpinnerItem = new String[3];

        checkInTypeSpinnerItem[0] = "Select Type";
        checkInTypeSpinnerItem[1] = "Individual";
        checkInTypeSpinnerItem[2] = "Group";

        spinCheckiInType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    checkInType = "INDIVIDUAL";
                } else if (position == 2) {
                    checkInType = "GROUP";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Keeps the placeholder out of the open drop-down list while it can still show in the
        // closed spinner. Position 0 gets a zero-height, GONE TextView. Other rows are inflated
        // with a null convertView, so that bare TextView is never reused as a visible row.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, checkInTypeSpinnerItem) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v = null;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCheckiInType.setAdapter(dataAdapter);
    }

    /**
     * Fills the purpose spinner. Family and Friend set purposeOfVisit directly. Contractor and
     * Open House leave it to the sub-purpose spinner, and Other shows the free-text box whose text
     * attempt uses.
     */
    public void setSpinPurposeOfVisit() {
        purposeOfVisitSpinnerItem = new String[6];

        purposeOfVisitSpinnerItem[0] = "Select Type";
        purposeOfVisitSpinnerItem[1] = "Contractor";
        purposeOfVisitSpinnerItem[2] = "Family";
        purposeOfVisitSpinnerItem[3] = "Friend";
        purposeOfVisitSpinnerItem[4] = "Open House";
        purposeOfVisitSpinnerItem[5] = "Other";

        spinPurposeOfVisit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {

                    edtPurposeOthers.setVisibility(View.GONE);

                } else if (position == 2) {
                    purposeOfVisit = "FAMILY";

                    edtPurposeOthers.setVisibility(View.GONE);

                } else if (position == 3) {
                    purposeOfVisit = "FRIEND";

                    edtPurposeOthers.setVisibility(View.GONE);

                } else if (position == 4) {

                    edtPurposeOthers.setVisibility(View.GONE);

                } else if (position == 5) {

                    edtPurposeOthers.setVisibility(View.VISIBLE);

                }

                // The sub-purpose list is rebuilt on every purpose change, including the
                // placeholder, which hides the sub-purpose row.
                setSpinSubPurposeOfVisit(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, purposeOfVisitSpinnerItem) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v = null;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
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
     * Rebuilds the sub-purpose spinner for the chosen purpose position: 4 gives Funeral and Party,
     * 1 gives the contractor trades, and anything else gives an empty list with the row INVISIBLE,
     * which keeps its space in the layout. A fresh listener captures the parent position.
     */
    public void setSpinSubPurposeOfVisit(final int purpose_position) {
        final int temp_position = purpose_position;
        if (temp_position == 4) {

            SubPurposeOfVisitSpinnerItem = new String[2];

            SubPurposeOfVisitSpinnerItem[0] = "Funeral";
            SubPurposeOfVisitSpinnerItem[1] = "Party";

            linearSubPurpose.setVisibility(View.VISIBLE);
        } else if (temp_position == 1) {

            SubPurposeOfVisitSpinnerItem = new String[5];

            SubPurposeOfVisitSpinnerItem[0] = "Carpenter";
            SubPurposeOfVisitSpinnerItem[1] = "Gas";
            SubPurposeOfVisitSpinnerItem[2] = "Tutor";
            SubPurposeOfVisitSpinnerItem[3] = "WiringMan";
            SubPurposeOfVisitSpinnerItem[4] = "Other";

            linearSubPurpose.setVisibility(View.VISIBLE);
        } else {

            SubPurposeOfVisitSpinnerItem = new String[0];

            linearSubPurpose.setVisibility(View.INVISIBLE);
        }

        spinSubPurposeSubVisit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the sub-purpose position to a code using the captured parent. For example,
                // Contractor (1) with Gas (1) gives GAS, and Open House (4) with Party (1) gives
                // PARTY. Positions 2 and 3 only exist in the contractor list.
                if (position == 0) {
                    if (temp_position == 4) {
                        purposeOfVisit = "FUNERAL";
                    } else {
                        purposeOfVisit = "CARPENTER";
                    }
                    edtPurposeOthers.setVisibility(View.GONE);

                } else if (position == 1) {
                    if (temp_position == 4) {
                        purposeOfVisit = "PARTY";
                    } else {
                        purposeOfVisit = "GAS";
                    }
                    edtPurposeOthers.setVisibility(View.GONE);

                } else if (position == 2) {
                    purposeOfVisit = "TUTOR";

                    edtPurposeOthers.setVisibility(View.GONE);

                } else if (position == 3) {
                    purposeOfVisit = "WIRINGMAN";

                    edtPurposeOthers.setVisibility(View.GONE);

                } else {


                    edtPurposeOthers.setVisibility(View.VISIBLE);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, SubPurposeOfVisitSpinnerItem) {
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSubPurposeSubVisit.setAdapter(dataAdapter);
    }

    /**
     * Fills the vehicle type spinner. There is no placeholder, so selecting any row sets
     * vehicleType to one of four codes.
     */
    public void setSpinVehicleType() {
        vehicleTypeSpinnerItem = new String[4];

        vehicleTypeSpinnerItem[0] = "Motorcycle";
        vehicleTypeSpinnerItem[1] = "Car";
        vehicleTypeSpinnerItem[2] = "Van";
        vehicleTypeSpinnerItem[3] = "Lorry";


        spinVehicleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    vehicleType = "MOTORCYCLE";
                } else if (position == 1) {
                    vehicleType = "CAR";
                } else if (position == 2) {
                    vehicleType = "VAN";
                } else if (position == 3) {
                    vehicleType = "LORRY";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, vehicleTypeSpinnerItem) {
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinVehicleType.setAdapter(dataAdapter);
    }

    /**
     * Syncs the vehicle group and withVehicle with whichever radio button is checked now, then
     * keeps them in sync on each change. If neither is checked, withVehicle stays null until the
     * user picks one.
     */
    public void setRadioButtonCheckInBy() {
        if (radioVehicle.isChecked()) {
            linearVehicleGroup.setVisibility(View.VISIBLE);
            withVehicle = "Y";
        } else if (radioWalkIn.isChecked()) {
            linearVehicleGroup.setVisibility(View.GONE);
            withVehicle = "N";
        }

        rdbCheckInBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Get the id of RadioButton selected
                switch (checkedId) {
                    // Showing the vehicle group is what makes attempt require a vehicle number.
                    case R.id.radio_vehicle:
                        // Checked RadioButton is "radioVehicle"
                        linearVehicleGroup.setVisibility(View.VISIBLE);
                        withVehicle = "Y";

                        break;
                    case R.id.radio_walk_in:
                        // Checked RadioButton is "radioWalkIn"
                        linearVehicleGroup.setVisibility(View.GONE);
                        withVehicle = "N";
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Popping the first entry inclusively removes it and every entry above it, which empties the
     * back stack.
     */
    private void clearBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Shows a non-cancellable sign-in dialog, prefilled from loginPrefs when saveLogin is set. A
     * valid submit stores the email and starts LoginTask, and LoginTask's success path replaces
     * the activity.
     */
    private void showLoginDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        final View promptsView = li.inflate(R.layout.dialog_login_form, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set dialog message
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        final Button btnLogin = (Button) promptsView.findViewById(R.id.btnLogin);
        final Button btnCancel = (Button) promptsView.findViewById(R.id.btn_cancel);
        final EditText login_txtemail = (EditText) promptsView.findViewById(R.id.txt_email);
        final EditText login_txtpassword = (EditText) promptsView.findViewById(R.id.txt_password);
        final Button btnForgot = (Button) promptsView.findViewById(R.id.btnForgot);

        loginPreferences = getActivity().getSharedPreferences("loginPrefs", getActivity().MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();

        Boolean saveLogin = loginPreferences.getBoolean("saveLogin", false);
        if (saveLogin == true) {
            login_txtemail.setText(loginPreferences.getString("username", ""));
            login_txtpassword.setText(loginPreferences.getString("password", ""));
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;

                // Reset errors.
                login_txtemail.setError(null);
                login_txtpassword.setError(null);

                String login_email = login_txtemail.getText().toString();
                String login_password = login_txtpassword.getText().toString();

                // The password is checked before the email, so when both are empty the email field
                // gets focus.
                if (TextUtils.isEmpty(login_password)) {
                    login_txtpassword.setError(getString(R.string.error_field_required));
                    focusView = login_txtpassword;
                    cancel = true;
                }

                if (TextUtils.isEmpty(login_email)) {
                    login_txtemail.setError(getString(R.string.error_field_required));
                    focusView = login_txtemail;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();// there was an error
                } else {
                    // storing the username; the password is not kept on the device

                    loginPrefsEditor.putBoolean("saveLogin", true);
                    loginPrefsEditor.putString("username", login_email);
                    loginPrefsEditor.remove("password");
                    loginPrefsEditor.commit();

                    if (CommonUtilities.isConnectionAvailable(getActivity())) {
                        if (CommonUtilities.pingHost()) {
                            // The dialog stays open while the task runs; on success the activity
                            // it belongs to is finished.
                            new PreRegistration2Fragment.LoginTask("Login", login_email, login_password).execute();
                            CommonUtilities.stoprunning = false;
                        } else {
                            CommonUtilities.dismissProgress();
                            String message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showAlertDialog(getActivity(), message, false);
                        }
                    } else {
                        String message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showAlertDialog(getActivity(), message, true);
                    }
                }

            }
        });

        // create alert dialog
        LoginAlertDialog = alertDialogBuilder.create();

        // The cancel listener is attached after show, which works because the buttons are views
        // inside the already-built layout.
        LoginAlertDialog.show();

        //Cancel Button Event
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginAlertDialog.dismiss();
            }
        });

        // Opens password recovery on top without closing the login dialog.
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });
    }



    /**
     * Returns a new picker for one of the request codes, initialised from the shared date and time
     * fields. Callers call show on the result, so only the listed codes may be passed; any other
     * returns null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Visit date picker: from today to the same day one year on.
            case DATE_DIALOG_ID:
                try {
                    // get the current date
                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), datePickerListener, year, month, day);

                    DatePicker dp = dialog.getDatePicker();
                    long minDate = c.getTimeInMillis();
                    dp.setMinDate(minDate); //Here we set the min date to the datepicker

                    Calendar calendar2 = Calendar.getInstance();
                    // Calendar is lenient, so a month past December rolls into the next year; for
                    // example, month index 2 plus 12 is 14, which lands on month index 2 of the
                    // following year.
                    calendar2.set(year, (month + 12), day);

                    long after1YearInMs = calendar2.getTimeInMillis();  //Here we set the max date to the datepicker
                    dp.setMaxDate(after1YearInMs);

                    return dialog;
                }catch(Exception e){
                    // If the bounded picker cannot be built, an unbounded one opens on the year,
                    // month and day fields.
                    return new DatePickerDialog(getActivity(), datePickerListener, year, month, day);
                }
            // Opens at whatever hour and minute the last picker stored, in 12-hour mode to match
            // the AM/PM text in the field.
            case TIME_DIALOG_ID:
                return new TimePickerDialog(getActivity(), timePickerListener, hour, minute, false);// set time as false for using 12 hours format
            // Weekday pickers use 24-hour mode because their labels hold HH:mm:ss text with no
            // AM/PM.
            case TIME_SUNDAY_ID:
                return new TimePickerDialog(getActivity(), timeSundayPickerListener, hour, minute, true);// set time as true for using 24 hours format
            case TIME_MONDAY_ID:
                return new TimePickerDialog(getActivity(), timeMondayPickerListener, hour, minute, true);// set time as true for using 24 hours format
            case TIME_TUESDAY_ID:
                return new TimePickerDialog(getActivity(), timeTuesdayPickerListener, hour, minute, true);// set time as true for using 24 hours format
            case TIME_WEDNESDAY_ID:
                return new TimePickerDialog(getActivity(), timeWednesdayPickerListener, hour, minute, true);// set time as true for using 24 hours format
            case TIME_THURSDAY_ID:
                return new TimePickerDialog(getActivity(), timeThursdayPickerListener, hour, minute, true);// set time as true for using 24 hours format
            case TIME_FRIDAY_ID:
                return new TimePickerDialog(getActivity(), timeFridayPickerListener, hour, minute, true);// set time as true for using 24 hours format
            case TIME_SATURDAY_ID:
                return new TimePickerDialog(getActivity(), timeSaturdayPickerListener, hour, minute, true);// set time as true for using 24 hours format
            // Start date picker: resets start_* to today and allows dates from today to one year
            // ahead, with the same month-overflow rule as the visit date.
            case DATE_START_ID:
                try {
                    // get the current date
                    Calendar c = Calendar.getInstance();
                    start_year = c.get(Calendar.YEAR);
                    start_month = c.get(Calendar.MONTH);
                    start_day = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateStartPickerListener, start_year, start_month, start_day);
                    DatePicker dp = dialog.getDatePicker();
                    long minDate = c.getTimeInMillis();
                    dp.setMinDate(minDate); //Here we set the min date to the datepicker

                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.add(Calendar.YEAR, start_year);
                    calendar2.add(Calendar.MONTH, start_month);
                    calendar2.add(Calendar.DATE, start_day);
                    calendar2.set(start_year, (start_month + 12), start_day);

                    long after1YearInMs = calendar2.getTimeInMillis();  //Here we set the max date to the datepicker
                    dp.setMaxDate(after1YearInMs);

                    return dialog;
                }catch(Exception e){
                    return new DatePickerDialog(getActivity(), dateStartPickerListener, start_year, start_month, start_day);
                }
            // End date picker: opens on year/month/day and is bounded by the schedule start, from
            // the start date to three months after it. For example, start month index 10 plus 3 is
            // 13, which rolls to month index 1 of the next year.
            case DATE_END_ID:
                try {
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateEndPickerListener, year, month, day);

                    DatePicker dp = dialog.getDatePicker();

                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, start_year);
                    calendar.add(Calendar.MONTH, start_month);
                    calendar.add(Calendar.DATE, start_day);
                    // The set call fixes the date parts, while the time of day comes from
                    // getInstance.
                    calendar.set(start_year, start_month, start_day);
                    long minDate = calendar.getTimeInMillis();

                    dp.setMinDate(minDate); //Here we set the min date to the datepicker

                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.add(Calendar.YEAR, start_year);
                    calendar2.add(Calendar.MONTH, start_month);
                    calendar2.add(Calendar.DATE, start_day);
                    calendar2.set(start_year, (start_month + 3), start_day);

                    long after1YearInMs = calendar2.getTimeInMillis();  //Here we set the max date to the datepicker
                    dp.setMaxDate(after1YearInMs);

                    return dialog;
                }catch(Exception e){
                    // If the bounded end picker cannot be built, the start fields are reset to
                    // today and the picker opens there, with today as its only bound.
                    try {
                        // fall back to the current date
                        Calendar c = Calendar.getInstance();
                        start_year = c.get(Calendar.YEAR);
                        start_month = c.get(Calendar.MONTH);
                        start_day = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateEndPickerListener, start_year, start_month, start_day);
                        DatePicker dp = dialog.getDatePicker();
                        dp.setMinDate(c.getTimeInMillis());

                        return dialog;
                    } catch (Exception e1) {
                        return new DatePickerDialog(getActivity(), dateEndPickerListener, start_year, start_month, start_day);
                    }
                }
            // Departure picker: bounded from the visit date held in cyear/cmonth/cday to three
            // months after it, so a departure cannot be earlier than the visit.
            case DATE_DEPART_ID:
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, cyear);
                    calendar.add(Calendar.MONTH, cmonth);
                    calendar.add(Calendar.DATE, cday);
                    calendar.set(cyear, cmonth, cday);
                    long minDate = calendar.getTimeInMillis();

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateDepartPickerListener, cyear, cmonth, cday);

                    DatePicker dp = dialog.getDatePicker();

                    dp.setMinDate(minDate); //Here we set the min date to the datepicker

                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.add(Calendar.YEAR, cyear);
                    calendar2.add(Calendar.MONTH, cmonth);
                    calendar2.add(Calendar.DATE, cday);
                    calendar2.set(cyear, (cmonth + 3), cday);

                    long after1YearInMs = calendar2.getTimeInMillis();  //Here we set the max date to the datepicker
                    dp.setMaxDate(after1YearInMs);

                    return dialog;
                }catch(Exception e){
                    return new DatePickerDialog(getActivity(), dateDepartPickerListener, cyear, cmonth, cday);
                }
            // Departure time uses 12-hour mode to match the AM/PM text that ChangeTimeToDB parses.
            case TIME_DEPART_ID:
                return new TimePickerDialog(getActivity(), timeDepartPickerListener, hour, minute, false);// set time as false for using 12 hours format
        }
        return null;
    }

    /**
     * Fills every date and time field with the current moment and seeds the shared date fields.
     * Date text is dd-MMM-yyyy followed by a space. Time text is 12-hour with AM or PM; for
     * example, 15:07:09 becomes 03:07:09 PM.
     */
    public void setDateTimeOnView() {

        // Get current time
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 0);

        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        // The visit date starts as today, which also bounds the departure picker before any date
        // is picked.
        cyear = year;
        cmonth = month;
        cday = day;
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);

        // setMonth gets a one-based month, hence the +1 on the zero-based Calendar value.
        Month = CommonString.setMonth(month + 1);

        // set current date into textview.
        edtVisitDate.setText(new StringBuilder().append(pad(day))
                .append("-").append(Month).append("-").append(pad(year)).append(" "));

        // set current time into textview
        String zone = " AM";
        // Hours 13 to 23 lose 12 and take PM; 12 stays 12 with PM; hours 0 to 11 keep their value
        // with AM.
        if (hour > 12) {// convert from 24 hours to 12 hours format
            hour -= 12;
            zone = " PM";
        } else if (hour == 12) {
            zone = " PM";
        }
        edtVisitTime.setText(new StringBuilder().append(pad(hour))
                .append(":").append(pad(minute)).append(":").append(pad(second)).append(zone));

        edtDepartureDate.setText(new StringBuilder().append(pad(day))
                .append("-").append(Month).append("-").append(pad(year)).append(" "));

        edtDepartureTime.setText(new StringBuilder().append(pad(hour))
                .append(":").append(pad(minute)).append(":").append(pad(second)).append(zone));

        // The 12-hour conversion changed the hour field, so it is reloaded in 24-hour form before
        // the weekday labels are written as HH:mm:ss.
        hour = c.get(Calendar.HOUR_OF_DAY);
        tvSunday.setText(new StringBuilder().append(pad(hour))
                .append(":").append(pad(minute)).append(":").append(pad(second)));

        tvMonday.setText(new StringBuilder().append(pad(hour))
                .append(":").append(pad(minute)).append(":").append(pad(second)));

        tvTuesday.setText(new StringBuilder().append(pad(hour))
                .append(":").append(pad(minute)).append(":").append(pad(second)));

        tvWednesday.setText(new StringBuilder().append(pad(hour))
                .append(":").append(pad(minute)).append(":").append(pad(second)));

        tvThursday.setText(new StringBuilder().append(pad(hour))
                .append(":").append(pad(minute)).append(":").append(pad(second)));

        tvFriday.setText(new StringBuilder().append(pad(hour))
                .append(":").append(pad(minute)).append(":").append(pad(second)));

        tvSaturday.setText(new StringBuilder().append(pad(hour))
                .append(":").append(pad(minute)).append(":").append(pad(second)));
    }

    /**
     * Stores the visit date in cyear/cmonth/cday, which also become the departure picker's lower
     * bound, and writes it to the field.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            cyear = selectedYear;
            cmonth = selectedMonth;
            cday = selectedDay;

            Month = CommonString.setMonth(cmonth + 1);

            edtVisitDate.setText(new StringBuilder().append(pad(cday))
                    .append("-").append(Month).append("-").append(pad(cyear)).append(" "));
        }
    };

    /**
     * Stores the end date in the shared year/month/day fields, which the next end picker opens on.
     */
    private DatePickerDialog.OnDateSetListener dateEndPickerListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;

            Month = CommonString.setMonth(month + 1);

            edtEndDate.setText(new StringBuilder().append(pad(day))
                    .append("-").append(Month).append("-").append(pad(year)).append(" "));
        }
    };

    /**
     * Stores the schedule start, which bounds the end date picker, and writes it to the start
     * field.
     */
    private DatePickerDialog.OnDateSetListener dateStartPickerListener = new DatePickerDialog.OnDateSetListener() {


        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            start_year = selectedYear;
            start_month = selectedMonth;
            start_day = selectedDay;

            Month = CommonString.setMonth(start_month + 1);

            edtStartDate.setText(new StringBuilder().append(pad(start_day))
                    .append("-").append(Month).append("-").append(pad(start_year)).append(" "));
        }
    };


    /**
     * Writes the visit time as 12-hour text with seconds set to 00; for example, 0 and 5 become
     * 00:05:00 AM. The hour field is left in 12-hour form, and the next 12-hour picker opens from
     * it.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;
            String zone = " AM";
            if (hour > 12) {// convert from 24 hours to 12 hours format
                hour = hour - 12;
                zone = " PM";
            } else if (hour == 12) {
                zone = " PM";
            }

            // set current time into textview
            edtVisitTime.setText(new StringBuilder().append(pad(hour))
                    .append(":").append(pad(minute)).append(":").append(pad(second)).append(zone));
        }
    };

    /**
     * Weekday time listeners write 24-hour HH:mm:ss into their own label. They share the hour and
     * minute fields with every other picker.
     */
    private TimePickerDialog.OnTimeSetListener timeSundayPickerListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            tvSunday.setText(new StringBuilder().append(pad(hour))
                    .append(":").append(pad(minute)).append(":").append(pad(second)));
        }
    };

    private TimePickerDialog.OnTimeSetListener timeMondayPickerListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;
            tvMonday.setText(new StringBuilder().append(pad(hour))
                    .append(":").append(pad(minute)).append(":").append(pad(second)));
        }
    };

    private TimePickerDialog.OnTimeSetListener timeTuesdayPickerListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            tvTuesday.setText(new StringBuilder().append(pad(hour))
                    .append(":").append(pad(minute)).append(":").append(pad(second)));
        }
    };

    private TimePickerDialog.OnTimeSetListener timeWednesdayPickerListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            tvWednesday.setText(new StringBuilder().append(pad(hour))
                    .append(":").append(pad(minute)).append(":").append(pad(second)));
        }
    };

    private TimePickerDialog.OnTimeSetListener timeThursdayPickerListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            tvThursday.setText(new StringBuilder().append(pad(hour))
                    .append(":").append(pad(minute)).append(":").append(pad(second)));
        }
    };

    private TimePickerDialog.OnTimeSetListener timeFridayPickerListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            tvFriday.setText(new StringBuilder().append(pad(hour))
                    .append(":").append(pad(minute)).append(":").append(pad(second)));
        }
    };

    private TimePickerDialog.OnTimeSetListener timeSaturdayPickerListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            tvSaturday.setText(new StringBuilder().append(pad(hour))
                    .append(":").append(pad(minute)).append(":").append(pad(second)));
        }
    };

    /**
     * Stores the departure date in the shared year/month/day fields and writes it to the departure
     * field.
     */
    private DatePickerDialog.OnDateSetListener dateDepartPickerListener = new DatePickerDialog.OnDateSetListener() {


        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;

            Month = CommonString.setMonth(month + 1);

            edtDepartureDate.setText(new StringBuilder().append(pad(day))
                    .append("-").append(Month).append("-").append(pad(year)).append(" "));
        }
    };

    /**
     * Same 12-hour conversion as the visit time, written to the departure time field.
     */
    private TimePickerDialog.OnTimeSetListener timeDepartPickerListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            String zone = " AM";
            if (hour > 12) {// convert from 24 hours to 12 hours format
                hour = hour - 12;
                zone = " PM";
            } else if (hour == 12) {
                zone = " PM";
            }

            edtDepartureTime.setText(new StringBuilder().append(pad(hour))
                    .append(":").append(pad(minute)).append(":").append(pad(second)).append(zone));
        }
    };

    /**
     * Zero-pads to two digits: 7 becomes 07, and 12 stays 12.
     */
    private static String pad(int c) {
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    /**
     * Converts dd-MMM-yyyy text to yyyy-MM-dd using the default locale. Text after the date, such
     * as the trailing space the pickers add, is ignored by parse. Returns null when the text
     * cannot be parsed.
     */
    public static String ChangeDateFormat(String dates) {
        String inputPattern = "dd-MMM-yyyy";
        String outputPattern = "yyyy-MM-dd";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        String str = null;
        Date date;
        try {
            date = inputFormat.parse(dates);
            str = outputFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Converts 12-hour text to 24-hour: 02:30:00 PM becomes 14:30:00, and 12:05:00 AM becomes
     * 00:05:00. Returns null when the text cannot be parsed.
     */
    public static String ChangeTimeToDB(String time) {
        String inputPattern = "hh:mm:ss a";
        String outputPattern = "HH:mm:ss";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        String str = null;
        Date date;
        try {
            if (time != "null") {
                date = inputFormat.parse(time);
                str = outputFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Signs in with the dialog's credentials, sending the password as an MD5 hash, and chooses the
     * home activity from the returned user type.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mPassword, mType, mEmail;

        LoginTask(String type, String email, String password) {
            mType = type;
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            parameters.put("sAction", mType); // parameters with key "sAction" and the value Login
            parameters.put("sUserName", mEmail); // parameters with key "sUserName" will pass the value email
            parameters.put("sPassword", CommonUtilities.MD5(mPassword));// parameters with key "sPassword" will pass the hashed password

            WebService ws = new WebService();

            //Calling a method to get the JSON data
            result = ws.invokeWS(parameters);

            // The response map must contain success; its text value is read as a boolean.
            status = Boolean.parseBoolean(result.get("success").toString());

            if (status) {
                HashMap<String, String> data = (HashMap<String, String>) result.get("data");
                token = data.get("token");
                userid = data.get("userid");
                companyid = data.get("companyid");
                companytype = data.get("companytype");
                usertype = data.get("usertype");
                username = data.get("username");
                companyname = data.get("companyname");
                condoid = data.get("condoid");
                companylogo = data.get("companylogo");
                userphoto = data.get("userphoto");
                language = data.get("language");

                if (status) {

                    // Chooses the home activity by user type. OWNER, COMMITTEE and STAFF users of
                    // a PARTNER company, and unlisted types, leave intObj null, which
                    // onPostExecute handles with an error alert.
                    switch (usertype) {
                        case "RESIDENT":
                        case "RESIDENTOWNER":
                            intObj = new Intent(getActivity(), ResidenceHomeActivityNew.class);
                            break;
                        case "OWNER":
                        case "COMMITTEE":
                        case "STAFF":
                            if (!companytype.equalsIgnoreCase("PARTNER")) {
                                intObj = new Intent(getActivity(), CommitteHomeActivityNew.class);
                            }
                            break;
                        case "SECGUARD":
                        case "SECGUARDHS":
                            intObj = new Intent(getActivity(), SecurityHomeActivityNew.class);
                            break;
                        case "SECADMIN":
                            intObj = new Intent(getActivity(), SecurityAdminHomeActivityNew.class);
                            break;
                        case "VISITOR":
                            intObj = new Intent(getActivity(), VisitorMemberHomeActivityNew.class);
                            break;
                    }
                }
            } else {
                // The server's error text is kept for the alert in onPostExecute.
                error = result.get("error").toString();
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgress();
            if (success) {
                if(mType.equals("Login") && intObj != null) {
                    try {
                        // if your email and password "valid"
                        if (intObj != null) {
                            // creating a new session
                            session.createLoginSession(token, userid, companyid,
                                    companytype, usertype, username, companyname,
                                    condoid, companylogo, userphoto);

                            getActivity().finish();
                            // The caller extra and the visit details tell the new home activity
                            // which registration was in progress.
                            intObj.putExtra("caller", "VisitRegistrationFormFragment");
                            intObj.putExtra("VISIT_COMPANY_ID", visit_company_id);
                            intObj.putExtra("VISIT_COMPANY_NAME", visit_company_name);
                            intObj.putExtra("VISIT_PERSON_ID", resident_id);
                            intObj.putExtra("VISIT_PERSON_NAME", resident_name);
                            intObj.putExtra("VISIT_PERSON_EMAIL", resident_email);
                            intObj.putExtra("VISIT_UNIT_ID", unit_id);
                            intObj.putExtra("VISIT_UNIT_NO", unit_no);
                            intObj.putExtra("VISIT_BLOCK", unit_block);
                            intObj.putExtra("VISIT_LEVEL", unit_level);
                            intObj.putExtra("VISIT_STREET", unit_street);
                            intObj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intObj);// perform intent flip
                        }
                    } catch (Exception exp) {
                        Log.e(TAG, "ERROR:Undefine user type login." + exp.getMessage());
                    }
                }else if(mType.equals("Login")){
                    // Login succeeded but no home activity matched the user type, so an alert is
                    // shown instead.
                    AlertDialogManager alert = new AlertDialogManager();
                    alert.showAlertDialog(getActivity(), getResources().getString(R.string.error_login), error, null);
                }
            } else {
                // if your email and password is incorrect
                error = result.get("error").toString();
                // Failed login: the server's error text is shown in a dialog that only closes
                // through OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(error)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Fetches the company's form settings and shows the vehicle type and number rows when enabled.
     * The photo setting is passed on to the next page.
     */
    private class GetDynamicForm extends AsyncTask<Void, Void, Void> {

        private final String sAction , mCompanyid;

        WebService ws = new WebService();

        GetDynamicForm(String mAction, String companyid){

            sAction = mAction;
            mCompanyid = companyid;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog opened here is closed in onPostExecute, or by the connection
            // error paths in onCreate.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Sends the getCompanySetting action with the visited company's id.
            parameters.put("sAction", sAction); // parameters with key "sAction" and the given action
            parameters.put("iCompanyId",mCompanyid);

            //Calling a method to get the JSON data
            result = ws.invokeWS(parameters);

            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    if (result.get("data") != null) {
                        // data arrives as a JSON array; only its first object is read. A missing
                        // key or an empty array throws JSONException, which is logged and leaves
                        // the settings null.
                        data = new JSONArray(result.get("data").toString());
                        JSONObject dynamicForms = data.getJSONObject(0);

                        setting_vehicleno = dynamicForms.getString("VehicleNo");
                        setting_vehicletype = dynamicForms.getString("VehicleType");
                        setting_photo = dynamicForms.getString("Photo");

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
         * Runs on the main thread after the request, and needs findById to have bound the rows
         * already. A value of "1" shows a row; any other value, or null, leaves the row at its
         * layout default.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //dismissing the progress dialog
            CommonUtilities.dismissProgress();

            if (status) {
                if("1".equals(setting_vehicletype)){
                    linearVehicleType.setVisibility(View.VISIBLE);
                }

                if("1".equals(setting_vehicleno)){
                    linearVehicleNo.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}

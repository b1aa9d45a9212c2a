package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.h_2;
import androidx.fragment.app.m;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.entity.AccountSetting.VisitPurpose;
import com.ralnedex.vms.i_neighbour.fragment.CalendarNoActivityFragment;
import com.ralnedex.vms.i_neighbour.utils.AccountSettingManager;
import com.ralnedex.vms.i_neighbour.utils.CommonString;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DateUtils;
import com.ralnedex.vms.i_neighbour.utils.NetworkUtils;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.q;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared by the UI callbacks and by the inner AsyncTask classes, which write them off
 * the main thread and read them back in onPostExecute. Two tasks running at once write the same
 * responseMap, requestSucceeded and dataArray fields, so whichever finishes last decides what the
 * UI reads.
 */
public class MultiVisitorInvitationFragment extends Fragment {
    /**
     * The simple class name serves as the log tag and also as the FRAGMENT_FROM / caller value
     * that this fragment places in the arguments of each fragment it opens, so receivers can tell
     * they were started from here.
     */
    public static final String TAG = MultiVisitorInvitationFragment.class.getSimpleName();
    private ProgressDialog progressDialog;
    /**
     * Every task's doInBackground replaces this shared params object before it sends, so it holds
     * the request of whichever task began building last; it is not kept per request.
     */
    q params = new q();
    private ImageView contractorIcon;
    private String remarks;
    private ImageView dialogCloseIcon;
    private ImageView deliveryIcon;
    private TextView contractorLabel;
    private TextView deliveryLabel;
    private ImageView othersIcon;
    private ImageView familyFriendIcon;
    private TextView othersLabel;
    private TextView familyFriendLabel;
    private String visitorId;
    private String qrCode;
    private String cancelReason;
    private String visitorToken;
    private LinearLayout multipleVisitorsLayout;
    private EditText visitorNameInput;
    private LinearLayout detailsLayout;
    private LinearLayout extraDetailsLayout;
    private LinearLayout bottomLayout;
    private Button neighbourButton;
    private Button guestButton;
    private Button favouriteButton;
    private Button guestButtonAlt;
    private Button singleVisitButton;
    private Button multipleVisitButton;
    private RelativeLayout favouriteLayout;
    private RelativeLayout visitorTypeLayout;
    private LinearLayout otherPurposeLayout;
    private LinearLayout dateLayout;
    private Spinner departTypeSpinner;
    private Spinner purposeSpinner;
    private LinearLayout mainLayout;
    private TextView countryCodeText;
    private ImageView clearNameButton;
    private LinearLayout inputLayout;
    private ScrollView scrollView;
    private LinearLayout searchLayout;
    private TextView arrivalText;
    private TextView departText;
    /**
     * Filled from the name box in validateAndSubmit; it is the sName for ordinary invitations and
     * the [visitor name] text for share messages when the root is neither favourite screen.
     */
    private String visitorName;
    /**
     * Both date-time strings are set only in validateAndSubmit, in the canonical upper-case
     * "dd-MMM-yyyy, hh:mm a" form; departDateTime is emptied there when the departure type spinner
     * is at position 0. Until the first submit attempt they stay null.
     */
    private String arrivalDateTime;
    private String departDateTime;
    /**
     * Holds the dialog most recently created by any of the show methods; each one overwrites it,
     * and the button listeners dismiss through this field, so a listener always dismisses
     * whichever dialog was assigned last.
     */
    private AlertDialog currentDialog;
    /**
     * Created only when a session is logged in and read once for the invitation validity; a
     * separate manager instance, accountSettings below, supplies visit purposes, entry method, map
     * settings and the visitor-type switch.
     */
    private AccountSettingManager sessionAccountSettings;
    private AccountSettingManager accountSettings;
    private String companyName;
    private String unitId = "";
    private String token = "";
    private String unitNo;
    private SessionManager session;
    /**
     * Set from the PropertyId of the unit chosen in the picker dialog and sent as iPropertyId with
     * a neighbour invitation; it keeps its previous value if the user never picks a unit.
     */
    private int selectedPropertyId;
    private String alertMessage;
    /**
     * Set to true when a remark request finishes and back to false when the resident-detail fetch
     * starts.
     */
    private boolean isSavingRemarks;
    /**
     * Filled from the account's invitation validity setting in onCreate and left "" when not
     * logged in or when the lookup throws. In the success dialog the strings "0" to "6" and "12"
     * pick how many hours the shared validity window spans; any other non-null value leaves the
     * window at zero width.
     */
    private String timeZoneOffset = "";
    /**
     * Recomputed on every validateAndSubmit call; false when the arrival lies more than five
     * minutes in the past or after the departure.
     */
    private boolean isDateValid = true;
    /**
     * Shared by both time listeners, setDefaultDateTime and the fallback pickers in createDialog.
     * After the listeners run it holds a 12-hour value (1 to 12), so the fallback
     * TimePickerDialogs receive that value as an hour of day.
     */
    private int hour;
    private int minute;
    private int seconds;
    /**
     * True when the canonical arrival and departure strings differ; a MULTIPLE visit is refused
     * when they are equal.
     */
    private boolean arrivalDepartDiffer = true;
    /**
     * Set by setDefaultDateTime and the departure date listener; the fallback date pickers in
     * createDialog open on these values.
     */
    private int year;
    private int month;
    private int day;
    private String monthText;
    /**
     * Patterns the user picked, read from shared preferences keys "dateFormat" and "timeFormat";
     * they are reread before every conversion so a changed preference takes effect on the next
     * pick or submit.
     */
    private String dateFormat;
    private String timeFormat;
    /**
     * Both preference handles open the same "iNeighbourAppPref" file; they are kept apart only by
     * which key each is asked for.
     */
    private SharedPreferences datePrefs;
    private SharedPreferences timePrefs;
    /**
     * The boxed "success" flag of the last response, parsed from responseMap by whichever task ran
     * last; onPostExecute unboxes it, so it must have been set before a post-execute step reads
     * it.
     */
    private Boolean requestSucceeded;
    private String errorMessage;
    /**
     * dataArray holds the "data" array of the latest response; unitsArray holds the units of the
     * block chosen in the picker, with the logged-in user's own unit removed, and the unit spinner
     * indexes into it.
     */
    private JSONArray dataArray, unitsArray;
    /**
     * Filled from a successful visitor invitation response and substituted for [formlink] in every
     * share template.
     */
    private String shareLink;
    /**
     * The invitation's tracking number from the send response; it replaces [tracking no] in the
     * templates used when the entry method is WALKIN_QR.
     */
    private String trackingNo;
    private String fetchedVisitorName;
    /**
     * Visit purposes configured for the account; a non-empty list makes the Others choice reveal a
     * purpose spinner, while an empty list sends the fixed purpose OTHERS.
     */
    private ArrayList<VisitPurpose> visitPurposes = new ArrayList<>();
    private String fetchedGender;
    private String fetchedPhoto;
    private String neighbourhoodName;
    private String neighbourhoodAddress;
    private String residentUnit;
    private String residentEmail;
    private String residentMobile;
    private String residentGender;
    private String residentName;
    private String residentPhoto;
    /**
     * Raw result of the last WebService.sendRequest; tasks read "success", "error" and "data" from
     * it.
     */
    HashMap<String, Object> responseMap;
    /**
     * One map per block returned by the units request, holding "BlockStreet" and the block's
     * "ChildUnit" array as a JSON string; entry i matches block spinner position i + 1 because
     * position 0 is the hint.
     */
    ArrayList<HashMap<String, String>> blockList = new ArrayList<>();
    /**
     * Built when the units request finishes and attached to the block spinner each time the picker
     * dialog opens; position 0 holds the hint row hidden from the drop-down.
     */
    ArrayAdapter<String> blockAdapter;
    ArrayAdapter<String> unitAdapter;
    String title;
    /**
     * The FRAGMENT_ROOT_FAV argument, "" when absent. The code compares it with
     * "FavouriteVisitor", "FavouriteVisitorFromInviteListingFragment" and the calendar fragment
     * tags to choose the name source, the visible layouts, whether iFavouriteId is sent and where
     * to navigate once the flow ends.
     */
    private String rootFavouriteFragment = "";
    /**
     * Set from SELECTED_DATE only when the root is one of the calendar screens, in "dd-MMM-yyyy"
     * form; it seeds the default arrival date and the arrival date picker.
     */
    private String selectedDate;
    /**
     * When this equals "FavouriteVisitorDetailFragment" the send task uses favouriteName instead
     * of visitorName as sName.
     */
    private String fromFragment = "";
    private String invitationType = "";
    /**
     * "ONE" or "MULTIPLE", toggled by the visit tabs; MULTIPLE makes the send task include
     * sDepartDateTime and requires arrival and departure to differ.
     */
    private String visitType = "ONE";
    /**
     * Starts as FAMILY_FRIEND, matching the family icon's initial selected tag. An empty string
     * means no purpose is chosen and blocks submission; otherwise it holds CONTRACTOR, DELIVERY,
     * OTHERS or a purpose name picked from the spinner.
     */
    private String visitPurpose = "FAMILY_FRIEND";
    /**
     * Mirrors visitType so the tab listeners only restyle when the choice really changes.
     */
    private boolean isSingleVisit = true;
    /**
     * Both default to true and are replaced from the FAVOURITE_CONTACT feature entry when it
     * exists; visibility hides the favourite row, accessibility decides whether tapping it opens
     * the list or a no-access dialog.
     */
    private boolean favouriteVisible = true;
    private boolean favouriteEnabled = true;

    /**
     * Server action names sent as sAction by the tasks and the neighbour request.
     */
    private String actionGetVisitor = "getVisitor2";
    private String actionSendVisitorInvitation = "sendInvitationToVisitor3";
    private String actionSendNeighbourInvitation = "sendInvitationToNeighbour";
    private String actionGetUnits = "getUnits2";
    private String actionUpdateVisitorStatus = "updtVisitorStatus2";
    private String actionAddNotes = "addVisitorPersonalNotes";

    /**
     * Filled from the bundle keys name, vehicleNo, identityNo and favouriteId; Bundle.getString
     * returns null for a missing key, so these can become null even though they start as "".
     */
    private String inviteeName = "";
    private String vehicleNo = "";
    private String identityNo = "";
    /**
     * The favourite_id argument; sent as iFavouriteId only when the root is FavouriteVisitor.
     */
    private String favouriteId = "";
    private String favouriteRecordId = "";
    /**
     * Starts from favourite_name but validateAndSubmit overwrites it with the name box text, so by
     * send time it always matches what is typed.
     */
    private String favouriteName = "";
    private String favouriteIdentityNo = "";
    private String favouriteVehicleNo = "";
    private String favouriteTotalVisitor = "";

    // DATE PICKER

    private int arrivalYear, arrivalMonth, arrivalDay;

    /**
     * Writes the picked arrival day into the arrival field while the time stays at the fixed
     * "00:00 AM" text converted to the user's time format, until the time listener fills the real
     * time. Example: day 7 of the first month yields "07-" + getMonthName(1) + "-" + year before
     * conversion to dateFormat.
     */
    private DatePickerDialog.OnDateSetListener arrivalDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            arrivalYear = selectedYear;
            arrivalMonth = selectedMonth;
            arrivalDay = selectedDay;
            // DatePicker months run from 0, hence the + 1 for the month-name lookup.
            monthText = CommonString.getMonthName(arrivalMonth + 1);
            String arrivalDate = padZero(arrivalDay) + "-" + monthText + "-" + padZero(arrivalYear);

            // Preferences are reread on every pick so the field text always follows the current
            // user formats, which the readers of this field depend on.
            dateFormat = datePrefs.getString("dateFormat", "");
            timeFormat = timePrefs.getString("timeFormat", "");


            String dateString = DateUtils.convertFormat("dd-MMM-yyyy", dateFormat, arrivalDate);
            // Upper-casing keeps the am/pm marker in the "AM"/"PM" form the English-locale parsers
            // elsewhere expect.
            String timeString = DateUtils.convertFormat("hh:mm aa", timeFormat, "00:00 AM").toUpperCase();
            String formattedDate = dateString + ", " + timeString;


            // The field text is "<date>, <time>"; every reader splits it at the first comma for
            // the date and at index 13 for the time.
            arrivalText.setText(formattedDate);

        }
    };

    //TIME PICKER//

    private TimePickerDialog.OnTimeSetListener arrivalTimeListener = new TimePickerDialog.OnTimeSetListener() {

        // Merges the picked arrival time with the arrival field's date, then writes the same value
        // into both fields so the departure starts at the new arrival moment.
        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            seconds = 0;

            // Determine whether it is AM or PM
            String ampm = " AM";

            // Change 24-hour clock to 12-hour clock
            if (hour > 12) {
                hour = hour - 12;
                ampm = " PM";
            } else if (hour == 12) {
                ampm = " PM";
            } else {
                Log.d("Dev", "1 : " + hour);
                if (hour == 0) hour = 12;
            }

            // The 12-hour pattern is tried first; the 24-hour pattern is the fallback when the
            // time text carries no AM/PM marker. Locale.ENGLISH keeps month abbreviations and
            // markers parseable whatever the device language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat simpleDateFormatAlt = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
            SimpleDateFormat simpleDateFormatAfter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

            // get the selected date and time on arrival text field
            dateFormat = datePrefs.getString("dateFormat", "");
            timeFormat = timePrefs.getString("timeFormat", "");
            // The date is the text before the first comma converted from the user format back to
            // "dd-MMM-yyyy"; substring(13) assumes the displayed date plus ", " takes exactly 13
            // characters, as "dd-MMM-yyyy, " does.
            String dateString = DateUtils.convertFormat(dateFormat, "dd-MMM-yyyy", arrivalText.getText().toString().substring(0, arrivalText.getText().toString().indexOf(",")));
            String timeString = DateUtils.convertFormat(timeFormat, "hh:mm aa", arrivalText.getText().toString().substring(13));


            // merge both date and time
            String arrivalDateTime = dateString.toUpperCase() + ", " + timeString.toUpperCase();
            // Holds the arrival moment currently displayed, before this pick changes it.
            Date selectedArrivalDateTime = null;

            try {
                selectedArrivalDateTime = simpleDateFormat.parse(arrivalDateTime);
            } catch (ParseException e) {
                try {
                    selectedArrivalDateTime = simpleDateFormatAlt.parse(arrivalDateTime);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }

            // the arrival date with timepicker after shown up
            String arrivalDateWithAfter = simpleDateFormatAfter.format(selectedArrivalDateTime);
            arrivalDateWithAfter = arrivalDateWithAfter.toUpperCase();

            // get the selected date and time on depart text field
            String departDateString = DateUtils.convertFormat(dateFormat, "dd-MMM-yyyy", departText.getText().toString().substring(0, departText.getText().toString().indexOf(",")));
            String departTimeString = DateUtils.convertFormat(timeFormat, "hh:mm aa", departText.getText().toString().substring(13));

            String departDateTime = departDateString.toUpperCase() + ", " + departTimeString.toUpperCase();
            Date selectedDepartDateTime = null;

            try {
                selectedDepartDateTime = simpleDateFormat.parse(departDateTime);
            } catch (ParseException e) {
                try {
                    selectedDepartDateTime = simpleDateFormatAlt.parse(departDateTime);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }


            // Preferences are read again right before the final conversion, matching the pattern
            // used throughout this listener.
            dateFormat = datePrefs.getString("dateFormat", "");
            timeFormat = timePrefs.getString("timeFormat", "");


            String finalDateString = DateUtils.convertFormat("dd-MMM-yyyy", dateFormat, arrivalDateWithAfter);
            // padZero keeps two digits, so 3:05 PM is built as "03:05 PM" before conversion to the
            // user's time format.
            String finalTimeString = DateUtils.convertFormat("hh:mm aa", timeFormat, padZero(hour) + ":" + padZero(minute) + ampm).toUpperCase();
            String finalDateTime = finalDateString + ", " + finalTimeString;

            // Both fields receive the same text, so setting an arrival time always resets the
            // departure to that arrival moment.
            arrivalText.setText(finalDateTime);
            departText.setText(finalDateTime);

            String arrivalDateTimeChecker = arrivalText.getText().toString();

            // The comparison uses the moments parsed before the update; when the old arrival was
            // after the old departure the departure text is set to the new arrival text.
            if (selectedArrivalDateTime.after(selectedDepartDateTime)) {
                //arrival date is after depart date
                //Set departDate as same as arrivalDate
                departText.setText(arrivalDateTimeChecker);
            }
        }
    };

    /**
     * Mirrors the arrival date listener for the departure field, but stores the picked date in the
     * shared year, month and day fields that setDefaultDateTime and the fallback pickers also use.
     */
    private DatePickerDialog.OnDateSetListener departDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            monthText = CommonString.getMonthName(month + 1);
            String departDate = padZero(day) + "-" + monthText + "-" + padZero(year);

            dateFormat = datePrefs.getString("dateFormat", "");
            timeFormat = timePrefs.getString("timeFormat", "");


            String dateString = DateUtils.convertFormat("dd-MMM-yyyy", dateFormat, departDate);
            String timeString = DateUtils.convertFormat("hh:mm aa", timeFormat, "00:00 AM").toUpperCase();
            String formattedDate = dateString + ", " + timeString;


            departText.setText(formattedDate);

        }
    };

    /**
     * Merges the picked departure time with the departure field's date and then keeps the
     * departure from falling before the arrival.
     */
    private TimePickerDialog.OnTimeSetListener departTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            seconds = 0;

            // Determine whether it is AM or PM
            String ampm = " AM";

            // Change 24-hour clock to 12-hour clock
            if (hour > 12) {
                hour = hour - 12;
                ampm = " PM";
            } else if (hour == 12) {
                ampm = " PM";
            } else {
                Log.d("Dev", "1 : " + hour);
                if (hour == 0) hour = 12;
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat simpleDateFormatAlt = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
            SimpleDateFormat simpleDateFormatAfter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

            // get the selected date and time on depart text field
            dateFormat = datePrefs.getString("dateFormat", "");
            timeFormat = timePrefs.getString("timeFormat", "");
            // Reads the current departure date in canonical form; the same 13-character prefix
            // rule applies to the time part.
            String departDateString = DateUtils.convertFormat(dateFormat, "dd-MMM-yyyy", departText.getText().toString().substring(0, departText.getText().toString().indexOf(",")));
            String departTimeString = DateUtils.convertFormat(timeFormat, "hh:mm aa", departText.getText().toString().substring(13));

            // merge both date and time
            String departDateTime = departDateString.toUpperCase() + ", " + departTimeString.toUpperCase();
            Date selectedDepartDateTime = null;
            try {
                selectedDepartDateTime = simpleDateFormat.parse(departDateTime);
            } catch (ParseException e) {
                try {
                    selectedDepartDateTime = simpleDateFormatAlt.parse(departDateTime);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }

            // the depart date with timepicker after shown up
            String departDateWithAfter = simpleDateFormatAfter.format(selectedDepartDateTime);
            departDateWithAfter = departDateWithAfter.toUpperCase();

            // get the selected date and time on arrival text field
            String arrivalDateString = DateUtils.convertFormat(dateFormat, "dd-MMM-yyyy", arrivalText.getText().toString().substring(0, arrivalText.getText().toString().indexOf(",")));
            String arrivalTimeString = DateUtils.convertFormat(timeFormat, "hh:mm aa", arrivalText.getText().toString().substring(13));

            // merge both date and time
            String arrivalDateTime = arrivalDateString.toUpperCase() + ", " + arrivalTimeString.toUpperCase();
            Date selectedArrivalDateTime = null;
            try {
                selectedArrivalDateTime = simpleDateFormat.parse(arrivalDateTime);
            } catch (ParseException e) {
                try {
                    selectedArrivalDateTime = simpleDateFormatAlt.parse(arrivalDateTime);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }


            dateFormat = datePrefs.getString("dateFormat", "");
            timeFormat = timePrefs.getString("timeFormat", "");


            // Builds the display text in the user's formats, e.g. a pick of 16:40 gives "04:40 PM"
            // converted through timeFormat.
            String finalDateString = DateUtils.convertFormat("dd-MMM-yyyy", dateFormat, departDateWithAfter);
            String finalTimeString = DateUtils.convertFormat("hh:mm aa", timeFormat, padZero(hour) + ":" + padZero(minute) + ampm).toUpperCase();
            String finalDateTime = finalDateString + ", " + finalTimeString;

            // set the depart text with the picked time
            departText.setText(finalDateTime);

            // The departure is reread from the text just written so the comparison uses exactly
            // what the user now sees.
            String departDateString2 = DateUtils.convertFormat(dateFormat, "dd-MMM-yyyy", departText.getText().toString().substring(0, departText.getText().toString().indexOf(",")));
            String departTimeString2 = DateUtils.convertFormat(timeFormat, "hh:mm aa", departText.getText().toString().substring(13));
            String departDateTime2 = departDateString2.toUpperCase() + ", " + departTimeString2.toUpperCase();

            Date departSelectedDateTime2 = null;

            try {
                departSelectedDateTime2 = simpleDateFormat.parse(departDateTime2);
            } catch (ParseException e) {
                try {
                    departSelectedDateTime2 = simpleDateFormatAlt.parse(departDateTime2);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }


            // Example: with an arrival of 10:00 AM and a same-day pick of 09:30 AM, the departure
            // is reset to 10:00 AM and a short toast appears.
            if (selectedArrivalDateTime.after(departSelectedDateTime2)) {
                //arrival date is after depart date
                //Set departDate as same as arrivalDate
                departText.setText(arrivalText.getText().toString());
                Toast.makeText(getActivity(), "error!", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Handles the result of the share chooser started by shareInvitation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "request code: " + requestCode + " resultcode: " + resultCode + " data: " + data);

        // 1 is the request code used in shareInvitation()
        if (requestCode == 1) {
            // A successful share ends the flow: favourite-rooted invitations return to a new
            // favourite listing, every other root goes to calendar details.
            if (resultCode == Activity.RESULT_OK) {
                // Rebuilds the favourite listing with this fragment's TAG as FRAGMENT_FROM after
                // clearing the back stack from index 0.
                if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
                    popBackStackToIndex(0);
                    Fragment myFragment1 = new FavouriteVisitorListingFragment();
                    h_2 ft1 = Objects.requireNonNull(getActivity()).d();
                    Bundle args1 = new Bundle();
                    args1.putString("FRAGMENT_FROM", TAG);
                    myFragment1.setArguments(args1);
                    m transaction1 = ft1.a();
                    transaction1.b(R.id.fragment_container, myFragment1);
                    transaction1.b();


                } else {
                    navigateToCalendarDetails();
                }
            } else if (currentDialog != null && currentDialog.isShowing()) {
                dialogCloseIcon.setVisibility(View.VISIBLE);
            } else {
                navigateToCalendarDetails();
            }
        }
    }

    /**
     * Reads the session profile, account settings and launch arguments before any view exists,
     * then starts the units request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity());
        // Both handles open "iNeighbourAppPref" with mode 0, the private mode, on the application
        // context so they outlive this fragment's activity reference.
        datePrefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0);
        timePrefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0);
        // Check if user is already logged in or not
        if (session.isLoggedIn()) {
            session.checkLogin();
            HashMap<String, String> profile = session.getUserDetails();
            String companyId = profile.get("companyid");
            this.companyName = profile.get("companyname");
            this.unitId = profile.get("unitid");
            this.token = profile.get("token");
            String userId = profile.get("userid");
            this.unitNo = profile.get("unitno");
            sessionAccountSettings = new AccountSettingManager(Objects.requireNonNull(getActivity()).getApplicationContext());
            try {
                // Any failure while walking the settings chain is swallowed, leaving the validity
                // at its previous value.
                this.timeZoneOffset = sessionAccountSettings.getAccountSetting().getInvitationSetting().getValidity();

            } catch (Exception e) {

            }


        }
        // Uses a second manager instance that is created whether or not the session is logged in.
        accountSettings = new AccountSettingManager(Objects.requireNonNull(getActivity()).getApplicationContext());

        try {
            // A failure in the settings chain falls back to an empty list, which makes the Others
            // choice send OTHERS directly.
            this.visitPurposes = accountSettings.getAccountSetting().getVisitorSetting().getVisitPurposes();

        } catch (Exception e) {
            this.visitPurposes = new ArrayList<>();
        }

        Bundle bundle = getArguments();


        if (bundle != null) {

            // title keeps its current value when the bundle has no "title" key.
            if (bundle.containsKey("FRAGMENT_FROM")) {
                fromFragment = bundle.getString("FRAGMENT_FROM");
                title = bundle.getString("title", title);
            }

            if (bundle.containsKey("FRAGMENT_ROOT_FAV")) {
                rootFavouriteFragment = bundle.getString("FRAGMENT_ROOT_FAV");
            }

            if (bundle.containsKey("favourite_id")) {
                this.favouriteRecordId = bundle.getString("favourite_id");
            }

            if (bundle.containsKey("favourite_name")) {
                this.favouriteName = bundle.getString("favourite_name");
            }

            if (bundle.containsKey("favourite_photo")) {
                bundle.getString("favourite_photo");
            }

            if (bundle.containsKey("favourite_gender")) {
                bundle.getString("favourite_gender");
            }

            if (bundle.containsKey("favourite_identity_no")) {
                this.favouriteIdentityNo = bundle.getString("favourite_identity_no");
            }

            if (bundle.containsKey("favourite_vehicle_no")) {
                this.favouriteVehicleNo = bundle.getString("favourite_vehicle_no");
            }

            if (bundle.containsKey("favourite_total_visitor")) {
                this.favouriteTotalVisitor = bundle.getString("favourite_total_visitor");
            }

            if (bundle.containsKey("invitation_type")) {
                this.invitationType = bundle.getString("invitation_type");
            }

            // selectedDate is read only for the three calendar roots; for other roots it stays
            // null and the arrival date picker opens on today.
            if (rootFavouriteFragment.equalsIgnoreCase(MyCalendarDetailsFragment.TAG) || rootFavouriteFragment.equalsIgnoreCase(MyCalendarFragment.TAG)
                    || rootFavouriteFragment.equalsIgnoreCase(CalendarNoActivityFragment.class.getSimpleName())
            ) {
                selectedDate = bundle.getString("SELECTED_DATE");
            }

            // These four keys are read even when absent, in which case the fields become null;
            // bindViews checks inviteeName for null before using it.
            inviteeName = bundle.getString("name");
            favouriteId = bundle.getString("favouriteId");
            vehicleNo = bundle.getString("vehicleNo");
            identityNo = bundle.getString("identityNo");


            String selectedTab1 = bundle.getString("selectedTab1");


        }
        Log.d(TAG, "bundle: " + bundle);

        // Feature flags must be loaded before onCreateView, because bindViews reads them; the
        // units request starts this early so blockAdapter is likely ready before the neighbour
        // button is pressed.
        loadFavouriteContactFlags();
        loadUnits();
    }

    /**
     * Inflates the invitation layout and wires it; bindViews must run before setClickListeners
     * because every listener is attached to a view field that bindViews assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_multi_visitor_invitation, container, false);

        Objects.requireNonNull(((c_2) Objects.requireNonNull(getActivity())).h()).i();

        bindViews(view);
        setClickListeners();

        return view;
    }


    // SHOW DIALOG

    private void showInvitationSuccessDialog() {
        // Opens the success dialog after a visitor invitation; it cannot be dismissed by back or
        // outside taps, so one of its buttons, or the close icon revealed after a cancelled share,
        // must end it.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View subView = inflater.inflate(R.layout.content_dialog_remark, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(subView);
        builder.setCancelable(false);

        // The close icon is kept in a field so onActivityResult can reveal it after the user backs
        // out of the share chooser.
        dialogCloseIcon = (ImageView) subView.findViewById(R.id.content_close);
        Button contentOK = (Button) subView.findViewById(R.id.ok_button);
        Button action_button = (Button) subView.findViewById(R.id.action_button);
        TextView contentTitle = (TextView) subView.findViewById(R.id.content_title);
        ImageView alertImage = (ImageView) subView.findViewById(R.id.alert_image);
        final LinearLayout cont_dialog_bg = (LinearLayout) subView.findViewById(R.id.cont_dialog_bg);
        LinearLayout remarkLayout = (LinearLayout) subView.findViewById(R.id.remark_input_layout);
        final EditText remarks_input = (EditText) subView.findViewById(R.id.remark_input);
        // Remarks are capped at 100 characters.
        remarks_input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        // Rounded backgrounds are applied only from API level 21; older devices keep the layout
        // defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            cont_dialog_bg.setBackgroundResource(R.drawable.border_row2);
            contentOK.setBackgroundResource(R.drawable.btn_orange);
            action_button.setBackgroundResource(R.drawable.btn_green);
        }

        try {
            // Hidden at first so the user must pick one of the two buttons; onActivityResult shows
            // it again.
            dialogCloseIcon.setVisibility(View.GONE);
            contentOK.setText(getResources().getString(R.string.ok));
            alertImage.setImageResource(R.drawable.alert01_invitation_submitted);
            action_button.setAllCaps(true);
            contentOK.setAllCaps(true);
            action_button.setText(getResources().getString(R.string.save_remark));


            contentTitle.setText(getResources().getString(R.string.successfully_sent_visitor_invitation));

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        currentDialog = builder.create();
        Objects.requireNonNull(currentDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        // The close icon ends the flow the same way a successful share does: favourite listing for
        // the FavouriteVisitor root, calendar details otherwise.
        dialogCloseIcon.setOnClickListener(v -> {
            currentDialog.dismiss();

            if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
                popBackStackToIndex(0);
                Fragment myFragment = new FavouriteVisitorListingFragment();
                h_2 ft = Objects.requireNonNull(getActivity()).d();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", TAG);
                myFragment.setArguments(args);
                m transaction = ft.a();
                transaction.b(R.id.fragment_container, myFragment);
                transaction.b();
            } else {
                navigateToCalendarDetails();
            }


        });

        // The save-remark button stores the trimmed remark and then prepares the share text; both
        // branches send the remark request first and build the message from the same fields.
        action_button.setOnClickListener(v -> {
            remarks = String.valueOf(remarks_input.getText()).trim();

            // With an empty trimmed remark the dialog closes, saveRemarks sends the empty note,
            // and the share message is built at once; a non-empty remark takes the else branch,
            // which also shows the duplicate-invitation message before sharing.
            if (TextUtils.isEmpty(remarks)) {
                currentDialog.dismiss();
                // The remark request runs asynchronously; the share text below is built without
                // waiting for it.
                saveRemarks();

                // arrivalDateTime is parsed with the canonical pattern and reformatted as "dd MMM
                // yyyy" and "hh:mm a" for the message.
                SimpleDateFormat originalFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat formatterDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat formatterTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                String arrivalDate = "";
                String arrivalTime = "";
                String departTime = "";
                String departTimeAfter = "";
                boolean checkTimeZone = false;

                try {


                    // Three copies of the arrival moment: dateArrival stays unchanged,
                    // dateArrival1 becomes the end of the validity window and dateDepart1 its
                    // start.
                    Date dateArrival = originalFormat.parse(arrivalDateTime);
                    Date dateArrival1 = originalFormat.parse(arrivalDateTime);
                    Date dateDepart1 = originalFormat.parse(arrivalDateTime);

                    // Example: an arrival of 10:00 AM with offset "2" gives a window from 08:00 AM
                    // to 12:00 PM, which fills "[arrival time, validity time]".
                    String TimeZoneOffset = timeZoneOffset;

                    if (TimeZoneOffset != null) {
                        switch (TimeZoneOffset) {
                            // With "0" the window collapses to the arrival time on both sides.
                            case "0":
                                dateArrival1.setTime(dateArrival1.getTime() + 0);
                                dateDepart1.setTime(dateDepart1.getTime() - 0);
                                break;

                            case "1":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000);
                                break;

                            case "2":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 2);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 2);
                                break;


                            case "3":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 3);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 3);
                                break;


                            case "4":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 4);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 4);
                                break;


                            case "5":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 5);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 5);
                                break;


                            case "6":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 6);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 6);
                                break;


                            // Offset "12" also sets checkTimeZone, which routes to the tap-n-go
                            // templates that carry no validity window.
                            case "12":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 12);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 12);
                                checkTimeZone = true;

                                break;

                        }


                    } else {
                        dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 6);
                        dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 6);
                    }


                    // Date and time come from the unshifted arrival; only the window uses the
                    // shifted copies.
                    arrivalDate = formatterDate.format(dateArrival);
                    arrivalTime = formatterTime.format(dateArrival);
                    departTime = formatterTime.format(dateArrival1);
                    departTimeAfter = formatterTime.format(dateDepart1);


                } catch (ParseException e) {
                    e.printStackTrace();
                }


                // For the invite-listing root the name comes from the name argument; the other two
                // root branches differ only in the name used.
                if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitorFromInviteListingFragment")) {
                    // Template choice: checkTimeZone (tap-n-go or windowed), entry method
                    // WALKIN_QR (adds tracking number), and whether a map link is usable, meaning
                    // enabled, non-empty and not the literal "null". The eight conditions split
                    // every combination, so exactly one template fires. This first case: no
                    // tap-n-go, no WALKIN_QR, no usable map, giving share_invitation with the form
                    // link and window.
                    if ((!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        String invitationMsg = getResources().getString(R.string.share_invitation)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime);

                        // Opens the chooser with request code 1, which onActivityResult picks up.
                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // Tap-n-go without WALKIN_QR and without a usable map: the form link only,
                        // no window.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink);

                        shareInvitation(invitationMsg);

                    } else if (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Windowed, no WALKIN_QR, usable map link; spaces in the map URL become
                        // %20 so the link is not broken apart.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Tap-n-go with a usable map link but no WALKIN_QR: map link and form
                        // link, no window.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_without_form_link)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR with a usable map, windowed: window, map link and tracking
                        // number.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR with a usable map under tap-n-go: map link and tracking number
                        // without a window.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link_with_tracking)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR without a usable map, windowed: window and tracking number
                        // only.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking_only)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR, no usable map, tap-n-go: tracking number and form link, no
                        // window.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_with_tracking_only)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    }

                } else if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {

                    // Same eight-template split as the invite-listing branch, but the visitor name
                    // is favouriteName, which by now holds the name box text.
                    if ((!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        String invitationMsg = getResources().getString(R.string.share_invitation)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // Tap-n-go, no WALKIN_QR, map unusable, for the favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink);

                        shareInvitation(invitationMsg);

                    } else if (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Windowed with a usable map link, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Tap-n-go with a usable map link, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_without_form_link)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR with map link and window, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR with map link, tap-n-go, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link_with_tracking)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR without map link, windowed, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking_only)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR without map link, tap-n-go, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_with_tracking_only)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);
                    }

                } else if (!rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitorFromInviteListingFragment") &&
                        !rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
                    // Every other root uses visitorName, taken from the name box at submit, with
                    // the same eight-template split.
                    if ((!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        String invitationMsg = getResources().getString(R.string.share_invitation)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // Tap-n-go, no WALKIN_QR, no usable map, for other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink);

                        shareInvitation(invitationMsg);

                    } else if (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Windowed with a usable map link, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Tap-n-go with a usable map link, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_without_form_link)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR with map link and window, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR with map link, tap-n-go, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link_with_tracking)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR without map link, windowed, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking_only)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR without map link, tap-n-go, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_with_tracking_only)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);
                    }
                }


            } else {
                // Non-empty remark: the remark is saved, the
                // not_allow_create_duplicate_visitor_invitation message is shown in its own
                // dialog, and then the same window calculation and template choice as above
                // produce the share text.
                currentDialog.dismiss();
                saveRemarks();
                alertMessage = Objects.requireNonNull(getActivity()).getResources().getString(R.string.not_allow_create_duplicate_visitor_invitation);
                // showMessageDialog keeps its dialog local, so currentDialog still refers to the
                // dismissed success dialog afterwards.
                showMessageDialog(getActivity(), alertMessage, false);

                SimpleDateFormat originalFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat formatterDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat formatterTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                String arrivalDate = "";
                String arrivalTime = "";
                String departTime = "";
                String departTimeAfter = "";
                boolean checkTimeZone = false;

                try {


                    // Same three-copy window calculation as the empty-remark branch.
                    Date dateArrival = originalFormat.parse(arrivalDateTime);
                    Date dateArrival1 = originalFormat.parse(arrivalDateTime);
                    Date dateDepart1 = originalFormat.parse(arrivalDateTime);

                    // The offset switch repeats the empty-remark branch: "0" to "6" and "12" shift
                    // by that many hours, null by six.
                    String TimeZoneOffset = timeZoneOffset;

                    if (TimeZoneOffset != null) {
                        switch (TimeZoneOffset) {
                            case "0":
                                dateArrival1.setTime(dateArrival1.getTime() + 0);
                                dateDepart1.setTime(dateDepart1.getTime() - 0);
                                break;

                            case "1":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000);
                                break;

                            case "2":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 2);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 2);
                                break;
                            case "3":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 3);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 3);
                                break;


                            case "4":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 4);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 4);
                                break;
                            case "5":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 5);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 5);
                                break;


                            case "6":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 6);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 6);
                                break;
                            // "12" again selects the tap-n-go templates through checkTimeZone.
                            case "12":
                                dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 12);
                                dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 12);
                                checkTimeZone = true;

                                break;

                        }


                    } else {
                        dateArrival1.setTime(dateArrival1.getTime() + 60 * 60 * 1000 * 6);
                        dateDepart1.setTime(dateDepart1.getTime() - 60 * 60 * 1000 * 6);
                    }


                    arrivalDate = formatterDate.format(dateArrival);
                    arrivalTime = formatterTime.format(dateArrival);
                    departTime = formatterTime.format(dateArrival1);
                    departTimeAfter = formatterTime.format(dateDepart1);


                } catch (ParseException e) {
                    e.printStackTrace();
                }


                // Invite-listing root, name from the name argument, with the same template split.
                if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitorFromInviteListingFragment")) {
                    if ((!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        String invitationMsg = getResources().getString(R.string.share_invitation)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // Tap-n-go, no WALKIN_QR, no usable map.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink);


                        shareInvitation(invitationMsg);

                    } else if (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Windowed with a usable map link.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Tap-n-go with a usable map link.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_without_form_link)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR, map link, window.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR, map link, tap-n-go.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link_with_tracking)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR, no map link, window.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking_only)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR, no map link, tap-n-go.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_with_tracking_only)
                                .replace("[visitor name]", inviteeName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    }

                } else if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
                    // Favourite root, favouriteName as visitor name.
                    if ((!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        String invitationMsg = getResources().getString(R.string.share_invitation)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // Tap-n-go, no WALKIN_QR, no usable map, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink);


                        shareInvitation(invitationMsg);

                    } else if (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Windowed with map link, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Tap-n-go with map link, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_without_form_link)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR, map link, window, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR, map link, tap-n-go, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link_with_tracking)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR, no map link, window, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking_only)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR, no map link, tap-n-go, favourite root.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_with_tracking_only)
                                .replace("[visitor name]", favouriteName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);
                    }

                } else if (!rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitorFromInviteListingFragment") &&
                        !rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
                    // All other roots, visitorName as visitor name.
                    if ((!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        String invitationMsg = getResources().getString(R.string.share_invitation)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // Tap-n-go, no WALKIN_QR, no usable map, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink);

                        shareInvitation(invitationMsg);

                    } else if (!checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Windowed with map link, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (checkTimeZone && !accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // Tap-n-go with map link, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_without_form_link)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"));

                        shareInvitation(invitationMsg);
                    } else if (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR, map link, window, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.isGoogleMapEnabled()
                            && !TextUtils.isEmpty(accountSettings.getGoogleMapUrl()) && !accountSettings.getGoogleMapUrl().equalsIgnoreCase("null")) {
                        // WALKIN_QR, map link, tap-n-go, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_without_form_link_with_tracking)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[googleMapUrl]", accountSettings.getGoogleMapUrl().replaceAll(" ", "%20"))
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (!checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR, no map link, window, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_with_tracking_only)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[arrival time, validity time]", departTimeAfter + " - " + departTime)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);

                    } else if ((checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && !accountSettings.isGoogleMapEnabled())
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && TextUtils.isEmpty(accountSettings.getGoogleMapUrl()))
                            || (checkTimeZone && accountSettings.getEntryMethod().equalsIgnoreCase("WALKIN_QR") && accountSettings.getGoogleMapUrl().equalsIgnoreCase("null"))) {
                        // WALKIN_QR, no map link, tap-n-go, other roots.
                        String invitationMsg = getResources().getString(R.string.share_invitation_tap_n_go_with_tracking_only)
                                .replace("[visitor name]", visitorName)
                                .replace("[unit no., street name]", unitNo + ", " + neighbourhoodAddress)
                                .replace("[neighbourhood name]", companyName)
                                .replace("[arrival date, arrival time]", arrivalDate + ", " + arrivalTime)
                                .replace("[formlink]", shareLink)
                                .replace("[tracking no]", trackingNo);

                        shareInvitation(invitationMsg);
                    }
                }

            }

        });

        // The OK button also saves whatever remark was typed, then opens the cancel-reason dialog
        // instead of sharing.
        contentOK.setOnClickListener(v -> {

            remarks = String.valueOf(remarks_input.getText()).trim();
            currentDialog.dismiss();
            saveRemarks();
            showCancelDialog();

        });


    }

    /**
     * Shown after a neighbour invitation succeeds. The button labelled cancel_invitation goes
     * straight to calendar details, while the OK button opens the cancel-reason dialog; the close
     * icon stays hidden because nothing here reveals it.
     */
    private void showVisitorFoundDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View subView = inflater.inflate(R.layout.content_dialog_visitor_found, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(subView);
        builder.setCancelable(false);

        dialogCloseIcon = (ImageView) subView.findViewById(R.id.content_close);
        Button contentCancel = (Button) subView.findViewById(R.id.action_button);
        Button contentOK = (Button) subView.findViewById(R.id.ok_button);
        TextView contentTitle = (TextView) subView.findViewById(R.id.content_title);
        ImageView alertImage = (ImageView) subView.findViewById(R.id.alert_image);
        final LinearLayout cont_dialog_bg = (LinearLayout) subView.findViewById(R.id.cont_dialog_bg);
        if (Build.VERSION.SDK_INT >= 21) {
            cont_dialog_bg.setBackgroundResource(R.drawable.border_row2);
            contentOK.setBackgroundResource(R.drawable.btn_orange);
            contentCancel.setBackgroundResource(R.drawable.btn_green);
        }

        try {

            dialogCloseIcon.setVisibility(View.GONE);
            contentOK.setText(getResources().getString(R.string.ok));
            alertImage.setImageResource(R.drawable.alert01_invitation_submitted);
            contentCancel.setAllCaps(true);
            contentOK.setAllCaps(true);
            contentCancel.setText(getResources().getString(R.string.cancel_invitation));

            contentTitle.setText(getResources().getString(R.string.successfully_sent_visitor_invitation));

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        currentDialog = builder.create();
        Objects.requireNonNull(currentDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        // Ends on calendar details, which needs arrivalDateTime set by the earlier submit.
        contentCancel.setOnClickListener(v -> {
            currentDialog.dismiss();
            navigateToCalendarDetails();
        });
        // Leads to the cancel-reason dialog, which uses the visitorId and visitorToken stored by
        // the neighbour request.
        contentOK.setOnClickListener(v -> {
            currentDialog.dismiss();
            showCancelDialog();

        });

    }

    /**
     * Reads the FAVOURITE_CONTACT entry from the shared feature map only when the map is non-empty
     * and has that key; otherwise both flags keep their true defaults.
     */
    private void loadFavouriteContactFlags() {
        if (!CommonUtilities.featureAccess.isEmpty() && CommonUtilities.featureAccess.get("FAVOURITE_CONTACT") != null) {
            favouriteVisible = Objects.requireNonNull(CommonUtilities.featureAccess.get("FAVOURITE_CONTACT")).isVisible();
            favouriteEnabled = Objects.requireNonNull(CommonUtilities.featureAccess.get("FAVOURITE_CONTACT")).isAccessible();
        }

    }

    /**
     * Clears the back stack from index 0 and opens calendar details on the arrival day. Both
     * arguments are derived from arrivalDateTime: "yyyy-MM-dd" for the date and "EEEE" for the
     * full weekday name, so arrivalDateTime must hold a canonical value first.
     */
    private void navigateToCalendarDetails() {
        popBackStackToIndex(0);
        Fragment myFragment = new MyCalendarDetailsFragment();
        h_2 ft = Objects.requireNonNull(getActivity()).d();
        Bundle args = new Bundle();
        args.putString("caller", TAG);
        args.putString("selectedDate", DateUtils.convertFormat("dd-MMM-yyyy, hh:mm a", "yyyy-MM-dd", arrivalDateTime));
        args.putString("selectedDay", DateUtils.convertFormat("dd-MMM-yyyy, hh:mm a", "EEEE", arrivalDateTime));
        myFragment.setArguments(args);
        m transaction = ft.a();
        transaction.b(R.id.fragment_container, myFragment);
        transaction.b();
        // The toolbar is reset after the switch so the next screen starts from a plain toolbar.
        setupToolbar();
    }

    /**
     * detailsLayout is hidden either way; extraDetailsLayout shows for every root except
     * FavouriteVisitor.
     */
    private void updateDetailsVisibility() {
        if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
            detailsLayout.setVisibility(View.GONE);
            extraDetailsLayout.setVisibility(View.GONE);
        } else {
            detailsLayout.setVisibility(View.GONE);
            extraDetailsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the current remark for the current visitorId, both read when called; without a network
     * nothing is sent.
     */
    private void saveRemarks() {
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            new addRemarkTask(actionAddNotes, token, visitorId, remarks).execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class addRemarkTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String actionName;
        private final String token;
        private final String notes;
        private final String visitorId;

        addRemarkTask(String actionName, String token, String visitorId, String notes) {
            this.actionName = actionName;
            this.token = token;
            this.visitorId = visitorId;
            this.notes = notes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.progress_dialog_loading));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            params = new q();
            params.a("sAction", actionName);
            params.a("sToken", token);
            params.a("iVisitorId", visitorId);
            // The note passes through CommonUtilities.encodeText before it is sent as sNotes.
            params.a("sNotes", CommonUtilities.encodeText(notes));

            responseMap = webService.sendRequest(params);
            // Objects.requireNonNull throws on this background thread when the response has no
            // "success" key.
            requestSucceeded = Boolean.parseBoolean(Objects.requireNonNull(responseMap.get("success")).toString());

            Log.d("RESPONSE", String.valueOf(responseMap));


            return null;
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();
            // Marks the remark request as finished; nothing else in the UI reacts to the result.
            isSavingRemarks = true;

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setClickListeners() {
        // Each touch listener hides the keyboard when the touched layout holds focus and returns
        // false so scrolling and child views still receive the event.
        inputLayout.setOnTouchListener((view, motionEvent) -> {

            if (view.hasFocus()) {
                hideKeyboard(view);
            }

            return false;
        });

        searchLayout.setOnTouchListener((view, event) -> {

            if (view.hasFocus()) {
                hideKeyboard(view);
            }

            return false;
        });

        scrollView.setOnTouchListener((view, motionEvent) -> {

            if (view.hasFocus()) {
                hideKeyboard(view);
            }

            return false;
        });

        // Opens the favourite picker, passing the current visit type, purpose, date strings, root
        // and invitation type. The date strings hold values only after a submit attempt, so they
        // can be null here.
        favouriteLayout.setOnClickListener(v -> {


            if (favouriteEnabled) {
                Fragment myFragment2 = new FavouriteVisitorFromInviteListingFragment();
                h_2 ft2 = Objects.requireNonNull(getActivity()).d();
                Bundle args2 = new Bundle();
                args2.putString("FRAGMENT_FROM", TAG);
                args2.putString("FRAGMENT_ROOT_FAV", rootFavouriteFragment);
                args2.putString("visit_type", visitType);
                args2.putString("visit_purpose", visitPurpose);
                args2.putString("arrival_datetime", arrivalDateTime);
                args2.putString("departure_datetime", departDateTime);
                args2.putString("invitation_type", invitationType);
                myFragment2.setArguments(args2);
                m transaction2 = ft2.a();
                transaction2.c(getParentFragment());
                transaction2.a(R.id.fragment_container, myFragment2);
                transaction2.a(TAG);
                transaction2.b();
                setupToolbar();
            } else {
                // With the feature visible but not accessible, tapping shows the shared no-access
                // dialog instead.
                CommonUtilities.showNoAccessDialog(getActivity());
            }

        });


        visitorNameInput.setOnFocusChangeListener((view, isFocused) -> {
            if (!isFocused) {
                hideKeyboard(view);
            }
        });

        // Clearing the name also re-enables the box, which favourite prefill disables.
        clearNameButton.setOnClickListener(view -> {
            clearNameButton.setVisibility(View.GONE);
            this.visitorNameInput.getText().clear();
            this.visitorNameInput.setText(null);
            this.visitorNameInput.setError((CharSequence) null);
            this.visitorNameInput.setEnabled(true);
        });


        arrivalText.setOnFocusChangeListener((view, isFocused) -> {
            if (!isFocused) {
                hideKeyboard(view);
            }
        });

        departText.setOnFocusChangeListener((view, isFocused) -> {
            if (!isFocused) {
                hideKeyboard(view);
            }
        });


        // The time dialog is shown first and the date dialog second, so the date dialog sits on
        // top and the user picks the date before the time; the date listener writes a placeholder
        // time that the time listener then replaces.
        arrivalText.setOnClickListener(view -> {
            createDialog(2, null).show();
            createDialog(1, null).show();
        });

        // The arrival moment is converted to canonical form and handed to the departure pickers,
        // so the departure date picker cannot start before it and the time picker can bound its
        // earliest time.
        departText.setOnClickListener(view -> {
            dateFormat = datePrefs.getString("dateFormat", "");
            timeFormat = timePrefs.getString("timeFormat", "");
            String dateString = DateUtils.convertFormat(dateFormat, "dd-MMM-yyyy", arrivalText.getText().toString().substring(0, arrivalText.getText().toString().indexOf(",")));
            String timeString = DateUtils.convertFormat(timeFormat, "hh:mm aa", arrivalText.getText().toString().substring(13));
            String dateTime = dateString.toUpperCase() + ", " + timeString.toUpperCase();

            createDialog(4, dateTime).show();
            createDialog(3, dateTime).show();
        });

        // The three buttons differ only in the invite type: NEIGHBOUR leads to the unit picker,
        // while FAV and GUEST both send a visitor invitation.
        neighbourButton.setOnClickListener(v -> {
            validateAndSubmit(v, "NEIGHBOUR");

        });

        guestButton.setOnClickListener(view -> validateAndSubmit(view, "GUEST"));

        favouriteButton.setOnClickListener(view -> {
            validateAndSubmit(view, "FAV");

        });

        guestButtonAlt.setOnClickListener(view -> validateAndSubmit(view, "GUEST"));

        // Selection state lives in the icon tags: "initSelectedFamilyFriends" means selected.
        // Tapping a selected icon clears visitPurpose, which then blocks submission until another
        // purpose is picked.
        familyFriendIcon.setOnClickListener(v -> {
            if (familyFriendIcon.getTag().equals("initSelectedFamilyFriends")) {

                familyFriendIcon.setImageResource(R.drawable.familyfriend_success01_94x92_grey);
                familyFriendLabel.setTextColor(getResources().getColor(R.color.text_grey));
                familyFriendIcon.setTag("postUnselectFamilyFriends");

                visitPurpose = "";
            } else {
                // Selecting family/friend greys the three other icons, sets their tags to the
                // unselected values their own listeners test, and hides the other-purpose spinner.
                updateDetailsVisibility();
                familyFriendIcon.setImageResource(R.drawable.familyfriend_success01_94x92_selected);
                familyFriendLabel.setTextColor(getResources().getColor(R.color.text_selected_blue));
                familyFriendIcon.setTag("initSelectedFamilyFriends");

                contractorIcon.setImageResource(R.drawable.external_workers_87x82int_grey);
                contractorLabel.setTextColor(getResources().getColor(R.color.text_grey));
                contractorIcon.setTag("initUnselectContractor");

                deliveryIcon.setImageResource(R.drawable.deliveries_and_others_79x75int_grey);
                deliveryLabel.setTextColor(getResources().getColor(R.color.text_grey));
                deliveryIcon.setTag("initUnselectDelivery");

                othersIcon.setImageResource(R.drawable.others_56x68_others_grey);
                othersLabel.setTextColor(getResources().getColor(R.color.text_grey));
                othersIcon.setTag("initUnselectOthers");

                if (otherPurposeLayout.getVisibility() == View.VISIBLE) {
                    otherPurposeLayout.setVisibility(View.GONE);
                }

                visitPurpose = "FAMILY_FRIEND";
            }

        });

        // The contractor tag "initUnselectContractor" means unselected, so a tap selects it
        // through selectContractor; any other tag deselects it and clears the purpose.
        contractorIcon.setOnClickListener(v -> {
            if (contractorIcon.getTag().equals("initUnselectContractor")) {
                selectContractor();
            } else {
                //CONTRACTOR
                updateDetailsVisibility();
                contractorIcon.setImageResource(R.drawable.external_workers_87x82int_grey);
                contractorLabel.setTextColor(getResources().getColor(R.color.text_grey));
                contractorIcon.setTag("initUnselectContractor");

                visitPurpose = "";

                if (otherPurposeLayout.getVisibility() == View.VISIBLE) {
                    otherPurposeLayout.setVisibility(View.GONE);
                }
            }

        });

        // Delivery follows the same tag scheme, with "initUnselectDelivery" as the unselected
        // value.
        deliveryIcon.setOnClickListener(v -> {

            if (deliveryIcon.getTag().equals("initUnselectDelivery")) {

                selectDelivery();
                updateDetailsVisibility();

            } else {
                //DELIVERY
                deliveryIcon.setImageResource(R.drawable.deliveries_and_others_79x75int_grey);
                deliveryLabel.setTextColor(getResources().getColor(R.color.text_grey));
                deliveryIcon.setTag("initUnselectDelivery");

                if (otherPurposeLayout.getVisibility() == View.VISIBLE) {
                    otherPurposeLayout.setVisibility(View.GONE);
                }
                visitPurpose = "";
            }
        });

        // Others follows the same scheme; selecting it either reveals the purpose spinner or sets
        // OTHERS directly, depending on whether account purposes exist.
        othersIcon.setOnClickListener(v -> {
            if (othersIcon.getTag().equals("initUnselectOthers")) {

                selectOthers();
                updateDetailsVisibility();

            } else {
                //OTHERS
                othersIcon.setImageResource(R.drawable.others_56x68_others_grey);
                othersLabel.setTextColor(getResources().getColor(R.color.text_grey));
                othersIcon.setTag("initUnselectOthers");

                if (otherPurposeLayout.getVisibility() == View.VISIBLE) {
                    otherPurposeLayout.setVisibility(View.GONE);
                }
                visitPurpose = "";
            }
        });

        // Position 0 is the hint row, so only positions above 0 set visitPurpose to the chosen
        // display name; choosing the hint leaves the purpose empty from selectOthers.
        purposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                Log.d(TAG, "position: " + index);
                if (index > 0) {

                    visitPurpose = (String) adapterView.getItemAtPosition(index);
                    Log.d(TAG, "other purpose: " + visitPurpose);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The single-visit tab restyles only when switching from multiple, sets "ONE" and hides
        // the multi-visitor options.
        singleVisitButton.setOnClickListener(v -> {
            hideKeyboard(v);
            //SINGLE
            if (!isSingleVisit) {
                singleVisitButton.setBackgroundResource(R.drawable.tab_selected);
                multipleVisitButton.setBackgroundResource(R.drawable.tab_unselected);
                visitType = "ONE";
                multipleVisitorsLayout.setVisibility(View.GONE);
                isSingleVisit = true;
            }

        });

        // Switching to multiple visits shows the extra options and makes validateAndSubmit require
        // differing arrival and departure.
        multipleVisitButton.setOnClickListener(v -> {
            //MULTI
            if (isSingleVisit) {
                singleVisitButton.setBackgroundResource(R.drawable.tab_unselected);
                multipleVisitButton.setBackgroundResource(R.drawable.tab_selected);
                visitType = "MULTIPLE";
                multipleVisitorsLayout.setVisibility(View.VISIBLE);
                isSingleVisit = false;
            }
        });

    }

    /**
     * Sends CANCEL_VISITOR with the reason typed in the cancel dialog; visitorId and visitorToken
     * must already hold values from a successful invitation response.
     */
    public void cancelVisitor() {


        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            new updtVisitorStatus(actionUpdateVisitorStatus, token, visitorId, "CANCEL_VISITOR", cancelReason, visitorToken).execute();
        }
    }

    /**
     * Requests the block and unit list when a network is available; the third constructor argument
     * is not kept by the task.
     */
    public void loadUnits() {

        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            new GetUnits2Task(actionGetUnits, token, "").execute();
        }
    }

    /**
     * Sends the visitor invitation with the fragment's current fields; favouriteName here is the
     * name box text copied in validateAndSubmit.
     */
    private void sendVisitorInvitation() {
        sendInvitation(actionSendVisitorInvitation, token, "ANDROID", visitType, visitPurpose, arrivalDateTime, departDateTime, favouriteRecordId, favouriteName, favouriteIdentityNo, favouriteVehicleNo, favouriteTotalVisitor);
    }

    public void setupToolbar() {
        Toolbar invitationToolbar = (Toolbar) Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);

        ((c_2) getActivity()).a(invitationToolbar);

        Objects.requireNonNull(((c_2) getActivity()).h()).d(false);
        Objects.requireNonNull(((c_2) getActivity()).h()).f(false);
        Objects.requireNonNull(((c_2) getActivity()).h()).e(false);

    }

    /**
     * Assigns every view field, resets the name box, prefills it according to the root, applies
     * visibility from feature flags and account settings, and finally writes the default date-time
     * into both fields, which the pickers and validateAndSubmit later parse.
     */
    public void bindViews(View view) {
        visitorNameInput = (EditText) view.findViewById(R.id.visitor_name);
        departTypeSpinner = (Spinner) view.findViewById(R.id.depart_type_spinner);
        purposeSpinner = (Spinner) view.findViewById(R.id.purpose_spinner);
        neighbourButton = (Button) view.findViewById(R.id.btn_neighbour_invite);
        guestButton = (Button) view.findViewById(R.id.btn_visitor_invite);
        favouriteButton = (Button) view.findViewById(R.id.btn_favourite_invite);
        arrivalText = (TextView) view.findViewById(R.id.arrival);
        departText = (TextView) view.findViewById(R.id.depart);
        detailsLayout = (LinearLayout) view.findViewById(R.id.mv_visitor_details);
        extraDetailsLayout = (LinearLayout) view.findViewById(R.id.extra_details);
        inputLayout = (LinearLayout) view.findViewById(R.id.multivisitor_main_layout);
        scrollView = (ScrollView) view.findViewById(R.id.invitation_scroll_view);
        multipleVisitorsLayout = (LinearLayout) view.findViewById(R.id.multi_visitor_options);
        guestButtonAlt = (Button) view.findViewById(R.id.btn_visitor_invite_alt);
        searchLayout = (LinearLayout) view.findViewById(R.id.result_layout);
        bottomLayout = (LinearLayout) view.findViewById(R.id.forms_layout);
        otherPurposeLayout = (LinearLayout) view.findViewById(R.id.other_purpose_layout);
        singleVisitButton = (Button) view.findViewById(R.id.btn_single_visit);
        multipleVisitButton = (Button) view.findViewById(R.id.btn_multiple_visits);
        favouriteLayout = (RelativeLayout) view.findViewById(R.id.layout_favourite);
        countryCodeText = (TextView) view.findViewById(R.id.country_code_text);
        clearNameButton = (ImageView) view.findViewById(R.id.clear_name_button);
        visitorNameInput.setEnabled(true);
        visitorNameInput.setText(null);
        visitorNameInput.setError((CharSequence) null);
        mainLayout = (LinearLayout) view.findViewById(R.id.layout_main);
        dateLayout = (LinearLayout) view.findViewById(R.id.visit_date_layout);
        dateLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);

        // For the FavouriteVisitor root the favourite's name is locked into the box, and the
        // favourite row and country code are hidden.
        if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
            if (visitorNameInput != null) {
                visitorNameInput.setText(favouriteName);
                if (favouriteName != null) {
                    clearNameButton.setVisibility(View.GONE);
                    visitorNameInput.setEnabled(false);

                    favouriteLayout.setVisibility(View.GONE);
                    countryCodeText.setVisibility(View.GONE);


                }
            } else {

                clearNameButton.setVisibility(View.GONE);
            }
        } else if (rootFavouriteFragment.equalsIgnoreCase(FavouriteVisitorFromInviteListingFragment.TAG)) {
            // For the invite-listing root the invitee's name is locked in, but the clear button
            // stays visible so the user can type a different name.
            if (visitorNameInput != null) {
                visitorNameInput.setText(inviteeName);
                if (inviteeName != null) {
                    clearNameButton.setVisibility(View.VISIBLE);
                    visitorNameInput.setEnabled(false);
                }
            } else {

                clearNameButton.setVisibility(View.GONE);
            }
        } else {
            // The box was just set to empty, so visitorName is "" here and the setText below does
            // not run.
            visitorName = visitorNameInput.getText().toString();
            if (!visitorName.isEmpty()) {

                visitorNameInput.setText(visitorName);
            }
        }


        visitorTypeLayout = (RelativeLayout) view.findViewById(R.id.visitor_type_layout);
        familyFriendIcon = (ImageView) view.findViewById(R.id.familiy_friends_image);
        contractorIcon = (ImageView) view.findViewById(R.id.external_workers_image);
        deliveryIcon = (ImageView) view.findViewById(R.id.delivery_image);
        othersIcon = (ImageView) view.findViewById(R.id.others_image);
        familyFriendLabel = (TextView) view.findViewById(R.id.familiy_friends_txt);
        contractorLabel = (TextView) view.findViewById(R.id.external_workers_txt);
        deliveryLabel = (TextView) view.findViewById(R.id.delivery_txt);
        othersLabel = (TextView) view.findViewById(R.id.others_txt);
        // Prefixes the layout's country code text with "+ " each time the view is bound.
        countryCodeText.setText("+ " + countryCodeText.getText().toString());

        // The country code turns grey when favourites are not accessible.
        countryCodeText.setTextColor(favouriteEnabled ? getResources().getColor(R.color.text_black) : getResources().getColor(R.color.text_grey));
        favouriteLayout.setVisibility(favouriteVisible ? View.VISIBLE : View.GONE);
        // The visitor-type icons show only when the account enables visitor types; otherwise
        // visitPurpose keeps its FAMILY_FRIEND default.
        visitorTypeLayout.setVisibility(
                accountSettings.isVisitorTypeEnabled() ? View.VISIBLE : View.GONE
        );

        // The favourite root hides the invitation buttons and details.
        if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
            bottomLayout.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.GONE);
        }

        // Must run last, after arrivalText and departText are bound, because it writes into them.
        setDefaultDateTime();
    }


    // SHOW CANCEL DIALOG

    public void showCancelDialog() {
        // Builds the cancel-reason dialog; it ignores back presses and outside taps, so the user
        // must cancel, close or use the close icon.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View subView = inflater.inflate(R.layout.common_visitor_cancel_reason_view, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(subView);
        builder.setCancelable(false);

        final LinearLayout cancelLayout = (LinearLayout) subView.findViewById(R.id.cancel_reason_layout);
        Button okButton = (Button) subView.findViewById(R.id.dismiss_button);
        Button cancelButton = (Button) subView.findViewById(R.id.cancel_button);
        EditText cancelInput = (EditText) subView.findViewById(R.id.cancel_reason_input);
        // The cancel reason is capped at 100 characters.
        cancelInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        TextView titleText = (TextView) subView.findViewById(R.id.alert_title);
        ImageView contentClose = (ImageView) subView.findViewById(R.id.content_close);

        if (Build.VERSION.SDK_INT >= 21) {
            cancelLayout.setBackgroundResource(R.drawable.border_row2);
            cancelButton.setBackgroundResource(R.drawable.btn_orange);
            okButton.setBackgroundResource(R.drawable.btn_green);
        }

        try {
            cancelButton.setText(getResources().getString(R.string.cancel));
            okButton.setText(getResources().getString(R.string.close));
            titleText.setText(getResources().getString(R.string.cancel_visitor_invitation));

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        currentDialog = builder.create();
        Objects.requireNonNull(currentDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();
        currentDialog.setCanceledOnTouchOutside(false);

        // The close icon ends the flow like the close button: favourite listing or calendar
        // details.
        contentClose.setOnClickListener(v -> {
            currentDialog.dismiss();
            if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
                popBackStackToIndex(0);
                Fragment myFragment = new FavouriteVisitorListingFragment();
                h_2 ft = Objects.requireNonNull(getActivity()).d();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", TAG);
                myFragment.setArguments(args);
                m transaction = ft.a();
                transaction.b(R.id.fragment_container, myFragment);
                transaction.b();
            } else {
                navigateToCalendarDetails();
            }

        });

        // The reason is checked untrimmed, so only a completely empty box is rejected; a valid
        // reason closes the dialog and starts cancelVisitor.
        cancelButton.setOnClickListener(v -> {
            cancelReason = String.valueOf(cancelInput.getText());


            if (TextUtils.isEmpty(cancelReason)) {

                cancelInput.setError(getString(R.string.err_msg_required));

            } else {
                //Cancel Function
                hideKeyboard(v);
                currentDialog.dismiss();
                cancelVisitor();
            }

        });


        // Close keeps the invitation and leaves this screen.
        okButton.setOnClickListener(v -> {
            currentDialog.dismiss();
            if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
                popBackStackToIndex(0);
                Fragment myFragment = new FavouriteVisitorListingFragment();
                h_2 ft = Objects.requireNonNull(getActivity()).d();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", TAG);
                myFragment.setArguments(args);
                m transaction = ft.a();
                transaction.b(R.id.fragment_container, myFragment);
                transaction.b();
            } else {
                navigateToCalendarDetails();
            }
        });
    }

    // SHOW UNIT PICKER DIALOG

    private void showUnitPickerDialog() {

        // Opens the neighbour picker: the user picks a block, then one of its units, and types the
        // resident's name; submit sends sendInvitationToNeighbour with those values and the visit
        // choices.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View subView = inflater.inflate(R.layout.unit_picker_dialog, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(subView);
        builder.setCancelable(false);

        ImageButton contentClose = (ImageButton) subView.findViewById(R.id.close_button);

        Spinner blockSpinner = (Spinner) subView.findViewById(R.id.block_no_spinner);
        Spinner unitSpinner = (Spinner) subView.findViewById(R.id.unit_no_spinner);
        EditText nameInput = (EditText) subView.findViewById(R.id.name_input);
        LinearLayout error_layout = (LinearLayout) subView.findViewById(R.id.error_layout);
        TextView errorText = (TextView) subView.findViewById(R.id.error_message);
        Button submitButton = (Button) subView.findViewById(R.id.submit_button);

        final LinearLayout unitPicker_bg = (LinearLayout) subView.findViewById(R.id.unit_picker_dialog_bg);


        if (Build.VERSION.SDK_INT >= 21) {
            unitPicker_bg.setBackgroundResource(R.drawable.border_row2);
            submitButton.setBackgroundResource(R.drawable.btn_blue);

        }

        try {
            // blockAdapter is assigned when the units request finishes; until then this spinner
            // gets whatever value that field holds.
            blockSpinner.setAdapter(blockAdapter);

            nameInput.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }


        currentDialog = builder.create();
        Objects.requireNonNull(currentDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        // Picking a block loads its units from blockList at position - 1, because position 0 is
        // the hint.
        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position > 0) {
                    List<String> units = new ArrayList<String>();
                    int selectedBlockStreetPosition = position - 1;

                    try {
                        // ChildUnit is stored as a JSON string per block and parsed anew each time
                        // a block is chosen.
                        unitsArray = new JSONArray(blockList.get(selectedBlockStreetPosition).get("ChildUnit"));

                        if (unitsArray.length() > 0) {
                            //remove the unit number user logged in
                            int unitNo2Remove = 0;
                            boolean flag = false;
                            for (int i = 0; i < unitsArray.length(); i++) {
                                if (unitsArray.getJSONObject(i).getString("PropertyId").equalsIgnoreCase(unitId)) {
                                    flag = true;
                                    unitNo2Remove = i;
                                    break;
                                }
                            }

                            if (flag) {
                                unitsArray.remove(unitNo2Remove);
                            }
                        }

                        // The list starts with the "Unit No" hint, so list position n maps to
                        // unitsArray index n - 1.
                        if (unitsArray.length() > 0) {
                            units.add("Unit No");
                            for (int i = 0; i < unitsArray.length(); i++) {
                                JSONObject json_data = unitsArray.getJSONObject(i);
                                String unitNo = json_data.getString("UnitNo");
                                String propertyId = json_data.getString("PropertyId");

                                if (!propertyId.equalsIgnoreCase(unitId)) {
                                    units.add(String.valueOf(unitNo));
                                } else if (propertyId.equalsIgnoreCase(unitId) && unitsArray.length() == 1) {
                                    units.add("No unit found.");
                                }

                            }
                            unitSpinner.setClickable(true);
                            unitSpinner.setEnabled(true);
                        } else {
                            // A block with no units gives a list whose only entry sits at position
                            // 0, the hidden hint slot, so nothing can be chosen and submit stops
                            // at the unit check.
                            units.add("No unit found.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Position 0 is shown in drop-downs as a zero-height GONE TextView so the hint
                    // cannot be picked; convertView is not reused so a recycled hidden row never
                    // appears as a real unit.
                    unitAdapter = new ArrayAdapter<String>(Objects.requireNonNull(getActivity()), R.layout.custom_choice_item_unit, units) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View mView;
                            if (position == 0) {
                                TextView mTextView = new TextView(getContext());
                                mTextView.setHeight(0);
                                mTextView.setVisibility(View.GONE);
                                mView = mTextView;
                            } else {
                                mView = super.getDropDownView(position, null, parent);
                            }
                            parent.setVerticalScrollBarEnabled(false);
                            return mView;
                        }
                    };
                    unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    unitSpinner.setAdapter(unitAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A chosen unit stores its PropertyId as an int, using position - 1 to index the same
        // filtered unitsArray the list was built from.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                if (position > 0) {
                    int selectedPosition = position - 1;
                    try {

                        if (unitsArray.length() > 0) {
                            JSONObject json_data = unitsArray.getJSONObject(selectedPosition);
                            selectedPropertyId = Integer.parseInt(json_data.getString("PropertyId"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        contentClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                currentDialog.dismiss();
            }
        });

        // Validation order is block, unit, then name; the first failure wins, and spinner failures
        // also show a toast.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void onClick(View view) {
                hideKeyboard(view);

                View focusView = null;
                boolean cancel = false;
                boolean cancelSpinner = false;

                nameInput.setError(null);

                String name = nameInput.getText().toString();

                int blockPosition = 0;
                int unitPosition = 0;

                blockPosition = blockSpinner.getSelectedItemPosition();
                unitPosition = unitSpinner.getSelectedItemPosition();

                if (blockPosition == 0) {
                    focusView = blockSpinner;
                    cancelSpinner = true;

                } else if (unitPosition == 0) {
                    focusView = unitSpinner;
                    cancelSpinner = true;
                } else if (TextUtils.isEmpty(name)) {
                    nameInput.setError(getString(R.string.err_msg_required));
                    focusView = nameInput;
                    cancel = true;
                }


                if (cancel) {
                    focusView.requestFocus();
                } else if (cancelSpinner) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.spinner_required), Toast.LENGTH_SHORT).show();
                } else {
                    error_layout.setVisibility(View.GONE);


                    // Server availability is checked before internet access; each failure shows
                    // its own alert instead of sending.
                    if (CommonUtilities.isServerAvailable(Objects.requireNonNull(getActivity()))) {
                        if (CommonUtilities.isInternetAvailable()) {
                            // The neighbour request runs in an anonymous task; on success it
                            // stores visitorId and visitorToken, which a later cancellation needs.
                            new AsyncTask<Void, Void, Void>() {
                                WebService webService = new WebService();

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.progress_dialog_loading));
                                }

                                @SuppressLint("LongLogTag")
                                @Override
                                protected Void doInBackground(Void... params2) {
                                    params = new q();
                                    params.a("sAction", actionSendNeighbourInvitation);
                                    params.a("sToken", token);
                                    params.a("sPlatform", "ANDROID");
                                    params.a("sVisitType", visitType);
                                    params.a("sVisitPurpose", visitPurpose);
                                    params.a("sVisitDateTime", arrivalDateTime);
                                    params.a("sDepartDateTime", departDateTime);
                                    params.a("sName", name);
                                    params.a("iPropertyId", selectedPropertyId);

                                    responseMap = webService.sendRequest(params);
                                    requestSucceeded = Boolean.parseBoolean(Objects.requireNonNull(responseMap.get("success")).toString());
                                    // The error field is read before success is checked;
                                    // Objects.requireNonNull throws if the response lacks an
                                    // "error" key.
                                    errorMessage = Objects.requireNonNull(responseMap.get("error")).toString();

                                    Log.d("RESPONSE", String.valueOf(responseMap));


                                    if (requestSucceeded) {

                                        // Create JSONArray object
                                        try {
                                            dataArray = new JSONArray(Objects.requireNonNull(responseMap.get("data")).toString());
                                            JSONObject json_data = dataArray.getJSONObject(0);
                                            fetchedVisitorName = json_data.getString("name");
                                            fetchedGender = json_data.getString("gender");
                                            fetchedPhoto = json_data.getString("Photo");
                                            visitorId = json_data.getString("visitorId");
                                            visitorToken = json_data.getString("visitorToken");

                                        } catch (JSONException e) {

                                            e.printStackTrace();

                                            Log.d(TAG, "Fail to catch json data. ");
                                        }
                                    } else {
                                        Log.e(TAG, "Couldn't get any data from the url");
                                        errorMessage = Objects.requireNonNull(responseMap.get("error")).toString();
                                    }


                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    CommonUtilities.hideProgressDialog();
                                    // isAdded guards against touching resources after the fragment
                                    // has left its activity.
                                    if (isAdded()) {
                                        if (requestSucceeded) {
                                            currentDialog.dismiss();
                                            try {
                                                showVisitorFoundDialog();
                                            } catch (Exception e) {
                                                Log.e(TAG, e.getMessage());
                                            }
                                        } else {
                                            String message = "";
                                            error_layout.setVisibility(View.VISIBLE);

                                            // Only this exact server message maps to a localized
                                            // text; any other error shows the error layout with an
                                            // empty message.
                                            if (errorMessage.equalsIgnoreCase("Unit no and resident name do not match.")) {
                                                message = getResources().getString(R.string.unit_and_name_does_not_match);
                                            }

                                            errorText.setText(message);
                                        }

                                    }
                                }
                            }.execute();
                            // Clears the shared retry flag once the request has been started.
                            CommonUtilities.retryRequest = false;

                        } else {
                            CommonUtilities.hideProgressDialog();
                            String message = getResources().getString(R.string.device_has_no_connection);
                            CommonUtilities.showAlertDialog(getActivity(), message, false);
                        }
                    } else {
                        String dialogMsg = getResources().getString(R.string.system_maintenance);
                        CommonUtilities.showAlertDialog(getActivity(), dialogMsg, true);
                    }


                }
            }
        });
    }



    /**
     * Writes the current time, or the calendar's selected date with the current time, into both
     * fields in the user's formats. Example: 14:07 becomes "02:07 PM". Unlike the listeners, hour
     * 0 is not turned into 12, so just after midnight the time is built as "00:MM AM".
     */
    public void setDefaultDateTime() {
        final Calendar c = Calendar.getInstance();

        c.add(Calendar.MINUTE, 0);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        c.get(Calendar.SECOND);

        monthText = CommonString.getMonthName(month + 1);
        String ampm = " AM";
        // Change 24-hour clock to 12-hour clock
        if (hour > 12) {
            hour = hour - 12;
            ampm = " PM";
        } else if (hour == 12) {
            ampm = " PM";
        }

        // For calendar roots the day comes from selectedDate and the time from the clock; other
        // roots use today.
        if (rootFavouriteFragment.equalsIgnoreCase(MyCalendarDetailsFragment.TAG) || rootFavouriteFragment.equalsIgnoreCase(MyCalendarFragment.TAG)
                || rootFavouriteFragment.equalsIgnoreCase(CalendarNoActivityFragment.class.getSimpleName())


        ) {
            dateFormat = datePrefs.getString("dateFormat", "");
            timeFormat = timePrefs.getString("timeFormat", "");

            String dateString = DateUtils.convertFormat("dd-MMM-yyyy", dateFormat, selectedDate);
            String timeString = DateUtils.convertFormat("hh:mm aa", timeFormat, padZero(hour) + ":" + padZero(minute) + ampm).toUpperCase();
            String formattedDate = dateString + ", " + timeString;

            arrivalText.setText(formattedDate);
            departText.setText(formattedDate);

        } else {
            dateFormat = datePrefs.getString("dateFormat", "");
            timeFormat = timePrefs.getString("timeFormat", "");

            // Builds "dd-MMM-yyyy" from today's parts before conversion; month was already shifted
            // by one for the name lookup.
            String arrivalDate = padZero(day) + "-" + monthText + "-" + padZero(year);
            String dateString = DateUtils.convertFormat("dd-MMM-yyyy", dateFormat, arrivalDate);
            String timeString = DateUtils.convertFormat("hh:mm aa", timeFormat, padZero(hour) + ":" + padZero(minute) + ampm).toUpperCase();
            String formattedDate = dateString + ", " + timeString;

            arrivalText.setText(formattedDate);
            departText.setText(formattedDate);
        }


    }

    /**
     * Hides the soft keyboard using the window token of the given view; Objects.requireNonNull
     * throws when the fragment has no activity.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Selects contractor: shows or hides the details layouts as updateDetailsVisibility does,
     * greys the other three icons, resets their tags and sets CONTRACTOR.
     */
    public void selectContractor() {
        if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
            detailsLayout.setVisibility(View.GONE);
            extraDetailsLayout.setVisibility(View.GONE);
        } else {
            detailsLayout.setVisibility(View.GONE);
            extraDetailsLayout.setVisibility(View.VISIBLE);
        }

        contractorIcon.setImageResource(R.drawable.external_workers_87x82int_selected);
        contractorLabel.setTextColor(getResources().getColor(R.color.text_selected_blue));
        contractorIcon.setTag("postSelectedContractor");

        familyFriendIcon.setImageResource(R.drawable.familyfriend_success01_94x92_grey);
        familyFriendLabel.setTextColor(getResources().getColor(R.color.text_grey));
        familyFriendIcon.setTag("postUnselectFamilyFriends");

        deliveryIcon.setImageResource(R.drawable.deliveries_and_others_79x75int_grey);
        deliveryLabel.setTextColor(getResources().getColor(R.color.text_grey));
        deliveryIcon.setTag("initUnselectDelivery");

        othersIcon.setImageResource(R.drawable.others_56x68_others_grey);
        othersLabel.setTextColor(getResources().getColor(R.color.text_grey));
        othersIcon.setTag("initUnselectOthers");


        if (otherPurposeLayout.getVisibility() == View.VISIBLE) {
            otherPurposeLayout.setVisibility(View.GONE);
        }

        visitPurpose = "CONTRACTOR";
    }

    /**
     * Selects delivery and greys the others; the caller, not this method, adjusts the details
     * layouts.
     */
    public void selectDelivery() {
        deliveryIcon.setImageResource(R.drawable.deliveries_and_others_79x75int_selected);
        deliveryLabel.setTextColor(getResources().getColor(R.color.text_selected_blue));
        deliveryIcon.setTag("postSelectedDelivery");

        familyFriendIcon.setImageResource(R.drawable.familyfriend_success01_94x92_grey);
        familyFriendLabel.setTextColor(getResources().getColor(R.color.text_grey));
        familyFriendIcon.setTag("postUnselectFamilyFriends");

        contractorIcon.setImageResource(R.drawable.external_workers_87x82int_grey);
        contractorLabel.setTextColor(getResources().getColor(R.color.text_grey));
        contractorIcon.setTag("initUnselectContractor");

        othersIcon.setImageResource(R.drawable.others_56x68_others_grey);
        othersLabel.setTextColor(getResources().getColor(R.color.text_grey));
        othersIcon.setTag("initUnselectOthers");


        if (otherPurposeLayout.getVisibility() == View.VISIBLE) {
            otherPurposeLayout.setVisibility(View.GONE);
        }

        visitPurpose = "DELIVERY";
    }

    /**
     * Selects others; if account purposes exist the spinner appears and visitPurpose is cleared
     * until a purpose is picked, otherwise OTHERS is used directly.
     */
    public void selectOthers() {
        othersIcon.setImageResource(R.drawable.others_56x68_others_selected);
        othersLabel.setTextColor(getResources().getColor(R.color.text_selected_blue));
        othersIcon.setTag("postSelectedOthers");

        familyFriendIcon.setImageResource(R.drawable.familyfriend_success01_94x92_grey);
        familyFriendLabel.setTextColor(getResources().getColor(R.color.text_grey));
        familyFriendIcon.setTag("postUnselectFamilyFriends");

        contractorIcon.setImageResource(R.drawable.external_workers_87x82int_grey);
        contractorLabel.setTextColor(getResources().getColor(R.color.text_grey));
        contractorIcon.setTag("initUnselectContractor");

        deliveryIcon.setImageResource(R.drawable.deliveries_and_others_79x75int_grey);
        deliveryLabel.setTextColor(getResources().getColor(R.color.text_grey));
        deliveryIcon.setTag("initUnselectDelivery");

        if (!visitPurposes.isEmpty()) {
            otherPurposeLayout.setVisibility(View.VISIBLE);
            populatePurposeSpinner();

            visitPurpose = "";
        } else {
            otherPurposeLayout.setVisibility(View.GONE);
            visitPurpose = "OTHERS";
        }
    }


    private void popBackStackToIndex(int index) {
        // Pop the back stack up to and including the entry at the given index
        h_2 fragmentManager = Objects.requireNonNull(getActivity()).d();
        if (fragmentManager.b() > 0) {
            fragmentManager.a(fragmentManager.b(index).getId(), 1);
        }
    }

    /**
     * Pads single digits with a leading zero: 7 gives "07", 12 gives "12"; four-digit years pass
     * through unchanged.
     */
    private static String padZero(int number) {
        return number >= 10 ? String.valueOf(number) : "0" + number;
    }

    /**
     * Sends the text through a chooser with request code 1, which onActivityResult handles; if no
     * activity can take the intent the exception is only logged and the dialog stays as it was.
     */
    private void shareInvitation(String invitationMsg) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.invitation));
            intent.putExtra(Intent.EXTRA_TEXT, invitationMsg);
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.invitation)), 1);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "Activity Not found: " + e.getMessage());
        }
    }


    /**
     * Resets the name box when the previous screen was the invite listing or unnamed; any other
     * name leaves the box untouched.
     */
    public void resetNameField(String oldFragmentName) {

        if (oldFragmentName.equalsIgnoreCase("FavouriteVisitorFromInviteListingFragment") ||
                oldFragmentName.equalsIgnoreCase("")) {
            clearNameButton.setVisibility(View.GONE);
            visitorNameInput.setText(null);
            visitorNameInput.setError((CharSequence) null);
            visitorNameInput.setEnabled(true);
        }

    }

    /**
     * Fills the purpose spinner with a hint followed by the account's purpose names, so list
     * position n maps to visitPurposes index n - 1; the hint is hidden in drop-downs as in the
     * unit picker.
     */
    public void populatePurposeSpinner() {
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.other_purpose));
        for (int i = 0; i < visitPurposes.size(); i++) {
            list.add(visitPurposes.get(i).getName());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Objects.requireNonNull(getActivity()), R.layout.custom_choice_item_unit, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView mTextView = new TextView(getContext());
                    mTextView.setHeight(0);
                    mTextView.setVisibility(View.GONE);
                    mView = mTextView;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        Log.d(TAG, "spin typelist: " + list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        purposeSpinner.setAdapter(dataAdapter);
    }

    /**
     * Parameter names shadow the fields of the same names; the request starts only when
     * NetworkUtils reports a network.
     */
    public void sendInvitation(String actionSendVisitorInvitation, String token, String android, String visitType, String visitPurpose, String arrivalDateTime, String departDateTime, String favouriteId, String favouriteName, String identityNo, String vehicleNo, String totalVisitor) {
        // Execute task
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            new SendGuestInvitation3Task(actionSendVisitorInvitation, token, android, visitType, visitPurpose, arrivalDateTime, departDateTime, favouriteId, favouriteName, identityNo, vehicleNo, totalVisitor).execute();
        }
    }

    /**
     * Converts the displayed times to canonical strings, checks the name, the purpose and the time
     * rules, and then opens the unit picker for NEIGHBOUR or sends a visitor invitation for GUEST
     * and FAV.
     */
    public void validateAndSubmit(View view, String inviteType) {
        hideKeyboard(view);
        dateFormat = datePrefs.getString("dateFormat", "");
        timeFormat = timePrefs.getString("timeFormat", "");
        // Each date-time is rebuilt as "<dd-MMM-yyyy>, <hh:mm aa>" in upper case from the
        // user-formatted field, relying on the same 13-character date prefix as the listeners.
        arrivalDateTime = DateUtils.convertFormat(dateFormat, "dd-MMM-yyyy", arrivalText.getText().toString().substring(0, arrivalText.getText().toString().indexOf(","))).toUpperCase()
                + ", " + DateUtils.convertFormat(timeFormat, "hh:mm aa", arrivalText.getText().toString().substring(13)).toUpperCase();
        departDateTime = DateUtils.convertFormat(dateFormat, "dd-MMM-yyyy", departText.getText().toString().substring(0, departText.getText().toString().indexOf(","))).toUpperCase()
                + ", " + DateUtils.convertFormat(timeFormat, "hh:mm aa", departText.getText().toString().substring(13)).toUpperCase();
        // favouriteName and visitorName both take the box text, so either can feed sName and the
        // share message.
        favouriteName = visitorNameInput.getText().toString();
        visitorName = visitorNameInput.getText().toString();
        // Departure type position 1 means a departure is required and checked; position 0 drops
        // any departure value.
        int departTypePosition = departTypeSpinner.getSelectedItemPosition();

        View focusView = null;
        boolean cancel = false;
        boolean purposeMissing;

        if (TextUtils.isEmpty(arrivalDateTime)) {
            arrivalText.setError(getString(R.string.err_msg_required));
            focusView = arrivalText;
            cancel = true;
        } else if (TextUtils.isEmpty(departDateTime) && departTypePosition == 1) {
            departText.setError(getString(R.string.err_msg_required));
            focusView = departText;
            cancel = true;
        }

        // The name is required for both favourite roots and for guest invitations, but not for
        // NEIGHBOUR, where the picker asks for the resident name.
        if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitorFromInviteListingFragment")) {
            if (TextUtils.isEmpty(visitorName)) {
                visitorNameInput.setError(getString(R.string.err_msg_required));
                focusView = visitorNameInput;
                cancel = true;
            }
            purposeMissing = TextUtils.isEmpty(visitPurpose);
        } else if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
            if (TextUtils.isEmpty(favouriteName)) {
                visitorNameInput.setError(getString(R.string.err_msg_required));
                focusView = visitorNameInput;
                cancel = true;
            }
            purposeMissing = TextUtils.isEmpty(visitPurpose);
        } else if (inviteType.equalsIgnoreCase("NEIGHBOUR")) {
            purposeMissing = TextUtils.isEmpty(visitPurpose);
        } else if (TextUtils.isEmpty(visitorName)) {
            visitorNameInput.setError(getString(R.string.err_msg_required));
            focusView = visitorNameInput;
            // purposeMissing is forced false so the missing-name error is reported first.
            purposeMissing = false;
            cancel = true;
        } else {
            purposeMissing = TextUtils.isEmpty(visitPurpose);
        }

        if (!cancel && !purposeMissing) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat simpleDateFormatAlt = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
            // Today's time is formatted and reparsed with the minute pattern, so seconds are
            // dropped before the comparison.
            String todayDateTime = simpleDateFormat.format(Calendar.getInstance().getTime());
            Log.d(TAG, "arrival date:" + arrivalDateTime + " today date: " + todayDateTime + " depart date: " + departDateTime);

            Date todayDate = null;
            Date arrivalDate = null;
            Date arrivalDateLimit = null;
            Date departDate = null;
            try {
                todayDate = simpleDateFormat.parse(todayDateTime);
                arrivalDate = simpleDateFormat.parse(arrivalDateTime);
                // allow the arrival time to be up to five minutes in the past
                arrivalDateLimit = new Date(arrivalDate.getTime() + 300000L);
                // The limit is round-tripped through the pattern to drop seconds, matching today's
                // precision.
                arrivalDateLimit = simpleDateFormat.parse(simpleDateFormat.format(arrivalDateLimit.getTime()));
                if (departTypePosition == 1 && !TextUtils.isEmpty(departDateTime)) {
                    departDate = simpleDateFormat.parse(departDateTime);
                }
            } catch (ParseException e) {
                try {
                    todayDate = simpleDateFormatAlt.parse(todayDateTime);
                    arrivalDate = simpleDateFormatAlt.parse(arrivalDateTime);
                    arrivalDateLimit = new Date(arrivalDate.getTime() + 300000L);
                    arrivalDateLimit = simpleDateFormatAlt.parse(simpleDateFormat.format(arrivalDateLimit.getTime()));
                    if (departTypePosition == 1 && !TextUtils.isEmpty(departDateTime)) {
                        departDate = simpleDateFormatAlt.parse(departDateTime);
                    }
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }

            // Example: an arrival of 10:00 gives a limit of 10:05; at 10:03 the arrival passes, at
            // 10:06 it is rejected as past.
            if (todayDate.after(arrivalDateLimit)) {
                isDateValid = false;
            } else {
                isDateValid = true;
                // With departure type 0 the departure string is emptied, so the later equality
                // check always finds the two different.
                if (departTypePosition == 0 && !TextUtils.isEmpty(departDateTime)) {
                    departDateTime = "";
                }
                if (departTypePosition == 1 && !TextUtils.isEmpty(departDateTime)) {
                    // With a required departure, an arrival after the departure fails.
                    isDateValid = !arrivalDate.after(departDate);
                }
            }
            arrivalDepartDiffer = !arrivalDateTime.equals(departDateTime);

            if (isDateValid) {
                // Multiple visits additionally require a departure different from the arrival.
                if (visitType.equalsIgnoreCase("MULTIPLE")) {
                    if (arrivalDepartDiffer) {
                        if (inviteType.equalsIgnoreCase("NEIGHBOUR")) {
                            showUnitPickerDialog();
                        } else if (inviteType.equalsIgnoreCase("FAV")) {
                            sendVisitorInvitation();
                        } else {
                            sendVisitorInvitation();
                        }
                    } else {
                        showErrorDialog(getResources().getString(R.string.arrival_depart_same_time));
                    }
                } else if (inviteType.equalsIgnoreCase("NEIGHBOUR")) {
                    showUnitPickerDialog();
                } else if (inviteType.equalsIgnoreCase("FAV")) {
                    sendVisitorInvitation();
                } else {
                    sendVisitorInvitation();
                }
            } else {
                showErrorDialog(getResources().getString(R.string.invalid_arrival_time));
            }
        } else if (cancel) {
            focusView.requestFocus();
        } else {
            // With purpose missing, a toast asks for a purpose, and the spinner is focused only
            // when it is showing.
            Toast.makeText(getActivity(), getResources().getString(R.string.select_visit_purpose), Toast.LENGTH_SHORT).show();
            if (otherPurposeLayout.getVisibility() == View.VISIBLE) {
                purposeSpinner.requestFocusFromTouch();
            }
        }
    }

    /**
     * Builds picker dialogs by id: 1 arrival date, 2 arrival time, 3 departure date, 4 departure
     * time. dateTime is the canonical arrival string for 3 and 4 and null for 1 and 2; any other
     * id returns null.
     */
    protected Dialog createDialog(int id, String dateTime) {
        switch (id) {
            case 1:
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    Calendar calendar = Calendar.getInstance();
                    Calendar minCalendar = Calendar.getInstance();
                    // The arrival date picker opens on the calendar's selected date when there is
                    // one, else today, and cannot go before now.
                    if (!TextUtils.isEmpty(selectedDate)) {
                        calendar.setTime(simpleDateFormat.parse(selectedDate));
                    }
                    int pickerYear = calendar.get(Calendar.YEAR);
                    int pickerMonth = calendar.get(Calendar.MONTH);
                    int pickerDay = calendar.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dialog = new DatePickerDialog(Objects.requireNonNull(getActivity()), arrivalDateListener, pickerYear, pickerMonth, pickerDay);
                    dialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
                    return dialog;
                } catch (Exception e) {
                    // If parsing selectedDate fails, the picker opens on the shared year, month
                    // and day without a minimum date.
                    return new DatePickerDialog(Objects.requireNonNull(getActivity()), arrivalDateListener, year, month, day);
                }

            case 2:
                try {
                    Calendar calendar = Calendar.getInstance();
                    // With null dateTime the arrival time picker opens on the current time in
                    // 12-hour mode.
                    if (dateTime != null) {
                        calendar.setTime(new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH).parse(dateTime));
                    }
                    int pickerHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int pickerMinute = calendar.get(Calendar.MINUTE);
                    calendar.set(Calendar.HOUR_OF_DAY, pickerHour);
                    return new TimePickerDialog(getActivity(), arrivalTimeListener, pickerHour, pickerMinute, false);
                } catch (Exception e) {
                    return new TimePickerDialog(getActivity(), arrivalTimeListener, hour, minute, false);
                }

            // The departure date picker starts on the arrival day and allows dates from that day
            // up to 31 days later.
            case 3:
                try {
                    Calendar calendar = Calendar.getInstance();
                    if (dateTime != null) {
                        calendar.setTime(new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH).parse(dateTime));
                    }
                    int pickerYear = calendar.get(Calendar.YEAR);
                    int pickerMonth = calendar.get(Calendar.MONTH);
                    int pickerDay = calendar.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dialog = new DatePickerDialog(Objects.requireNonNull(getActivity()), departDateListener, pickerYear, pickerMonth, pickerDay);
                    dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
                    calendar.add(Calendar.DATE, 31);
                    dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                    return dialog;
                } catch (Exception e) {
                    return new DatePickerDialog(Objects.requireNonNull(getActivity()), departDateListener, year, month, day);
                }

            case 4:
                try {
                    Calendar calendar = Calendar.getInstance();
                    if (dateTime != null) {
                        calendar.setTime(new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH).parse(dateTime));
                    }
                    int pickerHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int pickerMinute = calendar.get(Calendar.MINUTE);
                    calendar.set(Calendar.HOUR_OF_DAY, pickerHour);
                    // The departure time picker opens five minutes after the arrival minute.
                    RangeTimePickerDialog dialog = new RangeTimePickerDialog(getActivity(), departTimeListener, pickerHour, pickerMinute + 5, false);
                    dateFormat = datePrefs.getString("dateFormat", "");
                    timeFormat = timePrefs.getString("timeFormat", "");
                    String arrivalDateString = DateUtils.convertFormat(dateFormat, "dd-MMM-yyyy", arrivalText.getText().toString().substring(0, arrivalText.getText().toString().indexOf(","))).toUpperCase();
                    String arrivalTimeString = DateUtils.convertFormat(timeFormat, "hh:mm aa", arrivalText.getText().toString().substring(13)).toUpperCase();
                    String departDateString = DateUtils.convertFormat(dateFormat, "dd-MMM-yyyy", departText.getText().toString().substring(0, departText.getText().toString().indexOf(","))).toUpperCase();
                    String departTimeString = DateUtils.convertFormat(timeFormat, "hh:mm aa", departText.getText().toString().substring(13)).toUpperCase();
                    String arrival = arrivalDateString + ", " + arrivalTimeString;
                    // depart on the same date and time as arrival: do not allow an earlier time
                    if ((departDateString + ", " + departTimeString).equals(arrival)) {
                        // When departure equals arrival, times earlier than the arrival are
                        // refused by the range dialog.
                        dialog.setMinTime(pickerHour, pickerMinute);
                    }
                    return dialog;
                } catch (Exception e) {
                    // On any failure a plain picker without a minimum opens on the shared hour and
                    // minute.
                    return new TimePickerDialog(getActivity(), departTimeListener, hour, minute, false);
                }

            default:
                return null;
        }
    }

    /**
     * Shows a one-button alert that is not stored in currentDialog; when finishActivity is true
     * the OK button also finishes the given activity.
     */
    public void showMessageDialog(Activity activity, String message, boolean finishActivity) {
        View subView = LayoutInflater.from(activity).inflate(R.layout.content_dialog_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(subView);
        builder.setCancelable(false);

        LinearLayout cont_dialog_bg = (LinearLayout) subView.findViewById(R.id.cont_dialog_bg);
        Button okButton = (Button) subView.findViewById(R.id.alert_ok_button);
        TextView contentTitle = (TextView) subView.findViewById(R.id.content_title);
        ImageView alertImage = (ImageView) subView.findViewById(R.id.alert_image);
        if (Build.VERSION.SDK_INT >= 21) {
            cont_dialog_bg.setBackgroundResource(R.drawable.border_row2);
            okButton.setBackgroundResource(R.drawable.btn_blue);
        }

        try {
            alertImage.setImageResource(R.drawable.alert01_invitation_submitted);
            contentTitle.setText(message);
        } catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }
        AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (finishActivity) {
                activity.finish();
            }
        });
    }

    /**
     * Shows a warning alert with both texts sized from alert_text_size; the dialog replaces
     * currentDialog.
     */
    public void showErrorDialog(String message) {
        View subView = LayoutInflater.from(getActivity()).inflate(R.layout.content_dialog_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(subView);
        builder.setCancelable(false);

        LinearLayout cont_dialog_bg = (LinearLayout) subView.findViewById(R.id.cont_dialog_bg);
        Button okButton = (Button) subView.findViewById(R.id.alert_ok_button);
        TextView contentTitle = (TextView) subView.findViewById(R.id.content_title);
        ImageView alertImage = (ImageView) subView.findViewById(R.id.alert_image);
        if (Build.VERSION.SDK_INT >= 21) {
            cont_dialog_bg.setBackgroundResource(R.drawable.border_row2);
            okButton.setBackgroundResource(R.drawable.btn_blue);
        }

        try {
            alertImage.setImageResource(R.drawable.alert_warning);
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_text_size));
            contentTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_text_size));
            contentTitle.setText(message);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        currentDialog = builder.create();
        Objects.requireNonNull(currentDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        okButton.setOnClickListener(v -> currentDialog.dismiss());
    }

    @SuppressLint("StaticFieldLeak")
    private class SendGuestInvitation3Task extends AsyncTask<Void, Void, Void> {

        private final String actionName;
        private final String token;
        private final String platform;
        private final String visitType;
        private final String visitPurpose;
        private final String visitDateTime;
        private final String departDateTime;
        private final String totalVisitor;
        private final String favouriteRecordId;
        private final String identityNo;
        private final String vehicleNo;
        WebService webService = new WebService();

        SendGuestInvitation3Task(String actionName, String token, String platform, String visitType, String visitPurpose, String visitDateTime, String departDateTime, String favouriteRecordId, String favouriteName, String identityNo, String vehicleNo, String totalVisitor) {
            this.actionName = actionName;
            this.token = token;
            this.platform = platform;
            this.visitType = visitType;
            this.visitPurpose = visitPurpose;
            this.visitDateTime = visitDateTime;
            this.departDateTime = departDateTime;
            this.totalVisitor = totalVisitor;
            this.favouriteRecordId = favouriteRecordId;
            this.identityNo = identityNo;
            this.vehicleNo = vehicleNo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.progress_dialog_loading));
        }

        @SuppressLint("LongLogTag")
        @Override
        protected Void doInBackground(Void... voids) {
            MultiVisitorInvitationFragment.this.params = new q();
            // The request is marked POST before the invitation fields are added.
            MultiVisitorInvitationFragment.this.params.a("sRequestType", "POST");
            params.a("sAction", actionName);
            params.a("sToken", token);
            params.a("sPlatform", platform);
            params.a("sVisitType", visitType);
            params.a("sVisitPurpose", visitPurpose);
            params.a("sVisitDateTime", visitDateTime);

            // A departure time is sent only for multiple visits.
            if (visitType.equalsIgnoreCase("MULTIPLE")) {
                params.a("sDepartDateTime", departDateTime);
            }

            // The favourite record id is sent only for the FavouriteVisitor root.
            if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
                params.a("iFavouriteId", favouriteRecordId);
            }

            if (fromFragment.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
                params.a("sName", favouriteName);
            } else {
                params.a("sName", visitorName);
            }
            // sInvitationType is always MULTI for this screen.
            params.a("sInvitationType", "MULTI");
            params.a("sIdentityNo", this.identityNo);
            params.a("sVehicleNo", this.vehicleNo);

            params.a("sTotalVisitor", totalVisitor);

            responseMap = webService.sendRequest(params);
            requestSucceeded = Boolean.parseBoolean(Objects.requireNonNull(responseMap.get("success")).toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {

                // Create JSONArray object
                try {
                    // Only the first element of "data" is read; a missing key throws in
                    // Objects.requireNonNull, and a JSON error leaves the previous values in
                    // place.
                    dataArray = new JSONArray(Objects.requireNonNull(responseMap.get("data")).toString());
                    JSONObject json_data = dataArray.getJSONObject(0);
                    qrCode = json_data.getString("qrcode");
                    shareLink = json_data.getString("sharelink");
                    visitorToken = json_data.getString("visitorToken");
                    visitorId = json_data.getString("visitorId");
                    trackingNo = json_data.getString("trackingNo");

                } catch (JSONException e) {

                    e.printStackTrace();

                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
                errorMessage = Objects.requireNonNull(responseMap.get("error")).toString();
            }


            return null;
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();
            // On success the success dialog opens, then the resident details are fetched so the
            // share message can include the neighbourhood address. A failed request shows nothing
            // here.
            if (isAdded()) {
                if (requestSucceeded) {
                    try {
                        showInvitationSuccessDialog();
                        if (CommonUtilities.isServerAvailable(getActivity())) {
                            if (CommonUtilities.isInternetAvailable()) {
                                // The fetch uses the visitorId just stored by doInBackground.
                                new getVisitorTask(actionGetVisitor, token, visitorId).execute();
                                CommonUtilities.retryRequest = false;

                            } else {
                                CommonUtilities.hideProgressDialog();
                                String message = getResources().getString(R.string.device_has_no_connection);
                                CommonUtilities.showAlertDialog(getActivity(), message, false);
                            }
                        } else {
                            CommonUtilities.hideProgressDialog();
                            String dialogMsg = getResources().getString(R.string.system_maintenance);
                            CommonUtilities.showAlertDialog(getActivity(), dialogMsg, false);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class updtVisitorStatus extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String actionName;
        private final String token;
        private final String visitType;
        private final String reason;
        private final String visitorId;
        private final String visitorToken;

        updtVisitorStatus(String actionName, String token, String visitorId, String visitType, String reason, String visitorToken) {
            this.actionName = actionName;
            this.token = token;
            this.visitType = visitType;
            this.visitorId = visitorId;
            this.reason = reason;
            this.visitorToken = visitorToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.progress_dialog_loading));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            params = new q();
            params.a("sAction", actionName);
            params.a("sToken", token);
            params.a("iVisitorId", visitorId);
            params.a("sType", visitType);
            params.a("sReason", reason);
            params.a("sVisitorToken", visitorToken);

            responseMap = webService.sendRequest(params);
            requestSucceeded = Boolean.parseBoolean(Objects.requireNonNull(responseMap.get("success")).toString());

            Log.d("RESPONSE", String.valueOf(responseMap));


            return null;
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            // Both checks prevent navigation after the fragment has been detached.
            if (getActivity() != null && isAdded()) {
                if (requestSucceeded) {
                    if (rootFavouriteFragment.equalsIgnoreCase("FavouriteVisitor")) {
                        popBackStackToIndex(0);
                        Fragment myFragment1 = new FavouriteVisitorListingFragment();
                        h_2 ft1 = Objects.requireNonNull(getActivity()).d();
                        Bundle args1 = new Bundle();
                        args1.putString("FRAGMENT_FROM", TAG);
                        myFragment1.setArguments(args1);
                        m transaction1 = ft1.a();
                        transaction1.b(R.id.fragment_container, myFragment1);
                        transaction1.b();
                    } else {
                        navigateToCalendarDetails();
                    }
                } else {
                    // A failed cancellation keeps the user on this screen with a toast.
                    Toast.makeText(getActivity(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class GetUnits2Task extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String actionName;
        private final String token;


        GetUnits2Task(String actionName, String token, String unitId) {
            this.actionName = actionName;
            this.token = token;

        }

        @SuppressLint("WrongThread")
        @Override
        protected Void doInBackground(Void... params2) {
            //Prepare parameters
            params = new q();
            params.a("sAction", actionName);
            params.a("sToken", token);

            responseMap = webService.sendRequest(params);
            requestSucceeded = Boolean.parseBoolean(Objects.requireNonNull(responseMap.get("success")).toString());

            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSucceeded) {

                // Create JSONArray object
                try {
                    dataArray = new JSONArray(Objects.requireNonNull(responseMap.get("data")).toString());
                    // Each block is appended, so blockList positions follow the order of the
                    // response array.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject json_data = dataArray.getJSONObject(i);
                        String blockStreet = json_data.getString("BlockStreet");
                        JSONArray childUnit = new JSONArray(json_data.getString("ChildUnit"));

                        HashMap<String, String> datum = new HashMap<>();

                        datum.put("BlockStreet", blockStreet);
                        datum.put("ChildUnit", childUnit.toString());

                        blockList.add(datum);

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

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismisses the progressDialog field if one exists and clears it.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (isAdded()) {
                if (requestSucceeded) {

                    List<String> list = new ArrayList<>();
                    list.add(getResources().getString(R.string.block_no_unit_no));
                    // List entry i + 1 shows blockList entry i's BlockStreet, after the
                    // block_no_unit_no hint at position 0.
                    for (int i = 0; i < dataArray.length(); i++) {
                        list.add(String.valueOf(blockList.get(i).get("BlockStreet")));
                    }

                    // The hint is hidden from the drop-down in the same way as in the unit
                    // adapter.
                    blockAdapter = new ArrayAdapter<String>(Objects.requireNonNull(getActivity()), R.layout.custom_choice_item_unit, list) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View mView;
                            if (position == 0) {
                                TextView mTextView = new TextView(getContext());
                                mTextView.setHeight(0);
                                mTextView.setVisibility(View.GONE);
                                mView = mTextView;
                            } else {
                                mView = super.getDropDownView(position, null, parent);
                            }
                            parent.setVerticalScrollBarEnabled(false);
                            return mView;
                        }
                    };
                    blockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class getVisitorTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String actionName, visitorId;
        private final String token;

        getVisitorTask(String actionName, String token, String visitorId) {
            this.actionName = actionName;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks that the remark save is no longer the latest completed request.
            isSavingRemarks = false;
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.progress_dialog_loading));
        }

        @SuppressLint("LongLogTag")
        @Override
        protected Void doInBackground(Void... params2) {
            //Prepare parameters
            params = new q();
            params.a("sAction", actionName);
            params.a("iVisitorId", visitorId);
            params.a("sToken", token);

            responseMap = webService.sendRequest(params);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSucceeded) {

                // Create JSONArray object
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject json_data = dataArray.getJSONObject(0);
                    // RESIDENT_DETAIL arrives as a JSON string inside the first data element and
                    // is parsed a second time.
                    String jsonRESIDENT_DETAIL = json_data.getString("RESIDENT_DETAIL");
                    JSONObject resIdentDetail = new JSONObject(jsonRESIDENT_DETAIL);

                    residentName = resIdentDetail.getString("residentName");
                    residentGender = resIdentDetail.getString("residentGender");
                    residentMobile = resIdentDetail.getString("residentMobile");
                    residentEmail = resIdentDetail.getString("residentEmail");
                    residentPhoto = resIdentDetail.getString("residentPhoto");

                    neighbourhoodName = resIdentDetail.getString("neighbourhoodName");
                    neighbourhoodAddress = resIdentDetail.getString("neighbourhoodAddress");
                    residentUnit = resIdentDetail.getString("unit");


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
            CommonUtilities.hideProgressDialog();

        }
    }

    /**
     * A TimePickerDialog that refuses times before a minimum by snapping the picker back to the
     * last accepted time.
     */
    public static class RangeTimePickerDialog extends TimePickerDialog {
        /**
         * -1 means no lower bound until setMinTime runs, since every hour is at least 0.
         */
        private int minHour = -1;
        private int minMinute = -1;
        /**
         * 25 exceeds the largest hour of day, 23, so no upper bound applies.
         */
        private int maxHour = 25;
        private int maxMinute = 25;
        /**
         * The last accepted time, which the picker returns to when a change is refused.
         */
        private int currentHour = 0;
        private int currentMinute = 0;
        private Calendar calendar = Calendar.getInstance();
        private DateFormat timeFormatter;

        public RangeTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
            super(context, listener, hourOfDay, minute, is24HourView);
            currentHour = hourOfDay;
            currentMinute = minute;
            // The title uses the default locale's short time format.
            timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            try {
                // Reads the private mTimePicker field of TimePickerDialog by reflection to install
                // this dialog as its change listener; if the field is missing the error is logged
                // and no range is enforced.
                Class<?> superclass = getClass().getSuperclass();
                Field mTimePickerField = superclass.getDeclaredField("mTimePicker");
                mTimePickerField.setAccessible(true);
                TimePicker mTimePicker = (TimePicker) mTimePickerField.get(this);
                mTimePicker.setOnTimeChangedListener(this);
            } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

        /**
         * Sets the earliest allowed time, compared as hour of day and minute.
         */
        public void setMinTime(int hour, int minute) {
            minHour = hour;
            minMinute = minute;
        }

        /**
         * Example: with a minimum of 10:30 and a last accepted time of 10:35, scrolling to 10:15
         * is refused and the picker returns to 10:35.
         */
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            boolean validTime = true;
            if (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute)) {
                // earlier than the minimum time: keep the current time
                validTime = false;
            }
            if (hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute)) {
                // later than the maximum time: keep the current time
                validTime = false;
            }

            if (validTime) {
                currentHour = hourOfDay;
                currentMinute = minute;
            }

            // Pushes the accepted time back into the picker, which undoes a refused change, and
            // refreshes the title.
            updateTime(currentHour, currentMinute);
            updateTitle(view, currentHour, currentMinute);
        }

        /**
         * Writes the hour and minute into the shared calendar and shows them as the dialog title.
         */
        private void updateTitle(TimePicker view, int hour, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            setTitle(timeFormatter.format(calendar.getTime()));
        }
    }

}

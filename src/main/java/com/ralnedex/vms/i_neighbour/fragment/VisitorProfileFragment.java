/*
 * Shows one visitor's record and lets the signed-in user act on it according to their role, then
 * reports each change to the server, to push notifications and to email. onCreate reads the
 * session and the visitor id from the arguments and starts getVisitorTask. That task's
 * onPostExecute fills the views bound in onCreateView and chooses which action panels appear from
 * usertype, visitor_status and visit_type. Each confirm dialog starts updtVisitorStatus with a
 * status code. On success it redraws the badge, sets hadAction, and may start getDeviceToken,
 * getDeviceTokenVisitor, createRegularVisitLog and email calls. The tasks pass data through
 * fragment fields rather than return values: doInBackground writes them and onPostExecute reads
 * them on the main thread, and several tasks share parameters, result and status.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabVisitorFragment;
import com.ralnedex.vms.i_neighbour.activity.ShowImageByUrlActivity;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SendEmailWebservices;
import com.ralnedex.vms.i_neighbour.utils.SendPushNotification;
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

public class VisitorProfileFragment extends Fragment {

    /**
     * Log tag for most error and debug lines of this fragment and its tasks; a few debug lines use
     * their own tags instead.
     */
    private String TAG = "VisitorProfileFragment";

    private ImageView imgPhoto;
    /**
     * Visitor detail rows. getVisitorTask writes "-" into each of these eight when its value is
     * null or has length zero.
     */
    private TextView tvVisitorName, tvGender, tvNationality, tvMobile, tvEmail, tvLicense, tvVehicleType, tvVehicleNo = null;
    /**
     * Visit and status rows. The visit rows here get the server text directly, without the "-"
     * fallback used for the visitor rows, while tvStatus gets a string resource chosen from the
     * status code.
     */
    private TextView tvVisitDate,
            tvVisitTime,
            tvArrival,
            tvDeparture,
            tvReferNo,
            tvHostName,
            tvUnitNO,
            tvVisitType,
            tvCheckinType,
            tvPassNo,
            tvCheckIn,
            tvCheckOut,
            tvStatus,
            tvRejectReason,
            tvBlacklistRemark = null;
    /**
     * Schedule rows for a REGULAR visit. tvVisitationSchedule holds the start to end date range,
     * and a day's time row is filled only when that day's flag is exactly Y.
     */
    private TextView tvMondayTime,
            tvTuesdayTime,
            tvWednesdayTime,
            tvThursdayTime,
            tvFridayTime,
            tvSaturdayTime,
            tvSundayTime,
            tvVisitationSchedule = null;
    /**
     * getVisitorTask makes one of these visible from visit_type, and for REGULAR also from
     * visitor_status, so a recurring visit that is already accepted or in progress uses the
     * one-time layout.
     */
    private LinearLayout linearOneTimeVisit, linearMultipleVisit, linearRegularVisit = null;
    /**
     * Day containers for a REGULAR schedule; each becomes visible only for a day flagged Y.
     */
    private LinearLayout linearMonday, linearTuesday, linearWednesday, linearThursday, linearFriday, linearSaturday, linearSunday = null;
    /**
     * The group panel lists the other visitors' names for a GROUP check-in; the whitelist panel
     * appears for OWNER, COMMITTEE and STAFF users when the status is B.
     */
    private LinearLayout linearVisitorGroup, linearVisitorWhitelist = null;
    /**
     * Host panel, shown to RESIDENT and RESIDENTOWNER users only while the status is P;
     * updtVisitorStatus hides it after any successful update.
     */
    private LinearLayout linearHostAction;
    /**
     * Shown to RESIDENT and RESIDENTOWNER users only.
     */
    private LinearLayout linearSocialMedia;
    /**
     * Shown to residents when the status is R, holding the Remark text from the server.
     */
    private LinearLayout linearRejectReason;
    /**
     * Shown for statuses B and PB, holding the same Remark text.
     */
    private LinearLayout linearBlacklistRemark;
    private LinearLayout linearCheckIn, linearCheckOut;
    private LinearLayout btnHostApprove, btnHostReject, btnHostReschedule = null;
    /**
     * Security panel for SECADMIN, SECGUARD and SECGUARDHS. It is hidden again for statuses PB, B,
     * P and R, and after a blacklist action.
     */
    private LinearLayout linearSecurityAction;
    /**
     * These buttons are hidden with INVISIBLE rather than GONE, so a hidden one keeps its space
     * and the others keep their place.
     */
    private LinearLayout btnSecurityCheckIn, btnSecurityCheckOut, btnSecurityBlacklist = null;
    private LinearLayout btnVisitorWhitelist = null;
    /**
     * Coloured status badge. Its colour and text come from the status code, both when the record
     * loads and after an update.
     */
    private LinearLayout linearStatus;
    private LinearLayout linearCheckInOutDetail;
    /**
     * Approve and reject controls for a pending blacklist, shown only to SECADMIN when the status
     * is PB.
     */
    private LinearLayout linearSecurityAdminPendingBlacklistAction;
    private LinearLayout btnSecurityAdminPBApprove, btnSecurityAdminPBReject = null;
    private ImageButton imgNavigateBack, imgCall, imgMessage, imgEmail, imgCalender;

    /**
     * Tappable rows for mobile, email and ID. The mobile and email rows are disabled when the
     * value is missing.
     */
    private LinearLayout linearMobile, linearEmail, linearIdLicense = null;
    /**
     * Rows parsed from the getVisitor response. The two token arrays come from the host and
     * visitor device lookups.
     */
    JSONArray data;
    JSONArray data_get_token;
    JSONArray data_get_token_visitor;

    /**
     * Response maps from WebService.invokeWS. result and status are shared by getVisitorTask,
     * updtVisitorStatus and createRegularVisitLog, and each task overwrites what the last one
     * left.
     */
    HashMap<String, Object> result;
    HashMap<String, Object> result_get_token;
    HashMap<String, Object> result_get_token_visitor;
    /**
     * Boxed flags parsed from each response's success value. getVisitorTask also sets status false
     * when the JSON cannot be read, so its onPostExecute skips the views.
     */
    Boolean status;
    Boolean status_get_token;
    Boolean status_get_token_visitor;

    /**
     * Spinner shown in place of the photo while it loads, or for one second before a default
     * picture.
     */
    private ProgressBar mProgressBar;

    /**
     * sAction values that tell the web service which operation to run. Each task receives one of
     * these through its constructor.
     */
    private String mAction = "getVisitor";
    private String mActionUpdtVisitorStatus = "updtVisitorStatus";
    private String mActionGetDeviceToken = "getDeviceToken";
    private String mActionGetDeviceTokenVisitor = "getDeviceTokenVisitor";
    private String mActionCreateRegularVisitLog = "createRegularVisitLog";
    /**
     * Record fields filled by getVisitorTask and read again by updtVisitorStatus for pushes and
     * emails. condo_id comes from the session instead.
     */
    private String reference_no, host_id, neighbourhood_name, host_name, host_email, condo_id, unit_no;
    /**
     * Compared with REGULAR, ONE and MULTIPLE to pick the layout, the email template and the
     * re-entry rule for security users.
     */
    private String visit_type;
    /**
     * Set by the reject dialog and sent as the remark with status R. It is also passed to several
     * email calls.
     */
    private String decline_reason;
    /**
     * Day flags of a REGULAR schedule. A day is shown only when its value is exactly "Y".
     */
    private String monday, tuesday, wednesday, thursday, friday, saturday, sunday;
    /**
     * Raw day times from the server. The screen shows them unchanged, but the email path
     * overwrites them with converted text, or with "" for "00:00:00".
     */
    private String monday_time, tuesday_time, wednesday_time, thursday_time, friday_time, saturday_time, sunday_time;

    /**
     * Remark column of the record. It is shown as the blacklist remark for B and PB, or as the
     * reject reason for R.
     */
    private String visitation_remark;

    /**
     * Several of these are overwritten with display forms in onPostExecute: gender, check-in,
     * check-out and visit_purpose. Code that reads them afterwards sees the converted text, not
     * the server's.
     */
    private String visitor_name,
            visitor_reg_form_type,
            visitor_nationlaity,
            visitor_gender,
            visitor_email,
            visitor_mobile,
            vehicle_no,
            visitor_id_license,
            visitor_status,
            visitor_check_in,
            visitor_check_out,
            visit_purpose,
            checkin_type,
            visitor_identification_photo,
            visitor_photo;
    /**
     * Replaced by their ChangeDateFormat and ChangeTimeFormat results in onPostExecute for a
     * MULTIPLE visit, and again on the email path.
     */
    private String visitor_depart_date,
            visitor_depart_time;
    /**
     * Replaced by formatted text in onPostExecute for every visit type. The push and email text
     * built later reads the formatted values.
     */
    private String visitor_visit_date,
            visitor_visit_time;
    /**
     * Display text for the visit type: RECURRING, ONE TIME, MULTIPLE IN-OUT, or the raw type for
     * any other value.
     */
    private String visit_type_rename,
            vehicle_type;
    /**
     * Number of group names to list. Only five name fields exist, so the loop that uses it needs a
     * value of 5 or less.
     */
    private int total_visitor;
    /**
     * Up to five extra names for a group visit. visitor_pass_no comes from the ReferenceNo key,
     * and start_date and end_date are read only for REGULAR visits.
     */
    private String other_visitor_name1, other_visitor_name2, other_visitor_name3, other_visitor_name4, other_visitor_name5, visitor_pass_no,
            start_date, end_date;

    /**
     * Bstatus is chosen by showBlacklistDialog from usertype. deviceToken and deviceType hold the
     * visitor's first device from getDeviceTokenVisitor.
     */
    private String Bstatus, deviceToken, deviceType;
    /**
     * One push sender, created in onCreate and reused by both token tasks.
     */
    private SendPushNotification commonSendPush;
    private SessionManager session;
    /**
     * Company id from the session. Pre-registration pushes look up tokens with it, while check-in
     * and check-out pushes use condo_id.
     */
    private String company_id;

    /**
     * Session values, kept as empty strings until onCreate copies them from SessionManager.
     */
    private String token = "";
    private String usertype = "", userid = "";
    /**
     * visitor_token comes from the record and goes with every status update. visitorid and caller
     * come from the fragment arguments.
     */
    private String visitor_token, visitorid, caller;

    /**
     * Title and body for the host push. They are set before getDeviceToken starts and are not
     * passed to it, so its onPostExecute sends whatever these hold when it runs.
     */
    private String push_title, push_message;

    /**
     * Title and body for the visitor push, read the same way by getDeviceTokenVisitor when it
     * finishes.
     */
    private String push_title_visitor, push_message_visitor;
    /**
     * Message shown in the alert after a successful update. A status with no matching case keeps
     * the text from the previous action, which is null at first.
     */
    private String afterActionText;

    /**
     * Request parameters shared by getVisitorTask, updtVisitorStatus and createRegularVisitLog.
     * put replaces the value of a key that is already present, and keys a task does not set again
     * stay from the earlier request.
     */
    RequestParams parameters = new RequestParams();
    RequestParams parameters_get_token = new RequestParams();
    RequestParams parameters_get_token_visitor = new RequestParams();

    /**
     * Host device tokens, appended by getDeviceToken. They are not cleared anywhere in this class.
     */
    ArrayList<HashMap<String, String>> deviceTokenList = new ArrayList<HashMap<String, String>>();

    /**
     * Template name sent to SendEmailWebservices, chosen per status and visit type from the
     * constants below.
     */
    private String tempEmailTemplate;
    private String EMAIL_TEMPLATE_CHECK_IN_RESIDENT = "VISIT_NOTIFY_CHECKIN";
    private String EMAIL_TEMPLATE_CHECK_OUT_RESIDENT = "CHECK_OUT";
    private String EMAIL_TEMPLATE_ACCEPT_ONE_INDV_VISITOR = "ACCEPT_ONE_INDV_VISITOR";
    private String EMAIL_TEMPLATE_ACCEPT_ONE_GROUP_VISITOR = "ACCEPT_ONE_GROUP_VISITOR";
    private String EMAIL_TEMPLATE_REJECT_ONE_INDV_VISITOR = "REJECT_ONE_INDV_VISITOR";
    private String EMAIL_TEMPLATE_REJECT_ONE_GROUP_VISITOR = "REJECT_ONE_GROUP_VISITOR";
    private String EMAIL_TEMPLATE_ACCEPT_MULTIPLE_VISITOR = "ACCEPT_MULTI_VISITOR";
    private String EMAIL_TEMPLATE_REJECT_MULTIPLE_VISITOR = "REJECT_MULTI_VISITOR";
    private String EMAIL_TEMPLATE_ACCEPT_REGULAR_VISITOR = "ACCEPT_RECURRING_VISITOR";
    private String EMAIL_TEMPLATE_REJECT_REGULAR_VISITOR = "REJECT_RECURRING_VISITOR";

    /**
     * Set after any successful status update. The back button then rebuilds the visitor list
     * instead of returning to the screen that opened this profile.
     */
    private boolean hadAction = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once and reused for every push this fragment sends.
        commonSendPush = new SendPushNotification();


        // The application context keeps the session helper from holding the activity. checkLogin
        // is called before the details are read.
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // Missing keys give null. usertype must not be null, because later code calls
        // equalsIgnoreCase and switch on it.
        token = user.get("token");
        usertype = user.get("usertype");
        userid = user.get("userid");
        condo_id = user.get("condoid");
        company_id = user.get("companyid");
        // getArguments must be non-null. A missing "caller" or "ID" gives null, and caller is
        // later read with equals.
        Bundle bundle = this.getArguments();
        caller = bundle.getString("caller");
        visitorid = bundle.getString("ID");

        // The record is fetched only when a network is available and the host answers. Otherwise
        // an alert explains why, and the views keep their layout defaults.
        if (CommonUtilities.isConnectionAvailable(getActivity()) == true) {
            // Checking for host is reachable or not
            if (CommonUtilities.pingHost() == true) {
                // The task starts before onCreateView runs, but it touches views only in
                // onPostExecute on the main thread.
                new getVisitorTask(mAction, token, visitorid).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                String push_message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), push_message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String push_message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), push_message, false);
        }


    }


    /**
     * Hides the support action bar for this screen; only the pop-back branch of the back button
     * shows it again. Views must be bound before setOnClick, which dereferences every bound field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for fragment
        View rootView = inflater.inflate(R.layout.fragment_visitor_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        findViewById(rootView);
        setOnClick();
        return rootView;
    }

    /**
     * Binds each field to its view in the inflated layout. An id missing from the layout leaves
     * its field null, so setOnClick or onPostExecute would throw. The group list container is
     * found through the activity in onPostExecute instead of here.
     */
    private void findViewById(View view) {
        imgNavigateBack = (ImageButton) view.findViewById(R.id.img_navigate_back);
        imgPhoto = (ImageView) view.findViewById(R.id.img_photo);

        tvVisitorName = (TextView) view.findViewById(R.id.tv_visitor_name);
        tvGender = (TextView) view.findViewById(R.id.tv_gender);
        tvNationality = (TextView) view.findViewById(R.id.tv_nationality);
        tvMobile = (TextView) view.findViewById(R.id.tv_mobile);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        tvLicense = (TextView) view.findViewById(R.id.tv_driving_license);
        tvVehicleType = (TextView) view.findViewById(R.id.tv_vehicle_type);
        tvVehicleNo = (TextView) view.findViewById(R.id.tv_vehicle_no);

        tvVisitDate = (TextView) view.findViewById(R.id.tv_visit_date);
        tvVisitTime = (TextView) view.findViewById(R.id.tv_visit_time);
        tvArrival = (TextView) view.findViewById(R.id.tv_arrival);
        tvDeparture = (TextView) view.findViewById(R.id.tv_departure);
        tvReferNo = (TextView) view.findViewById(R.id.tv_refer_no);
        tvHostName = (TextView) view.findViewById(R.id.tv_host_name);
        tvUnitNO = (TextView) view.findViewById(R.id.tv_unit_no);
        tvVisitType = (TextView) view.findViewById(R.id.tv_visit_type);
        tvCheckinType = (TextView) view.findViewById(R.id.tv_checkin_type);
        tvPassNo = (TextView) view.findViewById(R.id.tv_pass_no);
        tvCheckIn = (TextView) view.findViewById(R.id.tv_check_in);
        tvCheckOut = (TextView) view.findViewById(R.id.tv_check_out);
        tvRejectReason = (TextView) view.findViewById(R.id.tv_reject_reason);


        linearVisitorGroup = (LinearLayout) view.findViewById(R.id.linear_visitor_group);

        linearVisitorWhitelist = (LinearLayout) view.findViewById(R.id.linear_whitelist_visitor);
        btnVisitorWhitelist = (LinearLayout) view.findViewById(R.id.btn_whitelist);

        linearCheckInOutDetail = (LinearLayout) view.findViewById(R.id.linear_check_in_out_detail);
        linearCheckIn = (LinearLayout) view.findViewById(R.id.linear_check_in);
        linearCheckOut = (LinearLayout) view.findViewById(R.id.linear_check_out);

        linearRejectReason = (LinearLayout) view.findViewById(R.id.linear_visitation_reject);

        linearOneTimeVisit = (LinearLayout) view.findViewById(R.id.linear_one_time_visit);
        linearMultipleVisit = (LinearLayout) view.findViewById(R.id.linear_multiple_visit);
        linearRegularVisit = (LinearLayout) view.findViewById(R.id.linear_regular_visit);

        tvVisitationSchedule = (TextView) view.findViewById(R.id.tv_visitation_schedule);

        tvSundayTime = (TextView) view.findViewById(R.id.tv_sunday_time);
        tvMondayTime = (TextView) view.findViewById(R.id.tv_monday_time);
        tvTuesdayTime = (TextView) view.findViewById(R.id.tv_tuesday_time);
        tvWednesdayTime = (TextView) view.findViewById(R.id.tv_wednesday_time);
        tvThursdayTime = (TextView) view.findViewById(R.id.tv_thursday_time);
        tvFridayTime = (TextView) view.findViewById(R.id.tv_friday_time);
        tvSaturdayTime = (TextView) view.findViewById(R.id.tv_saturday_time);

        linearSunday = (LinearLayout) view.findViewById(R.id.linear_sunday);
        linearMonday = (LinearLayout) view.findViewById(R.id.linear_monday);
        linearTuesday = (LinearLayout) view.findViewById(R.id.linear_tuesday);
        linearWednesday = (LinearLayout) view.findViewById(R.id.linear_wednesday);
        linearThursday = (LinearLayout) view.findViewById(R.id.linear_thursday);
        linearFriday = (LinearLayout) view.findViewById(R.id.linear_friday);
        linearSaturday = (LinearLayout) view.findViewById(R.id.linear_saturday);


        imgCall = (ImageButton) view.findViewById(R.id.img_call);
        imgMessage = (ImageButton) view.findViewById(R.id.img_message);
        imgEmail = (ImageButton) view.findViewById(R.id.img_email);
        imgCalender = (ImageButton) view.findViewById(R.id.img_calender);

        linearHostAction = (LinearLayout) view.findViewById(R.id.linear_host_action);
        btnHostApprove = (LinearLayout) view.findViewById(R.id.btn_host_approve);
        btnHostReject = (LinearLayout) view.findViewById(R.id.btn_host_reject);
        btnHostReschedule = (LinearLayout) view.findViewById(R.id.btn_host_reschedule);

        linearSocialMedia = (LinearLayout) view.findViewById(R.id.linear_social_media);

        linearSecurityAction = (LinearLayout) view.findViewById(R.id.linear_security_action);
        btnSecurityCheckIn = (LinearLayout) view.findViewById(R.id.btn_security_checkin);
        btnSecurityCheckOut = (LinearLayout) view.findViewById(R.id.btn_security_checkout);
        btnSecurityBlacklist = (LinearLayout) view.findViewById(R.id.btn_security_blacklist);

        linearStatus = (LinearLayout) view.findViewById(R.id.linear_status);
        tvStatus = (TextView) view.findViewById(R.id.tv_status);

        linearBlacklistRemark = (LinearLayout) view.findViewById(R.id.linear_blacklist_remark);
        tvBlacklistRemark = (TextView) view.findViewById(R.id.tv_blacklist_remark);

        linearSecurityAdminPendingBlacklistAction = (LinearLayout) view.findViewById(R.id.linear_security_admin_pending_blacklist_action);
        btnSecurityAdminPBApprove = (LinearLayout) view.findViewById(R.id.btn_security_admin_blacklist_approve);
        btnSecurityAdminPBReject = (LinearLayout) view.findViewById(R.id.btn_security_admin_blacklist_reject);

        linearMobile = (LinearLayout) view.findViewById(R.id.linear_mobile);
        linearEmail = (LinearLayout) view.findViewById(R.id.linear_email);
        linearIdLicense = (LinearLayout) view.findViewById(R.id.linear_id_license);

        mProgressBar = (ProgressBar) view.findViewById(R.id.pBar);
    }


    /**
     * Registers all tap handlers. Each handler reads the fragment fields at tap time, so before
     * getVisitorTask finishes visitor_mobile, visitor_email and visitor_token are still null.
     */
    public void setOnClick() {
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful update the list is rebuilt so it shows the new status. The
                // three security roles get TabVisitorFragment, and every other usertype gets
                // TabResidentVisitorsFragment.
                if (hadAction) {
                    Fragment fragment;
                    if (usertype.equalsIgnoreCase("SECADMIN") || usertype.equalsIgnoreCase("SECGUARD") || usertype.equalsIgnoreCase("SECGUARDHS")) {
                        fragment = new TabVisitorFragment();
                    } else {
                        fragment = new TabResidentVisitorsFragment();
                    }
                    if (fragment != null) {
                        // The back stack is emptied before the replace, so pressing Back from the
                        // new list cannot return to this profile.
                        clearBackStack();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                        // CommonUtilities.flagEnable is set true on each of the three exit paths,
                        // as getVisitorTask's onPostExecute also does.
                        CommonUtilities.flagEnable = true;
                    }
                } else {
                    // caller must be non-null here. For "ScanQRcode" a fresh scanner replaces this
                    // screen on an emptied stack; any other caller is simply popped.
                    if (caller.equals("ScanQRcode")) {
                        Fragment fragment = new ScanQRcodeFragment();
                        clearBackStack();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                        CommonUtilities.flagEnable = true;
                    } else {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                        getActivity().getSupportFragmentManager().popBackStack();
                        CommonUtilities.flagEnable = true;
                    }
                }
            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = visitor_mobile;
                // ACTION_CALL places the call without opening the dialer. The button is hidden
                // when visitor_mobile is "null" or empty.
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));
                startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = visitor_mobile;
                // The smsto scheme opens a message composer addressed to the visitor's number.
                Uri uri = Uri.parse("smsto:" + phoneno);
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msgNoEmail = getResources().getString(R.string.txt_no_email);
                String[] recipents = {visitor_email};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to email apps, and EXTRA_EMAIL takes
                // a String array of recipients.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);
                try {
                    startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the intent, a short toast says so instead of the app
                    // crashing.
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgCalender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A date-time specified in milliseconds since the epoch.
                long startMillis = System.currentTimeMillis();
                // Builds CalendarContract.CONTENT_URI with "time" and the start instant appended,
                // a URI that calendar apps open at that moment. For startMillis 5000 the path ends
                // in /time/5000.
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                startActivity(intent);
            }
        });

        btnHostApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Approval goes through a confirm dialog; rejection needs a typed reason.
                showApproveDialog();
            }
        });

        btnHostReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRejectDialog();
            }
        });

        // The check-in, check-out, blacklist and whitelist buttons each open a dialog that sends
        // one status code through updtVisitorStatus.
        btnSecurityCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckInDialog();
            }
        });

        btnSecurityCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckOutDialog();
            }
        });

        btnSecurityBlacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBlacklistDialog();
            }
        });

        btnVisitorWhitelist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWhitelistDialog();
            }
        });

        // These two buttons appear only to SECADMIN on a PB record. They resolve the pending
        // blacklist to SB or T.
        btnSecurityAdminPBApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSAdminApprovePB();
            }
        });

        btnSecurityAdminPBReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSAdminRejectPB();
            }
        });

        // Same call as imgCall, except the chooser title is a fixed literal instead of a string
        // resource.
        linearMobile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + visitor_mobile));
                startActivity(Intent.createChooser(i, "Choose App"));
            }
        });

        // Same email intent as imgEmail, reached by tapping the email row.
        linearEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String msgNoEmail = getResources().getString(R.string.txt_no_email);
                String[] recipents = {visitor_email};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);
                try {
                    startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R .string.txt_action_no_app)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), msgNoEmail,Toast.LENGTH_SHORT).show();
                }
            }
        });

        linearIdLicense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // An empty URL does nothing. A null one throws inside the try, and the catch
                    // logs it. overridePendingTransition(0, 0) turns off the open animation.
                    if (!visitor_identification_photo.equalsIgnoreCase("")) {
                        Intent myIntent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                        myIntent.putExtra("url", visitor_identification_photo);
                        startActivity(myIntent);
                        getActivity().overridePendingTransition(0, 0);
                    }
                } catch (Exception exp) {
                    Log.e(TAG, "Error : " + exp.getMessage());
                }
            }
        });
    }

    /**
     * Asks for confirmation, then sends status A with no remark or reference. It starts the
     * request directly, without the connection and ping checks the other dialogs make.
     */
    public void showApproveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.txt_do_accept_visitor)).setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // visitor_token is read when Yes is tapped, so it holds whatever
                        // getVisitorTask has loaded by then.
                        new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorid, userid, "A", null, null, visitor_token).execute();
                    }
                });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Collects a reject reason and sends status R with it. An empty reason puts a field error on
     * the input and keeps the dialog open.
     */
    public void showRejectDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.txt_reason_reject));
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        alertDialogBuilder.setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.txt_action_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled by the button listener below so the dialog can stay open
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.txt_action_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // AlertDialog creates its buttons only when shown, so getButton is called after show.
        // Replacing the listener stops the default close on tap.
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                // The reason goes into the decline_reason field rather than a local, because the
                // email calls in updtVisitorStatus read it later.
                decline_reason = String.valueOf(userInput.getText());
                // TextUtils.isEmpty is true only for null or length zero, so a reason of two
                // spaces passes and is sent.
                if (TextUtils.isEmpty(decline_reason)) {
                    if (TextUtils.isEmpty(decline_reason)) {
                        userInput.setError(getString(R.string.error_field_required));
                    }
                    wantToCloseDialog = false;
                } else {
                    if (CommonUtilities.isConnectionAvailable(getActivity()) == true) {
                        // Checking for host is reachable or not
                        if (CommonUtilities.pingHost() == true) {
                            new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorid, userid, "R", decline_reason, null, visitor_token).execute();
                            // The dialog closes only once the request has started. After a
                            // connection failure it stays open with the typed reason, so the user
                            // can try again.
                            wantToCloseDialog = true;
                        } else {
                            CommonUtilities.dismissProgress();
                            String push_message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                            wantToCloseDialog = false;
                        }
                    } else {
                        String push_message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                        wantToCloseDialog = false;
                    }
                }
                if (wantToCloseDialog) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    public void showCheckInDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.txt_enter_reference_no));
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        alertDialogBuilder.setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.txt_action_check_in),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.txt_action_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                String referno = String.valueOf(userInput.getText());

                if (CommonUtilities.isConnectionAvailable(getActivity()) == true) {
                    // Checking for host is reachable or not
                    if (CommonUtilities.pingHost() == true) {
                        new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorid, userid, "I", null, referno, visitor_token).execute();
                        // The same stoprunning reset as in onCreate follows starting the request.
                        CommonUtilities.stoprunning = false;
                        wantToCloseDialog = true;
                    } else {
                        CommonUtilities.dismissProgress();
                        String push_message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                        wantToCloseDialog = false;
                    }
                } else {
                    CommonUtilities.dismissProgress();
                    String push_message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                    wantToCloseDialog = false;
                }
                if (wantToCloseDialog) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Confirms and then sends status O, with no remark or reference, after the connection and host
     * checks.
     */
    public void showCheckOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.txt_do_check_out_visitor)).setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (CommonUtilities.isConnectionAvailable(getActivity()) == true) {
                            // Checking for host is reachable or not
                            if (CommonUtilities.pingHost() == true) {
                                new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorid, userid, "O", null, null, visitor_token).execute();
                                CommonUtilities.stoprunning = false;
                            } else {
                                CommonUtilities.dismissProgress();
                                String push_message = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                            }
                        } else {
                            CommonUtilities.dismissProgress();
                            String push_message = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                        }
                    }
                });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * SECADMIN blacklists directly with B. SECGUARD and SECGUARDHS send PB, which waits for a
     * SECADMIN to approve (SB) or reject (T). For any other usertype Bstatus keeps its previous
     * value, which is null at first.
     */
    public void showBlacklistDialog() {
        if (usertype.equalsIgnoreCase("SECADMIN")) {
            Bstatus = "B";
        } else if (usertype.equalsIgnoreCase("SECGUARD") || usertype.equalsIgnoreCase("SECGUARDHS")) {
            Bstatus = "PB";
        }

        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.txt_reason_blacklist));
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        alertDialogBuilder.setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Handled by the button listener below so the dialog can stay open
            }
        })
                .setNegativeButton(getActivity().getResources().getString(R.string.txt_action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                String reasontxt = String.valueOf(userInput.getText());
                // The reason is required here too, and the same isEmpty rule applies.
                if (TextUtils.isEmpty(reasontxt)) {
                    userInput.setError(getString(R.string.error_field_required));
                    wantToCloseDialog = false;
                } else {
                    if (CommonUtilities.isConnectionAvailable(getActivity()) == true) {
                        // Checking for host is reachable or not
                        if (CommonUtilities.pingHost() == true) {
                            // Bstatus is read when OK is tapped, and the typed reason goes as the
                            // remark.
                            new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorid, userid, Bstatus, reasontxt, null, visitor_token).execute();
                            wantToCloseDialog = true;
                        } else {
                            CommonUtilities.dismissProgress();
                            String push_message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                            wantToCloseDialog = false;
                        }
                    } else {
                        String push_message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                        wantToCloseDialog = false;
                    }
                }
                if (wantToCloseDialog) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * SECADMIN confirms a pending blacklist, sending SB. The prompt text is a literal rather than
     * a string resource.
     */
    public void showSAdminApprovePB() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Approve the pending blacklist?").setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorid, userid, "SB", null, null, visitor_token).execute();
                    }
                });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * SECADMIN rejects a pending blacklist, sending T. updtVisitorStatus then shows "Blacklist
     * Rejected" in the badge.
     */
    public void showSAdminRejectPB() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Reject the pending blacklist?").setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorid, userid, "T", null, null, visitor_token).execute();
                    }
                });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offered to OWNER, COMMITTEE and STAFF users on a B record. It sends BT after the connection
     * and host checks.
     */
    public void showWhitelistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.txt_remove_blacklist)).setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (CommonUtilities.isConnectionAvailable(getActivity()) == true) {
                            // Checking for host is reachable or not
                            if (CommonUtilities.pingHost() == true) {
                                new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorid, userid, "BT", null, null, visitor_token).execute();
                                CommonUtilities.stoprunning = false;
                            } else {
                                CommonUtilities.dismissProgress();
                                String push_message = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                            }
                        } else {
                            CommonUtilities.dismissProgress();
                            String push_message = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                        }
                    }
                });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Pops back to the first entry with POP_BACK_STACK_INCLUSIVE, which removes every entry. With
     * three entries the count drops to zero; with none, nothing happens.
     */
    private void clearBackStack() {
        final FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Async task class to get json by making HTTP call
     */
    private class getVisitorTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task instance creates its own WebService.
         */
        WebService ws = new WebService();
        /**
         * Arguments are captured when the task is built, so a later change to the fragment's token
         * or visitorid does not affect a running request.
         */
        private final String sAction, mToken, mVisitorid;

        getVisitorTask(String mAction, String token, String visitorid) {
            this.sAction = mAction;
            this.mToken = token;
            this.mVisitorid = visitorid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs off the main thread. It sends sAction, iVisitorId and sToken, then copies the first
         * row into fragment fields and touches no view. invokeWS must return a map holding
         * "success", or toString throws. parseBoolean is true only for "true" in any case, so a
         * success of "1" counts as failure.
         */
        @Override
        protected Void doInBackground(Void... params) {
            parameters.put("sAction", sAction);
            parameters.put("iVisitorId", mVisitorid);
            parameters.put("sToken", mToken);
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            // On failure no field is written, and onPostExecute leaves the screen untouched.
            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    // Only the first row of data is used. Every key read below is required:
                    // getString and getInt throw JSONException on a missing key, which stops the
                    // remaining reads and counts as a failure.
                    JSONObject visitor = data.getJSONObject(0);
                    visitor_name = visitor.getString("VisitorName");
                    visitor_reg_form_type = visitor.getString("RegFormType");
                    visitor_gender = visitor.getString("Sex");
                    visitor_nationlaity = visitor.getString("Nationality");
                    visitor_mobile = visitor.getString("ContactNo");
                    visitor_email = visitor.getString("VisitorEmail");
                    visitor_id_license = visitor.getString("IdentityNo");
                    vehicle_type = visitor.getString("VehicleType");
                    vehicle_no = visitor.getString("VehicleNo");
                    neighbourhood_name = visitor.getString("CompanyName");
                    visitor_status = visitor.getString("Status");
                    reference_no = visitor.getString("TrackingNo");
                    host_id = visitor.getString("UserId");
                    host_name = visitor.getString("OwnerName");
                    host_email = visitor.getString("OwnerEmail");
                    unit_no = visitor.getString("UnitNo");
                    visit_type = visitor.getString("VisitType");
                    visit_purpose = visitor.getString("VisitPurpose");
                    checkin_type = visitor.getString("CheckinType");
                    visitor_photo = visitor.getString("Photo");
                    visitor_identification_photo = visitor.getString("IdentificationPhoto");
                    visitation_remark = visitor.getString("Remark");

                    visitor_visit_date = visitor.getString("VisitDate");
                    visitor_visit_time = visitor.getString("VisitTime");
                    visitor_depart_date = visitor.getString("DepartDate");
                    visitor_depart_time = visitor.getString("DepartTime");

                    visitor_check_in = visitor.getString("CheckIn");
                    visitor_check_out = visitor.getString("CheckOut");

                    total_visitor = visitor.getInt("TotalVisitor");
                    other_visitor_name1 = visitor.getString("OtherVisitorName1");

                    other_visitor_name2 = visitor.getString("OtherVisitorName2");
                    other_visitor_name3 = visitor.getString("OtherVisitorName3");
                    other_visitor_name4 = visitor.getString("OtherVisitorName4");
                    other_visitor_name5 = visitor.getString("OtherVisitorName5");
                    visitor_token = visitor.getString("VisitorToken");
                    visitor_pass_no = visitor.getString("ReferenceNo");

                    // Schedule keys are read only for REGULAR records, so other visit types need
                    // not carry them.
                    if (visit_type.equals("REGULAR")) {
                        start_date = visitor.getString("StartDate");
                        end_date = visitor.getString("EndDate");
                        sunday = visitor.getString("Sunday");
                        monday = visitor.getString("Monday");
                        tuesday = visitor.getString("Tuesday");
                        wednesday = visitor.getString("Wednesday");
                        thursday = visitor.getString("Thursday");
                        friday = visitor.getString("Friday");
                        saturday = visitor.getString("Saturday");

                        sunday_time = visitor.getString("SundayTime");
                        monday_time = visitor.getString("MondayTime");
                        tuesday_time = visitor.getString("TuesdayTime");
                        wednesday_time = visitor.getString("WednesdayTime");
                        thursday_time = visitor.getString("ThursdayTime");
                        friday_time = visitor.getString("FridayTime");
                        saturday_time = visitor.getString("SaturdayTime");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                    // A parse failure turns the result into a failure, so a half-filled set of
                    // fields is never shown.
                    status = false;
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Runs on the main thread once doInBackground returns, and turns the fields into what the
         * screen shows.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // isAdded is false once the fragment is detached. getResources would then throw, so
            // the method returns early.
            if (!isAdded()) {
                // The user has left, so the list's taps are enabled again.
                CommonUtilities.flagEnable = true;
                return;
            }
            if (status) {
                Log.d("Sam","here : "+visitor_identification_photo);
                CommonUtilities.flagEnable = true;

                // The photo is downloaded unless the value is the text "null" or blank. org.json's
                // getString returns the text "null" for a JSON null.
                if ((!visitor_photo.equals("null")) && (!visitor_photo.trim().equals("")) && (visitor_photo != null)) {
                    new DownloadProfilePhoto(visitor_photo, visitor_gender, mProgressBar, imgPhoto, "visitor").execute();
                } else {
                    // With no photo, a default picture is chosen from the raw gender code,
                    // case-insensitively, so "f" gets the female image. The spinner is shown for
                    // 1000 ms, then the image replaces it.
                    mProgressBar.setVisibility(View.VISIBLE);
                    imgPhoto.setVisibility(View.GONE);
                    if (visitor_gender.equalsIgnoreCase("M")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (visitor_gender.equalsIgnoreCase("F")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                    // The Handler is created on the main thread here, so the delayed swap runs on
                    // the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                            imgPhoto.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }

                // From here on visitor_gender holds display text, not the code. Any value other
                // than M or F is shown as male.
                if (visitor_gender.equalsIgnoreCase("M")) {
                    visitor_gender = getResources().getString(R.string.txt_male);
                } else if (visitor_gender.equalsIgnoreCase("F")) {
                    visitor_gender = getResources().getString(R.string.txt_female);
                } else {
                    visitor_gender = getResources().getString(R.string.txt_male);
                }

                // Each row falls back to "-" when its value is null or has length zero.
                if (!TextUtils.isEmpty(visitor_name)) {
                    tvVisitorName.setText(visitor_name);
                } else {
                    tvVisitorName.setText("-");
                }
                if (!TextUtils.isEmpty(visitor_gender)) {
                    tvGender.setText(visitor_gender);
                } else {
                    tvGender.setText("-");
                }
                if (!TextUtils.isEmpty(visitor_nationlaity)) {
                    tvNationality.setText(visitor_nationlaity);
                } else {
                    tvNationality.setText("-");
                }
                if (!TextUtils.isEmpty(visitor_mobile)) {
                    tvMobile.setText(visitor_mobile);
                } else {
                    tvMobile.setText("-");
                }
                if (!TextUtils.isEmpty(visitor_email)) {
                    tvEmail.setText(visitor_email);
                } else {
                    tvEmail.setText("-");
                }
                if (!TextUtils.isEmpty(visitor_id_license)) {
                    tvLicense.setText(visitor_id_license);
                } else {
                    tvLicense.setText("-");
                }
                if (!TextUtils.isEmpty(vehicle_type)) {
                    tvVehicleType.setText(vehicle_type);
                } else {
                    tvVehicleType.setText("-");
                }
                if (!TextUtils.isEmpty(vehicle_no)) {
                    tvVehicleNo.setText(vehicle_no);
                } else {
                    tvVehicleNo.setText("-");
                }

                // The visit date and time are overwritten with their display forms, which the push
                // and email text built later reuses.
                visitor_visit_date = CommonUtilities.ChangeDateFormat(visitor_visit_date);
                visitor_visit_time = CommonUtilities.ChangeTimeFormat(visitor_visit_time);
                if (visit_type.equals("REGULAR")) {
                    visit_type_rename = "RECURRING";
                    if (visitor_status.equals("A") || visitor_status.equals("I") || visitor_status.equals("O")) {
                        linearOneTimeVisit.setVisibility(View.VISIBLE);
                    } else {
                        linearRegularVisit.setVisibility(View.VISIBLE);
                        // Only the shown text is converted; start_date and end_date keep the
                        // server form that the emails convert.
                        tvVisitationSchedule.setText(CommonUtilities.ChangeDateWithoutTimeFormat(start_date) + " - " + CommonUtilities.ChangeDateWithoutTimeFormat(end_date));
                        // The flag must be exactly "Y", and the time is shown as received, for
                        // example "09:30:00".
                        if (sunday.equals("Y")) {
                            linearSunday.setVisibility(View.VISIBLE);
                            tvSundayTime.setText(sunday_time);
                        }
                        if (monday.equals("Y")) {
                            linearMonday.setVisibility(View.VISIBLE);
                            tvMondayTime.setText(monday_time);
                        }
                        if (tuesday.equals("Y")) {
                            linearTuesday.setVisibility(View.VISIBLE);
                            tvTuesdayTime.setText(tuesday_time);
                        }
                        if (wednesday.equals("Y")) {
                            linearWednesday.setVisibility(View.VISIBLE);
                            tvWednesdayTime.setText(wednesday_time);
                        }
                        if (thursday.equals("Y")) {
                            linearThursday.setVisibility(View.VISIBLE);
                            tvThursdayTime.setText(thursday_time);
                        }
                        if (friday.equals("Y")) {
                            linearFriday.setVisibility(View.VISIBLE);
                            tvFridayTime.setText(friday_time);
                        }
                        if (saturday.equals("Y")) {
                            linearSaturday.setVisibility(View.VISIBLE);
                            tvSaturdayTime.setText(saturday_time);
                        }

                    }


                } else if (visit_type.equals("ONE")) {
                    // Only the one-time layout is shown for ONE.
                    visit_type_rename = "ONE TIME";
                    linearOneTimeVisit.setVisibility(View.VISIBLE);
                } else if (visit_type.equals("MULTIPLE")) {
                    // For MULTIPLE the one-time layout is hidden. Arrival and departure are shown
                    // as "date, time" after the depart fields are converted in place.
                    visit_type_rename = "MULTIPLE IN-OUT";
                    linearOneTimeVisit.setVisibility(View.GONE);
                    linearMultipleVisit.setVisibility(View.VISIBLE);
                    visitor_depart_date = CommonUtilities.ChangeDateFormat(visitor_depart_date);
                    visitor_depart_time = CommonUtilities.ChangeTimeFormat(visitor_depart_time);

                    tvArrival.setText(visitor_visit_date + ", " + visitor_visit_time);
                    tvDeparture.setText(visitor_depart_date + ", " + visitor_depart_time);
                } else {
                    // Any other visit type is shown as its raw value, and no visit layout is made
                    // visible here.
                    visit_type_rename = visit_type;
                }

                // The visit date and time rows are filled for every type, including layouts that
                // are not visible.
                tvVisitDate.setText(visitor_visit_date);
                tvVisitTime.setText(visitor_visit_time);

                tvReferNo.setText(reference_no);
                tvHostName.setText(host_name);
                tvUnitNO.setText(unit_no);
                tvVisitType.setText(visit_type_rename);
                tvCheckinType.setText(checkin_type);

                tvPassNo.setText(visitor_pass_no);
                // Capitalised for the emails sent after an update; visit_purpose is not shown on
                // this screen.
                visit_purpose = CommonUtilities.FirstCharUpper(visit_purpose);

                // When the mobile is the text "null" or empty, the call and message buttons are
                // hidden and the mobile row stops responding.
                if (visitor_mobile.equals(null) || visitor_mobile.equals("null") || visitor_mobile.equals("")) {
                    imgCall.setVisibility(View.GONE);
                    imgMessage.setVisibility(View.GONE);
                    imgCall.setEnabled(false);
                    imgCall.setAlpha(0.5f);
                    imgMessage.setEnabled(false);
                    imgMessage.setAlpha(0.5f);
                    linearMobile.setEnabled(false);
                }

                // The same rule for email: a "null" or empty address hides the email button and
                // disables the email row.
                if (visitor_email.equals(null) || visitor_email.equals("null") || visitor_email.equals("")) {
                    imgEmail.setVisibility(View.GONE);
                    imgEmail.setEnabled(false);
                    imgEmail.setAlpha(0.5f);
                    linearEmail.setEnabled(false);
                }

                // For a GROUP check-in, one TextView per extra visitor is added to linear_group,
                // which is looked up through the activity. With total_visitor 2, names 1 and 2 are
                // added with ids 0 and 1. A value above 5 would index past textArray.
                if (checkin_type.equalsIgnoreCase("GROUP")) {
                    linearVisitorGroup.setVisibility(View.VISIBLE);

                    String[] textArray = {other_visitor_name1, other_visitor_name2, other_visitor_name3, other_visitor_name4, other_visitor_name5};
                    int i = 0;

                    View linearLayout = getActivity().findViewById(R.id.linear_group);
                    for (i = 0; i < total_visitor; i++) {
                        TextView tvGroup = new TextView(getActivity());
                        tvGroup.setText(textArray[i]);
                        tvGroup.setId(i);
                        tvGroup.setTextSize(15f);
                        ActionBar.LayoutParams lparams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                        tvGroup.setLayoutParams(lparams);
                        ((LinearLayout) linearLayout).addView(tvGroup);
                    }
                }

                visitor_check_in = CommonUtilities.ChangeDateTimeFormat(visitor_check_in);
                visitor_check_out = CommonUtilities.ChangeDateTimeFormat(visitor_check_out);

                switch (visitor_status) {
                    case "A":
                        linearStatus.setVisibility(View.VISIBLE);
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_approve_color));
                        tvStatus.setText(getActivity().getResources().getString(R.string.txt_status_accept));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        break;
                    case "P":
                        linearStatus.setVisibility(View.VISIBLE);
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                        tvStatus.setText(getActivity().getResources().getString(R.string.txt_status_pending));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        break;
                    case "R":
                        linearStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(getActivity().getResources().getString(R.string.txt_status_reject));
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_reject_color));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        break;
                    case "B":
                        linearStatus.setVisibility(View.VISIBLE);
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_blacklist_color));
                        tvStatus.setText(getActivity().getResources().getString(R.string.txt_status_blacklist));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        linearBlacklistRemark.setVisibility(View.VISIBLE);
                        tvBlacklistRemark.setText(visitation_remark);
                        break;
                    case "PB":
                        linearStatus.setVisibility(View.VISIBLE);
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_pending_blacklist_color));
                        tvStatus.setText(getActivity().getResources().getString(R.string.txt_status_pending_blacklist));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        linearBlacklistRemark.setVisibility(View.VISIBLE);
                        tvBlacklistRemark.setText(visitation_remark);
                        break;
                    case "I":
                        linearCheckInOutDetail.setVisibility(View.VISIBLE);
                        linearCheckIn.setVisibility(View.VISIBLE);
                        tvCheckIn.setText(visitor_check_in);

                        break;
                    case "O":
                        linearCheckInOutDetail.setVisibility(View.VISIBLE);
                        linearCheckIn.setVisibility(View.VISIBLE);
                        linearCheckOut.setVisibility(View.VISIBLE);
                        tvCheckIn.setText(visitor_check_in);
                        tvCheckOut.setText(visitor_check_out);

                        break;
                }
                // Action panels depend on the role. Any usertype not listed gets no action panel.
                switch (usertype) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        // Management users can only whitelist, and only a record that is currently
                        // B.
                        if (visitor_status.equalsIgnoreCase("B")) {
                            linearVisitorWhitelist.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "RESIDENT":
                    case "RESIDENTOWNER":
                        // Residents act only on a pending record. They always get the social media
                        // panel, and see the reject reason when the status is R.
                        if (visitor_status.equalsIgnoreCase("P")) {
                            linearHostAction.setVisibility(View.VISIBLE);
                        }
                        linearSocialMedia.setVisibility(View.VISIBLE);
                        if (visitor_status.equalsIgnoreCase("R")) {
                            linearRejectReason.setVisibility(View.VISIBLE);
                            tvRejectReason.setText(visitation_remark);
                        }
                        break;
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                        // The security panel is shown first, then narrowed or hidden by the status
                        // checks below.
                        linearSecurityAction.setVisibility(View.VISIBLE);
                        switch (visitor_status) {
                            case "I":
                                // A visitor already checked in can only be checked out or
                                // blacklisted.
                                btnSecurityCheckIn.setVisibility(View.INVISIBLE);
                                break;
                            case "O":
                                // A checked-out MULTIPLE visitor may check in again while the
                                // departure has not passed. Every other checked-out visitor gets
                                // neither button.
                                if (visit_type.equals("MULTIPLE")) {
                                    // Today's date is formatted and parsed back so the time of day
                                    // is dropped. visitor_depart_date was already converted above
                                    // and must match dd-MMM-yyyy to parse; on a ParseException the
                                    // Date stays null.
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                                    String dateString = sdf.format(Calendar.getInstance().getTime());
                                    Date strDate = null;
                                    Date strCurrent = null;
                                    Log.d("Sam", visitor_depart_date);
                                    try {
                                        strCurrent = sdf.parse(dateString);
                                        strDate = sdf.parse(visitor_depart_date);

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // Both times are parsed with only hh:mm a, so they share the
                                    // same base day and only the time of day is compared.
                                    SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a");
                                    String timeString = sdf2.format(Calendar.getInstance().getTime());
                                    Date strCurrTime = null;
                                    Date strVisitTime = null;
                                    try {
                                        strCurrTime = sdf2.parse(timeString);
                                        strVisitTime = sdf2.parse(visitor_depart_time);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // If the departure is today at 05:00 PM, at 03:00 PM check-in
                                    // is shown and at 06:00 PM both buttons are hidden. A later
                                    // departure date shows check-in, and an earlier one hides
                                    // both.
                                    if (strCurrent.equals(strDate)) {
                                        if (strVisitTime.after(strCurrTime)) {
                                            btnSecurityCheckIn.setVisibility(View.VISIBLE);
                                            btnSecurityCheckOut.setVisibility(View.INVISIBLE);
                                        } else {
                                            btnSecurityCheckIn.setVisibility(View.INVISIBLE);
                                            btnSecurityCheckOut.setVisibility(View.INVISIBLE);
                                        }
                                    } else if (strCurrent.before(strDate)) {
                                        btnSecurityCheckIn.setVisibility(View.VISIBLE);
                                        btnSecurityCheckOut.setVisibility(View.INVISIBLE);
                                    } else {
                                        btnSecurityCheckIn.setVisibility(View.INVISIBLE);
                                        btnSecurityCheckOut.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    btnSecurityCheckIn.setVisibility(View.INVISIBLE);
                                    btnSecurityCheckOut.setVisibility(View.INVISIBLE);
                                }
                                break;
                            case "A":
                                // An approved visitor has not arrived, so only check-in and
                                // blacklist remain.
                                btnSecurityCheckOut.setVisibility(View.INVISIBLE);
                                break;
                            case "PB":
                                // A pending blacklist hides the guard panel, and only SECADMIN
                                // sees the approve and reject pair.
                                linearSecurityAction.setVisibility(View.GONE);
                                if (usertype.equals("SECADMIN")) {
                                    linearSecurityAdminPendingBlacklistAction.setVisibility(View.VISIBLE);
                                }
                                break;
                            case "B":
                            case "P":
                            case "R":
                                // Blacklisted, pending and rejected records offer security staff
                                // no action.
                                linearSecurityAction.setVisibility(View.GONE);
                                break;
                        }
                        break;
                }

            }
        }

    }

    /**
     * Async task class to get json by making HTTP call
     */
    private class updtVisitorStatus extends AsyncTask<Void, Void, Void> {
        /**
         * Each instance creates its own WebService.
         */
        WebService ws = new WebService();
        private final String sAction, mToken, mVisitorId, mCompanyUserId, mStatus, mRemark, mReference, mVisitorToken;

        updtVisitorStatus(String mAction, String token, String visitorid, String userid, String status, String remark, String reference, String visitor_token) {
            this.sAction = mAction;
            this.mToken = token;
            this.mVisitorId = visitorid;
            this.mCompanyUserId = userid;
            this.mStatus = status;
            this.mRemark = remark;
            this.mReference = reference;
            this.mVisitorToken = visitor_token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog. onPostExecute dismisses it, and the token tasks
            // started afterwards call dismissProgress as well.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // All eight keys are set on the shared parameters object on every run.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iVisitorId", mVisitorId);
            parameters.put("iCompanyUserId", mCompanyUserId);
            parameters.put("sStatus", mStatus);
            parameters.put("sRemark", mRemark);
            parameters.put("sReference", mReference);
            parameters.put("sVisitorToken", mVisitorToken);
            result = ws.invokeWS(parameters);
            // The same parseBoolean rule as in getVisitorTask applies, and a missing "success"
            // makes toString throw.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
            // On success the screen is updated locally without reloading the record. On failure
            // only the retry alert appears.
            if (status) {
                // From now on the back button rebuilds the list instead of returning to the
                // caller.
                hadAction = true;
                linearHostAction.setVisibility(View.GONE);
                // Every successful update removes the host panel and the blacklist button,
                // whatever the code was.
                btnSecurityBlacklist.setVisibility(View.INVISIBLE);
                SendEmailWebservices sendemail = new SendEmailWebservices();
                switch (mStatus) {
                    case "A":
                        afterActionText = "Visitation has been accepted.";
                        linearStatus.setVisibility(View.VISIBLE);
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_approve_color));
                        tvStatus.setText(getActivity().getResources().getString(R.string.txt_status_accept));
                        tvStatus.setTextColor(getResources().getColor(R.color.status_approve_text_color));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);

                        // Accepting a REGULAR visit also starts createRegularVisitLog. That task
                        // runs alongside the pushes and writes the shared result and status
                        // fields.
                        if (visit_type.equals("REGULAR")) {
                            new createRegularVisitLog(mActionCreateRegularVisitLog, token, visitorid).execute();
                        }

                        // Pushes and emails go out only for PRE-REG records. For any other form
                        // type only the badge changes.
                        if (visitor_reg_form_type.equals("PRE-REG")) {
                            // Notify the host and the visitor, and email the visitor, for a pre-registration
                            push_title = "Pre-Registration Accepted";
                            push_message = "Your visitor, " + visitor_name + " is coming to visit you on " + visitor_visit_date + " , " + visitor_visit_time;
                            // The host lookup uses company_id and userid, the signed-in user's own
                            // ids from the session, unlike check-in, which uses condo_id and
                            // host_id.
                            new getDeviceToken(mActionGetDeviceToken, company_id, userid).execute();

                            push_title_visitor = "Pre-Registration Accepted";
                            push_message_visitor = "Your pre-registration to visit " + host_name + " has been accepted. Check out the QR code provided to you as an entry pass.";
                            // The visitor's device is looked up by mVisitorId, and only its first
                            // device receives the push.
                            new getDeviceTokenVisitor(mActionGetDeviceTokenVisitor, company_id, mVisitorId).execute();


                            // A ONE visit picks the group or individual template from checkin_type
                            // and sends no reason.
                            if (visit_type.equals("ONE")) {
                                if (checkin_type.equals("GROUP")) {
                                    tempEmailTemplate = EMAIL_TEMPLATE_ACCEPT_ONE_GROUP_VISITOR;
                                } else {
                                    tempEmailTemplate = EMAIL_TEMPLATE_ACCEPT_ONE_INDV_VISITOR;
                                }
                                sendemail.sendEmailVisitorOneTime(tempEmailTemplate, visitor_email, reference_no, host_name, visitor_name, visit_purpose, neighbourhood_name, unit_no, null, visitorid,
                                        visitor_visit_date, visitor_visit_time, other_visitor_name1, other_visitor_name2, other_visitor_name3, other_visitor_name4, other_visitor_name5);
                            }
                            if (visit_type.equals("MULTIPLE")) {
                                // The depart fields go through ChangeDateFormat and
                                // ChangeTimeFormat before the multiple-visit email.
                                visitor_depart_date = CommonUtilities.ChangeDateFormat(visitor_depart_date);
                                visitor_depart_time = CommonUtilities.ChangeTimeFormat(visitor_depart_time);
                                tempEmailTemplate = EMAIL_TEMPLATE_ACCEPT_MULTIPLE_VISITOR;
                                sendemail.sendEmailVisitorMultiple(tempEmailTemplate, visitor_email, reference_no, host_name, visitor_name, visit_purpose, neighbourhood_name, unit_no, decline_reason, visitorid,
                                        visitor_visit_date, visitor_visit_time, visitor_depart_date, visitor_depart_time);
                            }

                            if (visit_type.equals("REGULAR")) {
                                // A day time of "00:00:00" is sent as an empty string, and any
                                // other time goes through ChangeTimeFormat. For example "00:00:00"
                                // becomes "" while "14:00:00" becomes the converted text.
                                if (!sunday_time.equals("00:00:00")) {
                                    sunday_time = CommonUtilities.ChangeTimeFormat(sunday_time);
                                } else {
                                    sunday_time = "";
                                }
                                if (!monday_time.equals("00:00:00")) {
                                    monday_time = CommonUtilities.ChangeTimeFormat(monday_time);
                                } else {
                                    monday_time = "";
                                }
                                if (!tuesday_time.equals("00:00:00")) {
                                    tuesday_time = CommonUtilities.ChangeTimeFormat(tuesday_time);
                                } else {
                                    tuesday_time = "";
                                }
                                if (!wednesday_time.equals("00:00:00")) {
                                    wednesday_time = CommonUtilities.ChangeTimeFormat(wednesday_time);
                                } else {
                                    wednesday_time = "";
                                }
                                if (!thursday_time.equals("00:00:00")) {
                                    thursday_time = CommonUtilities.ChangeTimeFormat(thursday_time);
                                } else {
                                    thursday_time = "";
                                }
                                if (!friday_time.equals("00:00:00")) {
                                    friday_time = CommonUtilities.ChangeTimeFormat(friday_time);
                                } else {
                                    friday_time = "";
                                }
                                if (!saturday_time.equals("00:00:00")) {
                                    saturday_time = CommonUtilities.ChangeTimeFormat(saturday_time);
                                } else {
                                    saturday_time = "";
                                }
                                // The start and end dates are overwritten with their
                                // ChangeDateFormat forms for the email; the schedule on screen was
                                // built from the raw values.
                                start_date = CommonUtilities.ChangeDateFormat(start_date);
                                end_date = CommonUtilities.ChangeDateFormat(end_date);
                                tempEmailTemplate = EMAIL_TEMPLATE_ACCEPT_REGULAR_VISITOR;
                                sendemail.sendEmailVisitorRegular(tempEmailTemplate, visitor_email, reference_no, host_name, visitor_name, visit_purpose, neighbourhood_name, unit_no, decline_reason, visitorid,
                                        sunday_time, monday_time, tuesday_time, wednesday_time, thursday_time, friday_time, saturday_time, start_date, end_date);
                            }
                        }
                        break;
                    // A rejection notifies only the visitor, never the host, and only for PRE-REG
                    // records.
                    case "R":
                        afterActionText = "You have rejected the visitor's registration.";
                        linearStatus.setVisibility(View.VISIBLE);
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_reject_color));
                        tvStatus.setText(getActivity().getResources().getString(R.string.txt_status_reject));
                        tvStatus.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);

                        if (visitor_reg_form_type.equals("PRE-REG")) {
                            // Notify and email the visitor for a pre-registration
                            push_title_visitor = "Pre-Registration Rejected";
                            push_message_visitor = "Your pre-registration to visit " + host_name + " has been rejected.";

                            // The push text must be set before the task starts, because the task
                            // reads it only when it finishes.
                            new getDeviceTokenVisitor(mActionGetDeviceTokenVisitor, company_id, mVisitorId).execute();


                            if (visit_type.equals("ONE")) {
                                if (checkin_type.equals("GROUP")) {
                                    tempEmailTemplate = EMAIL_TEMPLATE_REJECT_ONE_GROUP_VISITOR;
                                } else {
                                    tempEmailTemplate = EMAIL_TEMPLATE_REJECT_ONE_INDV_VISITOR;
                                }
                                sendemail.sendEmailVisitorOneTime(tempEmailTemplate, visitor_email, reference_no, host_name, visitor_name, visit_purpose, neighbourhood_name, unit_no, decline_reason, visitorid,
                                        visitor_visit_date, visitor_visit_time, other_visitor_name1, other_visitor_name2, other_visitor_name3, other_visitor_name4, other_visitor_name5);
                            }
                            if (visit_type.equals("MULTIPLE")) {
                                visitor_depart_date = CommonUtilities.ChangeDateFormat(visitor_depart_date);
                                visitor_depart_time = CommonUtilities.ChangeTimeFormat(visitor_depart_time);
                                tempEmailTemplate = EMAIL_TEMPLATE_REJECT_MULTIPLE_VISITOR;
                                sendemail.sendEmailVisitorMultiple(tempEmailTemplate, visitor_email, reference_no, host_name, visitor_name, visit_purpose, neighbourhood_name, unit_no, decline_reason, visitorid,
                                        visitor_visit_date, visitor_visit_time, visitor_depart_date, visitor_depart_time);
                            }

                            // The same per-day conversion as the accept path, sent with the reject
                            // template and the typed reason.
                            if (visit_type.equals("REGULAR")) {
                                if (!sunday_time.equals("00:00:00")) {
                                    sunday_time = CommonUtilities.ChangeTimeFormat(sunday_time);
                                } else {
                                    sunday_time = "";
                                }
                                if (!monday_time.equals("00:00:00")) {
                                    monday_time = CommonUtilities.ChangeTimeFormat(monday_time);
                                } else {
                                    monday_time = "";
                                }
                                if (!tuesday_time.equals("00:00:00")) {
                                    tuesday_time = CommonUtilities.ChangeTimeFormat(tuesday_time);
                                } else {
                                    tuesday_time = "";
                                }
                                if (!wednesday_time.equals("00:00:00")) {
                                    wednesday_time = CommonUtilities.ChangeTimeFormat(wednesday_time);
                                } else {
                                    wednesday_time = "";
                                }
                                if (!thursday_time.equals("00:00:00")) {
                                    thursday_time = CommonUtilities.ChangeTimeFormat(thursday_time);
                                } else {
                                    thursday_time = "";
                                }
                                if (!friday_time.equals("00:00:00")) {
                                    friday_time = CommonUtilities.ChangeTimeFormat(friday_time);
                                } else {
                                    friday_time = "";
                                }
                                if (!saturday_time.equals("00:00:00")) {
                                    saturday_time = CommonUtilities.ChangeTimeFormat(saturday_time);
                                } else {
                                    saturday_time = "";
                                }
                                start_date = CommonUtilities.ChangeDateFormat(start_date);
                                end_date = CommonUtilities.ChangeDateFormat(end_date);
                                tempEmailTemplate = EMAIL_TEMPLATE_REJECT_REGULAR_VISITOR;
                                sendemail.sendEmailVisitorRegular(tempEmailTemplate, visitor_email, reference_no, host_name, visitor_name, visit_purpose, neighbourhood_name, unit_no, decline_reason, visitorid,
                                        sunday_time, monday_time, tuesday_time, wednesday_time, thursday_time, friday_time, saturday_time, start_date, end_date);
                            }
                        }
                        break;
                    // After check-in the check-in button disappears and the badge is hidden. The
                    // host gets a push looked up by condo_id and host_id, and an email at
                    // host_email.
                    case "I":
                        afterActionText = "Visitor " + visitor_name + " has just checked-in and the host has been notified of their visitor’s arrival.";
                        btnSecurityCheckIn.setVisibility(View.INVISIBLE);
                        linearStatus.setVisibility(View.GONE);
                        push_title = "Visitor Checked-In";
                        push_message = "Your visitor, " + visitor_name + " has just checked-in. Cordially welcome your visitor.";
                        // condo_id and host_id point the lookup at the host's devices rather than
                        // the signed-in guard's.
                        new getDeviceToken(mActionGetDeviceToken, condo_id, host_id).execute();

                        tempEmailTemplate = EMAIL_TEMPLATE_CHECK_IN_RESIDENT;
                        sendemail.sendEmailCheckInOut(tempEmailTemplate, host_email, host_name, visitor_name, neighbourhood_name);

                        break;
                    // Check-out mirrors check-in: the button goes, the badge is hidden, and the
                    // host gets a push and an email with the check-out template.
                    case "O":
                        afterActionText = "Visitor " + visitor_name + " has just checked-out from the neighbourhood.";
                        btnSecurityCheckOut.setVisibility(View.INVISIBLE);
                        linearStatus.setVisibility(View.GONE);
                        push_title = "Visitor Checked-Out";
                        push_message = "Your visitor, " + visitor_name + "  has just checked-out.";
                        new getDeviceToken(mActionGetDeviceToken, condo_id, host_id).execute();

                        tempEmailTemplate = EMAIL_TEMPLATE_CHECK_OUT_RESIDENT;
                        sendemail.sendEmailCheckInOut(tempEmailTemplate, host_email, host_name, visitor_name, neighbourhood_name);

                        break;
                    // A direct blacklist by SECADMIN shows the blacklist badge and hides the
                    // security panel. No push or email is sent.
                    case "B":
                        afterActionText = "The visitor has been blacklisted successfully.";
                        linearStatus.setVisibility(View.VISIBLE);
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_blacklist_color));
                        tvStatus.setText(getActivity().getResources().getString(R.string.txt_status_blacklist));
                        tvStatus.setTextColor(getResources().getColor(R.color.status_blacklist_text_color));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        linearSecurityAction.setVisibility(View.GONE);
                        break;
                    // A guard's request shows the pending badge but the same success text as a
                    // direct blacklist.
                    case "PB":
                        afterActionText = "The visitor has been blacklisted successfully.";
                        linearStatus.setVisibility(View.VISIBLE);
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_pending_blacklist_color));
                        tvStatus.setText(getActivity().getResources().getString(R.string.txt_status_pending_blacklist));
                        tvStatus.setTextColor(getResources().getColor(R.color.status_pending_blacklist_text_color));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        linearSecurityAction.setVisibility(View.GONE);
                        break;
                    // Approval of a pending blacklist shows the blacklist badge and hides the
                    // admin pair.
                    case "SB":
                        afterActionText = "The visitor has been blacklisted successfully.";
                        linearStatus.setVisibility(View.VISIBLE);
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_blacklist_color));
                        tvStatus.setText(getActivity().getResources().getString(R.string.txt_status_blacklist));
                        tvStatus.setTextColor(getResources().getColor(R.color.status_blacklist_text_color));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        linearSecurityAdminPendingBlacklistAction.setVisibility(View.GONE);
                        break;
                    // Rejection of a pending blacklist keeps the blacklist colour but shows the
                    // literal "Blacklist Rejected" text.
                    case "T":
                        afterActionText = "Success";
                        linearStatus.setVisibility(View.VISIBLE);
                        linearStatus.setBackgroundColor(getResources().getColor(R.color.status_blacklist_color));
                        tvStatus.setText("Blacklist Rejected");
                        tvStatus.setTextColor(getResources().getColor(R.color.status_blacklist_text_color));
                        tvStatus.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        linearSecurityAdminPendingBlacklistAction.setVisibility(View.GONE);
                        break;
                    // BT is the management removing a visitor from the blacklist. The badge and the
                    // whitelist control are hidden.
                    case "BT":
                        afterActionText = "The visitor has been removed from the blacklist.";
                        linearStatus.setVisibility(View.GONE);
                        linearVisitorWhitelist.setVisibility(View.GONE);
                        break;
                }
                // The outcome message is shown in every success case.
                CommonUtilities.showAlertDialog(getActivity(), afterActionText, false);
            } else {
                // On failure nothing on screen changes and hadAction keeps its value, so the user
                // can try the same action again.
                CommonUtilities.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.error_retry), false);
            }

        }

    }

    /**
     * Async task class to get json by making HTTP call
     */
    private class getDeviceToken extends AsyncTask<Void, Void, Void> {
        /**
         * Each instance creates its own WebService.
         */
        WebService ws = new WebService();
        /**
         * mCompanyId holds company_id for pre-registration pushes and condo_id for check-in and
         * check-out pushes.
         */
        private final String sAction, mCompanyId, mCompanyUserId;

        getDeviceToken(String mAction, String companyid, String companyuserid) {
            this.sAction = mAction;
            this.mCompanyId = companyid;
            this.mCompanyUserId = companyuserid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // parameters_get_token is shared by every run of this task; all three keys are set
            // each time.
            parameters_get_token.put("sAction", sAction);
            parameters_get_token.put("iCompanyId", mCompanyId);
            parameters_get_token.put("iCompanyUserId", mCompanyUserId);
            result_get_token = ws.invokeWS(parameters_get_token);
            status_get_token = Boolean.parseBoolean(result_get_token.get("success").toString());
            Log.d("RESPONSE", "success=" + status_get_token);
            if (status_get_token) {
                try {
                    data_get_token = new JSONArray(result_get_token.get("data").toString());
                    // Each row becomes a DeviceToken and DeviceType map appended to
                    // deviceTokenList. A row missing either key throws, and the rows before it
                    // stay in the list.
                    for (int i = 0; i < data_get_token.length(); i++) {
                        JSONObject device = data_get_token.getJSONObject(i);
                        String devicetoken = device.getString("DeviceToken");
                        String devicetype = device.getString("DeviceType");
                        HashMap<String, String> devicetokens = new HashMap<>();
                        devicetokens.put("DeviceToken", devicetoken);
                        devicetokens.put("DeviceType", devicetype);
                        deviceTokenList.add(devicetokens);
                        Log.d(TAG, "Device tokens received: " + deviceTokenList.size());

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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Also dismisses the progress dialog that updtVisitorStatus showed.
            CommonUtilities.dismissProgress();
            // data_get_token stays null if no response was ever parsed, so the push loop is
            // skipped.
            if (status_get_token && data_get_token != null) {
                // For each index of this response's rows, the entry at the same index of
                // deviceTokenList is used. Two rows give two pushes, from entries 0 and 1.
                for (int i = 0; i < data_get_token.length(); i++) {
                    try {
                        String sDeviceToken = deviceTokenList.get(i).get("DeviceToken");
                        String sDeviceType = deviceTokenList.get(i).get("DeviceType");
                        // Sends the host push with push_title and push_message as they stand now,
                        // followed by the signed-in user's id and the visitor id.
                        commonSendPush.sendPushNotification(sDeviceToken, sDeviceType, push_title, push_message, "NOTIFICATION", userid,visitorid);

                    } catch (Exception e) {
                        // Each push has its own try, so one failing token does not stop the pushes
                        // to the remaining devices.
                        Log.e(TAG, "ERROR :" + e.getMessage());
                    }
                }
            }

        }

    }

    /**
     * Async task class to get json by making HTTP call
     */
    private class getDeviceTokenVisitor extends AsyncTask<Void, Void, Void> {
        /**
         * Each instance creates its own WebService.
         */
        WebService ws = new WebService();
        /**
         * Looks up the visitor's devices by company and visitor id rather than by a user id.
         */
        private final String sAction, mCompanyId, mVisitorId;

        getDeviceTokenVisitor(String mAction, String companyid, String visitorid) {
            this.sAction = mAction;
            this.mCompanyId = companyid;
            this.mVisitorId = visitorid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // parameters_get_token_visitor is shared by every run of this task; all three keys are
            // set each time.
            parameters_get_token_visitor.put("sAction", sAction);
            parameters_get_token_visitor.put("iCompanyId", mCompanyId);
            parameters_get_token_visitor.put("iVisitorId", mVisitorId);
            result_get_token_visitor = ws.invokeWS(parameters_get_token_visitor);
            status_get_token_visitor = Boolean.parseBoolean(result_get_token_visitor.get("success").toString());
            Log.d("RESPONSE", "success=" + status_get_token_visitor);
            if (status_get_token_visitor) {
                try {
                    data_get_token_visitor = new JSONArray(result_get_token_visitor.get("data").toString());
                    // Only the first device of the visitor is used
                    JSONObject device = data_get_token_visitor.getJSONObject(0);
                    deviceToken = device.getString("DeviceToken");
                    deviceType = device.getString("DeviceType");
                    Log.d(TAG, "Visitor device token received");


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
            // Also dismisses the progress dialog that updtVisitorStatus showed.
            CommonUtilities.dismissProgress();
            // The push is sent only when the lookup succeeded, using the token and type fields set
            // in doInBackground.
            if (status_get_token_visitor) {
                // The ids are passed in the reverse order of the host push: the visitor id first,
                // then the signed-in user's id.
                commonSendPush.sendPushNotification(deviceToken, deviceType, push_title_visitor, push_message_visitor, "NOTIFICATION", mVisitorId,userid);
            }
        }

    }


    /**
     * Async task class to get json by making HTTP call
     */
    private class createRegularVisitLog extends AsyncTask<Void, Void, Void> {
        /**
         * Each instance creates its own WebService.
         */
        WebService ws = new WebService();
        /**
         * Started only after a REGULAR visit is accepted, with the session token and the
         * fragment's visitor id.
         */
        private final String sAction, mToken, mVisitorId;

        createRegularVisitLog(String mAction, String token, String visitorid) {
            this.sAction = mAction;
            this.mToken = token;
            this.mVisitorId = visitorid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sets three keys on the shared parameters object, so keys such as sStatus from the
            // status update still in it are sent as well. It overwrites the shared result and
            // status, and nothing in this class reads its outcome.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iVisitorId", mVisitorId);
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only dismisses the progress dialog; the screen and the alert are handled by
            // updtVisitorStatus.
            CommonUtilities.dismissProgress();

        }

    }
}

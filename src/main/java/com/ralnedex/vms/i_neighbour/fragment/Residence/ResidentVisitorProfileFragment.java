/*
 * Shows one visitor registration to the logged-in resident, and lets the host approve or reject a
 * pending visit, keep a personal note on it, and contact the visitor. onCreate reads the session
 * and the fragment arguments, then starts getVisitorTask. Meanwhile onCreateView binds the views
 * and attaches the listeners. getVisitorTask copies the server record into instance fields and
 * then shows or hides sections by visit type and status. A successful approve or reject through
 * updtVisitorStatus can start createRegularVisitLog, getDeviceToken and getDeviceTokenVisitor and
 * send emails, all of which read the fields that the first fetch filled. Most tasks share the
 * parameters, result and status fields.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
import com.ralnedex.vms.i_neighbour.activity.ShowImageByUrlActivity;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SendEmailWebservices;
import com.ralnedex.vms.i_neighbour.utils.SendPushNotification;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host screen for a single visitor. Its fields form one shared record: the background tasks
 * below write to them and the UI callbacks read them, all keyed by the visitor id passed in the
 * arguments.
 */
public class ResidentVisitorProfileFragment extends Fragment {
    private String TAG = "VisitorProfileFragment";
    private String caller;
    /**
     * Every web-service call here puts its own one of these action names under the key "sAction".
     * That key is how the server picks the operation.
     */
    private String mAction = "getVisitor";
    private String mActionUpdtVisitorStatus = "updtVisitorStatus";
    private String mActionGetDeviceToken = "getDeviceToken";
    private String mActionGetDeviceTokenVisitor = "getDeviceTokenVisitor";
    private String mActionCreateRegularVisitLog = "createRegularVisitLog";
    /**
     * visitorid comes from the "ID" fragment argument, while condo_id and company_id come from the
     * session. company_id scopes both device-token lookups.
     */
    private String visitorid,condo_id,company_id;
    /**
     * Raw values from the getVisitor response. visitor_gender starts as a one-letter code and is
     * replaced with a localized label once the photo placeholder has been chosen.
     */
    private String visitor_name,visitor_gender,visitor_nationlaity,visitor_mobile,visitor_email,visitor_id_license,visitor_reg_form_type;
    /**
     * visit_type selects the layout and the email template. visitor_status is a one-letter code
     * that selects which action and activity blocks are visible. checkin_type "GROUP" adds the
     * visitor count to the label.
     */
    private String neighbourhood_name,unit_no,visit_purpose,checkin_type,visit_type,visitor_status,refer_no,vehicle_no,vehicle_type,host_id,host_name,host_email;
    private String visitor_photo,visitor_identification_photo;
    private String visitation_remark,decline_reason;
    /**
     * The date and time fields are reformatted for display in getVisitorTask.onPostExecute, and
     * the later push messages and emails reuse those formatted values.
     */
    private String visitor_visit_date, visitor_visit_time, visitor_check_in, visitor_check_out;
    private String visitor_depart_date,visitor_depart_time;
    /**
     * The per-day fields are filled only for REGULAR visits. Each day flag is "Y" when the day is
     * scheduled, and its time is shown or emailed next to it.
     */
    private String visit_type_rename,start_date,end_date,sunday_time,monday_time,tuesday_time,wednesday_time,thursday_time,friday_time,saturday_time;
    private String sunday,monday,tuesday,wednesday,thursday,friday,saturday;
    private String other_visitor_name1,other_visitor_name2,other_visitor_name3,other_visitor_name4,other_visitor_name5;
    /**
     * tempEmailTemplate holds whichever template key updtVisitorStatus picked just before it calls
     * the email sender.
     */
    private String personal_note,visitor_pass_no,tempEmailTemplate;
    /**
     * These template keys go to SendEmailWebservices. The key is picked from three things: accept
     * or reject, the visit type (one-time, multiple or recurring), and, for one-time visits only,
     * group or individual check-in.
     */
    private String EMAIL_TEMPLATE_ACCEPT_ONE_INDV_VISITOR = "ACCEPT_ONE_INDV_VISITOR";
    private String EMAIL_TEMPLATE_ACCEPT_ONE_GROUP_VISITOR = "ACCEPT_ONE_GROUP_VISITOR";
    private String EMAIL_TEMPLATE_REJECT_ONE_INDV_VISITOR = "REJECT_ONE_INDV_VISITOR";
    private String EMAIL_TEMPLATE_REJECT_ONE_GROUP_VISITOR = "REJECT_ONE_GROUP_VISITOR";
    private String EMAIL_TEMPLATE_ACCEPT_MULTIPLE_VISITOR = "ACCEPT_MULTI_VISITOR";
    private String EMAIL_TEMPLATE_REJECT_MULTIPLE_VISITOR = "REJECT_MULTI_VISITOR";
    private String EMAIL_TEMPLATE_ACCEPT_REGULAR_VISITOR = "ACCEPT_RECURRING_VISITOR";
    private String EMAIL_TEMPLATE_REJECT_REGULAR_VISITOR = "REJECT_RECURRING_VISITOR";
    /**
     * One request object shared by getVisitorTask, updtVisitorStatus, createRegularVisitLog and
     * addPersonalNotes. Each put replaces only the key of that name, so entries from an earlier
     * request remain in it.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Each token lookup has its own request, result, data and status fields, so it does not write
     * into the objects the other tasks use.
     */
    RequestParams parameters_get_token = new RequestParams();
    RequestParams parameters_get_token_visitor = new RequestParams();
    /**
     * result and status are overwritten by whichever task that uses the shared parameters object
     * finished last.
     */
    HashMap<String, Object> result, result_get_token, result_get_token_visitor;
    JSONArray data, data_get_token, data_get_token_visitor;
    Boolean status, status_get_token, status_get_token_visitor;
    /**
     * updtVisitorStatus sets the titles and messages before it starts the token tasks. Those tasks
     * read them in onPostExecute. getDeviceTokenVisitor fills deviceToken and deviceType, while
     * visitor_token comes from the visitor record and is sent back as "sVisitorToken".
     */
    private String push_title,push_message,push_title_visitor,push_message_visitor,deviceToken,deviceType,visitor_token;
    /**
     * Number of people in the visit, shown only when the check-in type is GROUP, for example
     * "GROUP(3)".
     */
    private int total_visitor;

    /**
     * getDeviceToken appends one map per host device to this list, with keys "DeviceToken" and
     * "DeviceType", and its onPostExecute reads the list by index.
     */
    ArrayList<HashMap<String, String>> deviceTokenList = new ArrayList<HashMap<String, String>>();
    private SessionManager session;
    private SendPushNotification commonSendPush;

    /**
     * Session values read in onCreate. token authenticates requests and userid identifies the host
     * as the company user.
     */
    private String token = "",userid = "", usertype = "";
    /**
     * afterActionText is the alert text shown after a successful approve or reject.
     */
    private String afterActionText;
    /**
     * Set true after a successful status change or note save. The back button then replaces the
     * screen with a new visitor-tabs fragment instead of popping the back stack.
     */
    private boolean hadAction = false;

    private ImageButton imgNavigateBack,imgMessage, imgCall, imgEmail, imgCalender, imgAddNotes;
    private ImageView imgPhoto, imgMoreVisitorDetail, imgMoreVisitationDetail,imgMoreInOut, imgNotesEdit;
    private TextView tvVisitorName,tvGender,tvNationality,tvMobile,tvEmail,tvLicense;
    private TextView tvVehicleType,tvVehicleNo;
    private TextView tvVisitDate,tvVisitTime,tvArrival,tvDeparture,tvCheckinType,tvVisitPurpose,tvPersonalNotes;
    private ProgressBar mProgressBar;
    private TextView tvRejectReason, tvCheckedIn, tvCheckedOut;
    private TextView tvVisitationSchedule,tvSundayTime,tvMondayTime,tvTuesdayTime,tvWednesdayTime,tvThursdayTime,tvFridayTime,tvSaturdayTime;
    private LinearLayout linearRejectReason,linearOneTimeVisit,linearMultipleVisit,linearRegularVisit,linearInOutActivity,linearCheckedIn,linearCheckedOut;
    private LinearLayout linearSubVisitorDetail, linearSubVisitationDetail, linearSubInOut;
    private LinearLayout linearSunday, linearMonday,linearTuesday, linearWednesday, linearThursday,linearFriday,linearSaturday;
    private LinearLayout linearSocialMedia, linearHostAction,btnHostReject,btnHostApprove,linearMobile, linearEmail, linearIdLicense;
    private LinearLayout ll_notes_edit,ll_personal_notes;
    private EditText edtAddNotes;
    /**
     * Expanded state of the three collapsible sections. All start expanded, matching the
     * vertical-dots icon.
     */
    private Boolean VISTORDETAIL = true, VISITATIONDETAIL = true, INOUTACTIVITY = true;

    /**
     * Reads the session before anything else, because token and userid feed every request. The
     * visitor fetch starts only when a connection exists and the host answers a ping; otherwise an
     * alert explains which of the two checks failed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commonSendPush = new SendPushNotification();
        session = new SessionManager(getActivity().getApplicationContext());
        // Runs the session login check before the user details are read.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        usertype = user.get("usertype");
        userid = user.get("userid");
        condo_id = user.get("condoid");
        company_id = user.get("companyid");

        // The fragment must be created with arguments holding "caller" and "ID". Both the fetch
        // and the back button depend on them.
        Bundle bundle = this.getArguments();
        caller = bundle.getString("caller");
        visitorid = bundle.getString("ID");

        // The fetch runs while the view may not yet exist. Its onPostExecute writes into views
        // bound in onCreateView, so it relies on that having run first.
        if(CommonUtilities.isConnectionAvailable(getActivity())){
            if(CommonUtilities.pingHost()){
                new getVisitorTask(mAction, token, visitorid).execute();
                CommonUtilities.stoprunning = false;
            }else{
                CommonUtilities.dismissProgress();
                String push_message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), push_message, false);
            }
        } else{
            CommonUtilities.dismissProgress();
            String push_message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), push_message, false);
        }
    }

    /**
     * Inflates the profile layout and hides the activity's action bar. The back button shows the
     * bar again for most callers.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resident_visitor_profile, container, false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        // Views must be bound before setOnClick, because every listener is attached to one of
        // these fields.
        findViewById(rootView);
        setOnClick();

        return rootView;
    }

    /**
     * Looks up every widget in the inflated layout and stores it in a field. Later code reads
     * these fields directly, so an id missing from the layout leaves its field null.
     */
    private void findViewById(View view){
        imgNavigateBack = (ImageButton) view.findViewById(R.id.img_navigate_back);
        imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        tvVisitorName = (TextView) view.findViewById(R.id.tv_visitor_name);
        tvGender = (TextView) view.findViewById(R.id.tv_gender);
        tvNationality = (TextView) view.findViewById(R.id.tv_nationality);
        tvMobile = (TextView) view.findViewById(R.id.tv_mobile);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        tvLicense = (TextView) view.findViewById(R.id.tv_id_license);
        tvVehicleType = (TextView) view.findViewById(R.id.tv_vehicle_type);
        tvVehicleNo = (TextView) view.findViewById(R.id.tv_vehicle_no);
        tvVisitDate = (TextView) view.findViewById(R.id.tv_visit_date);
        tvVisitTime = (TextView) view.findViewById(R.id.tv_visit_time);
        tvArrival = (TextView) view.findViewById(R.id.tv_arrival);
        tvDeparture = (TextView) view.findViewById(R.id.tv_departure);
        tvCheckinType = (TextView) view.findViewById(R.id.tv_checkin_type);
        tvVisitPurpose = (TextView) view.findViewById(R.id.tv_visit_purpose);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pBar);
        tvRejectReason = (TextView) view.findViewById(R.id.tv_reject_reason);
        linearRejectReason = (LinearLayout) view.findViewById(R.id.linear_reject_reason);
        linearOneTimeVisit = (LinearLayout) view.findViewById(R.id.linear_one_time_visit);
        linearMultipleVisit = (LinearLayout) view.findViewById(R.id.linear_multiple_visit);
        linearRegularVisit = (LinearLayout) view.findViewById(R.id.linear_regular_visit);
        linearInOutActivity = (LinearLayout) view.findViewById(R.id.linear_in_out_activity);
        tvCheckedIn = (TextView) view.findViewById(R.id.tv_check_in);
        tvCheckedOut = (TextView) view.findViewById(R.id.tv_check_out);
        linearCheckedIn = (LinearLayout) view.findViewById(R.id.linear_check_in);
        linearCheckedOut = (LinearLayout) view.findViewById(R.id.linear_check_out);
        linearSubVisitorDetail = (LinearLayout) view.findViewById(R.id.linear_sub_visitor_detail);
        imgMoreVisitorDetail = (ImageView) view.findViewById(R.id.img_more_visitor_detail);
        linearSubVisitationDetail = (LinearLayout) view.findViewById(R.id.linear_sub_visitation_detail);
        imgMoreVisitationDetail = (ImageView) view.findViewById(R.id.img_more_visitation_detail);
        linearSubInOut = (LinearLayout) view.findViewById(R.id.linear_sub_in_out_activity);
        imgMoreInOut = (ImageView) view.findViewById(R.id.img_more_in_out);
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
        linearSocialMedia = (LinearLayout) view.findViewById(R.id.linear_social_media);
        imgCall = (ImageButton) view.findViewById(R.id.img_call);
        imgMessage = (ImageButton) view.findViewById(R.id.img_message);
        imgEmail = (ImageButton) view.findViewById(R.id.img_email);
        imgCalender = (ImageButton) view.findViewById(R.id.img_calender);
        linearHostAction = (LinearLayout) view.findViewById(R.id.linear_host_action);
        btnHostApprove = (LinearLayout) view.findViewById(R.id.btn_host_approve);
        btnHostReject = (LinearLayout) view.findViewById(R.id.btn_host_reject);
        linearMobile = (LinearLayout) view.findViewById(R.id.linear_mobile);
        linearEmail = (LinearLayout) view.findViewById(R.id.linear_email);
        linearIdLicense = (LinearLayout) view.findViewById(R.id.linear_id_license);

        imgNotesEdit = (ImageView) view.findViewById(R.id.img_notes_edit);
        imgAddNotes = (ImageButton) view.findViewById(R.id.btn_add_notes);
        tvPersonalNotes = (TextView) view.findViewById(R.id.tv_notes);
        ll_notes_edit = (LinearLayout) view.findViewById(R.id.linear_personal_notes_edit);
        ll_personal_notes = (LinearLayout) view.findViewById(R.id.linear_personal_notes);
        edtAddNotes = (EditText) view.findViewById(R.id.edt_personal_notes);

    }

    /**
     * Attaches all click handlers. The contact handlers read visitor_mobile, visitor_email and the
     * photo fields that the fetch fills, so before it completes they see null values.
     */
    public void setOnClick() {
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After an approve, reject or note save, the whole back stack is cleared and a new
                // TabResidentVisitorsFragment is put in the frame container, rather than returning
                // to the earlier entry.
                if(hadAction){
                    Fragment fragment = new TabResidentVisitorsFragment();
                    if (fragment != null) {
                        clearBackStack();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                        CommonUtilities.flagEnable = true;
                    }
                } else {
                    // With no action taken, the screen simply pops. The action bar is shown again
                    // unless the caller, compared case-insensitively, is "searchvisitors" or
                    // "MyCalendarDetails". A null caller would throw here.
                    if(!caller.equalsIgnoreCase("searchvisitors") && !caller.equalsIgnoreCase("MyCalendarDetails")){
                        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.flagEnable = true;
                }
            }
        });

        // Places a call with ACTION_CALL to the visitor's number, wrapped in a chooser. The icon
        // is hidden when the fetched mobile is empty or the text "null".
        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = visitor_mobile;
                Intent i = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + phoneno));
                startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        // Opens an SMS composer through an "smsto:" URI for the visitor's number.
        imgMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = visitor_mobile;
                Uri uri = Uri.parse("smsto:" + phoneno);
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });


        // The "message/rfc822" type limits the chooser to email apps. If no activity can handle
        // the intent, a short toast appears instead of a crash.
        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msgNoEmail = getResources().getString(R.string.txt_no_email);

                String[] recipents = new String[] {visitor_email};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);
                try {
                    startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens the calendar app at the current moment by building a calendar URI that ends with
        // "time/" followed by the current epoch milliseconds.
        imgCalender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                startActivity(intent);
            }
        });

        // Approve goes through a confirmation dialog, and reject goes through a dialog that
        // demands a reason.
        btnHostApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApproveDialog();
            }
        });

        btnHostReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRejectDialog();
            }
        });

        // The mobile row performs the same call as the call icon, and it is disabled when there is
        // no number.
        linearMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + visitor_mobile));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        // The email row repeats the email icon's behaviour, including the toast when no email app
        // exists.
        linearEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msgNoEmail = getResources().getString(R.string.txt_no_email);

                String[] recipents = new String[] {visitor_email};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);
                try {
                    startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens the identification photo URL full screen with no transition animation. An empty
        // string does nothing. A null value, for example before the fetch returns, throws inside
        // the try and is only logged.
        linearIdLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(!visitor_identification_photo.equalsIgnoreCase("")){
                        Intent myIntent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                        myIntent.putExtra("url", visitor_identification_photo);
                        startActivity(myIntent);
                        getActivity().overridePendingTransition(0, 0);
                    }
                }catch(Exception exp){
                    Log.e(TAG, "Error : " + exp.getMessage());
                }
            }
        });

        // Switches the notes area into edit mode and pre-fills the editor with the current note.
        imgNotesEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_notes_edit.setVisibility(View.VISIBLE);
                ll_personal_notes.setVisibility(View.GONE);
                edtAddNotes.setFocusable(true);
                edtAddNotes.setText(personal_note);
            }
        });

        // personal_note is replaced with the edited text before the request is sent. On success,
        // addPersonalNotes copies it to the label. The same connectivity and ping checks as
        // onCreate gate the request.
        imgAddNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personal_note = edtAddNotes.getText().toString();
                if(CommonUtilities.isConnectionAvailable(getActivity())){
                    if(CommonUtilities.pingHost()){
                        new addPersonalNotes("updtPersonalNotes", token, visitorid, personal_note).execute();
                        CommonUtilities.stoprunning = false;
                    }else{
                        CommonUtilities.dismissProgress();
                        String push_message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                    }
                } else{
                    CommonUtilities.dismissProgress();
                    String push_message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                }
            }
        });

        // Shows the current visitor photo in a full-screen translucent dialog, closed by its
        // button or a touch outside. It casts the image drawable to BitmapDrawable, so the image
        // must be a bitmap.
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bm = ((BitmapDrawable)imgPhoto.getDrawable()).getBitmap();
                final Dialog nagDialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
                nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                nagDialog.setCancelable(true);
                nagDialog.setCanceledOnTouchOutside(true);
                nagDialog.setContentView(R.layout.dialog_image_preview);

                Button btnClose = (Button)nagDialog.findViewById(R.id.btnIvClose);
                ImageView ivPreview = (ImageView)nagDialog.findViewById(R.id.iv_preview_image);
                ivPreview.setImageBitmap(bm);

                btnClose.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0) {
                        nagDialog.dismiss();
                    }
                });
                nagDialog.show();
            }
        });

        // Each of the three toggles flips its flag, hides or shows its section, and swaps the
        // icon: horizontal dots when collapsed, vertical dots when expanded.
        imgMoreVisitorDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VISTORDETAIL) {
                    linearSubVisitorDetail.setVisibility(View.GONE);
                    VISTORDETAIL = false;
                    imgMoreVisitorDetail.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    linearSubVisitorDetail.setVisibility(View.VISIBLE);
                    VISTORDETAIL = true;
                    imgMoreVisitorDetail.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });

        imgMoreVisitationDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(VISITATIONDETAIL){
                    linearSubVisitationDetail.setVisibility(View.GONE);
                    VISITATIONDETAIL = false;
                    imgMoreVisitationDetail.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    linearSubVisitationDetail.setVisibility(View.VISIBLE);
                    VISITATIONDETAIL = true;
                    imgMoreVisitationDetail.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });

        imgMoreInOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(INOUTACTIVITY){
                    linearSubInOut.setVisibility(View.GONE);
                    INOUTACTIVITY = false;
                    imgMoreInOut.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    linearSubInOut.setVisibility(View.VISIBLE);
                    INOUTACTIVITY = true;
                    imgMoreInOut.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });
    }

    /**
     * Confirming sends status "A" with no remark or reference, passing along the visitor token
     * from the fetch. Unlike reject, this path does not check connectivity first.
     */
    public void showApproveDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Chain together various setter methods to set the dialog characteristics
        builder.setMessage(getActivity().getResources().getString(R.string.txt_do_accept_visitor)).setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorid, userid, "A", null, null, visitor_token).execute();
            }
        }).setNegativeButton(getActivity().getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Get the AlertDialog from create()
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for a rejection reason in a custom prompt layout. The dialog is not cancelable by back
     * or outside touch, and it closes only through Cancel or a reject request that actually
     * started.
     */
    public void showRejectDialog(){
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.txt_reason_reject));
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        alertDialogBuilder.setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // replaced after show() so the dialog can stay open on invalid input
            }
        }).setNegativeButton(getActivity().getResources().getString(R.string.txt_action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // The positive button is fetched only after show(), because before that getButton has no
        // button to return. Its listener therefore replaces the default one that would always
        // dismiss the dialog.
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                // The reason is stored in the decline_reason field, not a local, because the email
                // calls in updtVisitorStatus read that field later.
                decline_reason = String.valueOf(userInput.getText());

                // An empty reason marks the input with an error and leaves the dialog open for
                // another try.
                if (TextUtils.isEmpty(decline_reason)) {
                    if (TextUtils.isEmpty(decline_reason)) {
                        userInput.setError(getString(R.string.error_field_required));
                    }
                    wantToCloseDialog = false;
                } else {
                    // Each failed check keeps the dialog open so the typed reason is not lost.
                    // Only a started request sets wantToCloseDialog to true.
                    if(CommonUtilities.isConnectionAvailable(getActivity())){
                        if(CommonUtilities.pingHost()){
                            new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorid, userid, "R", decline_reason, null, visitor_token).execute();
                            wantToCloseDialog = true;
                        }else{
                            CommonUtilities.dismissProgress();
                            String push_message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                            wantToCloseDialog = false;
                        }
                    } else{
                        String push_message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showAlertDialog(getActivity(), push_message, false);
                        wantToCloseDialog = false;
                    }
                }
                if (wantToCloseDialog ) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Fetches the visitor record and copies each property into the fragment's fields in the
     * background. The UI work happens in onPostExecute on the main thread.
     */
    private class getVisitorTask extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String mToken,sAction,mVisitorid;

        getVisitorTask(String action,String token,String visitorid) {
            this.sAction = action;
            this.mToken = token;
            this.mVisitorid = visitorid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            parameters.put("sAction", sAction);
            parameters.put("iVisitorId", mVisitorid);
            parameters.put("sToken", mToken);
            result = ws.invokeWS(parameters);
            // The response map must contain "success", because its text is parsed as a boolean,
            // and a missing key would throw here.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    // Only the first object of the "data" array is read. getString throws on a
                    // missing key, so a JSON error stops the copying at that point, and the fields
                    // after it keep their earlier values.
                    data = new JSONArray(result.get("data").toString());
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
                    refer_no = visitor.getString("TrackingNo");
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
                    personal_note = visitor.getString("PersonalNote");
                    visitor_pass_no = visitor.getString("ReferenceNo");

                    // The schedule properties are read only for REGULAR visits. For other types
                    // the day fields stay null, and no code reads them for those types.
                    if(visit_type.equals("REGULAR")){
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
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Nothing is shown when status is false. Every branch below assumes the record was
            // read.
            if (status) {
                CommonUtilities.flagEnable = true;
                // A photo counts as present unless it is null, the literal text "null", or blank.
                // A present photo is downloaded asynchronously with the progress bar; otherwise a
                // placeholder is picked by gender.
                if(visitor_photo != null && !visitor_photo.equals("null") && !visitor_photo.trim().equals("")){
                    new DownloadProfilePhoto(visitor_photo, visitor_gender, mProgressBar, imgPhoto, "visitor").execute();
                } else {
                    // The placeholder path shows the spinner and hides the image, then reveals the
                    // image after 1000 ms, so both paths show loading the same way.
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                    imgPhoto.setVisibility(View.GONE);
                    // Any gender code other than "M" or "F" falls back to the male placeholder.
                    if (visitor_gender.equalsIgnoreCase("M")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (visitor_gender.equalsIgnoreCase("F")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(ProgressBar.GONE);
                            imgPhoto.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }
                // The gender code is turned into a localized label only after the placeholder
                // choice, which still needs the raw "M" or "F". Any other code becomes an empty
                // string and displays as "-".
                if (visitor_gender.equalsIgnoreCase("M")) {
                    visitor_gender = getResources().getString(R.string.txt_male);
                } else if (visitor_gender.equalsIgnoreCase("F")) {
                    visitor_gender = getResources().getString(R.string.txt_female);
                } else {
                    visitor_gender = "";
                }

                // Each text field shows "-" when its value is null or empty.
                if(!TextUtils.isEmpty(visitor_name)){
                    tvVisitorName.setText(visitor_name);
                }else{
                    tvVisitorName.setText("-");
                }

                if(!TextUtils.isEmpty(visitor_gender)){
                    tvGender.setText(visitor_gender);
                }else{
                    tvGender.setText("-");
                }

                if(!TextUtils.isEmpty(visitor_nationlaity)){
                    tvNationality.setText(visitor_nationlaity);
                }else{
                    tvNationality.setText("-");
                }

                if(!TextUtils.isEmpty(visitor_mobile)) {
                    tvMobile.setText(visitor_mobile);
                } else{
                    tvMobile.setText("-");
                }

                if(!TextUtils.isEmpty(visitor_email)) {
                    tvEmail.setText(visitor_email);
                } else{
                    tvEmail.setText("-");
                }

                if(!TextUtils.isEmpty(visitor_id_license)) {
                    tvLicense.setText(visitor_id_license);
                } else{
                    tvLicense.setText("-");
                }

                if(!TextUtils.isEmpty(vehicle_type)) {
                    tvVehicleType.setText(vehicle_type);
                } else{
                    tvVehicleType.setText("-");
                }

                if(!TextUtils.isEmpty(vehicle_no)) {
                    tvVehicleNo.setText(vehicle_no);
                } else{
                    tvVehicleNo.setText("-");
                }

                // These reformatted values stay in the fields, so the push message and emails sent
                // later after approval use them.
                visitor_visit_date = CommonUtilities.ChangeDateFormat(visitor_visit_date);
                visitor_visit_time = CommonUtilities.ChangeTimeFormat(visitor_visit_time);

                visitor_check_in = CommonUtilities.ChangeDateTimeFormat(visitor_check_in);
                visitor_check_out = CommonUtilities.ChangeDateTimeFormat(visitor_check_out);

                tvCheckedIn.setText(visitor_check_in);
                tvCheckedOut.setText(visitor_check_out);

                tvPersonalNotes.setText(personal_note);

                // ONE shows the one-time block. MULTIPLE hides it and shows arrival and departure
                // as "date, time", reformatting the depart fields here. REGULAR shows its own
                // block, and any other type just keeps its raw name.
                switch (visit_type) {
                    case "ONE":
                        visit_type_rename = "ONE TIME";
                        linearOneTimeVisit.setVisibility(View.VISIBLE);
                        break;
                    case "MULTIPLE":
                        visit_type_rename = "MULTIPLE IN-OUT";
                        linearOneTimeVisit.setVisibility(View.GONE);
                        linearMultipleVisit.setVisibility(View.VISIBLE);

                        visitor_depart_date = CommonUtilities.ChangeDateFormat(visitor_depart_date);
                        visitor_depart_time = CommonUtilities.ChangeTimeFormat(visitor_depart_time);

                        tvArrival.setText(visitor_visit_date + ", " + visitor_visit_time);
                        tvDeparture.setText(visitor_depart_date + ", " + visitor_depart_time);
                        break;
                    case "REGULAR":
                        visit_type_rename = "RECURRING";
                        // A recurring visit that is approved ("A"), checked in ("I") or checked
                        // out ("O") is shown with the one-time block. Any other status shows the
                        // date range and only the days whose flag is exactly "Y"; for example
                        // monday "Y" reveals the Monday row with monday_time.
                        if((visitor_status.equals("A")) || (visitor_status.equals("I")) || (visitor_status.equals("O"))){
                            linearOneTimeVisit.setVisibility(View.VISIBLE);
                        } else{
                            linearRegularVisit.setVisibility(View.VISIBLE);
                            tvVisitationSchedule.setText(start_date + " - " + end_date);
                            if(sunday.equals("Y")){
                                linearSunday.setVisibility(View.VISIBLE);
                                tvSundayTime.setText(sunday_time);
                            }
                            if(monday.equals("Y")){
                                linearMonday.setVisibility(View.VISIBLE);
                                tvMondayTime.setText(monday_time);
                            }
                            if(tuesday.equals("Y")){
                                linearTuesday.setVisibility(View.VISIBLE);
                                tvTuesdayTime.setText(tuesday_time);
                            }
                            if(wednesday.equals("Y")){
                                linearWednesday.setVisibility(View.VISIBLE);
                                tvWednesdayTime.setText(wednesday_time);
                            }
                            if(thursday.equals("Y")){
                                linearThursday.setVisibility(View.VISIBLE);
                                tvThursdayTime.setText(thursday_time);
                            }
                            if(friday.equals("Y")){
                                linearFriday.setVisibility(View.VISIBLE);
                                tvFridayTime.setText(friday_time);
                            }
                            if(saturday.equals("Y")){
                                linearSaturday.setVisibility(View.VISIBLE);
                                tvSaturdayTime.setText(saturday_time);
                            }
                        }
                        break;
                    default:
                        visit_type_rename = visit_type;
                        break;
                }

                tvVisitDate.setText(visitor_visit_date);
                tvVisitTime.setText(visitor_visit_time);

                visit_purpose = CommonUtilities.FirstCharUpper(visit_purpose);
                tvVisitPurpose.setText(visit_purpose);

                // GROUP check-in, compared case-insensitively, appends the visitor count, so 4
                // visitors display as "GROUP(4)".
                if(checkin_type.equalsIgnoreCase("GROUP")){
                    tvCheckinType.setText(checkin_type + "(" + total_visitor + ")");
                }else{
                    tvCheckinType.setText(checkin_type);
                }

                // The status code picks the bar colour and the extra sections. Only "P" (pending)
                // reveals the approve and reject buttons. "R" shows the stored remark as the
                // reason, while "I" and "O" show check-in, and check-out only for "O". Personal
                // notes appear for "A", "I" and "O".
                switch (visitor_status) {
                    case "A":
                        linearSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                        linearSocialMedia.setVisibility(View.VISIBLE);
                        ll_personal_notes.setVisibility(View.VISIBLE);
                        break;
                    case "P":
                        linearSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.status_pending_color));
                        linearSocialMedia.setVisibility(View.VISIBLE);
                        linearHostAction.setVisibility(View.VISIBLE);
                        break;
                    case "R":
                        linearSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        linearSocialMedia.setVisibility(View.VISIBLE);
                        linearRejectReason.setVisibility(View.VISIBLE);
                        tvRejectReason.setText(visitation_remark);
                        break;
                    case "I":
                        linearSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                        linearSocialMedia.setVisibility(View.VISIBLE);
                        linearInOutActivity.setVisibility(View.VISIBLE);
                        linearCheckedIn.setVisibility(View.VISIBLE);
                        linearCheckedOut.setVisibility(View.GONE);
                        ll_personal_notes.setVisibility(View.VISIBLE);
                        break;
                    case "O":
                        linearSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                        linearSocialMedia.setVisibility(View.VISIBLE);
                        linearInOutActivity.setVisibility(View.VISIBLE);
                        linearCheckedIn.setVisibility(View.VISIBLE);
                        linearCheckedOut.setVisibility(View.VISIBLE);
                        ll_personal_notes.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                // A mobile number of "" or the text "null" hides and disables the call and message
                // icons and disables the mobile row.
                if (visitor_mobile.equals(null) || visitor_mobile.equals("null") || visitor_mobile.equals("")) {
                    imgCall.setVisibility(View.GONE);
                    imgMessage.setVisibility(View.GONE);

                    imgCall.setEnabled(false);
                    imgCall.setAlpha(0.5f);
                    imgMessage.setEnabled(false);
                    imgMessage.setAlpha(0.5f);
                    linearMobile.setEnabled(false);
                }

                // An email of "" or the text "null" likewise hides the email icon and disables the
                // email row.
                if (visitor_email.equals(null) || visitor_email.equals("null") || visitor_email.equals("")) {
                    imgEmail.setVisibility(View.GONE);
                    imgEmail.setEnabled(false);
                    imgEmail.setAlpha(0.5f);
                    linearEmail.setEnabled(false);
                }
            }
        }
    }

    /**
     * Sends the host's decision for this visitor: "A" accepts, and "R" rejects with a remark. On
     * success it updates the screen and, for pre-registered visits, sends push notifications and a
     * templated email.
     */
    private class updtVisitorStatus extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String mToken,sAction,mVisitorId,mCompanyUserId,mStatus,mRemark,mReference, mVisitorToken;

        updtVisitorStatus(String action, String token, String visitorid, String companyuserid, String status, String remark, String reference, String visitor_token) {
            this.sAction = action;
            this.mToken = token;
            this.mVisitorId = visitorid;
            this.mCompanyUserId = companyuserid;
            this.mStatus = status;
            this.mRemark = remark;
            this.mReference = reference;
            this.mVisitorToken = visitor_token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A blocking progress dialog is shown. It is dismissed in onPostExecute, and again by
            // the token tasks that may follow.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These keys go into the shared parameters object, replacing any values of the same
            // names left by an earlier request.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iVisitorId", mVisitorId);
            parameters.put("iCompanyUserId", mCompanyUserId);
            parameters.put("sStatus", mStatus);
            parameters.put("sRemark", mRemark);
            parameters.put("sReference", mReference);
            parameters.put("sVisitorToken", mVisitorToken);

            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
            // On success the host buttons are hidden and hadAction is set, so leaving this screen
            // rebuilds the visitor tabs.
            if (status) {
                hadAction = true;
                linearHostAction.setVisibility(View.GONE);
                SendEmailWebservices sendemail = new SendEmailWebservices();
                switch (mStatus) {
                    case "A":
                        afterActionText = "Visitation has been accepted.";
                        linearSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                        linearSocialMedia.setVisibility(View.VISIBLE);

                        // Accepting a REGULAR visit also asks the server to create its visit log,
                        // whether or not the visit was pre-registered.
                        if(visit_type.equals("REGULAR")){
                            new createRegularVisitLog(mActionCreateRegularVisitLog, token, visitorid).execute();
                        }

                        // Notifications and emails go out only for registrations whose form type
                        // is "PRE-REG". The host is notified through getDeviceToken with
                        // company_id and userid, and the visitor through getDeviceTokenVisitor.
                        if(visitor_reg_form_type.equals("PRE-REG")){
                            push_title = "Pre-Registration Accepted";
                            // The message embeds the visit date and time, which getVisitorTask has
                            // already reformatted for display.
                            push_message = "Your visitor, "+visitor_name+" is coming to visit you on "+visitor_visit_date+" , "+visitor_visit_time;
                            new getDeviceToken(mActionGetDeviceToken, company_id, userid).execute();

                            push_title_visitor = "Pre-Registration Accepted";
                            push_message_visitor = "Your pre-registration to visit "+host_name+" has been accepted. Check out the QR code provided to you as an entry pass.";
                            new getDeviceTokenVisitor(mActionGetDeviceTokenVisitor, company_id, mVisitorId).execute();

                            // One-time visits choose between the group and individual accept
                            // templates by check-in type, and pass null as the remark.
                            if(visit_type.equals("ONE")){
                                if(checkin_type.equals("GROUP")){
                                    tempEmailTemplate = EMAIL_TEMPLATE_ACCEPT_ONE_GROUP_VISITOR;
                                } else {
                                    tempEmailTemplate = EMAIL_TEMPLATE_ACCEPT_ONE_INDV_VISITOR;
                                }

                                sendemail.sendEmailVisitorOneTime(tempEmailTemplate,visitor_email,refer_no,host_name,visitor_name,visit_purpose,neighbourhood_name,unit_no,null,visitorid,visitor_visit_date,visitor_visit_time,other_visitor_name1,other_visitor_name2,other_visitor_name3,other_visitor_name4,other_visitor_name5);
                            }

                            // Multiple visits send the arrival and departure values. The depart
                            // fields were reformatted only when the profile was shown as MULTIPLE.
                            if (visit_type.equals("MULTIPLE")){
                                tempEmailTemplate = EMAIL_TEMPLATE_ACCEPT_MULTIPLE_VISITOR;
                                sendemail.sendEmailVisitorMultiple(tempEmailTemplate,visitor_email,refer_no,host_name,visitor_name,visit_purpose,neighbourhood_name,unit_no,decline_reason,visitorid,visitor_visit_date,visitor_visit_time,visitor_depart_date,visitor_depart_time);
                            }

                            if (visit_type.equals("REGULAR")){
                                // For each day, a time of "00:00:00" becomes an empty string in
                                // the email, and any other time is reformatted. The fields are
                                // changed in place, so the on-screen day labels keep their earlier
                                // text.
                                if(!sunday_time.equals("00:00:00")){
                                    sunday_time = CommonUtilities.ChangeTimeFormat(sunday_time);
                                }else {
                                    sunday_time = "";
                                }
                                if(!monday_time.equals("00:00:00")){
                                    monday_time = CommonUtilities.ChangeTimeFormat(monday_time);
                                }else {
                                    monday_time = "";
                                }
                                if(!tuesday_time.equals("00:00:00")){
                                    tuesday_time = CommonUtilities.ChangeTimeFormat(tuesday_time);
                                }else {
                                    tuesday_time = "";
                                }
                                if(!wednesday_time.equals("00:00:00")){
                                    wednesday_time = CommonUtilities.ChangeTimeFormat(wednesday_time);
                                }else {
                                    wednesday_time = "";
                                }
                                if(!thursday_time.equals("00:00:00")){
                                    thursday_time = CommonUtilities.ChangeTimeFormat(thursday_time);
                                }else {
                                    thursday_time = "";
                                }
                                if(!friday_time.equals("00:00:00")){
                                    friday_time = CommonUtilities.ChangeTimeFormat(friday_time);
                                }else {
                                    friday_time = "";
                                }
                                if(!saturday_time.equals("00:00:00")){
                                    saturday_time = CommonUtilities.ChangeTimeFormat(saturday_time);
                                }else {
                                    saturday_time = "";
                                }

                                // The schedule's start and end dates are reformatted in place just
                                // before the recurring-visitor email is sent.
                                start_date = CommonUtilities.ChangeDateFormat(start_date);
                                end_date = CommonUtilities.ChangeDateFormat(end_date);

                                tempEmailTemplate = EMAIL_TEMPLATE_ACCEPT_REGULAR_VISITOR;
                                sendemail.sendEmailVisitorRegular(tempEmailTemplate,visitor_email,refer_no,host_name,visitor_name,visit_purpose,neighbourhood_name,unit_no,decline_reason,visitorid,sunday_time,monday_time,tuesday_time,wednesday_time,thursday_time,friday_time,saturday_time,start_date,end_date);
                            }
                        }
                        break;
                    // Rejection shows the reject bar colour and reason, as set in getVisitorTask
                    // for status "R". The host button row was already hidden above.
                    case "R":
                        afterActionText = "You have rejected the visitor's registration.";
                        linearSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        linearRejectReason.setVisibility(View.VISIBLE);
                        // The label shows the reason that was just sent with this request.
                        tvRejectReason.setText(mRemark);

                        // For rejected pre-registrations only the visitor is notified. No host
                        // device lookup is started.
                        if(visitor_reg_form_type.equals("PRE-REG")){
                            push_title_visitor = "Pre-Registration Rejected";
                            push_message_visitor = "Your pre-registration to visit "+host_name+" has been rejected.";
                            new getDeviceTokenVisitor(mActionGetDeviceTokenVisitor, company_id, mVisitorId).execute();

                            // Reject emails pass decline_reason, which the reject dialog stored,
                            // so the template can include the reason.
                            if(visit_type.equals("ONE")){
                                if(checkin_type.equals("GROUP")){
                                    tempEmailTemplate = EMAIL_TEMPLATE_REJECT_ONE_GROUP_VISITOR;
                                } else {
                                    tempEmailTemplate = EMAIL_TEMPLATE_REJECT_ONE_INDV_VISITOR;
                                }

                                sendemail.sendEmailVisitorOneTime(tempEmailTemplate,visitor_email,refer_no,host_name,visitor_name,visit_purpose,neighbourhood_name,unit_no,decline_reason,visitorid,visitor_visit_date,visitor_visit_time,other_visitor_name1,other_visitor_name2,other_visitor_name3,other_visitor_name4,other_visitor_name5);
                            }

                            if (visit_type.equals("MULTIPLE")){
                                tempEmailTemplate = EMAIL_TEMPLATE_REJECT_MULTIPLE_VISITOR;
                                sendemail.sendEmailVisitorMultiple(tempEmailTemplate,visitor_email,refer_no,host_name,visitor_name,visit_purpose,neighbourhood_name,unit_no,decline_reason,visitorid,visitor_visit_date,visitor_visit_time,visitor_depart_date,visitor_depart_time);
                            }

                            if (visit_type.equals("REGULAR")){

                                // Same day-time rule as the accept path: "00:00:00" becomes empty,
                                // and anything else is reformatted in place.
                                if(!sunday_time.equals("00:00:00")){
                                    sunday_time = CommonUtilities.ChangeTimeFormat(sunday_time);
                                }else {
                                    sunday_time = "";
                                }
                                if(!monday_time.equals("00:00:00")){
                                    monday_time = CommonUtilities.ChangeTimeFormat(monday_time);
                                }else {
                                    monday_time = "";
                                }
                                if(!tuesday_time.equals("00:00:00")){
                                    tuesday_time = CommonUtilities.ChangeTimeFormat(tuesday_time);
                                }else {
                                    tuesday_time = "";
                                }
                                if(!wednesday_time.equals("00:00:00")){
                                    wednesday_time = CommonUtilities.ChangeTimeFormat(wednesday_time);
                                }else {
                                    wednesday_time = "";
                                }
                                if(!thursday_time.equals("00:00:00")){
                                    thursday_time = CommonUtilities.ChangeTimeFormat(thursday_time);
                                }else {
                                    thursday_time = "";
                                }
                                if(!friday_time.equals("00:00:00")){
                                    friday_time = CommonUtilities.ChangeTimeFormat(friday_time);
                                }else {
                                    friday_time = "";
                                }
                                if(!saturday_time.equals("00:00:00")){
                                    saturday_time = CommonUtilities.ChangeTimeFormat(saturday_time);
                                }else {
                                    saturday_time = "";
                                }

                                start_date = CommonUtilities.ChangeDateFormat(start_date);
                                end_date = CommonUtilities.ChangeDateFormat(end_date);

                                tempEmailTemplate = EMAIL_TEMPLATE_REJECT_REGULAR_VISITOR;
                                sendemail.sendEmailVisitorRegular(tempEmailTemplate,visitor_email,refer_no,host_name,visitor_name,visit_purpose,neighbourhood_name,unit_no,decline_reason,visitorid,sunday_time,monday_time,tuesday_time,wednesday_time,thursday_time,friday_time,saturday_time,start_date,end_date);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // A status code other than "A" or "R" leaves afterActionText as it was before this
                // alert.
                CommonUtilities.showAlertDialog(getActivity(), afterActionText, false);
            } else {
                // On failure the host buttons stay visible and hadAction is unchanged, so the host
                // can try again.
                CommonUtilities.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.error_retry), false);
            }
        }
    }

    /**
     * Looks up every device registered to the host company user and sends each one the host push
     * message prepared by updtVisitorStatus.
     */
    private class getDeviceToken extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction, mCompanyId, mCompanyUserId;

        getDeviceToken(String action, String companyid, String companyuserid) {
            this.sAction = action;
            this.mCompanyId = companyid;
            this.mCompanyUserId = companyuserid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Uses its own request object, so the token lookup does not mix keys with the shared
            // parameters.
            parameters_get_token.put("sAction", sAction);
            parameters_get_token.put("iCompanyId", mCompanyId);
            parameters_get_token.put("iCompanyUserId", mCompanyUserId);

            result_get_token = ws.invokeWS(parameters_get_token);
            status_get_token = Boolean.parseBoolean(result_get_token.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result_get_token));
            if (status_get_token) {
                try {
                    data_get_token = new JSONArray(result_get_token.get("data").toString());

                    // Each element of the "data" array becomes one map in deviceTokenList, with
                    // its "DeviceToken" and "DeviceType" strings.
                    for (int i = 0; i < data_get_token.length(); i++) {
                        JSONObject device = data_get_token.getJSONObject(i);

                        String deviceToken = device.getString("DeviceToken");
                        String deviceType = device.getString("DeviceType");

                        HashMap<String, String> devicetokens = new HashMap<String, String>();
                        devicetokens.put("DeviceToken", deviceToken);
                        devicetokens.put("DeviceType", deviceType);
                        deviceTokenList.add(devicetokens);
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
            // Dismisses the progress dialog that updtVisitorStatus showed, in case it is still
            // open.
            CommonUtilities.dismissProgress();

            // Loops over as many entries as the JSON array has, reading the maps by the same
            // index. A null array means the lookup failed, and then nothing is sent.
            for (int i = 0; data_get_token != null && i < data_get_token.length(); i++) {
                try {
                    String deviceToken = deviceTokenList.get(i).get("DeviceToken");
                    String deviceType = deviceTokenList.get(i).get("DeviceType");
                    // Each send is in its own try, so one failing device does not stop the pushes
                    // to the rest.
                    commonSendPush.sendPushNotification(deviceToken, deviceType, push_title, push_message, "NOTIFICATION", userid, visitorid);
                } catch (Exception e) {
                    Log.e(TAG, "ERROR :" + e.getMessage());
                }
            }
        }
    }

    /**
     * Looks up the visitor's device and sends the visitor push message that updtVisitorStatus
     * prepared.
     */
    private class getDeviceTokenVisitor extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction, mCompanyId, mVisitorId;
        getDeviceTokenVisitor(String action, String companyid, String visitorid) {
            this.sAction = action;
            this.mCompanyId = companyid;
            this.mVisitorId = visitorid;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            parameters_get_token_visitor.put("sAction", sAction);
            parameters_get_token_visitor.put("iCompanyId", mCompanyId);
            parameters_get_token_visitor.put("iVisitorId", mVisitorId);
            result_get_token_visitor = ws.invokeWS(parameters_get_token_visitor);
            status_get_token_visitor = Boolean.parseBoolean(result_get_token_visitor.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result_get_token_visitor));
            if (status_get_token_visitor) {
                try {
                    data_get_token_visitor = new JSONArray(result_get_token_visitor.get("data").toString());
                    // Only the first device in the response is used. Its token and type go into
                    // the fragment fields deviceToken and deviceType.
                    JSONObject device = data_get_token_visitor.getJSONObject(0);
                    deviceToken = device.getString("DeviceToken");
                    deviceType = device.getString("DeviceType");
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

            // The push is sent only when the lookup reported success. The two id arguments are
            // passed as visitor then host, the reverse of the order used for the host push.
            if(status_get_token_visitor) {
                commonSendPush.sendPushNotification(deviceToken, deviceType, push_title_visitor, push_message_visitor, "NOTIFICATION", mVisitorId, userid);
            }
        }
    }

    /**
     * Asks the server to create the visit log for an accepted recurring visit. Its response only
     * overwrites the shared result and status fields, and nothing else reads it.
     */
    private class createRegularVisitLog extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String mToken,sAction,mVisitorId;

        createRegularVisitLog(String action, String token, String visitorid) {
            this.sAction = action;
            this.mToken = token;
            this.mVisitorId = visitorid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes into the shared parameters object, replacing the action, token and visitor id
            // keys.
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
            CommonUtilities.dismissProgress();
        }
    }

    /**
     * Saves the host's personal note for this visitor. On success it switches the notes area back
     * to display mode.
     */
    private class addPersonalNotes extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String mToken,sAction,mVisitorId,mNotes;

        addPersonalNotes(String action, String token, String visitorid, String notes) {
            this.sAction = action;
            this.mToken = token;
            this.mVisitorId = visitorid;
            this.mNotes = notes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A blocking progress dialog covers the save until onPostExecute dismisses it.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iVisitorId", mVisitorId);
            parameters.put("sNotes", mNotes);

            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();

            // Only a successful save leaves edit mode. On failure the editor stays open with the
            // typed text and no message is shown.
            if (status) {
                ll_notes_edit.setVisibility(View.GONE);
                ll_personal_notes.setVisibility(View.VISIBLE);

                // The soft keyboard is closed only if some view currently has focus, because
                // hiding it needs that view's window token.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                tvPersonalNotes.setText(personal_note);
                // Marking an action makes the back button rebuild the visitor tabs rather than pop
                // this screen.
                hadAction = true;
            }
        }
    }

    /**
     * Pops everything down to and including the first back-stack entry, which empties the stack.
     * With no entries it does nothing.
     */
    private void clearBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}

/*
 * Shows the details of one of the signed-in user's visits: the host resident's contact data, the
 * visit schedule, and check-in and check-out times. It also offers shortcuts to call, text, email,
 * open the calendar or show a QR code. onCreate reads the session and the argument bundle, checks
 * connectivity and starts getMyVisitTask, while onCreateView inflates the layout, binds the
 * widgets and attaches the click listeners. The task posts sAction, iVisitorId and sToken through
 * WebService on a background thread and copies the first record of the reply into this fragment's
 * String fields. onPostExecute then writes those fields into the views on the main thread. The
 * click handlers read refer_no, resident_mobile and resident_email, which hold null until a load
 * succeeds.
 */
package com.ralnedex.vms.i_neighbour.fragment.MyAccount;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.activity.ShowQRActivity;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SendPushNotification;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects an argument bundle that holds "caller", which the back button compares, and "ID", which
 * is sent as the visitor id of the request.
 */
public class MyVisitDetail2 extends Fragment {

    /**
     * Tag for the log lines written by the task when a reply fails or cannot be parsed.
     */
    private String TAG = MyVisitDetail2.class.getSimpleName();

    private SendPushNotification commonSendPush;

    /**
     * Source of the token and user ids read in onCreate; the token is sent with the request.
     */
    private SessionManager session;

    private ImageButton imgNavigateBack, imgShowQrCode,
            imgCall, imgMessage, imgEmail, imgCalender;

    private ImageView imgPhoto, imgMoreVisitorDetail, imgMoreVisitationDetail, imgMoreInOut;

    private TextView tvVisitorName, tvNeighbourName, tvAddress, tvMobile, tvEmail, tvUnitNo, tvVehicleType, tvVehicleNo,
            tvVisitDate, tvVisitTime, tvArrival, tvDeparture, tvCheckinType, tvVisitPurpose, tvRejectReason,
            tvCheckedIn, tvCheckedOut, tvVisitationSchedule, tvSundayTime, tvMondayTime, tvTuesdayTime,
            tvWednesdayTime, tvThursdayTime, tvFridayTime, tvSaturdayTime;

    private LinearLayout linearRejectReason, linearOneTimeVisit, linearMultipleVisit, linearRegularVisit, linearInOutActivity,
            linearCheckedIn, linearCheckedOut, linearSubVisitorDetail, linearSubVisitationDetail, linearSunday, linearMonday, linearTuesday,
            linearWednesday, linearThursday, linearFriday, linearSaturday, linearSocialMedia, linearSubInOut, linearMobile, linearEmail;

    private ProgressBar mProgressBar;

    /**
     * mAction is sent as the sAction value and selects the server operation. The other fields are
     * filled from the reply keys by the task, and the schedule fields stay null unless VisitType
     * is REGULAR. onPostExecute overwrites several of them with display forms, such as formatted
     * dates and the gender label.
     */
    private String myvisitid, mAction = "getMyVisit", token = "", userid = "", usertype = "", condo_id,
            company_id, company_address, company_latitude, company_longitude, resident_name, resident_photo,
            resident_gender, resident_mobile, resident_email, start_date, end_date, sunday, monday,
            tuesday, wednesday, thursday, friday, saturday, neighbourhood_name, vehicle_type, vehicle_no,
            unit_no, visit_type, visit_type_rename, visit_purpose, checkin_type, my_visit_date, my_visit_time,
            my_visit_check_in, my_visit_check_out, my_depart_date, my_depart_time, refer_no, visitor_reg_form_type,
            visitation_remark, with_vehicle, caller, my_visit_status, sunday_time, monday_time, tuesday_time, wednesday_time,
            thursday_time, friday_time, saturday_time;

    /**
     * Shared request map. The task puts three keys into it before the call; put replaces any
     * earlier value for the same key.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Raw reply map from invokeWS. It must contain "success", and "data" is read only when success
     * parses as true.
     */
    HashMap<String, Object> result;

    /**
     * Written in doInBackground and read in onPostExecute. It is true only when the server
     * reported success and every required key was parsed.
     */
    Boolean status;

    /**
     * Shown in parentheses after the check-in type when that type is GROUP.
     */
    private int total_visitor;

    JSONArray data;

    private boolean hadAction = false;
    /**
     * Each flag is true while its section is expanded. Every tap on the matching dot icon flips
     * the flag, the section visibility and the icon together.
     */
    private Boolean VISTORDETAIL = true, VISITATIONDETAIL = true, INOUTACTIVITY = true;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the data
     * comes through getArguments instead.
     */
    public MyVisitDetail2() {

    }

    /**
     * Runs before onCreateView, so the request starts before any widget is bound, and the results
     * are drawn later in onPostExecute.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commonSendPush = new SendPushNotification();

        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        // The session map supplies the values under the keys "token", "usertype", "userid",
        // "condoid" and "companyid".
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        usertype = user.get("usertype");
        userid = user.get("userid");
        condo_id = user.get("condoid");
        company_id = user.get("companyid");

        // The bundle must be present, and "caller" must be non-null because the back button calls
        // equals on it.
        Bundle bundle = getArguments();
        caller = bundle.getString("caller");
        myvisitid = bundle.getString("ID");

        // The request is sent only when a connection exists and pingHost succeeds. Each failing
        // check instead dismisses any shared progress indicator and shows an alert with its own
        // message.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new getMyVisitTask(mAction, token, myvisitid).execute();
                // stoprunning is cleared only on the path that actually starts the task.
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
     * Hides the support action bar. The back button shows it again, except when the caller was
     * MyCalendarDetails.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView;
        rootView = inflater.inflate(R.layout.fragment_my_visit_profile, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Must run before setOnClick, because the listeners are attached to the fields that this
        // call assigns.
        findViewById(rootView);
        setOnClick();
        return rootView;
    }

    /**
     * Assigns every widget field from fragment_my_visit_profile. Each cast assumes that the view
     * with that id has the matching widget type.
     */
    private void findViewById(View view) {
        imgNavigateBack = (ImageButton) view.findViewById(R.id.img_navigate_back);
        imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        imgShowQrCode = (ImageButton) view.findViewById(R.id.img_show_qr);

        tvVisitorName = (TextView) view.findViewById(R.id.tv_visitor_name);
        tvNeighbourName = (TextView) view.findViewById(R.id.tv_neighbourhood_name);
        tvAddress = (TextView) view.findViewById(R.id.tv_address);
        tvMobile = (TextView) view.findViewById(R.id.tv_mobile);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        tvUnitNo = (TextView) view.findViewById(R.id.tv_unit_no);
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
        linearMobile = (LinearLayout) view.findViewById(R.id.linear_mobile);
        linearEmail = (LinearLayout) view.findViewById(R.id.linear_email);


    }

    /**
     * Attaches every click listener. The contact handlers read the fields at tap time, so they use
     * whatever the last load stored.
     */
    public void setOnClick() {

        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from MyCalendarDetails, the action bar stays hidden on return;
                // otherwise it is shown again before popping.
                if (!caller.equals("MyCalendarDetails")) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                }
                // Pops this fragment off the back stack and sets flagEnable back to true.
                getActivity().getSupportFragmentManager().popBackStack();
                CommonUtilities.flagEnable = true;

            }
        });

        imgShowQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), ShowQRActivity.class);
                // refer_no comes from the reply's TrackingNo and is handed to ShowQRActivity under
                // the extra "TrackingNo".
                myIntent.putExtra("TrackingNo", refer_no);
                startActivity(myIntent);

            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = resident_mobile;
                // ACTION_CALL with a tel: URI places the call directly rather than opening the
                // dialler; the chooser title comes from txt_action_no_app.
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));
                startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = resident_mobile;
                // An smsto: URI with ACTION_SENDTO opens a messaging app addressed to the
                // resident's number.
                Uri uri = Uri.parse("smsto:" + phoneno);
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The message is read before the try block so that it is ready for the toast in
                // the catch.
                String msgNoEmail = getResources().getString(R.string.txt_no_email);

                String[] recipents = {resident_email};
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to email apps. EXTRA_EMAIL expects a
                // String array, hence the one-element recipents array.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipents);

                // If no activity can be started, ActivityNotFoundException is caught and a short
                // toast shows txt_no_email instead.
                try {
                    startActivity(Intent.createChooser(emailIntent,
                            getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgCalender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the calendar provider's time URI, the content URI plus "/time/" plus the
                // millisecond value. ACTION_VIEW on that URI opens the calendar at the present
                // moment.
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                startActivity(intent);
            }
        });

        // Tapping the mobile row places the same direct call as imgCall. onPostExecute disables
        // this row when the reply has no mobile number.
        linearMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + resident_mobile));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        // Same email flow as imgEmail. onPostExecute disables this row when the reply has no email
        // address.
        linearEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String msgNoEmail = getResources().getString(R.string.txt_no_email);

                String[] recipents = {resident_email};
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipents);

                try {
                    startActivity(Intent.createChooser(emailIntent,
                            getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image drawable is cast to BitmapDrawable, so whatever was placed in imgPhoto
                // must be one for the preview to open.
                Bitmap bm = ((BitmapDrawable) imgPhoto.getDrawable()).getBitmap();
                // Full-screen translucent dialog without a title. It closes on back, on a touch
                // outside, or through its close button.
                final Dialog nagDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                nagDialog.setCancelable(true);
                nagDialog.setCanceledOnTouchOutside(true);
                nagDialog.setContentView(R.layout.dialog_image_preview);
                Button btnClose = (Button) nagDialog.findViewById(R.id.btnIvClose);
                ImageView ivPreview = (ImageView) nagDialog.findViewById(R.id.iv_preview_image);
                ivPreview.setImageBitmap(bm);
                btnClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        nagDialog.dismiss();
                    }
                });
                nagDialog.show();
            }
        });

        // Example: the flag starts true, so the first tap hides the visitor section and shows the
        // horizontal-dots icon, and the second tap restores both.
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

        // Same toggle as the visitor section, applied to the visitation detail section.
        imgMoreVisitationDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VISITATIONDETAIL) {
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

        // Same toggle again, applied to the in-out activity section.
        imgMoreInOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (INOUTACTIVITY) {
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
     * Popping to the id of entry 0 with POP_BACK_STACK_INCLUSIVE removes that entry and every
     * entry above it. The stack is therefore emptied whenever it holds at least one entry.
     */
    private void clearBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * get my visit data
     */

    private class getMyVisitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task creates its own WebService.
         */
        WebService ws = new WebService();
        private final String sAction, mToken, mVisitorid;

        /**
         * Captures the action, token and visitor id on the main thread, before doInBackground
         * runs.
         */
        getMyVisitTask(String mAction, String token, String visitorid) {
            this.sAction = mAction;
            this.mToken = token;
            this.mVisitorid = visitorid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. It only fills fields and status and never touches views, which
         * are updated in onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // The server expects exactly these three keys: the action name, the visitor id from
            // the "ID" argument, and the session token.
            parameters.put("sAction", sAction);
            parameters.put("iVisitorId", mVisitorid);
            parameters.put("sToken", mToken);

            // A blocking network call, which is why it runs inside doInBackground.
            result = ws.invokeWS(parameters);
            // Boolean.parseBoolean returns true only for "true" in any letter case. Any other
            // text, such as "1" or "false", marks the load as failed.
            status = Boolean.parseBoolean(result.get("success").toString());

            // Logs the whole reply map under the tag RESPONSE.
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    // The "data" value is turned back into text and parsed as a JSONArray. A value
                    // that is not an array throws JSONException, which clears status.
                    data = new JSONArray(result.get("data").toString());

                    // Only the first element of "data" is used. getString and getInt throw on a
                    // missing key, so every key listed must be present. Once one is missing, the
                    // keys after it are not read and status is set false.
                    JSONObject visitor = data.getJSONObject(0);
                    company_address = visitor.getString("CompanyAddress");
                    company_latitude = visitor.getString("CompanyLatitude");
                    company_longitude = visitor.getString("CompanyLongitude");
                    vehicle_type = visitor.getString("VehicleType");
                    vehicle_no = visitor.getString("VehicleNo");
                    neighbourhood_name = visitor.getString("NeighbourhoodName");
                    my_visit_status = visitor.getString("Status");
                    refer_no = visitor.getString("TrackingNo");
                    unit_no = visitor.getString("UnitNo");
                    visit_type = visitor.getString("VisitType");
                    visit_purpose = visitor.getString("VisitPurpose");
                    checkin_type = visitor.getString("CheckinType");
                    visitation_remark = visitor.getString("Remark");
                    my_visit_date = visitor.getString("VisitDate");
                    my_visit_time = visitor.getString("VisitTime");
                    my_depart_date = visitor.getString("DepartDate");
                    my_depart_time = visitor.getString("DepartTime");
                    my_visit_check_in = visitor.getString("CheckIn");
                    my_visit_check_out = visitor.getString("CheckOut");
                    // org.json getInt accepts either a JSON number or a numeric string; text that
                    // is not a number throws JSONException.
                    total_visitor = visitor.getInt("TotalVisitor");
                    with_vehicle = visitor.getString("WithVehicle");
                    resident_name = visitor.getString("ResidentName");
                    resident_email = visitor.getString("ResidentEmail");
                    resident_mobile = visitor.getString("ResidentMobile");
                    resident_photo = visitor.getString("ResidentPhoto");
                    resident_gender = visitor.getString("ResidentGender");

                    // Schedule keys are read only for REGULAR visits, and these keys are then
                    // required as well. For any other type, the schedule fields keep their
                    // previous values, which are null on a first load.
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
                    // A parse failure is only logged; status false then makes onPostExecute skip
                    // all drawing.
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                    status = false;
                }
            } else {
                // Here status is already false, so onPostExecute draws nothing.
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the main thread, so views, resources and the Handler below may be used here.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The checks below need an attached fragment, because getResources and getActivity are
            // used throughout.
            if (!isAdded()) {
                // The user has left, so the list's taps are enabled again.
                CommonUtilities.flagEnable = true;
                return;
            }

            // On failure (including a reply that lacks a field) nothing is drawn, so the views keep
            // their layout defaults.
            if (status) {
                // flagEnable is set true here only when the load succeeded; a failed load leaves
                // it as it was.
                CommonUtilities.flagEnable = true;

                // Treats the text "null" or a blank value as no photo. A default picture chosen by
                // gender is set, and the progress bar shows for 1000 ms before the picture
                // appears.
                if (resident_photo.equals("null") || resident_photo.trim().equals("") || resident_photo== null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    imgPhoto.setVisibility(View.GONE);
                    // "M" and "F" are compared case-insensitively, and any other value falls back
                    // to the male default picture.
                    if (resident_gender.equalsIgnoreCase("M")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                    } else if (resident_gender.equalsIgnoreCase("F")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_user);
                    } else {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                    }
                    // The Handler is created on the main thread, so the delayed Runnable also runs
                    // there and can change the views.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                            imgPhoto.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else {
                    // Only when a photo path is present is the download started, with the progress
                    // bar and image view passed to it.
                    new DownloadProfilePhoto(resident_photo, resident_gender, mProgressBar, imgPhoto).execute();
                }


                // The raw "M" or "F" code is needed by the photo code above, so it is replaced by
                // a display label only afterwards. Any other code becomes the empty string.
                if (resident_gender.equalsIgnoreCase("M")) {
                    resident_gender = getResources().getString(R.string.txt_male);
                } else if (resident_gender.equalsIgnoreCase("F")) {
                    resident_gender = getResources().getString(R.string.txt_female);
                } else {
                    resident_gender = "";
                }

                // TextUtils.isEmpty is true for null or a zero-length string, and in either case a
                // "-" is shown. This same rule is applied to each text field below.
                if (!TextUtils.isEmpty(resident_name)) {
                    tvVisitorName.setText(resident_name);
                } else {
                    tvVisitorName.setText("-");
                }

                if (!TextUtils.isEmpty(neighbourhood_name)) {
                    tvNeighbourName.setText(neighbourhood_name);
                } else {
                    tvNeighbourName.setText("-");
                }

                if (!TextUtils.isEmpty(company_address)) {
                    tvAddress.setText(company_address);
                } else {
                    tvAddress.setText("-");
                }

                if (!TextUtils.isEmpty(resident_mobile)) {
                    tvMobile.setText(resident_mobile);
                } else {
                    tvMobile.setText("-");
                }

                if (!TextUtils.isEmpty(resident_email)) {
                    tvEmail.setText(resident_email);
                } else {
                    tvEmail.setText("-");
                }

                if (!TextUtils.isEmpty(unit_no)) {
                    tvUnitNo.setText(unit_no);
                } else {
                    tvUnitNo.setText("-");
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

                // The display fields are overwritten with their formatted forms, so the arrival
                // text and tvVisitDate below use the converted values.
                my_visit_date = CommonUtilities.ChangeDateFormat(my_visit_date);

                my_visit_time = CommonUtilities.ChangeTimeFormat(my_visit_time);

                my_visit_check_in = CommonUtilities.ChangeDateTimeFormat(my_visit_check_in);

                my_visit_check_out = CommonUtilities.ChangeDateTimeFormat(my_visit_check_out);

                tvCheckedIn.setText(my_visit_check_in);
                tvCheckedOut.setText(my_visit_check_out);

                if (visit_type.equals("REGULAR")) {
                    visit_type_rename = "RECURRING";
                    if (my_visit_status.equals("A") || my_visit_status.equals("I") || my_visit_status.equals("O")) {
                        linearOneTimeVisit.setVisibility(View.VISIBLE);
                    } else {
                        linearRegularVisit.setVisibility(View.VISIBLE);
                        // Example: start_date "S" and end_date "E" display as "S - E", unformatted
                        // as received.
                        tvVisitationSchedule.setText(start_date + " - " + end_date);
                        // A day row becomes visible only when its flag is exactly "Y", with that
                        // day's time shown. Other values leave the row at its layout default.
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
                    visit_type_rename = "ONE TIME";
                    linearOneTimeVisit.setVisibility(View.VISIBLE);
                } else if (visit_type.equals("MULTIPLE")) {
                    // MULTIPLE hides the one-time section and shows the arrival and departure
                    // section, formatting the departure date and time first.
                    visit_type_rename = "MULTIPLE IN-OUT";
                    linearOneTimeVisit.setVisibility(View.GONE);
                    linearMultipleVisit.setVisibility(View.VISIBLE);

                    my_depart_date = CommonUtilities.ChangeDateFormat(my_depart_date);

                    my_depart_time = CommonUtilities.ChangeTimeFormat(my_depart_time);

                    //Set arrival and departure text
                    tvArrival.setText(my_visit_date + ", " + my_visit_time);
                    // Example: a departure date D and time T, after formatting, display as "D, T";
                    // the arrival line is built the same way from the visit fields.
                    tvDeparture.setText(my_depart_date + ", " + my_depart_time);

                } else {
                    // Any other type keeps its raw code as the label and makes no visit section
                    // visible.
                    visit_type_rename = visit_type;
                }

                tvVisitDate.setText(my_visit_date);
                tvVisitTime.setText(my_visit_time);

                // The purpose is passed through FirstCharUpper before display.
                visit_purpose = CommonUtilities.FirstCharUpper(visit_purpose);
                tvVisitPurpose.setText(visit_purpose);

                // Matched case-insensitively, but the original text is kept. Example: "GROUP" with
                // TotalVisitor 3 displays as "GROUP(3)".
                if (checkin_type.equalsIgnoreCase("GROUP")) {
                    tvCheckinType.setText(checkin_type + "(" + total_visitor + ")");
                } else {
                    tvCheckinType.setText(checkin_type);
                }

                switch (my_visit_status) {
                    case "A":
                        linearSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                        linearSocialMedia.setVisibility(View.VISIBLE);
                        imgShowQrCode.setVisibility(View.VISIBLE);
                        break;
                    case "P":
                        linearSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.status_pending_color));
                        linearSocialMedia.setVisibility(View.VISIBLE);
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
                        break;
                    case "O":
                        linearSocialMedia.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                        linearSocialMedia.setVisibility(View.VISIBLE);
                        linearInOutActivity.setVisibility(View.VISIBLE);
                        linearCheckedIn.setVisibility(View.VISIBLE);
                        linearCheckedOut.setVisibility(View.VISIBLE);
                        break;
                }

                // With no mobile number, the call and message buttons are hidden and disabled. The
                // mobile row is also disabled, so tapping it starts no call.
                if (resident_mobile.equals(null) || resident_mobile.equals("null") || resident_mobile.equals("")) {
                    imgCall.setVisibility(View.GONE);
                    imgMessage.setVisibility(View.GONE);
                    imgCall.setEnabled(false);
                    imgCall.setAlpha(0.5f);
                    imgMessage.setEnabled(false);
                    imgMessage.setAlpha(0.5f);
                    linearMobile.setEnabled(false);
                }

                // With no email address, the email button is hidden and disabled, and the email
                // row no longer reacts to taps.
                if (resident_email.equals(null) || resident_email.equals("null") || resident_email.equals("")) {
                    imgEmail.setVisibility(View.GONE);
                    imgEmail.setEnabled(false);
                    imgEmail.setAlpha(0.5f);
                    linearEmail.setEnabled(false);
                }
            }
        }
    }

}

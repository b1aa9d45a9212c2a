/*
 * Loads one visitor record and shows it, with buttons to call, message, email, open the calendar
 * or share an invitation. onCreate reads the session values and the "ID" argument. If the network
 * and host checks pass, it starts getVisitorTask, which posts a getVisitor request and copies the
 * first element of the response's data array into this fragment's string fields. On the main
 * thread the task then fills the views bound in onCreateView. Those fields are shared state that
 * the click handlers read later, so the contact and share actions use whatever the last successful
 * load stored. Sharing runs URLShort to shorten an approval link, then shareTextUrl attaches a QR
 * code image of the tracking number.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ralnedex.vms.i_neighbour.helper.URLShortener;
import com.ralnedex.vms.i_neighbour.qrcode.QRCodeEncoder;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitDetailsDailyFragment extends Fragment {
    private String TAG = "VisitorProfileFragment";

    private ImageButton imgNavigateBack;
    private ImageView imgPhoto;
    private TextView tvVisitorName, tvVisitDate, tvVisitTime, tvArrivalDate, tvArrivalTime, tvDepartureDate,
            tvDepartureTime, tvVisitPurpose, tvVisitGroup, tvEmail, tvMobile, tvNationality, tvVehicleType, tvVehicleNo,
            tvGender, tvIdentityNo, tvRejectReason;
    private LinearLayout linearVisitDetails, linearVisitorDetails, linearRejectReason, linearOneTimeVisit,
            linearMultipleVisit, linearVisitGroup;
    private ProgressBar mProgressBar;
    private ImageButton imgCall, imgMessage, imgEmail, imgCalender, imgShare;
    private LinearLayout linearSocialMedia;
    private ImageView imgRejectReason;

    /**
     * Both values come from the fragment arguments read in onCreate; visitorid is sent to the web
     * service as iVisitorId.
     */
    private String caller, visitorid;

    /**
     * Sent as the sAction parameter, which selects the server operation.
     */
    private String mAction = "getVisitor";
    /**
     * Written in getVisitorTask.doInBackground on the worker thread and read in onPostExecute;
     * AsyncTask makes the worker's writes visible to onPostExecute.
     */
    HashMap<String, Object> result;
    RequestParams parameters = new RequestParams();
    Boolean status;
    JSONArray data;

    private SessionManager session;
    /**
     * The "" defaults are replaced in onCreate by the session map values, which are null for any
     * key the map lacks.
     */
    private String token = "", userid = "", usertype = "", condo_id, company_id;

    /**
     * Filled from JSON keys in doInBackground. onPostExecute overwrites several of them (visit
     * date and time, purpose, gender) with display text, so after a load they no longer hold raw
     * server values.
     */
    private String visitor_name, visitor_reg_form_type, visitor_gender, visitor_nationality, visitor_mobile,
            visitor_email, visitor_identity_no, vehicle_type, vehicle_no, neighbourhood_name, visitor_status, refer_no,
            host_id, host_name, host_email, unit_no, visitor_photo, visit_type, visit_type_rename, visit_purpose, checkin_type,
            visitation_remark, visitor_visit_date, visitor_visit_time, visitor_depart_date, visitor_depart_time, end_date,
            friday, thursday, wednesday, tuesday, sunday, saturday, monday, monday_time, tuesday_time, wednesday_time,
            thursday_time, friday_time, sunday_time, saturday_time, start_date, decline_reason,
            visitor_check_in, visitor_check_out, visitor_token, visitor_trackno;
    /**
     * Read with getInt, so a non-numeric TotalVisitor throws JSONException and fails the whole
     * load.
     */
    private int total_visitor;
    /**
     * Up to five companion names, joined into one line when the check-in type is GROUP.
     */
    private String other_visitor_name1, other_visitor_name2, other_visitor_name3, other_visitor_name4, other_visitor_name5;

    /**
     * Chooses what the back button does: true clears the whole back stack and shows a fresh
     * visitors tab, false pops one entry.
     */
    private boolean hadAction = false;

    public VisitDetailsDailyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//        user session manager
        session = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, so the session is checked before its values are
        // used.
        session.checkLogin(); // check login

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        usertype = user.get("usertype");
        userid = user.get("userid");
        condo_id = user.get("condoid");
        company_id = user.get("companyid");

        // The arguments must contain "caller" and "ID"; a fragment created with no arguments gets
        // a null bundle here, and getString on it throws NullPointerException.
        Bundle bundle = getArguments();
        caller = bundle.getString("caller");
        visitorid = bundle.getString("ID");

        // Both checks must pass before the load starts, connection first and then a host ping. On
        // either failure any progress dialog is dismissed and an alert is shown, and the task
        // never runs, so the views keep their layout defaults.
        if (CommonUtilities.isConnectionAvailable(getActivity())){
            if (CommonUtilities.pingHost()) {
                // The load starts before onCreateView binds the views; its onPostExecute depends
                // on those view fields having been set by the time it runs.
                new getVisitorTask(mAction, token, visitorid).execute();
                CommonUtilities.stoprunning = false;
            }else {
                CommonUtilities.dismissProgress();
                String push_message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), push_message, false);
            }
        }else{
            CommonUtilities.dismissProgress();
            String push_message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(), push_message, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visit_details_daily, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        findViewById(rootView);
        setOnClick();
        return rootView;
    }

    /** Attach views with controls on xml file */
    private void findViewById(View rootView) {
        // Binds every view field; this must happen before setOnClick and before the load task's
        // onPostExecute, since both dereference these fields.
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        imgPhoto = (ImageView) rootView.findViewById(R.id.img_photo);
        tvVisitorName = (TextView) rootView.findViewById(R.id.tv_visitor_name);
        tvVisitDate = (TextView) rootView.findViewById(R.id.tv_visit_date);
        tvVisitTime = (TextView) rootView.findViewById(R.id.tv_visit_time);
        tvArrivalDate = (TextView) rootView.findViewById(R.id.tv_arrival_date);
        tvArrivalTime = (TextView) rootView.findViewById(R.id.tv_arrival_time);
        tvDepartureDate = (TextView) rootView.findViewById(R.id.tv_departure_date);
        tvDepartureTime = (TextView) rootView.findViewById(R.id.tv_departure_time);
        tvVisitPurpose = (TextView) rootView.findViewById(R.id.tv_visit_purpose);
        tvVisitGroup = (TextView) rootView.findViewById(R.id.tv_visit_group);
        tvEmail = (TextView) rootView.findViewById(R.id.tv_email);
        tvMobile = (TextView) rootView.findViewById(R.id.tv_mobile);
        tvNationality = (TextView) rootView.findViewById(R.id.tv_nationality);
        tvVehicleType = (TextView) rootView.findViewById(R.id.tv_vehicle_type);
        tvVehicleNo = (TextView) rootView.findViewById(R.id.tv_vehicle_no);
        tvGender = (TextView) rootView.findViewById(R.id.tv_gender);
        tvIdentityNo = (TextView) rootView.findViewById(R.id.tv_identity_no);
        tvRejectReason = (TextView) rootView.findViewById(R.id.tv_reject_reason);
        imgRejectReason = (ImageView) rootView.findViewById(R.id.img_reject_reason);
        linearVisitDetails = (LinearLayout) rootView.findViewById(R.id.linear_visit_details);
        linearVisitorDetails = (LinearLayout) rootView.findViewById(R.id.linear_visitor_details);
        linearRejectReason = (LinearLayout) rootView.findViewById(R.id.linear_reject_reason);
        linearOneTimeVisit = (LinearLayout) rootView.findViewById(R.id.linear_one_time_visit);
        linearMultipleVisit = (LinearLayout) rootView.findViewById(R.id.linear_multiple_visit);
        linearVisitGroup = (LinearLayout) rootView.findViewById(R.id.linear_visit_group);
        imgCall = (ImageButton) rootView.findViewById(R.id.img_call);
        imgMessage = (ImageButton) rootView.findViewById(R.id.img_message);
        imgEmail = (ImageButton) rootView.findViewById(R.id.img_email);
        imgCalender = (ImageButton) rootView.findViewById(R.id.img_calender);
        imgShare = (ImageButton) rootView.findViewById(R.id.img_share);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
        linearSocialMedia = (LinearLayout) rootView.findViewById(R.id.linear_social_media);
    }

    /** Set OnClick Listener */
    public void setOnClick() {
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides whether to return to a freshly built visitors tab or simply go back one
                // step.
                if (hadAction == true) {
                    Fragment fragment = new TabResidentVisitorsFragment();
                    // Every back stack entry is popped first, so the replace below leaves no older
                    // fragments to return to; the replace is not itself added to the back stack.
                    clearBackStack();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                    // Both branches set flagEnable back to true before leaving this screen.
                    CommonUtilities.flagEnable = true;
                }else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.flagEnable = true;
                }
            }
        });

        //---------------------- social media function ----------------------
        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = visitor_mobile;
                // ACTION_CALL places the call directly rather than opening the dialer, which
                // requires the CALL_PHONE permission.
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));
                startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneno = visitor_mobile;
                // An smsto: URI with ACTION_SENDTO opens a message composer addressed to the
                // visitor's number.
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
                // The message/rfc822 type limits the chooser to apps that handle email;
                // EXTRA_EMAIL has to be a String array, hence the one-element recipients array.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);
                // If no activity can handle the intent, a toast with the no-email text is shown
                // instead.
                try {
                    startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        imgCalender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                startActivity(intent);
            }
        });

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is stored in sLink before URLShort starts, because
                // URLShort.doInBackground reads that field rather than taking a parameter.
                sLink = CommonUtilities.WEBSITE + "/visit_approval_process.php?iTrackNo=" + visitor_trackno + "&sStatus=A&token=" + visitor_token;
                new URLShort().execute();
            }
        });
    }

    //---------------------- share function ----------------------
    private void shareTextUrl(String link) {
        // Sends the invitation text and a QR code image together; the QR code encodes only the
        // tracking number.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/*");
        // setPackage restricts the share to one target app package.
        share.setPackage("com.whatsapp");

        // Lets the receiving app read the attached image URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
        share.putExtra(Intent.EXTRA_TEXT, (String) link);

        String qrCodeData = visitor_trackno;
        Bitmap bitmap;
        // The QR bitmap is rendered at 500 pixels per side.
        int qrCodeDimention = 500;
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrCodeData, null,
                "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),
                qrCodeDimention);
        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();
            Bitmap icon = bitmap;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Compressed as JPEG at quality 100 into memory, then written to disk below.
            icon.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            // A fixed file name at the external storage root, so each share overwrites the
            // previous image; createNewFile only returns false if the file exists, and
            // FileOutputStream truncates it anyway.
            File f = new File(Environment.getExternalStorageDirectory() + File.separator + "ineighbour_temp.jpg");
            try {
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                fo.close();

            } catch (IOException e) {
                e.printStackTrace();
                // On a write failure the method returns before anything is shared.
                return;
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "ineighbour_temp.jpg")));

        startActivity(Intent.createChooser(share, getResources().getString(R.string.txt_share_link)));

    }

    /** Clear fragment backstack */
    private void clearBackStack() {
        // Popping back to the first entry's id with POP_BACK_STACK_INCLUSIVE removes every entry;
        // an empty stack is left alone.
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Loads one visitor off the main thread. The constructor captures the action, token and id,
     * and results are passed back through the outer fragment's fields, not through the Void
     * result.
     */
    private class getVisitorTask extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String sAction;
        private final String mToken;
        private final String mVisitorid;

        getVisitorTask(String mAction, String token, String visitorid) {
            sAction = mAction;
            mToken = token;
            mVisitorid = visitorid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // setting the parameters to call a webservice
            parameters.put("sAction", sAction);
            parameters.put("iVisitorId", mVisitorid);
            parameters.put("sToken", mToken);

            // calling API
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            // the response carries the visitor token, so only the outcome is logged
            Log.d("RESPONSE", "success=" + status);
            if (status) {
                try {
                    // The "data" entry is parsed from its string form into a JSON array.
                    data = new JSONArray(result.get("data").toString());

                    // Only the first element of data is read; any further elements are ignored. An
                    // empty array throws JSONException, which is logged and sets status to
                    // false.
                    JSONObject visitor = data.getJSONObject(0);
                    // Each getString throws JSONException when its key is absent, which skips the
                    // remaining keys and marks the load failed. A JSON null comes back as the text
                    // "null", which is why later checks compare against "null".
                    visitor_name = visitor.getString("VisitorName");
                    visitor_reg_form_type = visitor.getString("RegFormType");
                    visitor_gender = visitor.getString("Sex");
                    visitor_nationality = visitor.getString("Nationality");
                    visitor_mobile = visitor.getString("ContactNo");
                    visitor_email = visitor.getString("VisitorEmail");
                    visitor_identity_no = visitor.getString("IdentityNo");
                    vehicle_type = visitor.getString("VehicleType");
                    vehicle_no = visitor.getString("VehicleNo");
                    neighbourhood_name = visitor.getString("CompanyName");
                    visitor_status = visitor.getString("Status");
                    // TrackingNo is stored twice, here and in visitor_trackno below, and the share
                    // link and QR code use visitor_trackno.
                    refer_no = visitor.getString("TrackingNo");
                    host_id = visitor.getString("UserId");
                    host_name = visitor.getString("OwnerName");
                    host_email = visitor.getString("OwnerEmail");
                    unit_no = visitor.getString("UnitNo");
                    visit_type = visitor.getString("VisitType");
                    visit_purpose = visitor.getString("VisitPurpose");
                    checkin_type = visitor.getString("CheckinType");
                    visitor_photo = visitor.getString("Photo");
                    visitation_remark = visitor.getString("Remark");
                    visitor_visit_date = visitor.getString("VisitDate");
                    visitor_visit_time = visitor.getString("VisitTime");
                    visitor_depart_date = visitor.getString("DepartDate");
                    visitor_depart_time = visitor.getString("DepartTime");
                    visitor_check_in = visitor.getString("CheckIn");
                    visitor_check_out = visitor.getString("CheckOut");
                    visitor_token = visitor.getString("VisitorToken");
                    visitor_trackno = visitor.getString("TrackingNo");
                    total_visitor = visitor.getInt("TotalVisitor");
                    other_visitor_name1 = visitor.getString("OtherVisitorName1");
                    other_visitor_name2 = visitor.getString("OtherVisitorName2");
                    other_visitor_name3 = visitor.getString("OtherVisitorName3");
                    other_visitor_name4 = visitor.getString("OtherVisitorName4");
                    other_visitor_name5 = visitor.getString("OtherVisitorName5");

                } catch (JSONException e) {
                    e.printStackTrace();
                    status = false;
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

            // status is true only when the server reported success and every key parsed.
            if (status) {
                CommonUtilities.flagEnable = true;
                // A photo is downloaded only when the value is neither the text "null" nor blank;
                // DownloadProfilePhoto also receives the gender, the progress bar and the image
                // view.
                if (!visitor_photo.equals("null") && !visitor_photo.trim().equals("") && visitor_photo != null) {
                    new DownloadProfilePhoto(visitor_photo, visitor_gender, mProgressBar, imgPhoto).execute();
                } else {
                    // With no photo, the spinner shows for 1000 ms before the default avatar
                    // appears; "F" gets the female image, and "M" or any other code gets the male
                    // one.
                    mProgressBar.setVisibility(View.VISIBLE);
                    imgPhoto.setVisibility(View.GONE);
                    if (visitor_gender.equalsIgnoreCase("M")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (visitor_gender.equalsIgnoreCase("F")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                    // A Handler created here binds to the main looper, because onPostExecute runs
                    // on the main thread, so the delayed runnable can touch the views.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                            imgPhoto.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }
                tvVisitorName.setText(visitor_name);

                // The formatted values overwrite the fields, so the invitation text built in
                // URLShort uses this display form of the date and time.
                visitor_visit_date = CommonUtilities.ChangeDateFormat(visitor_visit_date);
                visitor_visit_time = CommonUtilities.ChangeTimeFormat(visitor_visit_time);

                // "ONE" shows the single date and time block, and "MULTIPLE" hides it and shows
                // arrival and departure instead. Only MULTIPLE formats the departure values, and
                // any other visit type leaves both blocks as the layout defines them.
                if (visit_type.equals("ONE")) {
                    linearOneTimeVisit.setVisibility(View.VISIBLE);
                    tvVisitDate.setText(visitor_visit_date);
                    tvVisitTime.setText(visitor_visit_time);
                } else if (visit_type.equals("MULTIPLE")) {
                    linearOneTimeVisit.setVisibility(View.GONE);
                    linearMultipleVisit.setVisibility(View.VISIBLE);
                    visitor_depart_date = CommonUtilities.ChangeDateFormat(visitor_depart_date);
                    visitor_depart_time = CommonUtilities.ChangeTimeFormat(visitor_depart_time);
                    tvArrivalDate.setText(visitor_visit_date);
                    tvArrivalTime.setText(visitor_visit_time);
                    tvDepartureDate.setText(visitor_depart_date);
                    tvDepartureTime.setText(visitor_depart_time);
                }

                visit_purpose = CommonUtilities.FirstCharUpper(visit_purpose);
                tvVisitPurpose.setText(visit_purpose);

                // Compared ignoring case. removeAll drops every empty or null name; for example
                // "Ali", "Ben", "", "", "" becomes "Ali,Ben", joined with no space.
                if (checkin_type.equalsIgnoreCase("GROUP")) {
                    linearVisitGroup.setVisibility(View.VISIBLE);
                    List<String> arrGroup = new ArrayList<String>(Arrays.asList(other_visitor_name1, other_visitor_name2,
                            other_visitor_name3, other_visitor_name4, other_visitor_name5));
                    arrGroup.removeAll(Arrays.asList("", null));
                    String sVisitorGroup = TextUtils.join(",", arrGroup);
                    tvVisitGroup.setText(sVisitorGroup);
                }

                // Gender is turned into display text only after the avatar choice above, which
                // needs the raw M/F code; codes other than M or F display as empty.
                if (visitor_gender.equalsIgnoreCase("M")) {
                    visitor_gender = getResources().getString(R.string.txt_male);
                } else if (visitor_gender.equalsIgnoreCase("F")) {
                    visitor_gender = getResources().getString(R.string.txt_female);
                } else {
                    visitor_gender = "";
                }

                tvEmail.setText(visitor_email);
                tvMobile.setText(visitor_mobile);
                tvNationality.setText(visitor_nationality);
                tvVehicleType.setText(vehicle_type);
                tvVehicleNo.setText(vehicle_no);
                tvGender.setText(visitor_gender);
                tvIdentityNo.setText(visitor_identity_no);

                // ------------------- Disable contact buttons without contact data -------------------
                if (visitor_mobile.equals(null) || visitor_mobile.equals("null")) {
                    imgCall.setEnabled(false);
                    imgCall.setAlpha((float) 0.5);
                    imgMessage.setEnabled(false);
                    imgMessage.setAlpha((float) 0.5);
                }
                if (visitor_email.equals(null) || visitor_email.equals("null")) {
                    imgEmail.setEnabled(false);
                    imgEmail.setAlpha((float) 0.5);
                }

                // The status code sets the action bar colour. "P" also hides call, message and
                // calendar and shows share, while email stays visible. "R" shows the reject reason
                // block, and any other code leaves the layout defaults.
                switch (visitor_status) {
                    case "A":
                        linearSocialMedia.setBackgroundColor(getResources().getColor(R.color.status_approve_color));
                        break;

                    case "P":
                        linearSocialMedia.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                        imgCall.setVisibility(View.GONE);
                        imgMessage.setVisibility(View.GONE);
                        imgCalender.setVisibility(View.GONE);
                        imgShare.setVisibility(View.VISIBLE);
                        break;

                    case "R":
                        linearSocialMedia.setBackgroundColor(getResources().getColor(R.color.status_reject_color));
                        linearRejectReason.setVisibility(View.VISIBLE);

                        // An empty or "null" remark shows the plain icon with the no-reason text;
                        // otherwise the blue icon is shown with the remark itself.
                        if (visitation_remark.isEmpty() || visitation_remark.equals("null")) {
                            imgRejectReason.setImageResource(R.drawable.icn_reason);
                            tvRejectReason.setText(getResources().getString(R.string.txt_no_reason_provided));
                        } else {
                            imgRejectReason.setImageResource(R.drawable.icn_reason_blue);
                            tvRejectReason.setText(visitation_remark);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Set by the share button just before URLShort runs, and read in its doInBackground.
     */
    private String sLink;

    /**
     * Shortens sLink in the background behind a dialog that cannot be cancelled, then builds the
     * invitation message and hands it to shareTextUrl.
     */
    private class URLShort extends AsyncTask<String, String, JSONObject> {

        private ProgressDialog pDialog;
        String ShortUrl;
        String longUrl;

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is tied to the host activity, so it is created and shown on the main
            // thread before the background work starts.
            pDialog = new ProgressDialog(VisitDetailsDailyFragment.this.getActivity());
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Shorten the approval link
         */
        @Override
        protected JSONObject doInBackground(String... args) {
            URLShortener jParser = new URLShortener();

            // getting JSON string from URL
            JSONObject json = jParser.getJSONFromUrl(CommonUtilities.SHORTEN_URL_API, sLink);
            return json;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(JSONObject json) {
            // dismiss the dialog
            pDialog.dismiss();

            try {
                // Checking for a response
                if (json != null) {

                    // The short URL is read from the response's "id" field; if it is absent,
                    // JSONException is caught below and nothing is shared.
                    ShortUrl = json.getString("id");
                    pDialog.dismiss();
                    // Uses the visit date and time as formatted in getVisitorTask.onPostExecute,
                    // and puts the short URL after a line break at the end of the text.
                    ShortUrl = "I would like to invite you to my house on " + visitor_visit_date + " , " + visitor_visit_time + " Scan the QR code below at the guard house for easy verification. To speed up the verification process and to reduce waiting time, fill up your personal information now by clicking the URL below  \n" + ShortUrl;

                    shareTextUrl(ShortUrl);
                } else {
                    // A null response only closes the dialog; nothing is shared and no message is
                    // shown.
                    pDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

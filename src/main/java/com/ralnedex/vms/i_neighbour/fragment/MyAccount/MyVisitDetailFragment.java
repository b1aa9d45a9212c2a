/*
 * Shows the details of one of the user's visits. onCreate reads the caller and visitor ID from the
 * fragment arguments and, if the connection and host checks pass, starts a background task that
 * posts an action and the ID to the web service. The task copies the first returned record into
 * the business-data fields. Its onPostExecute then writes those fields into the views bound in
 * onCreateView and enables the call, email and location buttons only when the matching values are
 * present. The click handlers read the same fields, and onPostExecute relies on onCreateView
 * having bound the views by the time it runs.
 */
package com.ralnedex.vms.i_neighbour.fragment.MyAccount;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.activity.ShowQRActivity;
import com.ralnedex.vms.i_neighbour.utils.CommonString;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVisitDetailFragment extends Fragment {

    //Screen Object
    private ImageButton imgNavigateBack, imgCall, imgCalender, imgEmail, imgLocation;
    private ImageView imgPhoto, imgShowQrCode;
    private TextView tvNeighbourhoodName, tvHostName, tvUnitNo, tvDateofVisit, tvTimeofVisit, tvPurposeofVisit, tvAddress, tvVisitType, tvCheckinType;
    private ProgressBar mProgressBar;
    /**
     * Map returned by the web service call; only its "success" and "data" entries are read.
     */
    HashMap<String, Object> result;
    JSONArray data;
    private String TAG = "VisitDetailFragment";
    /**
     * Action name sent to the web service and also checked in doInBackground before the response
     * is parsed.
     */
    private String mAction = "getMyVisitInfo";
    /**
     * One shared parameter set; putting the same key again replaces the earlier value.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    Boolean status;
    /**
     * caller decides whether going back shows the action bar again; visitorid is the ID sent to
     * the service.
     */
    private String caller, visitorid;


    //Business Data
    private String company_name, company_address, company_city, company_state, company_postcode, company_country, company_latitude, company_longitude,
            visit_unit_no, host_name, visit_purpose, visitor_date, visit_time, visit_track_no, visit_status, visit_type, checkin_type, host_mobile,
            host_email, host_photo, unit_full_address;

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public MyVisitDetailFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry "caller" and "ID"; caller is later compared with equals, so it
        // must not be null.
        Bundle bundle = getArguments();
        caller = bundle.getString("caller");
        visitorid = bundle.getString("ID");


        // Connectivity is checked first, then the host ping, and the task starts only when both
        // pass.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new UserTask(mAction, visitorid).execute();
                CommonUtilities.stoprunning = false;
            } else {
                // No task runs on this path, so the fields stay null and the call, email and
                // location buttons stay disabled.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my_visit_detail, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        findViewById(rootView);
        setOnClick();
        return rootView;
    }

    /**
     * img_show_qr is cast to ImageButton and stored in an ImageView field, which works because
     * ImageButton extends ImageView.
     */
    private void findViewById(View rootView) {
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        imgCall = (ImageButton) rootView.findViewById(R.id.img_call);
        imgCalender = (ImageButton) rootView.findViewById(R.id.img_calender);
        imgEmail = (ImageButton) rootView.findViewById(R.id.img_email);
        imgLocation = (ImageButton) rootView.findViewById(R.id.img_location);
        imgShowQrCode = (ImageButton) rootView.findViewById(R.id.img_show_qr);

        imgPhoto = (ImageView) rootView.findViewById(R.id.img_photo);

        tvHostName = (TextView) rootView.findViewById(R.id.tv_host_name);
        tvNeighbourhoodName = (TextView) rootView.findViewById(R.id.tv_neighbourhood_name);
        tvUnitNo = (TextView) rootView.findViewById(R.id.tv_unit_no);
        tvDateofVisit = (TextView) rootView.findViewById(R.id.tv_visit_date);
        tvTimeofVisit = (TextView) rootView.findViewById(R.id.tv_visit_time);
        tvPurposeofVisit = (TextView) rootView.findViewById(R.id.tv_visit_purpose);
        tvAddress = (TextView) rootView.findViewById(R.id.tv_visit_address);
        tvVisitType = (TextView) rootView.findViewById(R.id.tv_visit_type);
        tvCheckinType = (TextView) rootView.findViewById(R.id.tv_checkin_type);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.pBar);

        // These buttons start disabled and dimmed so they can't be used before data arrives;
        // onPostExecute enables each one once its value is known.
        imgCall.setEnabled(false);
        imgCall.setAlpha(0.5f);
        imgEmail.setEnabled(false);
        imgEmail.setAlpha(0.5f);
        imgLocation.setEnabled(false);
        imgLocation.setAlpha(0.5f);

    }

    public void setOnClick() {

        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Coming from "MyCalendarDetails" leaves the action bar hidden; in every case the
                // back stack is popped and flagEnable is set.
                if (!caller.equals("MyCalendarDetails")) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                }
                getActivity().getSupportFragmentManager().popBackStack();
                CommonUtilities.flagEnable = true;
            }
        });


        imgShowQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the tracking number stored by the task; the QR button is only made
                // visible when the visit status is "A".
                Intent myIntent = new Intent(getActivity(), ShowQRActivity.class);
                myIntent.putExtra("TrackingNo", visit_track_no);
                startActivity(myIntent);
            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneno = host_mobile;
                // ACTION_CALL dials straight away rather than opening the dialer, and the Android
                // platform requires the CALL_PHONE permission for it.
                Intent i = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgCalender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the calendar at the current time, not at the visit date, by building the
                // calendar content URI with "time" and the millisecond value appended.
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                startActivity(intent);
            }
        });

        imgEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msgNoEmail = getResources().getString(R.string.txt_no_email);
                String[] recipents = {host_email};

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The "message/rfc822" type limits the chooser to email apps, and EXTRA_EMAIL
                // takes an array of recipients. If no activity can handle the intent, a toast is
                // shown instead.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipents);
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), msgNoEmail, Toast.LENGTH_SHORT).show();
                }

            }
        });

        imgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The location button is enabled only when neither coordinate is the text "null".
                // Locale.ENGLISH keeps a decimal point in the URI, and %f writes six decimals, so
                // 3.1 and 101.7 become "geo:3.100000,101.700000".
                double lat = Double.parseDouble(company_latitude);
                double lng = Double.parseDouble(company_longitude);
                String uri = String.format(Locale.ENGLISH, "geo:%f,%f", lat, lng);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                getActivity().startActivity(intent);
            }
        });

    }


    /**
     * Runs the web service call off the UI thread, then updates the views on it.
     */
    private class UserTask extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        /**
         * The action and visitor ID are fixed when the task is created.
         */
        private final String sAction, mVisitorid;

        UserTask(String sAction, String visitorid) {
            this.sAction = sAction;
            this.mVisitorid = visitorid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            parameters.put("sAction", sAction);
            parameters.put("iVisitorId", mVisitorid);

            result = ws.invokeWS(parameters);
            // The success value is turned into a string and parsed; anything other than "true"
            // (ignoring case) gives false.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    // Parsing happens only when the task was created with this fragment's mAction.
                    if (sAction == mAction) {
                        data = new JSONArray(result.get("data").toString());
                        // Only the first record is used. getString throws JSONException for a
                        // missing key, which skips every field after it and leaves those fields
                        // null.
                        JSONObject visitor = data.getJSONObject(0);
                        company_name = visitor.getString("CompanyName");
                        company_address = visitor.getString("CompanyAddress");
                        company_city = visitor.getString("CompanyArea");
                        company_state = visitor.getString("CompanyState");
                        company_postcode = visitor.getString("CompanyPostcode");
                        company_country = visitor.getString("CompanyCountry");
                        company_latitude = visitor.getString("CompanyLatitude");
                        company_longitude = visitor.getString("CompanyLongitude");
                        visit_unit_no = visitor.getString("UnitNo");
                        host_name = visitor.getString("OwnerName");
                        visit_purpose = visitor.getString("VisitPurpose");
                        visitor_date = visitor.getString("VisitDate");
                        visit_time = visitor.getString("VisitTime");
                        visit_track_no = visitor.getString("TrackingNo");
                        visit_status = visitor.getString("Status");
                        visit_type = visitor.getString("VisitType");
                        checkin_type = visitor.getString("CheckinType");
                        host_mobile = visitor.getString("Mobile");
                        host_email = visitor.getString("Email");
                        host_photo = visitor.getString("Photo");
                        // Builds two lines: the unit, address and area, then the postcode, state
                        // and country.
                        unit_full_address = visit_unit_no + ", " + company_address + ", " + company_city +
                                "\n" + company_postcode + " " + company_state + ", " + company_country;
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // flagEnable is reset whether or not the call succeeded.
            CommonUtilities.flagEnable = true;

            // If the call failed, the views keep their layout defaults and the buttons stay
            // dimmed.
            if (status) {
                try {
                    tvHostName.setText(host_name);
                    tvNeighbourhoodName.setText(company_name);
                    tvUnitNo.setText(visit_unit_no);

                    //Change date format
                    visitor_date = CommonUtilities.ChangeDateFormat(visitor_date);
                    tvDateofVisit.setText(visitor_date);

                    //Change time format
                    visit_time = CommonUtilities.ChangeTimeFormat(visit_time);
                    tvTimeofVisit.setText(visit_time);

                    tvPurposeofVisit.setText(visit_purpose);
                    tvAddress.setText(unit_full_address);

                    //Change Visit Type Short Name to Long Name
                    visit_type = CommonString.VisitTypeName(visit_type);
                    tvVisitType.setText(visit_type);

                    tvCheckinType.setText(checkin_type);

                    // Any status other than "A" leaves the QR button with its layout visibility.
                    if (visit_status.equals("A")) {
                        imgShowQrCode.setVisibility(View.VISIBLE);
                    }

                    // A JSON null read with getString comes back as the text "null", so that text
                    // is treated as having no number.
                    if (host_mobile.equals(null) || host_mobile.equals("null")) {
                        imgCall.setEnabled(false);
                        imgCall.setAlpha(0.5f);
                    } else {
                        imgCall.setEnabled(true);
                        imgCall.setAlpha(1.0f);
                    }

                    if (host_email.equals(null) || host_email.equals("null")) {
                        imgEmail.setEnabled(false);
                        imgEmail.setAlpha(0.5f);
                    } else {
                        imgEmail.setEnabled(true);
                        imgEmail.setAlpha(1.0f);
                    }

                    // Both coordinates must be present, because the location click parses both of
                    // them.
                    if (company_latitude.equals(null) || company_latitude.equals("null") ||
                            company_longitude.equals(null) || company_longitude.equals("null")) {
                        imgLocation.setEnabled(false);
                        imgLocation.setAlpha(0.5f);
                    } else {
                        imgLocation.setEnabled(true);
                        imgLocation.setAlpha(1.0f);
                    }

                    // The photo is downloaded only when a path is given; the progress bar and
                    // image view are handed to the download task.
                    if (!host_photo.equals("")) {
                        try {
                            new DownloadProfilePhoto(host_photo, "", mProgressBar, imgPhoto).execute();
                        } catch (Exception e) {
                            Log.e(TAG, "ERROR :" + e.getMessage());
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                }
            }
        }
    }
}

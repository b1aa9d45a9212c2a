/*
 * Shows the details of one panic event, whose id is read from the static
 * TabPanicEventFragment.panicId. onCreate reads the session credentials and starts a
 * GetPanicDetail fetch, and onCreateView binds the views and attaches the click handlers. The
 * fetch fills the string fields on a background thread and copies the name, coordinates and
 * location into static fields of PanicEventMapFragment. onPostExecute then writes to the view
 * fields that findById sets, so it needs onCreateView to have run by then. The refresh button runs
 * the fetch again in "REFRESH" mode, and tapping any image opens a full-screen preview.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabPanicEventFragment;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanicEventDetailFragment extends Fragment {

    private String TAG = "PanicEventDetail";

    /**
     * Filled by GetPanicDetail.doInBackground from the first object of the response data array,
     * then read on the UI thread in onPostExecute and by the call button; each holds the string
     * form of one JSON key.
     */
    private String name;
    private String neighbourhood;
    private String property_type;
    private String unit_no;
    private String street_name;
    private String mobile;
    private String gender;
    private String photo;
    private String panic_start;
    private String panic_end;
    private String location;

    private String latitude;
    private String longitude;

    /**
     * Image addresses for the four captured photos; the literal text "null" marks an absent image,
     * as the checks in onPostExecute compare against that string.
     */
    private String image1;
    private String image2;
    private String image3;
    private String image4;

    private TextView tvName;
    private TextView tvNeihgbourhood;
    private TextView tvUnitNo;
    private TextView tvMobile;
    private TextView tvLocation;
    private TextView tvPanicStart;
    private TextView tvPanicEnd;

    private ImageView imgPhoto;
    private ImageView imgCapture1;
    private ImageView imgCapture2;
    private ImageView imgCapture3;
    private ImageView imgCapture4;

    private LinearLayout linearPanicEnd;
    private LinearLayout linearNoPhoto;
    private LinearLayout linearShowPhoto;
    private ImageButton imgCall;
    private ImageButton imgRefresh;

    private ProgressBar mProgressBar;

    /**
     * One instance is shared by every GetPanicDetail run, and each run puts the same three keys
     * into it before calling the web service.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Written on the background thread by doInBackground; status is read afterwards in
     * onPostExecute to decide whether any view is updated.
     */
    HashMap<String, Object> result;
    Boolean status;
    JSONArray data;
    ProgressDialog progressDialog;

    private String token = "";
    private String userid = "";
    private String usertype = "";
    private String condo_id;
    private String company_id;

    private SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before the user details are read, so the token below comes from the
        // current session.
        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        usertype = user.get("usertype");
        userid = user.get("userid");
        condo_id = user.get("condoid");
        company_id = user.get("companyid");
        Log.d("Jack", TabPanicEventFragment.panicId);
        // An empty type selects the full load in onPostExecute, which fills every text view, the
        // profile photo and the call button, not only the images.
        new GetPanicDetail("getPanicEventDetail", token, TabPanicEventFragment.panicId, "").execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_panic_detail, container, false);

        // Must run before setOnClick, because the listeners are attached to the view fields that
        // findById assigns.
        findById(rootView);

        setOnClick();

        return rootView;
    }

    public void findById(View rootView) {
        tvName = (TextView)rootView.findViewById(R.id.tv_name);
        tvNeihgbourhood = (TextView)rootView.findViewById(R.id.tv_neighbourhood_name);
        tvUnitNo = (TextView)rootView.findViewById(R.id.tv_unit_no);
        tvMobile = (TextView)rootView.findViewById(R.id.tv_mobile);
        tvLocation = (TextView)rootView.findViewById(R.id.tv_location);
        tvPanicStart = (TextView)rootView.findViewById(R.id.tv_panic_start);
        tvPanicEnd = (TextView)rootView.findViewById(R.id.tv_panic_end);

        imgPhoto = (ImageView)rootView.findViewById(R.id.img_photo);
        imgCall = (ImageButton)rootView.findViewById(R.id.img_call);

        imgCapture1 = (ImageView)rootView.findViewById(R.id.imageView1);
        imgCapture2 = (ImageView)rootView.findViewById(R.id.imageView2);
        imgCapture3 = (ImageView)rootView.findViewById(R.id.imageView3);
        imgCapture4 = (ImageView)rootView.findViewById(R.id.imageView4);

        linearPanicEnd = (LinearLayout)rootView.findViewById(R.id.ll_panic_end);
        linearNoPhoto = (LinearLayout)rootView.findViewById(R.id.ll_no_photo);
        linearShowPhoto = (LinearLayout)rootView.findViewById(R.id.ll_show_photo);
        imgRefresh = (ImageButton)rootView.findViewById(R.id.img_refresh);
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.pBar);

        // The call button starts disabled and dimmed; onPostExecute enables it only after a full
        // load returns a usable mobile number.
        imgCall.setEnabled(false);
        imgCall.setAlpha(.5f);
    }

    public void setOnClick() {
        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the number from the most recent successful full load; the chooser lists
                // apps that can handle the call intent, with a title from resources.
                String phoneno = mobile;

                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));


                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
            }
        });

        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refresh only runs when a network connection exists and the host answers a ping;
                // otherwise any progress shown through CommonUtilities is dismissed and an alert
                // explains which check failed.
                if (CommonUtilities.isConnectionAvailable(getActivity())) {
                    if (CommonUtilities.pingHost()) {
                        // The "REFRESH" type makes onPostExecute reload only the four captured
                        // images and leave the text fields and call button as they are.
                        new GetPanicDetail("getPanicEventDetail", token, TabPanicEventFragment.panicId, "REFRESH").execute();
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
            }
        });

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cast fails with ClassCastException when the drawable is not a
                // BitmapDrawable, and getBitmap throws when no drawable is set; both are caught
                // and logged, so a tap on an empty image does nothing.
                try {
                    Bitmap bm = ((BitmapDrawable) imgPhoto.getDrawable()).getBitmap();
                    showPhoto(bm);

                } catch (Exception exp) {
                    Log.d(TAG, "Error :" + exp.getMessage());
                }
            }
        });

        // The four capture images use the same pattern as the profile photo: take the current
        // bitmap and show it in the preview dialog.
        imgCapture1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bitmap bm = ((BitmapDrawable) imgCapture1.getDrawable()).getBitmap();
                    showPhoto(bm);

                } catch (Exception exp) {
                    Log.d(TAG, "Error :" + exp.getMessage());
                }
            }
        });

        imgCapture2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bitmap bm = ((BitmapDrawable) imgCapture2.getDrawable()).getBitmap();
                    showPhoto(bm);

                } catch (Exception exp) {
                    Log.d(TAG, "Error :" + exp.getMessage());
                }
            }
        });

        imgCapture3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bitmap bm = ((BitmapDrawable) imgCapture3.getDrawable()).getBitmap();
                    showPhoto(bm);

                } catch (Exception exp) {
                    Log.d(TAG, "Error :" + exp.getMessage());
                }
            }
        });

        imgCapture4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bitmap bm = ((BitmapDrawable) imgCapture4.getDrawable()).getBitmap();
                    showPhoto(bm);

                } catch (Exception exp) {
                    Log.d(TAG, "Error :" + exp.getMessage());
                }
            }
        });
    }

    /**
     * Builds a new dialog on each call, so every tap opens its own preview of the bitmap passed
     * in.
     */
    public void showPhoto(Bitmap bm) {
        // The translucent no-title theme makes the preview cover the screen while the fragment
        // stays visible behind it.
        final Dialog nagDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The back key, a touch outside the content and the close button all dismiss the dialog.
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

    /**
     * Fetches one panic event from the web service; sAction names the server action, and mType
     * decides in onPostExecute whether to do a full update or an image-only refresh.
     */
    private class GetPanicDetail extends AsyncTask<Void, Void, Void> {

        private final String sAction;
        private final String mToken;
        private final String mPanicId;
        private final String mType;

        WebService ws = new WebService();

        GetPanicDetail(String mAction, String token, String panicid, String type) {
            this.sAction = mAction;
            this.mToken = token; // add token
            this.mPanicId = panicid;
            this.mType = type;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends the action name, session token and panic id, the only three parameters this
            // request uses.
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iPanicId", mPanicId);

            result = ws.invokeWS(parameters);
            // Boolean.parseBoolean is true only for the text "true", ignoring case; any other
            // value of the success entry counts as failure and skips parsing.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());

                    // Only the first object of the data array is used. An empty array, or any
                    // missing key, throws JSONException, which sets status to false. Fields
                    // assigned before the failing key keep their new values.
                    JSONObject detail = data.getJSONObject(0);
                    neighbourhood = detail.getString("CompanyName");
                    property_type = detail.getString("PropertyType");
                    unit_no = detail.getString("UnitNo");
                    street_name = detail.getString("Street");
                    name = detail.getString("Name");
                    mobile = detail.getString("Mobile");
                    gender = detail.getString("Sex");
                    photo = detail.getString("Photo");
                    panic_start = detail.getString("PanicStart");
                    panic_end = detail.getString("PanicEnd");
                    latitude = detail.getString("Latitude");
                    longitude = detail.getString("Longitude");
                    location = detail.getString("Location");
                    image1 = detail.getString("Photo1");
                    image2 = detail.getString("Photo2");
                    image3 = detail.getString("Photo3");
                    image4 = detail.getString("Photo4");

                    // Shares the event's name, coordinates and location through static fields of
                    // PanicEventMapFragment, which is how that fragment gets its marker data from
                    // this fetch.
                    PanicEventMapFragment.name = name;
                    PanicEventMapFragment.latitude = latitude;
                    PanicEventMapFragment.longitude = longitude;
                    PanicEventMapFragment.location = location;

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
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // On failure nothing on screen changes and no message is shown; the reason is only
            // logged in doInBackground.
            if (status) {

                if (mType.equals("REFRESH")) {

                    // When all four images are the text "null", the no-photo panel is shown in
                    // place of the photo strip. If at least one is present, all four downloads
                    // start and the strip is made visible.
                    if (image1.equals("null") && image2.equals("null") && image3.equals("null") && image4.equals("null")) {
                        linearNoPhoto.setVisibility(View.VISIBLE);
                        linearShowPhoto.setVisibility(View.GONE);
                    } else {
                        new DownloadImageTask(imgCapture1).execute(image1);
                        new DownloadImageTask(imgCapture2).execute(image2);
                        new DownloadImageTask(imgCapture3).execute(image3);
                        new DownloadImageTask(imgCapture4).execute(image4);

                        linearShowPhoto.setVisibility(View.VISIBLE);
                        linearNoPhoto.setVisibility(View.GONE);
                    }
                } else {
                    // Full-load path: fills every text view, starts the profile photo download and
                    // sets the call button state from the fresh data.
                    tvName.setText(name);
                    tvNeihgbourhood.setText(neighbourhood);
                    // Landed properties show the unit and street together; for example, unit "12"
                    // and street "S" display as "12, S". Any other property type shows only the
                    // unit number.
                    if (property_type.equals("LANDED"))
                        tvUnitNo.setText(unit_no + ", " + street_name);
                    else
                        tvUnitNo.setText(unit_no);
                    tvMobile.setText(mobile);
                    tvLocation.setText(location);
                    tvPanicStart.setText(panic_start);
                    // The end-time row changes only when the end value is neither null nor empty;
                    // otherwise its visibility is left as inflated.
                    if (!TextUtils.isEmpty(panic_end)) {
                        linearPanicEnd.setVisibility(View.VISIBLE);
                        tvPanicEnd.setText(panic_end);
                    }

                    // Loads the reporter's photo into imgPhoto, passing the gender and the
                    // progress bar along with the photo value.
                    new DownloadProfilePhoto(photo, gender, mProgressBar, imgPhoto).execute();

                    // On this full-load path, the layout's visibility changes only in the no-photo
                    // case. When an image exists, the downloads start and the panels keep their
                    // current visibility.
                    if (image1.equals("null") && image2.equals("null") && image3.equals("null") && image4.equals("null")) {
                        linearNoPhoto.setVisibility(View.VISIBLE);
                        linearShowPhoto.setVisibility(View.GONE);
                    } else {
                        new DownloadImageTask(imgCapture1).execute(image1);
                        new DownloadImageTask(imgCapture2).execute(image2);
                        new DownloadImageTask(imgCapture3).execute(image3);
                        new DownloadImageTask(imgCapture4).execute(image4);
                    }

                    // The call button becomes fully opaque and enabled only when mobile is not the
                    // text "null"; otherwise it stays disabled at half opacity.
                    if (mobile.equals(null) || mobile.equals("null")) {
                        imgCall.setEnabled(false);
                        imgCall.setAlpha(.5f);
                    } else {
                        imgCall.setAlpha(1f);
                        imgCall.setEnabled(true);
                    }
                }
            }
        }
    }
}

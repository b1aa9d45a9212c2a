/*
 * Handles the last step of editing and checking in a visitor: it takes the visitor's identity data
 * and photos from the fragment arguments, lets the user edit the visit purpose and vehicle
 * details, validates them and sends an update-and-check-in request. Values go from the argument
 * bundle into fields in onCreate, then into the form in findById, and back into the same fields
 * through the spinner listeners and the check-in button, which hands them to a CheckInVisitor
 * task. That task posts through WebService off the UI thread. Only when the reply's success flag
 * is true does it start separate uploads of the visitor photo and the identity photo, show a
 * confirmation dialog and return to the visitor tab with an empty back stack. The generated photo
 * file names are kept in fields that both the check-in request and the upload tasks read, so the
 * server record and the uploaded files use the same names.
 */
package com.ralnedex.vms.i_neighbour.fragment.Security;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabVisitorFragment;
import com.ralnedex.vms.i_neighbour.helper.MultipartEntity;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class EditVisitor2Fragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "EditVisitor";
    SessionManager session;
    /**
     * Copied once from the session in onCreate; token is sent with each check-in request as
     * sToken.
     */
    String token, userid, companyid, condoid, companyname;
    JSONArray data;
    /**
     * status and result are written by CheckInVisitor.doInBackground on a worker thread and read
     * in its onPostExecute, which AsyncTask runs afterwards on the UI thread.
     */
    Boolean status;
    HashMap<String, Object> result;
    private AlertDialog MessagePromptDialog;

    private ImageButton imgNavigateBack;
    private EditText edtVisitPurpose;
    private Spinner spinVehicleType;
    private EditText edtVehicleNo;
    private Spinner spinWithVehicle;
    private Button btnCheckIn;
    private String dialogMsg;

    private LinearLayout llVehicleType;
    private LinearLayout llVehicleNo;
    /**
     * Bitmaps passed in through the arguments; when one is null no file name is generated for it
     * and no upload is started for it.
     */
    private Bitmap bmpPhoto;
    private Bitmap bmpIdentity;

    //Declare Variable.
    int nStart=2;
    int nEnd=5;

    private String[] checkInTypeSpinnerItem = null;
    private String[] vehicleTypeSpinnerItem = null;
    private String[] withVehicleSpinnerItem = null;


    //Send Data
    RequestParams parameters = new RequestParams();
    private String myPhotoType = "";
    private String p_visitorid = "";
    /**
     * Seconds since the epoch as text, set on each accepted check-in and shared by both photo file
     * names so the two names differ only by their suffix.
     */
    private String timestamp;

    private ImageView btnIncrease;
    private ImageView btnDecrease;
    private TextView tvNumOfVisitor;
    private Spinner spinCheckiInType;

    private String visitorid;
    private String visitor_name;
    private String visitor_gender;
    /**
     * Holds a generated file name, not image data, and stays empty when there is no matching
     * bitmap; visitor_id_photo works the same way for the identity image.
     */
    private String visitor_photo;
    private String visitor_nationality;
    private String visitor_mobile;
    private String visitor_token;
    private String visitor_id_license;
    private String visitor_id_photo;
    private String visitor_passport;
    private String visitor_pass_no;

    private String visit_purpose;
    private String checkin_type;
    private String num_visitor;
    /**
     * with_vehicle holds "Y" or "N" and vehicle_type holds an upper-case type name; both start
     * from the arguments and are overwritten by the spinner listeners, and a walk-in check-in
     * clears vehicle_type and vehicle_no.
     */
    private String with_vehicle;
    private String vehicle_type;
    private String vehicle_no;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getUserDetails returns a map keyed by plain names; each value read here is kept for the
        // life of the fragment.
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");
        condoid = user.get("condoid");
        companyname = user.get("companyname");

        Bundle bundle = this.getArguments();
        // Each getString falls back to the field's current value, which is still null here, so a
        // missing key leaves the field null; getArguments must be non-null, and WITHVEHICLE and
        // VEHICLE_TYPE must be present because the spinner setup calls equalsIgnoreCase on them.
        visitorid = bundle.getString("VISITOR_ID", visitorid);
        visitor_name = bundle.getString("VISITOR_NAME", visitor_name);
        visitor_gender = bundle.getString("VISITOR_GENDER", visitor_gender);
        visitor_nationality = bundle.getString("VISITOR_NATIONALITY", visitor_nationality);
        visitor_mobile = bundle.getString("VISITOR_MOBILE", visitor_mobile);
        // The photos arrive as Parcelable bitmaps rather than file names; their names are made
        // only at check-in time.
        bmpPhoto = bundle.getParcelable("VISITOR_PHOTO");
        visitor_id_license = bundle.getString("VISITOR_ID_LICENSE", visitor_id_license);
        visitor_passport = bundle.getString("VISITOR_PASSPORT", visitor_passport);
        bmpIdentity = bundle.getParcelable("VISITOR_IDENTITY_PHOTO");
        visitor_pass_no = bundle.getString("VISITOR_PASS_NO", visitor_pass_no);
        visitor_token = bundle.getString("VISITOR_TOKEN", visitor_token);

        visit_purpose = bundle.getString("VISIT_PURPOSE",visit_purpose);
        checkin_type = bundle.getString("CHECKIN_TYPE",checkin_type);
        num_visitor = bundle.getString("NO_OF_VISITOR",num_visitor);
        with_vehicle = bundle.getString("WITHVEHICLE",with_vehicle);
        vehicle_type = bundle.getString("VEHICLE_TYPE",vehicle_type);
        vehicle_no = bundle.getString("VEHICLE_NO",vehicle_no);
    }

    /**
     * Views are bound before setOnClick runs, because the listeners are attached to the button
     * fields that findById fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_edit_visitor2, container, false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        findById(mainView);
        setOnClick();

        return mainView;
    }

    /**
     * Fills the text fields from the argument values and then builds both spinners; the spinner
     * setup reads with_vehicle and vehicle_type, so it depends on onCreate having run first.
     */
    public void findById(View rootView){

        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        edtVisitPurpose = (EditText) rootView.findViewById(R.id.edt_purpose_visit);
        spinVehicleType = (Spinner) rootView.findViewById(R.id.spin_vehicle_type);
        edtVehicleNo = (EditText) rootView.findViewById(R.id.edt_vehicle_no);
        spinWithVehicle = (Spinner) rootView.findViewById(R.id.spin_check_in_by);
        llVehicleType = (LinearLayout) rootView.findViewById(R.id.ll_vehicle_type);
        llVehicleNo = (LinearLayout) rootView.findViewById(R.id.ll_vehicle_no);
        btnCheckIn = (Button) rootView.findViewById(R.id.btn_check_in);

        // assign form data
        edtVisitPurpose.setText(visit_purpose);
        // Prefills the vehicle number even for walk-ins; the field is simply hidden then and its
        // value is cleared at submission.
        edtVehicleNo.setText(vehicle_no);

        setSpinVehicleType();
        setSpinWithVehicle();
    }

    @Override
    public void onClick(View v) {


    }

    /**
     * Back pops just this screen; check-in validates the form, builds file names and starts the
     * server request.
     */
    public void setOnClick(){
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // cancel marks a text field error and sp_cancel marks a spinner with no choice;
                // they are kept apart because a spinner cannot show setError, so it gets touch
                // focus and a toast instead.
                boolean cancel = false;
                boolean sp_cancel = false;
                View focusView = null;

                // Position 0 is the hidden "Type" placeholder, so selecting it means no choice has
                // been made and submission is blocked.
                if (spinWithVehicle.getSelectedItemPosition() == 0) {
                    focusView = spinWithVehicle;
                    sp_cancel = true;
                } else if (spinWithVehicle.getSelectedItemPosition() == 1) {

                    // check vehicle type
                    if (spinVehicleType.getSelectedItemPosition() == 0) {
                        // If the type is unselected and the number is empty, focusView ends on
                        // edtVehicleNo because it is checked last; both flags are set, so the
                        // number field gets the error, focus and also the toast.
                        focusView = spinVehicleType;
                        sp_cancel = true;
                    }

                    // check vehicle no
                    vehicle_no = edtVehicleNo.getText().toString();
                    // The field text is written into vehicle_no before the check, so the value
                    // sent is whatever the user left in the box.
                    if (TextUtils.isEmpty(vehicle_no)) {
                        edtVehicleNo.setError(getString(R.string.error_field_required));
                        focusView = edtVehicleNo;
                        cancel = true;
                    }
                } else if (spinWithVehicle.getSelectedItemPosition() == 2) {
                    // Walk-in clears the vehicle values so a vehicle loaded from the arguments is
                    // not sent; with_vehicle is already "N" from the spinner listener.
                    vehicle_type = "";
                    vehicle_no = "";
                }

                if (!cancel && !sp_cancel) {
                    // submit to the server and save
                    // process upload photo
                    Long tsLong = System.currentTimeMillis() / 1000;
                    // Whole seconds since the epoch, so two check-ins within the same second
                    // produce the same file names.
                    timestamp = tsLong.toString();

                    // process visitor photo
                    p_visitorid = CommonUtilities.pad_with_zeroes(visitorid, 10);
                    // Names are the padded visitor id followed by the timestamp: for a padded id P
                    // and timestamp T the files are PT.jpg and PT_id.jpg.
                    if (bmpPhoto == null) {
                        visitor_photo = "";
                    } else {
                        visitor_photo = p_visitorid + timestamp + ".jpg";
                    }

                    if (bmpIdentity == null) {
                        visitor_id_photo = "";
                    } else {
                        visitor_id_photo = p_visitorid + timestamp + "_id.jpg";
                    }

                    // end process visitor photo

                    if (CommonUtilities.isConnectionAvailable(getActivity())) {
                        // Two checks run in turn, a local connection test and then host
                        // reachability; the task starts only when both pass.
                        if (CommonUtilities.pingHost()) {
                            new CheckInVisitor("updtAndCheckinVisitor", token, visitorid, visitor_name,
                                    visitor_nationality, visitor_gender, visitor_id_license,
                                    visitor_passport, visitor_mobile , visitor_photo, visitor_id_photo,
                                    visitor_token, visitor_pass_no,
                                    with_vehicle, vehicle_type, vehicle_no).execute();

                            // stoprunning is reset right after the task is queued; the task itself
                            // never reads it.
                            CommonUtilities.stoprunning = false;

                        } else {
                            // Clears any progress dialog before showing the lost-host alert.
                            CommonUtilities.dismissProgress();
                            String message = getResources().getString(
                                    R.string.lost_connection_to_host);
                            CommonUtilities.showAlertDialog(getActivity(),
                                    message, false);
                        }
                    } else {
                        String message = getResources().getString(
                                R.string.no_internet_connection);
                        CommonUtilities.showAlertDialog(getActivity(), message,
                                true);
                    }
                } else {
                    // A text error only needs focus; a spinner error needs touch focus because a
                    // spinner is not normally focusable by keyboard.
                    if (cancel)
                        focusView.requestFocus();

                    if (sp_cancel) {
                        focusView.requestFocusFromTouch();
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

    }

    /**
     * Index 0 is the "Type" placeholder and 1 to 4 map to the upper-case values MOTORCYCLE, CAR,
     * VAN and LORRY; choosing the placeholder leaves vehicle_type unchanged.
     */
    public void setSpinVehicleType() {
        vehicleTypeSpinnerItem = new String[5];
        vehicleTypeSpinnerItem[0] = "Type";
        vehicleTypeSpinnerItem[1] = "Motorcycle";
        vehicleTypeSpinnerItem[2] = "Car";
        vehicleTypeSpinnerItem[3] = "Van";
        vehicleTypeSpinnerItem[4] = "Lorry";

        spinVehicleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (position==1){
                    vehicle_type = "MOTORCYCLE";
                }else if (position==2){
                    vehicle_type = "CAR";
                }else if (position==3){
                    vehicle_type = "VAN";
                }else if (position==4){
                    vehicle_type = "LORRY";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The closed spinner can still show "Type", but the dropdown list returns a hidden
        // zero-height view at position 0, so the placeholder cannot be chosen from the list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, vehicleTypeSpinnerItem) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                    // Passing null instead of convertView forces a fresh row, so the hidden
                    // TextView built for position 0 is never reused as a visible row.
                    v = super.getDropDownView(position, null, parent);
                }
                // Scrollbars are disabled on the dropdown list for each row it requests, so the
                // short list shows without one.
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinVehicleType.setAdapter(dataAdapter);

        // The adapter must be set before setSelection; the checks are separate ifs, but at most
        // one matches because the four values differ, and an unknown value leaves the placeholder
        // selected.
        if (vehicle_type.equalsIgnoreCase("MOTORCYCLE")) {
            spinVehicleType.setSelection(1);
        }

        if (vehicle_type.equalsIgnoreCase("CAR")) {
            spinVehicleType.setSelection(2);
        }

        if (vehicle_type.equalsIgnoreCase("VAN")) {
            spinVehicleType.setSelection(3);
        }

        if (vehicle_type.equalsIgnoreCase("LORRY")) {
            spinVehicleType.setSelection(4);
        }
    }

    /**
     * Index 1 means "Y" (vehicle) and 2 means "N" (walk-in); the listener also shows or hides the
     * vehicle type and number rows to match.
     */
    public void setSpinWithVehicle() {
        withVehicleSpinnerItem = new String[3];
        withVehicleSpinnerItem[0] = "Type";
        withVehicleSpinnerItem[1] = "Vehicle";
        withVehicleSpinnerItem[2] = "Walk-In";

        spinWithVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 changes neither with_vehicle nor the row visibility, so the last real
                // choice stays in effect.
                if (position == 1) {
                    with_vehicle = "Y";
                    llVehicleType.setVisibility(View.VISIBLE);
                    llVehicleNo.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    with_vehicle = "N";
                    llVehicleType.setVisibility(View.GONE);
                    llVehicleNo.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, withVehicleSpinnerItem) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                    v = super.getDropDownView(position, null,
                            parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinWithVehicle.setAdapter(dataAdapter);

        // The Y branch sets the rows visible directly as well as through setSelection, so they are
        // shown even before the listener is called for this selection.
        if (with_vehicle.equalsIgnoreCase("Y")) {
            spinWithVehicle.setSelection(1);
            llVehicleType.setVisibility(View.VISIBLE);
            llVehicleNo.setVisibility(View.VISIBLE);
        } else if (with_vehicle.equalsIgnoreCase("N")) {
            spinWithVehicle.setSelection(2);
        } else {
            // Any other value, including an empty one, selects the placeholder, and validation
            // then blocks submission until Vehicle or Walk-In is chosen.
            spinWithVehicle.setSelection(0);
        }
    }


    /**
     * Popping the first entry with POP_BACK_STACK_INCLUSIVE removes it and every entry above it,
     * emptying the back stack; with no entries nothing is popped.
     */
    private void clearBackStack() {
        android.support.v4.app.FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            android.support.v4.app.FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Posts the identity bitmap as a JPEG to upload_file.php under the part name visitorIdLicense;
     * it returns no result and does nothing when given a null bitmap.
     */
    private class UploadTaskIdentification extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            if (bitmaps[0] != null) {
                Bitmap bitmap = bitmaps[0];
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 50 trades image detail for a smaller upload; the bytes are then
                // wrapped in a stream for the multipart body.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                InputStream in = new ByteArrayInputStream(stream.toByteArray());
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(CommonUtilities.HOST + "/upload_file.php");
                MultipartEntity reqEntity = new MultipartEntity();
                // The file name is read from visitor_id_photo when the task runs; it was set
                // before the check-in request, so it matches the name sent as sIdentityPhoto.
                reqEntity.addPart("visitorIdLicense", visitor_id_photo, in);
                httppost.setEntity(reqEntity);
                Log.i(TAG, "request " + httppost.getRequestLine());
                HttpResponse response = null;
                try {
                    // Network and protocol errors are only printed; response then stays null and
                    // no status is logged, and the user gets no message either way.
                    response = httpclient.execute(httppost);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response != null) {
                    Log.i(TAG, "response " + response.getStatusLine().toString());
                }
                // The client is shut down after each upload, whether or not the request succeeded,
                // since each task creates its own client.
                httpclient.getConnectionManager().shutdown();

                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Same flow as the identity upload, but sends the visitor photo under the part name myVisitor,
     * with the name stored in visitor_photo and sent earlier as sPhoto.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            if (bitmaps[0] != null) {
                Bitmap bitmap = bitmaps[0];
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                InputStream in = new ByteArrayInputStream(stream.toByteArray());
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(CommonUtilities.HOST + "/upload_file.php");
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("myVisitor", visitor_photo, in);
                httppost.setEntity(reqEntity);
                Log.i(TAG, "request " + httppost.getRequestLine());
                HttpResponse response = null;
                try {
                    response = httpclient.execute(httppost);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response != null) {
                    Log.i(TAG, "response " + response.getStatusLine().toString());
                }
                httpclient.getConnectionManager().shutdown();

                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * The constructor copies every value into final fields when the task is created, so later
     * changes to the fragment's fields do not alter the request already queued.
     */
    private class CheckInVisitor extends AsyncTask<Void, Void, Void>{

        private final String sAction;
        private final String mToken;
        private final String mVisitorId;
        private final String mName;
        private final String mNationality;
        private final String mGender;
        private final String mIdentityNo;
        private final String mPassportNo;
        private final String mMobile;
        private final String mPhoto;
        private final String mIdentityPhoto;
        private final String mVisitorToken;
        private final String mReference;
        private final String mWithVehicle;
        private final String mVehicleType;
        private final String mVehicleNo;

        WebService ws = new WebService();

        CheckInVisitor(String mAction, String token, String visitorid, String name, String nationality,
                   String gender, String identityno, String passportno, String mobile, String photo,
                   String identity_photo, String visitor_token, String reference,
                   String with_vehicle, String vehicle_type, String vehicle_no) {
            sAction = mAction;
            mToken = token;
            mVisitorId = visitorid;
            mName = name;
            mNationality = nationality;
            mGender = gender;
            mIdentityNo = identityno;
            mPassportNo = passportno;
            mMobile = mobile;
            mPhoto = photo;
            mIdentityPhoto = identity_photo;
            mVisitorToken = visitor_token;
            mReference = reference;
            mWithVehicle = with_vehicle;
            mVehicleType = vehicle_type;
            mVehicleNo = vehicle_no;
        }

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog is up while the
         * request is made.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        /**
         * Writes all values into the fragment-wide parameters object; put replaces existing keys,
         * so a later check-in overwrites the earlier values instead of adding to them.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // put value for parameter
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iVisitorId", mVisitorId);
            parameters.put("sName", mName);
            parameters.put("sNationality", mNationality);
            parameters.put("sSex", mGender);
            parameters.put("sIdentityNo", mIdentityNo);
            parameters.put("sPassportNo", mPassportNo);
            parameters.put("sMobile", mMobile);
            parameters.put("sPhoto", mPhoto);
            parameters.put("sIdentityPhoto", mIdentityPhoto);
            parameters.put("sVisitorToken", mVisitorToken);
            parameters.put("sReference", mReference);
            parameters.put("sWithVehicle", mWithVehicle);
            parameters.put("sVehicleNo", mVehicleNo);
            parameters.put("sVehicleType", mVehicleType);

            result= ws.invokeWS(parameters);
            // Boolean.parseBoolean gives true only for the text "true" in any letter case; any
            // other value of success gives false, while a missing success key stops the task
            // before status is set.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            return null;
        }

        /**
         * The progress dialog is dismissed in every case; everything else, including the photo
         * uploads, happens only when status is true, so a failed check-in shows nothing further.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgress();

            if (status) {

                //upload photo
                if (bmpPhoto != null) {
                    // Uploads start only after the server accepted the check-in with these file
                    // names; each is a separate task, and an exception from starting it is logged
                    // without stopping the dialog below.
                    try {
                        new UploadTask().execute(bmpPhoto);
                    } catch (Exception e) {
                        Log.e(TAG, "Fail to save photo. Error:" + e.getMessage());
                    }
                }

                //upload photo
                if (bmpIdentity != null) {
                    try {
                        new UploadTaskIdentification().execute(bmpIdentity);
                    } catch (Exception e) {
                        Log.e(TAG, "Fail to save photo. Error:" + e.getMessage());
                    }
                }

                // The resource text holds the [visitor_name] placeholder, which is replaced with
                // the name from the arguments.
                dialogMsg = getResources().getString(R.string.txt_visitor_checked_in);
                dialogMsg = dialogMsg.replace("[visitor_name]", visitor_name);

                LayoutInflater li = LayoutInflater.from(getActivity());
                View promptsView = li.inflate(R.layout.dialog_action_success, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getActivity());
                alertDialogBuilder.setView(promptsView);
                // Not cancelable, so the OK button is the only way to close the dialog and leave
                // the screen.
                alertDialogBuilder.setCancelable(false);
                final Button btnOk = (Button) promptsView.findViewById(R.id.btn_ok);
                TextView tvMessage = (TextView) promptsView.findViewById(R.id.tv_msg);

                MessagePromptDialog = alertDialogBuilder.create();
                // A transparent window background lets the shape drawn by the custom layout show
                // instead of the default dialog frame.
                MessagePromptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                MessagePromptDialog.show();

                tvMessage.setText(dialogMsg);

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessagePromptDialog.dismiss();

                        // OK replaces the main container with the visitor tab and then empties the
                        // back stack, so Back cannot return to the edit screens.
                        TabVisitorFragment fragment = new TabVisitorFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        //push home fragment
                        fragmentManager.beginTransaction()
                                .replace(R.id.frame_container, fragment).commit();

                        //destroy all fragment
                        clearBackStack();
                    }
                });
            }
        }
    }

}

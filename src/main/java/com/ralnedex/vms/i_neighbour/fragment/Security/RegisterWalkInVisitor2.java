/*
 * Drives the guard's walk-in visitor form: it collects visitor, purpose and vehicle details,
 * checks them in attempt, and sends them to the web service as an individual, group or drop-off
 * check-in. A successful addVisitor or addDropOffVisitor response fills visitorid and
 * neighbourhood_name. After that, afterSuccessRegister starts the resident's device-token lookup
 * for push messages, sends the check-in email and returns to TabVisitorFragment, and addVisitor
 * also uploads the visitor photo and ID image. Identity fields can instead come from a card reader
 * chosen by the saved readerType preference: an external app answering MYKAD_REQUEST_CODE, a USB
 * reader, or a paired Bluetooth reader read by an AsyncTask. The form values, the reader objects
 * and the request and response fields (parameters, result, status) are fragment fields that all
 * the inner tasks share.
 */
package com.ralnedex.vms.i_neighbour.fragment.Security;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.CCP.CountryCodePicker;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabVisitorFragment;
import com.ralnedex.vms.i_neighbour.cardreader.FtBlueReadException;
import com.ralnedex.vms.i_neighbour.cardreader.br_reader;
import com.ralnedex.vms.i_neighbour.cardreader.ft_reader;
import com.ralnedex.vms.i_neighbour.helper.MultipartEntity;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SendEmailWebservices;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWalkInVisitor2 extends Fragment {

    /**
     * Request code for the external reader app's result. onActivityResult tells it apart from the
     * image codes: 1 and 2 go to the visitor photo, 4 and 5 to the ID image.
     */
    public static final int MYKAD_REQUEST_CODE = 3;

    private static final String TAG = "WalkInRegistrationForm";

    private Button btnCancel, btnSubmit, btnReadID, btnCheckIn, btnDropOff;
    private ImageButton imgSetIdLicense, imgNavigateBack;
    private RadioGroup rdbCheckInBy;
    private RadioButton radioVehicle, radioWalkIn;
    private Spinner spinVisitType, spinCheckiInType, spinPurposeOfVisit, spinSubPurposeSubVisit, spinVehicleType, spinGender, spinNumGroupVisitors;
    private EditText edtVehicleNo, edtName, edtIdLicense, edtMobile, edtPurposeOthers;
    private EditText edtVisitorName1, edtVisitorName2, edtVisitorName3, edtVisitorName4, edtVisitorName5;
    private LinearLayout linearVehicleGroup, linearSubPurpose, linearPhoto, linearVisitorPersonalInformation, linearCheckInBy, linearPurposeGroup, linearActionButtonGroup, linearDropOffButtonGroup, linearVisitorGroup;
    private LinearLayout linearVisitor1, linearVisitor2, linearVisitor3, linearVisitor4, linearVisitor5;
    private ImageView imgPhoto, imgUploadPhoto, imgIdLicense;

    private CountryCodePicker ccp;

    /**
     * Sent as the sAction parameter by addVisitor, addDropOffVisitor and addVisitorPhoto.
     * addVisitorPhoto runs with either of the last two, once for the visitor photo and once for
     * the identification image.
     */
    private String mActionAddVisitor = "addWalkInVisitor", mActionAddDropOffVisitor = "addDropOffVisitor", mActionAddVisitorPhoto = "addVisitorPhoto", mActionAddVisitorIdentificationPhoto = "addVisitorIdentification";
    /**
     * Sent as sAction by getDeviceToken when it fetches the resident's registered device tokens.
     */
    private String mActionGetDeviceToken = "getDeviceToken";
    private String EMAIL_TEMPLATE_WALKIN_REGISTRATION_INDV = "WALKIN_REGISTRATION_INDV", EMAIL_TEMPLATE_WALKIN_REGISTRATION_GROUP = "WALKIN_REGISTRATION_GROUP";
    /**
     * Template key passed to SendEmailWebservices.sendEmailCheckInOut by afterSuccessRegister for
     * the resident's check-in email.
     */
    private String EMAIL_TEMPLATE_CHECK_IN_RESIDENT = "VISIT_NOTIFY_CHECKIN";
    /**
     * Label arrays for the spinners. Each setSpin method fills its array, and the matching
     * listener maps the chosen position back to the code value sent to the server, so array order
     * and position checks must change together.
     */
    private String[] genderSpinnerItem = null, visitTypeSpinnerItem = null, checkInTypeSpinnerItem = null, purposeOfVisitSpinnerItem = null, SubPurposeOfVisitSpinnerItem = null, vehicleTypeSpinnerItem = null, numGroupVisitorSpinnerItem = null;

    /**
     * result and status hold the response of whichever of addVisitor, addDropOffVisitor or
     * addVisitorPhoto wrote last. The _push and _get_token pairs belong to sendPushNotification
     * and getDeviceToken.
     */
    HashMap<String, Object> result;
    HashMap<String, Object> result_push;
    HashMap<String, Object> result_get_token;
    Boolean status, status_push, status_get_token;
    /**
     * These RequestParams objects are fragment fields, not per-task locals. Each task run puts its
     * keys into the same object, and addVisitor, addDropOffVisitor and addVisitorPhoto all write
     * into parameters.
     */
    RequestParams parameters = new RequestParams();
    RequestParams parameters_push = new RequestParams();
    RequestParams parameters_get_token = new RequestParams();
    /**
     * Parsed data arrays from the register responses and from the token response; only the first
     * element of data is ever read.
     */
    JSONArray data, data_get_token;

    /**
     * Form values set by attempt and by the spinner and radio listeners. They are copied into an
     * addVisitor or addDropOffVisitor task when it is built, so later edits do not reach a task
     * already made.
     */
    private String visitorName, visitorMobile, visitorIdLicense, withVehicle, vehicleType, vehicleNo;
    private String visitType, checkInType, purposeOfVisit, visitor_status, trackingNo;
    /**
     * Group size from spinNumGroupVisitors. It is set only when check-in type is Group; otherwise
     * it keeps its previous value, 0 at first.
     */
    private int numVisitor = 0;
    /**
     * Group member names. They start empty, so an individual check-in sends empty strings for
     * sVisitor1 to sVisitor5.
     */
    private String visitor1 = "", visitor2 = "", visitor3 = "", visitor4 = "", visitor5 = "";
    /**
     * Resident and unit values come from the fragment arguments in onCreate. visitorid,
     * visitor_token and neighbourhood_name are filled from the register response in the background
     * tasks.
     */
    private String resident_id, unit_id, visitor_token, visitorid, neighbourhood_name, resident_name, unit_no, unit_block, unit_level, unit_street, resident_email;

    private String tempEmailTemplate;
    /**
     * Set after any OK activity result. While it is false, changing gender swaps imgPhoto to the
     * matching default placeholder picture.
     */
    private Boolean IsChoosenPhoto = false;
    /**
     * Zero-padded visitor id used in the uploaded file names. addVisitor.onPostExecute sets it
     * before either upload task starts.
     */
    private String p_visitorid;
    private String gender;
    private String photo_name;
    /**
     * Multipart part name that UploadTask uses for the visitor photo; addVisitor resets it to
     * myVisitor before each upload.
     */
    private String myPhotoType = "myVisitor";
    /**
     * Seconds since the epoch as text. It is appended to p_visitorid so each visitor photo gets a
     * distinct file name.
     */
    private String timestamp;
    /**
     * Filled by getDeviceToken with one map per device row, holding DeviceToken and DeviceType;
     * entries are appended, never replaced.
     */
    ArrayList<HashMap<String, String>> deviceTokenList = new ArrayList<HashMap<String, String>>();
    private SharedPreferences langPref;
    String txt_vehicle;


    /**
     * USB reader state. mCard is rebuilt in MyCardReaderFt for the found device and then used by
     * getFtReaderData and by mHandler's power cycling.
     */
    private ft_reader mCard;
    private br_reader mReader;
    private UsbDevice mDevice;
    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    /**
     * Reader settings from the SettingPrefs store. Together, saveReader and readerType decide
     * which reader attempt starts on Read ID.
     */
    private SharedPreferences readerPreferences;
    private SharedPreferences.Editor readerPrefsEditor;

    // FT bluetooth reader
    private final static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Bluetooth reader state, set by RunBluetooth: the matching paired devices, the chosen device,
     * and its RFCOMM socket and streams, which mReader wraps.
     */
    ArrayList<BluetoothDevice> arrayForBlueToothDevice;
    BluetoothDevice mBlueToothDevice;
    BluetoothSocket mBlueToothSocket;
    BluetoothAdapter mBlueToothAdapter = null;
    OutputStream mOutput;
    InputStream mInput;

    // Check Authentication status
    SessionManager session;
    // User details
    String token, userid, companyid, condoid, companyname;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SESSION MANAGER
        session = new SessionManager(getActivity().getApplicationContext());
        // Get user details if user is already logged in
        HashMap<String, String> user = session.getUserDetails();
        // Token
        token = user.get("token");
        // User id
        userid = user.get("userid");
        // Get companyid
        companyid = user.get("companyid");
        // Get condoid
        condoid = user.get("condoid");
        // Get company_name
        companyname = user.get("companyname");

        // The arguments must hold the resident and unit keys. getArguments is used without a null
        // check, so creating this fragment without a bundle fails here.
        Bundle bundle = this.getArguments();
        resident_id = bundle.getString("residentId");
        resident_name = bundle.getString("residentName");
        resident_email = bundle.getString("residentEmail");
        unit_id = bundle.getString("unitId");
        unit_no = bundle.getString("unitNo");
        unit_block = bundle.getString("unitBlock");
        unit_level = bundle.getString("unitLevel");
        unit_street = bundle.getString("unitStreet");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_walkin_reg_visitor2, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // findById must run before setOnClick, because the listeners are attached to the views it
        // looks up. It also builds every spinner, whose listeners set the first code values, such
        // as gender M and visit type ONE, when the spinners first lay out.
        findById(mainView);
        setOnClick();
        return mainView;
    }

    public void findById(View rootView) {
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);
        btnReadID = (Button) rootView.findViewById(R.id.btn_read_id);
        btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
        btnCheckIn = (Button) rootView.findViewById(R.id.btn_check_in);
        btnDropOff = (Button) rootView.findViewById(R.id.btn_dropoff);

        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        imgPhoto = (ImageView) rootView.findViewById(R.id.img_photo);
        imgUploadPhoto = (ImageView) rootView.findViewById(R.id.img_upload_photo);

        spinVisitType = (Spinner) rootView.findViewById(R.id.spin_visit_type);
        spinCheckiInType = (Spinner) rootView.findViewById(R.id.spin_check_in_type);
        spinPurposeOfVisit = (Spinner) rootView.findViewById(R.id.spin_purpose_of_visit);
        spinSubPurposeSubVisit = (Spinner) rootView.findViewById(R.id.spin_sub_purpose_of_visit);
        edtPurposeOthers = (EditText) rootView.findViewById(R.id.edt_other_sub_purpose);
        spinVehicleType = (Spinner) rootView.findViewById(R.id.spin_vehicle_type);
        edtVehicleNo = (EditText) rootView.findViewById(R.id.edt_vehicle_no);
        edtName = (EditText) rootView.findViewById(R.id.edt_name);
        spinGender = (Spinner) rootView.findViewById(R.id.spin_gender);
        edtMobile = (EditText) rootView.findViewById(R.id.edt_mobile);
        edtIdLicense = (EditText) rootView.findViewById(R.id.edt_id_license);
        rdbCheckInBy = (RadioGroup) rootView.findViewById(R.id.radioGrp_check_in_by);
        radioVehicle = (RadioButton) rootView.findViewById(R.id.radio_vehicle);
        radioWalkIn = (RadioButton) rootView.findViewById(R.id.radio_walk_in);
        linearVehicleGroup = (LinearLayout) rootView.findViewById(R.id.linear_vehicle_group);
        linearSubPurpose = (LinearLayout) rootView.findViewById(R.id.linear_sub_purpose);
        linearPhoto = (LinearLayout) rootView.findViewById(R.id.linear_photo);
        linearVisitorPersonalInformation = (LinearLayout) rootView.findViewById(R.id.linear_visitor_information);
        linearCheckInBy = (LinearLayout) rootView.findViewById(R.id.linear_check_in_by);
        linearPurposeGroup = (LinearLayout) rootView.findViewById(R.id.linear_purpose_group);
        linearActionButtonGroup = (LinearLayout) rootView.findViewById(R.id.linear_action_button_group);
        linearDropOffButtonGroup = (LinearLayout) rootView.findViewById(R.id.linear_dropoff_button_group);
        spinNumGroupVisitors = (Spinner) rootView.findViewById(R.id.spin_visitor_group_no);
        linearVisitorGroup = (LinearLayout) rootView.findViewById(R.id.linear_visitor_group);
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

        imgSetIdLicense = (ImageButton) rootView.findViewById(R.id.img_set_ld_license);
        imgIdLicense = (ImageView) rootView.findViewById(R.id.img_id_license);

        ccp = (CountryCodePicker) rootView.findViewById(R.id.ccp);

        // AllCaps turns typed letters to upper case as they are entered, so the vehicle number is
        // both shown and sent in upper case.
        edtVehicleNo.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        //call Set Spinner
        setSpinGender();
        setSpinCheckiInType();
        setSpinNumGroupVisitors();
        setSpinPurposeOfVisit();
        setSpinVisitType();
        setSpinVehicleType();
        // Called after the spinners are built, so withVehicle and the vehicle group match
        // whichever radio button the layout checks at start.
        setRadioButtonCheckInBy();
    }

    public void setOnClick() {
        // Cancel shows the action bar again, which onCreateView hid. It then empties the back
        // stack and replaces the container with the visitor tabs.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                Fragment fragment = new TabVisitorFragment();
                clearBackStack();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });

        // imgPhoto and imgSetIdLicense open the same picker. An empty formType sends the results
        // to codes 1 and 2, while IdLicense uses 4 and 5.
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage("");
            }
        });

        // Submit and Check In share the same validation. The second argument picks whether the
        // reference dialog opens at once (Register) or after a confirmation (CheckIn). Exceptions
        // are only logged, so a failed attempt leaves the form unchanged.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    attempt("Submit", "Register");
                } catch (Exception exp) {
                    Log.e(TAG, "Error :" + exp);
                }
            }
        });

        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    attempt("Submit", "CheckIn");
                } catch (Exception exp) {
                    Log.e(TAG, "Error :" + exp);
                }
            }
        });

        // Drop-off checks only the vehicle number. type2 is not read on that path, so null is
        // passed.
        btnDropOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    attempt("DropOff", null);
                } catch (Exception exp) {
                    Log.e(TAG, "Error :" + exp);
                }
            }
        });

        // Goes back one back-stack entry and, unlike btnCancel, leaves the action bar hidden.
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Starts whichever card reader the settings name; attempt catches reader errors itself,
        // and this catch logs anything else.
        btnReadID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    attempt("ReadID", null);
                } catch (Exception exp) {
                    Log.e(TAG, "Error :" + exp);
                }
            }
        });

        imgSetIdLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage("IdLicense");
            }
        });
    }

    /**
     * Dispatches on type. Submit validates the form, then opens the reference dialog. DropOff
     * validates the vehicle number and registers directly. ReadID starts the reader chosen in
     * settings. type2 is read only in the Submit branch, where it must be Register or CheckIn,
     * because it is dereferenced without a null check.
     */
    public void attempt(String type, String type2) {
        if (type.equals("Submit")) {

            // Reset errors.
            edtName.setError(null);
            // Old error markers are cleared first, so only the fields that fail this pass show
            // one.
            edtMobile.setError(null);
            edtIdLicense.setError(null);
            edtVehicleNo.setError(null);
            edtVisitorName1.setError(null);
            edtVisitorName2.setError(null);
            edtVisitorName3.setError(null);
            edtVisitorName4.setError(null);
            edtVisitorName5.setError(null);

            // cancel marks text-field errors and sp_cancel marks spinner errors. focusView keeps
            // the failing view checked last, so with both the ID and the name empty, focus goes to
            // the name field because it is checked later.
            boolean cancel = false;
            boolean sp_cancel = false;
            View focusView = null;
            // Reset on every submit, so a vehicle number typed earlier is not sent after switching
            // to walk-in.
            vehicleNo = "";

            //check spinner CheckIn Type
            int choosen_checkin_type = spinCheckiInType.getSelectedItemPosition();
            // Position 0 is the hidden Select Type prompt, so it counts as no choice. Position 2
            // is Group, which needs a group size and the visible names.
            if (choosen_checkin_type == 0) {
                focusView = spinCheckiInType;
                sp_cancel = true;
            } else if (choosen_checkin_type == 2) {
                // For an ArrayAdapter the item id equals the position, so choosing 3 gives
                // numVisitor 3 and the blank first entry gives 0.
                numVisitor = (int) spinNumGroupVisitors.getSelectedItemId();
                int choosen_total_visitor = spinNumGroupVisitors.getSelectedItemPosition();
                if (choosen_total_visitor == 0) {
                    focusView = spinNumGroupVisitors;
                    sp_cancel = true;
                }
                // Only the rows made visible by spinNumGroupVisitors are read and required. With a
                // group of 2, rows 3 to 5 are skipped and their fields keep their earlier strings.
                if (linearVisitor1.getVisibility() == View.VISIBLE) {
                    visitor1 = edtVisitorName1.getText().toString();

                    if (TextUtils.isEmpty(visitor1)) {
                        edtVisitorName1.setError(getString(R.string.error_field_required));
                        focusView = edtVisitorName1;
                        cancel = true;
                    }
                }
                if (linearVisitor2.getVisibility() == View.VISIBLE) {
                    visitor2 = edtVisitorName2.getText().toString();

                    if (TextUtils.isEmpty(visitor2)) {
                        edtVisitorName2.setError(getString(R.string.error_field_required));
                        focusView = edtVisitorName2;
                        cancel = true;
                    }
                }
                if (linearVisitor3.getVisibility() == View.VISIBLE) {
                    visitor3 = edtVisitorName3.getText().toString();

                    if (TextUtils.isEmpty(visitor3)) {
                        edtVisitorName3.setError(getString(R.string.error_field_required));
                        focusView = edtVisitorName3;
                        cancel = true;
                    }
                }
                if (linearVisitor4.getVisibility() == View.VISIBLE) {
                    visitor4 = edtVisitorName4.getText().toString();

                    if (TextUtils.isEmpty(visitor4)) {
                        edtVisitorName4.setError(getString(R.string.error_field_required));
                        focusView = edtVisitorName4;
                        cancel = true;
                    }
                }
                if (linearVisitor5.getVisibility() == View.VISIBLE) {
                    visitor5 = edtVisitorName5.getText().toString();

                    if (TextUtils.isEmpty(visitor5)) {
                        edtVisitorName5.setError(getString(R.string.error_field_required));
                        focusView = edtVisitorName5;
                        cancel = true;
                    }
                }
            }
            //check spinner Purpose of Visit
            int choosen_purpose = spinPurposeOfVisit.getSelectedItemPosition();
            // Position 0 is the prompt. When edtPurposeOthers is visible (Other, or Other in the
            // contractor list), the typed text replaces purposeOfVisit, which the spinner
            // listeners set for the other choices.
            if (choosen_purpose == 0) {
                focusView = spinPurposeOfVisit;
                sp_cancel = true;
            } else {
                if (edtPurposeOthers.getVisibility() == View.VISIBLE) {
                    purposeOfVisit = edtPurposeOthers.getText().toString();
                }
            }

            //check Item Object: edtIdLicense
            visitorIdLicense = edtIdLicense.getText().toString();
            // The ID field is always required on this path, whether it was typed or filled and
            // locked by a card read.
            if (TextUtils.isEmpty(visitorIdLicense)) {
                edtIdLicense.setError(getString(R.string.error_field_required));
                focusView = edtIdLicense;
                cancel = true;
            }

            //Check Mobile Object: edtMobile (optional)
            visitorMobile = edtMobile.getText().toString();
            // Mobile is optional. When it is given, the picker's code is prefixed, so +1 with
            // 5550100 is sent as +15550100; an empty field is sent empty.
            if (!TextUtils.isEmpty(visitorMobile)) {
                String cc = ccp.getSelectedCountryCodeWithPlus();
                visitorMobile = cc + visitorMobile;
            }

            //Check Item Object: edtName
            visitorName = edtName.getText().toString();
            if (TextUtils.isEmpty(visitorName)) {
                edtName.setError(getString(R.string.error_field_required));
                focusView = edtName;
                cancel = true;
            }

            //Check Item Object: edtVehicleNo
            if (radioVehicle.isChecked() || radioVehicle.isSelected()) {
                vehicleNo = edtVehicleNo.getText().toString();
                if (TextUtils.isEmpty(vehicleNo)) {
                    edtVehicleNo.setError(getString(R.string.error_field_required));
                    focusView = edtVehicleNo;
                    cancel = true;
                }
            } else {
                vehicleType = "";
            }


            // Text-field errors take precedence: that field gets focus and shows its error. A
            // spinner-only failure focuses the spinner in touch mode and shows a toast.
            if (cancel || sp_cancel) {
                // There was an error; don't submit and focus the
                // form field with an error.
                if (cancel) {
                    focusView.requestFocus();
                } else if (sp_cancel) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), "Please select required data.", Toast.LENGTH_LONG).show();
                }

            } else {
                if (type2.equals("Register")) {
                    visitor_status = "I";
                    showCheckInDialog();
                }
                if (type2.equals("CheckIn")) {
                    String alertText = getResources().getString(R.string.txt_check_in_without_permission);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(alertText)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.txt_proceed), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    visitor_status = "I";
                                    showCheckInDialog();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.txt_action_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        // Drop-off needs only the vehicle number. vehicleType, visitType and checkInType come from
        // the spinner listeners; the drop-off visit type forces the check-in type to Individual.
        if (type.equals("DropOff")) {
            boolean cancel = false;
            View focusView = null;
            vehicleNo = edtVehicleNo.getText().toString();
            if (TextUtils.isEmpty(vehicleNo)) {
                edtVehicleNo.setError(getString(R.string.error_field_required));
                focusView = edtVehicleNo;
                cancel = true;
            }
            if (cancel) {
                focusView.requestFocus();
            } else {
                registerDropOffVisitor();
            }
        }

        if (type.equals("ReadID")) {
            try {
                //DEVICE READER
                UsbManager manager = (UsbManager) getActivity().getSystemService("usb");
                // The USB device list only gates the two USB options; nothing checks that an
                // attached device is a reader.
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

                readerPreferences = getActivity().getSharedPreferences("SettingPrefs", 0);
                readerPrefsEditor = readerPreferences.edit();

                // Without saveReader, the guard is only told to select a reader first.
                Boolean saveReader = readerPreferences.getBoolean("saveReader", false);

                if (saveReader) {
                    // readerType is stored one higher than the branch index. Stored 1 gives 0 and
                    // the external app, 2 gives the USB reader, and 3 the Bluetooth reader. The
                    // default 0 becomes -1, matches no branch, and nothing happens.
                    int getSavedReader = readerPreferences.getInt("readerType", 0);
                    getSavedReader = getSavedReader - 1;
                    Log.d(TAG, "getSavedReader :" + getSavedReader);
                    if ((getSavedReader == 0)) {
                        if (!deviceList.isEmpty()) {
                            MyCardReaderACS();
                        } else {
                            CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_insert_reader)
                                    , false);
                        }
                    } else if ((getSavedReader == 1)) {
                        if (!deviceList.isEmpty()) {
                            MyCardReaderFt();
                        } else {
                            CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_insert_reader)
                                    , false);
                        }
                    } else if ((getSavedReader == 2)) {
                        // Bluetooth needs an adapter that exists and is switched on. RunBluetooth
                        // then looks for the reader among the paired devices.
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBluetoothAdapter == null) {
                            CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth)
                                    , false);
                        } else if (mBluetoothAdapter.isEnabled()) {
                            new RunBluetooth().execute();
                        } else {
                            CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_connect_reader)
                                    , false);
                        }
                    }

                } else {
                    CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_select_reader)
                            , false);
                }
            } catch (Exception exp) {
                Log.e(TAG, "Error on Reader :" + exp.getMessage());
            }
        }
    }

    /**
     * Collects a reference number and sends the registration. The positive button gets a
     * placeholder listener here and the real one after show(), because getButton returns the
     * button only once the dialog is shown. This lets the dialog stay open when the request cannot
     * start.
     */
    public void showCheckInDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.txt_enter_reference_no));

        // set dialog_prompt layout to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.txt_action_check_in),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // handled by the button listener set after show()
                            }
                        })
                .setNegativeButton(getActivity().getResources().getString(R.string.txt_action_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

        // Button OK to send reference number
        Button btnOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                // An empty reference is allowed and is sent as an empty sReference.
                String referno = String.valueOf(userInput.getText());
                // Both the connection check and the host ping must pass before addVisitor starts.
                // The task copies every form value when it is built, so edits made while it runs
                // do not reach the request.
                if (CommonUtilities.isConnectionAvailable(getActivity())) {
                    if (CommonUtilities.pingHost()) {
                        new addVisitor(mActionAddVisitor, token, condoid, userid, resident_id
                                , unit_id, unit_no, unit_block, unit_level, unit_street, resident_name
                                , visitorName, visitorMobile, gender, visitorIdLicense, withVehicle, vehicleType, vehicleNo
                                , visitType, purposeOfVisit, checkInType, visitor_status, referno, numVisitor, visitor1
                                , visitor2, visitor3, visitor4, visitor5).execute();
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
                // dialog stays open when the request could not be sent
                if (wantToCloseDialog)
                    alertDialog.dismiss();
            }
        });
    }

    /**
     * Runs the same connection and ping checks as showCheckInDialog, then starts addDropOffVisitor
     * with only unit, vehicle and type fields; no visitor name, ID or photo is sent.
     */
    public void registerDropOffVisitor() {
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new addDropOffVisitor(mActionAddDropOffVisitor, token, condoid, userid, resident_id
                        , unit_id, unit_no, unit_block, unit_level, unit_street, resident_name
                        , vehicleType, vehicleNo, visitType, checkInType).execute();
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

    /**
     * Reads a vehicle label from iNeighbourAppPref, falling back to the txt_vehicle string
     * resource when the key is absent.
     */
    public void setLanguageText() {
        // get shared preferences for App Settings
        langPref = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0); // 0 - for private mode
        txt_vehicle = langPref.getString("txt_vehicle", getResources().getString(R.string.txt_vehicle));
    }

    /**
     * Position 0 sends M and position 1 sends F; card reads select these positions from the card's
     * gender letter. The placeholder photo follows gender until IsChoosenPhoto becomes true.
     */
    public void setSpinGender() {

        genderSpinnerItem = new String[]{
                "Male",
                "Female"
        };

        spinGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    gender = "M";
                    if (!IsChoosenPhoto) {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                } else if (position == 1) {
                    gender = "F";
                    if (!IsChoosenPhoto) {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
                , R.layout.spinner_with_front_change, genderSpinnerItem) {

        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinGender.setAdapter(dataAdapter);
    }

    public void setSpinVisitType() {

        visitTypeSpinnerItem = new String[]{
                "One Time Visit",
                "Drop Off"
        };

        // The guard picks the visit type. Position 1 forces check-in type to Individual, locks it,
        // and leaves only the vehicle group and the drop-off buttons visible.
        spinVisitType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position 0 restores the full form. The vehicle group follows the radio buttons, and
            // if neither is checked it keeps its current visibility.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    visitType = "ONE";
                    spinCheckiInType.setEnabled(true);
                    linearPhoto.setVisibility(View.VISIBLE);
                    linearVisitorPersonalInformation.setVisibility(View.VISIBLE);
                    linearPurposeGroup.setVisibility(View.VISIBLE);
                    linearCheckInBy.setVisibility(View.VISIBLE);
                    if (radioVehicle.isChecked()) {
                        linearVehicleGroup.setVisibility(View.VISIBLE);
                    } else if (radioWalkIn.isChecked()) {
                        linearVehicleGroup.setVisibility(View.GONE);
                    }
                    linearActionButtonGroup.setVisibility(View.VISIBLE);
                    linearDropOffButtonGroup.setVisibility(View.GONE);
                } else if (position == 1) {
                    visitType = "DROPOFF";
                    // Selecting position 1 fires the check-in type listener, which sets
                    // checkInType to INDIVIDUAL and hides the group section. Disabling the spinner
                    // keeps it there.
                    spinCheckiInType.setSelection(1);
                    spinCheckiInType.setEnabled(false);

                    linearPhoto.setVisibility(View.GONE);
                    linearVisitorPersonalInformation.setVisibility(View.GONE);
                    linearPurposeGroup.setVisibility(View.GONE);
                    linearCheckInBy.setVisibility(View.GONE);
                    linearVehicleGroup.setVisibility(View.GONE);

                    // For drop-off the vehicle group ends visible whichever radio button is
                    // checked, since vehicleNo is the only field attempt checks on that path.
                    linearVehicleGroup.setVisibility(View.VISIBLE);

                    linearActionButtonGroup.setVisibility(View.GONE);
                    linearDropOffButtonGroup.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
                , R.layout.spinner_with_front_change, visitTypeSpinnerItem) {

        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinVisitType.setAdapter(dataAdapter);
    }

    /**
     * Position 0, Select Type, is a prompt: it sets no checkInType, and attempt rejects it.
     * Position 1 sends INDIVIDUAL and hides the group section; 2 sends GROUP and shows it.
     */
    public void setSpinCheckiInType() {

        checkInTypeSpinnerItem = new String[]{
                "Select Type", //0
                "Individual", //1
                "Group"//2
        };

        spinCheckiInType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    checkInType = "INDIVIDUAL";
                    linearVisitorGroup.setVisibility(View.GONE);
                } else if (position == 2) {
                    checkInType = "GROUP";
                    linearVisitorGroup.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
                , R.layout.spinner_with_front_change, checkInTypeSpinnerItem) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v;
                // The prompt row is drawn as a zero-height hidden view, so it cannot be picked
                // from the drop-down but still shows as the starting selection.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // convertView is replaced by null, so a recycled hidden prompt view is never
                    // reused for a real row.
                    v = super.getDropDownView(position, null, parent);
                }

                // to remove extra padding in drop down list
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinCheckiInType.setAdapter(dataAdapter);
    }

    /**
     * Positions 2 and 3 set purposeOfVisit directly. 1 (Contractor) and 4 (Open House) leave it to
     * the sub-purpose spinner, and 5 (Other) shows edtPurposeOthers for attempt to read.
     */
    public void setSpinPurposeOfVisit() {

        purposeOfVisitSpinnerItem = new String[]{
                "Select Type", //0
                "Contractor", //1
                "Family", //2
                "Friend", //3
                "Open House", //4
                "Other" //5
        };

        spinPurposeOfVisit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    edtPurposeOthers.setVisibility(View.GONE);
                } else if (position == 2) {
                    purposeOfVisit = "Family";
                    edtPurposeOthers.setVisibility(View.GONE);
                } else if (position == 3) {
                    purposeOfVisit = "Friend";
                    edtPurposeOthers.setVisibility(View.GONE);
                } else if (position == 4) {
                    edtPurposeOthers.setVisibility(View.GONE);
                } else if (position == 5) {
                    edtPurposeOthers.setVisibility(View.VISIBLE);
                }
                // Rebuilt on every change, so the sub-purpose list and its listener always match
                // the current purpose.
                setSpinSubPurposeOfVisit(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
                , R.layout.spinner_with_front_change, purposeOfVisitSpinnerItem) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                // to remove extra padding in drop down list
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinPurposeOfVisit.setAdapter(dataAdapter);
    }

    /**
     * The listener captures purpose_position, so one sub position can mean two values: 0 is
     * FUNERAL under Open House (4) and CARPENTER otherwise. Purposes other than 1 and 4 get an
     * empty list and a hidden row.
     */
    public void setSpinSubPurposeOfVisit(final int purpose_position) {

        if (purpose_position == 4) {
            SubPurposeOfVisitSpinnerItem = new String[]{
                    "Funeral", //0
                    "Party" //1
            };
            linearSubPurpose.setVisibility(View.VISIBLE);
        } else if (purpose_position == 1) {
            SubPurposeOfVisitSpinnerItem = new String[]{
                    "Carpenter", //0
                    "Gas", //1
                    "Tutor", //2
                    "WiringMan", //3
                    "Other" //4
            };
            linearSubPurpose.setVisibility(View.VISIBLE);
        } else {
            SubPurposeOfVisitSpinnerItem = new String[]{};
            // INVISIBLE keeps the row's space in the layout, unlike the GONE used for the other
            // sections.
            linearSubPurpose.setVisibility(View.INVISIBLE);
        }


        spinSubPurposeSubVisit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    //CARPENTER or FUNERAL
                    if (purpose_position == 4) {
                        purposeOfVisit = "FUNERAL";
                    } else {
                        purposeOfVisit = "CARPENTER";
                    }
                    edtPurposeOthers.setVisibility(View.GONE);
                } else if (position == 1) {
                    //GAS or PARTY
                    if (purpose_position == 4) {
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

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
                , R.layout.spinner_with_front_change, SubPurposeOfVisitSpinnerItem) {

        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinSubPurposeSubVisit.setAdapter(dataAdapter);
    }

    /**
     * Positions 0 to 3 send MOTORCYCLE, CAR, VAN and LORRY. This list has no prompt entry, so the
     * first type is selected by default.
     */
    public void setSpinVehicleType() {

        vehicleTypeSpinnerItem = new String[]{
                "Motorcycle", //0
                "Car", //1
                "Van", //2
                "Lorry" //3
        };

        spinVehicleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
                , R.layout.spinner_with_front_change, vehicleTypeSpinnerItem) {

        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinVehicleType.setAdapter(dataAdapter);
    }

    /**
     * The blank entry at position 0 is hidden in the drop-down like the other prompts, and attempt
     * treats it as no group size. Position n shows the first n name rows; for example, 3 shows
     * rows 1 to 3 and hides 4 and 5.
     */
    public void setSpinNumGroupVisitors() {

        numGroupVisitorSpinnerItem = new String[]{
                "",
                "1",
                "2",
                "3",
                "4",
                "5"
        };

        spinNumGroupVisitors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        linearVisitor1.setVisibility(View.GONE);
                        linearVisitor2.setVisibility(View.GONE);
                        linearVisitor3.setVisibility(View.GONE);
                        linearVisitor4.setVisibility(View.GONE);
                        linearVisitor5.setVisibility(View.GONE);
                        break;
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
                    default:
                        linearVisitor1.setVisibility(View.GONE);
                        linearVisitor2.setVisibility(View.GONE);
                        linearVisitor3.setVisibility(View.GONE);
                        linearVisitor4.setVisibility(View.GONE);
                        linearVisitor5.setVisibility(View.GONE);
                }


            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
                , R.layout.spinner_with_front_change, numGroupVisitorSpinnerItem) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                // to remove extra padding in drop down list
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinNumGroupVisitors.setAdapter(dataAdapter);
    }

    /**
     * Sets withVehicle from the starting radio state, then keeps it and the vehicle group in step
     * with later changes. withVehicle is sent as Y or N.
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
                // checkedId is the RadioButton selected
                switch (checkedId) {
                    case R.id.radio_vehicle:
                        linearVehicleGroup.setVisibility(View.VISIBLE);
                        withVehicle = "Y";
                        break;
                    case R.id.radio_walk_in:
                        linearVehicleGroup.setVisibility(View.GONE);
                        withVehicle = "N";
                        break;
                }
            }
        });
    }

    /**
     * Only starts the token lookup. The pushes themselves are sent from
     * getDeviceToken.onPostExecute once the tokens arrive.
     */
    private void sendPushNotificationAndEmail() {
        //getdevicetoken
        new getDeviceToken(mActionGetDeviceToken, condoid, resident_id).execute();
    }

    /**
     * Shared by the normal and drop-off paths. Push and email are started before the dialog, and
     * neither is awaited. neighbourhood_name is filled by the addVisitor or addDropOffVisitor
     * response, and for a drop-off visitorName too.
     */
    public void afterSuccessRegister() {
        String msg = "Visitor " + visitorName + " has just checked-in and the host has been notified of their visitor's arrival.";

        //Send push notification to a resident through the persons device(s).
        sendPushNotificationAndEmail();
        //Send email to Host
        SendEmailWebservices sendemail = new SendEmailWebservices();
        tempEmailTemplate = EMAIL_TEMPLATE_CHECK_IN_RESIDENT;
        sendemail.sendEmailCheckInOut(tempEmailTemplate, resident_email, resident_name, visitorName, neighbourhood_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // go back to the visitor tabs
                        Fragment fragment = new TabVisitorFragment();
                        // OK empties the back stack and replaces the container the same way
                        // btnCancel does, but the action bar is not shown again here.
                        clearBackStack();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * formType IdLicense sends camera and gallery results to request codes 4 and 5, and anything
     * else to 1 and 2; onActivityResult uses the code to choose imgIdLicense or imgPhoto. Options
     * are matched by their label text, so the three labels must differ.
     */
    private void selectImage(String formType) {
        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));

        if (formType.equalsIgnoreCase("IdLicense")) {
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes its full-size image to temp.jpg in the external
                        // storage root, and onActivityResult looks for that name.
                        File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));

                        startActivityForResult(intent, 4);

                    } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {

                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                        startActivityForResult(intent, 5);

                    } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                        dialog.dismiss();
                    }
                }
            });
        } else {
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));

                        startActivityForResult(intent, 1);

                    } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {

                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                        startActivityForResult(intent, 2);

                    } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                        dialog.dismiss();
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Handles camera results (1, 4), gallery results (2, 5) and the reader app
     * (MYKAD_REQUEST_CODE), and only when the result is OK; a cancelled picker changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap = null;
        Exception error;
        if (resultCode == getActivity().RESULT_OK) {
            if (requestCode == 1 || requestCode == 4) {

                // Scans the storage root for temp.jpg. If it is absent, f stays the root
                // directory, decoding yields no bitmap, and the outer catch only prints the trace.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                    // Decoded at full size, then scaled to the imgview_img_width by
                    // imgview_img_height dimensions, so both image views and the later uploads use
                    // that fixed size.
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                            bitmapOptions);

                    //Resize Bitmap
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                    if (requestCode == 4) {
                        imgIdLicense.setImageBitmap(bitmap);
                    } else {
                        imgPhoto.setImageBitmap(bitmap);
                    }
                    // The shown image is also saved as a JPEG at quality 85 under
                    // i-Neighbour/default, named by the current milliseconds, after temp.jpg is
                    // deleted. Save errors are only printed.
                    String path = Environment.getExternalStorageDirectory() + File.separator + "i-Neighbour" + File.separator + "default";
                    f.delete();
                    OutputStream outFile = null;
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                    try {
                        outFile = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
                        outFile.flush();
                        outFile.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    error = e;
                    error.printStackTrace();
                }

            } else if (requestCode == 2 || requestCode == 5) {

                // CommonUtilities.galleryImagePath turns the gallery pick into a file path, which
                // is decoded and scaled like a camera image; the scaled bitmap is not written to
                // disk.
                Uri selectedImage = data.getData();
                String picturePath = CommonUtilities.galleryImagePath(getActivity(), selectedImage);
                Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));

                thumbnail = Bitmap.createScaledBitmap(thumbnail, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                Log.w(TAG, "" + picturePath);
                if (requestCode == 5) {
                    imgIdLicense.setImageBitmap(thumbnail);
                } else {
                    imgPhoto.setImageBitmap(thumbnail);
                }

            } else if (requestCode == MYKAD_REQUEST_CODE) {

                if (data != null) {

                    // The reader app returns name, gender, nric and oldIC extras. Gender L selects
                    // position 0 (M) and P selects position 1 (F); any other letter leaves the
                    // spinner as it is.
                    String acs_name = data.getStringExtra("name");
                    String acs_gender = data.getStringExtra("gender");
                    String acs_ic_new = data.getStringExtra("nric");
                    String acs_ic_old = data.getStringExtra("oldIC");

                    if (acs_gender.equalsIgnoreCase("L")) {
                        spinGender.setSelection(0);
                    } else if (acs_gender.equalsIgnoreCase("P")) {
                        spinGender.setSelection(1);
                    }

                    // The filled fields are disabled, so card data cannot be edited before submit.
                    spinGender.setEnabled(false);
                    edtName.setText(acs_name);
                    edtName.setEnabled(false);
                    // The new ID number is preferred; the old one is used only when the new one is
                    // an empty string.
                    if (acs_ic_new.equals("")) {
                        edtIdLicense.setText(acs_ic_old);
                    } else {
                        edtIdLicense.setText(acs_ic_new);
                    }
                    edtIdLicense.setEnabled(false);

                }
            }

            // Set after any OK result, including a card read, so later gender changes keep the
            // shown photo.
            IsChoosenPhoto = true;
        }
    }

    /**
     * Popping the first entry with POP_BACK_STACK_INCLUSIVE removes it and everything above it,
     * which leaves the back stack empty. With no entries, nothing is popped.
     */
    private void clearBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Starts the external reader app with an explicit intent when the package in pgackage can be
     * launched, and expects its result under MYKAD_REQUEST_CODE. Otherwise it offers to open the
     * app's store page.
     */
    public void MyCardReaderACS() {
        String pgackage = "com.innov.sc.mykad";
        if (getActivity().getPackageManager().getLaunchIntentForPackage(pgackage) != null) {

            final Intent intent = new Intent("com.innov.sc.mykad.action.SEND");
            intent.setComponent(new ComponentName("com.innov.sc.mykad", "com.innov.sc.mykad.app.MyKadFormIntentActivity"));
            startActivityForResult(intent, MYKAD_REQUEST_CODE);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.txt_no_mykard_reader_guide))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.txt_download_now), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.innov.sc.mykad"));
                            startActivity(browserIntent);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Finds the first attached USB device and makes sure it has permission, then opens it as an
     * ft_reader. If a card is present and powers on, it starts getFtReaderData. Any exception from
     * opening or reading shows a retry alert.
     */
    public void MyCardReaderFt() {
        // Request permission from the user to communicate with the connected device.
        mUsbManager = (UsbManager) getActivity().getSystemService("usb");

        String deviceName = null;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        // Only the first device in the list is taken; the second loop then finds that same device
        // again by its name.
        if (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            deviceName = device.getDeviceName();
            Log.d("CardReader", "deviceName =>" + deviceName);
        }

        if (deviceName != null) {
            Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator();

            UsbDevice device = null;
            while (iterator.hasNext()) {
                UsbDevice candidate = iterator.next();
                if (deviceName.equals(candidate.getDeviceName())) {
                    device = candidate;
                    break;
                }
            }

            if (device != null) {
                // A reader left from an earlier attempt is closed before the new one is made.
                if (mCard != null) {
                    mCard.close();
                }

                mDevice = device;

                // requestPermission returns at once and asks the user. Until the grant arrives
                // hasPermission stays false, so this call returns and Read ID has to be pressed
                // again.
                if (!mUsbManager.hasPermission(mDevice)) {
                    mUsbManager.requestPermission(mDevice, mPermissionIntent);
                }

                if (!mUsbManager.hasPermission(mDevice)) {
                    return;
                }

                mCard = new ft_reader(mUsbManager, mDevice);
            }
        }

        try {
            mCard.open();
            Log.d("CardReader", "open success ");
            Log.d("CardReader", "ManufacturerName: " + mCard.getManufacturerName());
            Log.d("CardReader", "Reader: " + mCard.getReaderName());
            Log.d("CardReader", "DK Version:" + mCard.getDkVersion());
            byte ReaderVersion[] = new byte[512];
            int[] len = new int[1];
            mCard.getVersion(ReaderVersion, len);
            Log.d("CardReader", "Reader Version:" + ReaderVersion[0] + "." + ReaderVersion[1]);
            // From now on mHandler receives card status messages. The status is also read once
            // here to decide whether to power on and read.
            mCard.startCardStatusMonitoring(mHandler);
            int cardStatus = mCard.getCardStatus();
            // Status 1 leads to power-on, and to a read when PowerOn returns 0. Statuses 2 and 3
            // show the matching alerts, and any other value does nothing.
            if (cardStatus == 1) {
                int ret_power = mCard.PowerOn();
                if (ret_power == 0) {
                    Log.d("CardReader", "powerOn success !");
                    new getFtReaderData().execute();
                } else {
                    Log.d("CardReader", "powerOn failed !");
                }
            } else if (cardStatus == 2) {
                CommonUtilities.showAlertDialog(getActivity(), "IFD card unknown"
                        , false);
            } else if (cardStatus == 3) {
                CommonUtilities.showAlertDialog(getActivity(), "IFD card absent"
                        , false);
            }
        } catch (Exception e) {
            Log.d("CardReader", "Error : " + e.getMessage());
            CommonUtilities.showAlertDialog(getActivity(), "Failed.Please try again."
                    , false);
        }
    }

    /**
     * Reads the card on a background thread with fixed command sequences, then fills the form on
     * the UI thread. For each field, the commands of its group are sent in order and only the
     * reply to the last one is kept. A command that throws is skipped, leaving that field null.
     */
    public class getFtReaderData extends AsyncTask<String, Context, Void> {
        String ft_gender, ft_ic_new, ft_ic_old, ft_name;

        // Card commands
        String SELECT_APDU = "00A404000AA0000000744A504E0010";
        /**
         * These command prefixes are hex text. Each group below appends its own suffix, and
         * CommonUtilities.hexStringToBytes converts the result before sending.
         */
        String SET_LENGTH_CMD = "C832000005080000";
        String COMMAND_APDU = "CC0000000801000100";
        String READ_INFO = "CC060000";

        private ProgressDialog dialog;
        byte arrayOfByte[];
        /**
         * array is the shared reply buffer of 1024 bytes, and receiveln[0] is the reply length
         * that transApdu reports. Both are reused by every command, so each reply is converted
         * before the next command is sent.
         */
        byte[] array = new byte[1024];
        int[] receiveln = new int[2];
        Bitmap bitmap = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the form stays blocked until onPostExecute
            // dismisses it.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Getting data");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected Void doInBackground(String... params) {
            // get gender
            String[] array_gender = {SELECT_APDU, SET_LENGTH_CMD + "0100", COMMAND_APDU + "1E010100",
                    READ_INFO + "01"};
            // Only the gender group starts with SELECT_APDU, so the later groups run after it
            // within the same opened reader.
            for (int i = 0; i < array_gender.length; i++) {
                String gender_dataSendStr = array_gender[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(gender_dataSendStr);
                try {
                    int ret = mCard.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0) {
                        // Index 3 is the last command of the four in the gender group. Its reply
                        // bytes are turned into hex and then into text.
                        if (i == 3) {
                            String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                            ft_gender = CommonUtilities.convertHexToString(hex);
                        }

                    }
                } catch (Exception e) {
                }
            }

            // get ID number
            String[] array_idNumber = {SET_LENGTH_CMD + "0D00", COMMAND_APDU + "11010D00",
                    READ_INFO + "0D"};
            // The ID, old ID and name groups each have three commands and keep the reply at index
            // 2.
            for (int i = 0; i < array_idNumber.length; i++) {
                String idNumber_dataSendStr = array_idNumber[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(idNumber_dataSendStr);
                try {
                    int ret = mCard.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0) {

                        if (i == 2) {
                            String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                            ft_ic_new = CommonUtilities.convertHexToString(hex);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // old ic number
            String[] array_oldIc = {SET_LENGTH_CMD + "0800", COMMAND_APDU + "1F010800",
                    READ_INFO + "08"};
            for (int i = 0; i < array_oldIc.length; i++) {
                String oldIc_dataSendStr = array_oldIc[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(oldIc_dataSendStr);
                try {
                    int ret = mCard.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0) {
                        if (i == 2) {
                            String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                            ft_ic_old = CommonUtilities.convertHexToString(hex);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // get full name
            String[] array_kptName = {SET_LENGTH_CMD + "2800", COMMAND_APDU + "E9002800",
                    READ_INFO + "28"};
            for (int i = 0; i < array_kptName.length; i++) {
                String kptName_dataSendStr = array_kptName[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(kptName_dataSendStr);
                try {
                    int ret = mCard.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0) {
                        if (i == 2) {
                            String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                            ft_name = CommonUtilities.convertHexToString(hex);
                            // Tabs and newlines are stripped from the name before it is shown.
                            ft_name = ft_name.replaceAll("\t", "");
                            ft_name = ft_name.replaceAll("\n", "");
                        }

                    }
                } catch (Exception e) {
                }
            }

            // Get photo
            String pic_command = "CC0000000802000100";
            String tmpOffset;
            // The photo is read in chunks. offset starts at 3 and grows by 255 while offset plus
            // 255 stays within 5100. That gives 20 reads, at 3, 258 and so on up to 4848. After
            // that, 4848 + 255 = 5103 exceeds 5100, so offset is set to 5100 and the loop stops
            // without reading there.
            int offset = 3;
            int length = 255;
            int max = 5100;
            boolean go = true;
            int count = 0;
            String finalPicHex = "";

            do {
                // offset is sent as two bytes, low byte first
                StringBuilder sb = new StringBuilder();
                sb.append(Integer.toHexString(offset));

                // The offset is written as two bytes, low byte first. 3 is "3" and becomes 0300;
                // 258 is "102", which the three-digit branch turns into 0201; 4848 is "12f0",
                // which the four-digit branch turns into f012. The three-digit branch expects
                // exactly three digits, and these start and step values never produce two.
                if ((sb.length() < 2) && (sb.length() > 0)) {
                    sb.insert(0, '0');
                    sb.append(" 00");
                    tmpOffset = sb.toString();
                } else if (sb.length() == 4) {
                    tmpOffset = sb.substring(2, 4) + " " + sb.substring(0, 2);
                } else {
                    tmpOffset = sb.substring(1, 3) + " 0" + sb.substring(0, 1);
                }
                tmpOffset = tmpOffset.replace(" ", "");

                String[] array_photo = {SET_LENGTH_CMD + "FF00", pic_command + tmpOffset + "FF00",
                        READ_INFO + "FF"};
                for (int i = 0; i < array_photo.length; i++) {
                    String photo_dataSendStr = array_photo[i];
                    arrayOfByte = CommonUtilities.hexStringToBytes(photo_dataSendStr);
                    try {
                        int ret = mCard.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                        if (ret == 0) {
                            if (i == 2) {
                                String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                                // The last four hex digits, two bytes, of each chunk reply are
                                // dropped before the chunk is appended to finalPicHex.
                                hex = hex.substring(0, hex.length() - 4);

                                finalPicHex = finalPicHex + hex;
                            }

                        }
                    } catch (Exception e) {
                    }
                }

                // calculate next offset
                if (offset + length > max) {
                    offset += (max - offset);
                    go = false;
                } else {
                    offset += length;
                }
                count++;
            } while (go);

            byte[] decodedHex;
            byte[] encodedHexB64;
            String base64;
            byte[] bb;
            try {
                // The joined hex is decoded to bytes, passed through Base64 encoding and decoding,
                // decoded as an image, and scaled to the same size as camera photos. An odd-length
                // hex string makes decodeHex throw DecoderException, which is printed and leaves
                // bitmap null.
                decodedHex = Hex.decodeHex(finalPicHex.toCharArray());
                encodedHexB64 = Base64.encodeBase64(decodedHex);
                base64 = new String(encodedHexB64, "UTF-8");
                bb = base64.getBytes("UTF-8");
                byte[] decodedIcon = Base64.decodeBase64(bb);
                bitmap = BitmapFactory.decodeByteArray(decodedIcon, 0, decodedIcon.length);
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
            } catch (DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread: it closes the progress dialog, then fills and locks the form.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }


            // Gender letter L selects position 0 and P selects position 1, the same mapping as the
            // reader-app result. This path compares the whole reply text, while getFtBrReaderData
            // first keeps only the first character.
            if (ft_gender.equalsIgnoreCase("L")) {
                spinGender.setSelection(0);
            } else if (ft_gender.equalsIgnoreCase("P")) {
                spinGender.setSelection(1);
            }

            spinGender.setEnabled(false);
            edtName.setText(ft_name);
            edtName.setEnabled(false);
            if (ft_ic_new.equals("")) {
                edtIdLicense.setText(ft_ic_old);
            } else {
                edtIdLicense.setText(ft_ic_new);
            }
            edtIdLicense.setEnabled(false);

            // The card photo replaces the current image, and imgPhoto is disabled so tapping it no
            // longer opens the picker; the upload hint icon is hidden.
            imgPhoto.setImageBitmap(bitmap);
            imgPhoto.setEnabled(false);
            imgUploadPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Handles card status messages from the USB reader.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only messages whose what equals 57345 are handled, with the status in arg1. Status 1
            // powers the card off and on again; the other listed statuses are only logged, and
            // unlisted ones are ignored.
            switch (msg.what) {
                // card status message
                case 57345:

                    switch (msg.arg1) {
                        case 1:
                            Log.d("CardReader", "IFD card persent");
                            try {
                                mCard.PowerOff();
                                mCard.PowerOn();
                            } catch (FtBlueReadException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            Log.d("CardReader", "IFD card unknown");

                            break;
                        case 3:
                            Log.d("CardReader", "IFD card absent");

                            break;
                        case 612:
                            Log.d("CardReader", "IFD IFD error");

                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles card status messages from the bluetooth reader.
     */
    private final Handler mHandlerBr = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Handles messages the same way as mHandler, but for the Bluetooth reader mReader,
            // which RunBluetooth registers this handler with.
            switch (msg.what) {
                // card status message
                case 57345:

                    switch (msg.arg1) {
                        case 1:
                            Log.d("CardReader", "IFD card persent");
                            try {
                                mReader.PowerOff();
                                mReader.PowerOn();
                            } catch (FtBlueReadException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            Log.d("CardReader", "IFD card unknown");

                            break;
                        case 3:
                            Log.d("CardReader", "IFD card absent");

                            break;
                        case 612:
                            Log.d("CardReader", "IFD IFD error");

                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Finds a paired device whose name contains FT, connects an RFCOMM socket to it with MY_UUID,
     * and wraps the streams in a br_reader. onPostExecute then checks the card, starts
     * getFtBrReaderData if the card powers on, and queues StopBluetooth whenever a reader was
     * made.
     */
    private class RunBluetooth extends AsyncTask<Void, Void, Void> {
        boolean cont = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity()
                    , getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Waits five seconds before reading the paired devices. Because execute runs
                // AsyncTasks one at a time on the default serial executor, this also delays any
                // task started after it.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d("CardReader", "Error : " + e.toString());
            }
            arrayForBlueToothDevice = new ArrayList<BluetoothDevice>();
            mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices =
                    mBlueToothAdapter.getBondedDevices();

            // cont only records that some device is paired, even if none matched FT or the
            // connection failed. onPostExecute tells those cases apart by checking the socket.
            if (pairedDevices.size() > 0) {
                Log.d("CardReader", "Paired => " + pairedDevices.size());
                for (BluetoothDevice device : pairedDevices) {
                    String str = device.getName();
                    // Each matching device is added to the list, but the connection is always made
                    // to the first entry, get(0).
                    if (str != null && -1 != str.indexOf("FT")) {
                        arrayForBlueToothDevice.add(device);
                        mBlueToothDevice = arrayForBlueToothDevice.get(0);
                        Log.d("CardReader", mBlueToothDevice.getAddress() + "  " +
                                mBlueToothDevice.getName());

                        try {
                            mBlueToothSocket =
                                    mBlueToothDevice.
                                            createInsecureRfcommSocketToServiceRecord(MY_UUID);

                            mBlueToothSocket.connect();
                            mInput = mBlueToothSocket.getInputStream();
                            mOutput = mBlueToothSocket.getOutputStream();

                            mReader = new br_reader(mInput, mOutput);

                            Log.d("CardReader", "create socket ok");
                            Log.d("CardReader", "Version:" + mReader.getDkVersion());
                            mReader.registerCardStatusMonitoring(mHandlerBr);
                        } catch (java.io.IOException e1) {
                            Log.d("CardReader", "create socket error");
                        } catch (FtBlueReadException e) {
                            Log.d("CardReader", "Error : " + e.toString());
                        }
                    }
                }
                cont = true;
            } else {
                Log.d("CardReader", "No devices.");
                cont = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgress();

            if (cont) {
                // A null or unconnected socket means no reader was reached, so the guard is asked
                // to power the reader on.
                if (mBlueToothSocket != null && mBlueToothSocket.isConnected()) {
                    try {
                        int cardStatus = mReader.getCardStatus();
                        Log.d("CardReader", "cardStatus : " + cardStatus);
                        // Status 1 leads to power-on and a read. 2, 3 and 612 show their matching
                        // alerts, and any other value shows a generic reader error.
                        if (cardStatus == 1) {
                            int ret_power = mReader.PowerOn();
                            if (ret_power == 0) {
                                Log.d("CardReader", "powerOn success !");
                                new getFtBrReaderData().execute();

                            } else {
                                Log.d("CardReader", "powerOn failed !");
                            }
                        } else if (cardStatus == 2) {
                            CommonUtilities.showAlertDialog(getActivity(), "IFD card unknown"
                                    , false);
                        } else if (cardStatus == 3) {
                            CommonUtilities.showAlertDialog(getActivity(), "IFD card absent"
                                    , false);
                        } else if (cardStatus == 612) {
                            CommonUtilities.showAlertDialog(getActivity(), "IFD COMMUNICATION ERROR"
                                    , false);
                        } else {
                            CommonUtilities.showAlertDialog(getActivity(), "Reader Error. Please try again."
                                    , false);
                        }
                    } catch (FtBlueReadException e) {
                        Log.d("CardReader", "Error : " + e.toString());
                    }
                } else {
                    CommonUtilities.showAlertDialog(getActivity(), "Please power on the reader and try again."
                            , false);
                }

                // StopBluetooth is queued right after getFtBrReaderData. Because execute runs
                // tasks serially, the reader is powered off and the socket closed only after the
                // card data has been read.
                if (mReader != null) {
                    Log.d("CardReader", "Closing reader");
                    new StopBluetooth().execute();
                }

            } else {
                CommonUtilities.showAlertDialog(getActivity(), "No device found."
                        , false);
            }
        }

    }

    /**
     * Powers the card off, closes the reader and the socket, and clears mBlueToothSocket, so a
     * later check sees no connection. An exception stops the sequence at that step and is logged.
     */
    private class StopBluetooth extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity()
                    , getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                mReader.PowerOff();
                mReader.readerClose();
                mBlueToothSocket.close();
                mBlueToothSocket = null;
                Log.d("CardReader", "Reader Off ");
            } catch (FtBlueReadException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgress();
        }

    }

    /**
     * Bluetooth twin of getFtReaderData using mReader. It sends the same command groups in the
     * order gender, name, new ID, old ID, then photo, with the same chunked photo read and the
     * same form filling.
     */
    public class getFtBrReaderData extends AsyncTask<String, Context, Void> {
        String ft_gender, ft_ic_new, ft_ic_old, ft_name;
        // Card commands
        String SELECT_APDU = "00A404000AA0000000744A504E0010";
        String SET_LENGTH_CMD = "C832000005080000";
        String COMMAND_APDU = "CC0000000801000100";
        String READ_INFO = "CC060000";

        private ProgressDialog dialog;
        byte arrayOfByte[];
        byte[] array = new byte[1024];
        int[] receiveln = new int[2];
        Bitmap bitmap = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Getting data");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // get gender
            String[] array_gender = {SELECT_APDU, SET_LENGTH_CMD + "0100",
                    COMMAND_APDU + "1E010100", READ_INFO + "01"};
            for (int i = 0; i < array_gender.length; i++) {
                String gender_dataSendStr = array_gender[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(gender_dataSendStr);
                try {
                    // The gender group keeps the reply to its fourth command, index 3, and logs
                    // the text it reads.
                    int ret = mReader.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0) {
                        if (i == 3) {
                            String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                            ft_gender = CommonUtilities.convertHexToString(hex);
                            Log.d("Reader", ft_gender);
                        }

                    }
                } catch (Exception e) {
                }
            }

            // get kpt name
            String[] array_kpt_name = {SET_LENGTH_CMD + "2800",
                    COMMAND_APDU + "E9002800",
                    READ_INFO + "28"};
            for (int i = 0; i < array_kpt_name.length; i++) {
                String kptName_dataSendStr = array_kpt_name[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(kptName_dataSendStr);
                try {
                    int ret = mReader.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0) {

                        if (i == 2) {
                            String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                            ft_name = CommonUtilities.convertHexToString(hex);
                            ft_name = ft_name.replaceAll("\t", "");
                            ft_name = ft_name.replaceAll("\n", "");
                            Log.d("Reader", ft_name);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // get ID number
            String[] array_idNumber = {SET_LENGTH_CMD + "0D00",
                    COMMAND_APDU + "11010D00",
                    READ_INFO + "0D"};
            for (int i = 0; i < array_idNumber.length; i++) {
                String idNumber_dataSendStr = array_idNumber[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(idNumber_dataSendStr);
                try {
                    int ret = mReader.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0) {

                        if (i == 2) {
                            String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                            ft_ic_new = CommonUtilities.convertHexToString(hex);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // old ic number
            String[] array_oldIc = {SET_LENGTH_CMD + "0800",
                    COMMAND_APDU + "1F010800",
                    READ_INFO + "08"};
            for (int i = 0; i < array_oldIc.length; i++) {
                String oldIc_dataSendStr = array_oldIc[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(oldIc_dataSendStr);
                try {
                    int ret = mReader.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0) {
                        if (i == 2) {
                            String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                            ft_ic_old = CommonUtilities.convertHexToString(hex);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Get photo
            String pic_command = "CC0000000802000100";
            String tmpOffset;
            int offset = 3;
            int length = 255;
            int max = 5100;
            boolean go = true;
            int count = 0;
            String finalPicHex = "";

            // Uses the same low-byte-first offset encoding and the same 20-chunk schedule, from
            // offset 3 to 4848, as getFtReaderData.
            do {
                // offset is sent as two bytes, low byte first
                StringBuilder sb = new StringBuilder();
                sb.append(Integer.toHexString(offset));

                if ((sb.length() < 2) && (sb.length() > 0)) {
                    sb.insert(0, '0');
                    sb.append(" 00");
                    tmpOffset = sb.toString();
                } else if (sb.length() == 4) {
                    tmpOffset = sb.substring(2, 4) + " " + sb.substring(0, 2);
                } else {
                    tmpOffset = sb.substring(1, 3) + " 0" + sb.substring(0, 1);
                }
                tmpOffset = tmpOffset.replace(" ", "");
                String[] array_photo = {SET_LENGTH_CMD + "FF00",
                        pic_command + tmpOffset + "FF00", READ_INFO + "FF"};

                for (int i = 0; i < array_photo.length; i++) {
                    String photo_dataSendStr = array_photo[i];
                    arrayOfByte = CommonUtilities.hexStringToBytes(photo_dataSendStr);
                    try {

                        int ret = mReader.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                        if (ret == 0) {
                            if (i == 2) {
                                String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                                hex = hex.substring(0, hex.length() - 4);

                                finalPicHex = finalPicHex + hex;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // calculate next offset
                if (offset + length > max) {
                    offset += (max - offset);
                    go = false;
                } else {
                    offset += length;
                }
                count++;
            } while (go);

            byte[] decodedHex;
            byte[] encodedHexB64;
            String base64;
            byte[] bb;
            try {
                decodedHex = Hex.decodeHex(finalPicHex.toCharArray());
                encodedHexB64 = Base64.encodeBase64(decodedHex);
                base64 = new String(encodedHexB64, "UTF-8");
                bb = base64.getBytes("UTF-8");
                byte[] decodedIcon = Base64.decodeBase64(bb);
                bitmap = BitmapFactory.decodeByteArray(decodedIcon, 0,
                        decodedIcon.length);
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) getResources().getDimension(R.dimen.imgview_img_width),
                        (int) getResources().getDimension(R.dimen.imgview_img_height), true);

            } catch (DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Only the first character of the gender reply is kept before it is compared with L
            // and P.
            ft_gender = String.valueOf(ft_gender.charAt(0));
            if (ft_gender.equalsIgnoreCase("L")) {
                spinGender.setSelection(0);
            } else if (ft_gender.equalsIgnoreCase("P")) {
                spinGender.setSelection(1);
            }

            spinGender.setEnabled(false);

            // Name and ID are filled and locked as in the USB path, with the new ID number
            // preferred unless it is an empty string.
            edtName.setText(ft_name);
            edtName.setEnabled(false);

            if (ft_ic_new.equals("")) {
                edtIdLicense.setText(ft_ic_old);
            } else {
                edtIdLicense.setText(ft_ic_new);
            }
            edtIdLicense.setEnabled(false);

            imgPhoto.setImageBitmap(bitmap);
            imgPhoto.setEnabled(false);
            imgUploadPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Compresses the ID image to JPEG at quality 50 and posts it as a multipart part named
     * visitorIdLicense with the file name p_visitorid plus .jpg. That name must match the one
     * addVisitor registers through addVisitorPhoto. The response is only logged, and no result
     * reaches the UI.
     */
    private class UploadTaskIdentification extends AsyncTask<Bitmap, Void, Void> {
        @Override
        protected Void doInBackground(Bitmap... mBitmap) {
            if (mBitmap[0] != null) {
                Bitmap bitmap = mBitmap[0];
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                InputStream in = new ByteArrayInputStream(stream.toByteArray());

                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(CommonUtilities.HOST + "/upload_file.php");
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("visitorIdLicense", "" + (p_visitorid) + ".jpg", in);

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
                if (response != null)
                    Log.i(TAG, "response " + response.getStatusLine().toString());
                // A new DefaultHttpClient is made for each upload, so its connection manager is
                // shut down once the request finishes or fails.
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Uploads the visitor photo the same way, under the myPhotoType part name and the file name
     * p_visitorid plus timestamp plus .jpg, which addVisitor sends as photo_name. p_visitorid and
     * timestamp are read when the task runs, so they must stay unchanged between execute and the
     * upload.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {
        @Override
        protected Void doInBackground(Bitmap... mBitmap) {
            if (mBitmap[0] != null) {
                Bitmap bitmap = mBitmap[0];
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                InputStream in = new ByteArrayInputStream(stream.toByteArray());

                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(CommonUtilities.HOST + "/upload_file.php");
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart(myPhotoType, "" + (p_visitorid + timestamp) + ".jpg", in);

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
                if (response != null)
                    Log.i(TAG, "response " + response.getStatusLine().toString());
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Sends one push message through the web service for one device token and type; getDeviceToken
     * builds one of these per device.
     */
    private class sendPushNotification extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();

        private final String sAction, mDeviceToken, mDeviceType, mTitle, mMessage, sMessageType, iReceiverId, iSenderId;

        sendPushNotification(String sAction, String sDeviceToken, String sDeviceType, String title, String message
                , String sMessageType, String iReceiverId, String iSenderId) {
            this.sAction = sAction;
            this.mDeviceToken = sDeviceToken;
            this.mDeviceType = sDeviceType;
            this.mTitle = title;
            this.mMessage = message;
            this.sMessageType = sMessageType;
            this.iReceiverId = iReceiverId;
            this.iSenderId = iSenderId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Put parameters
            parameters_push.put("sAction", sAction);
            parameters_push.put("sDeviceToken", mDeviceToken);
            parameters_push.put("sDeviceType", mDeviceType);
            parameters_push.put("title", mTitle);
            parameters_push.put("message", mMessage);
            parameters_push.put("sMessageType", sMessageType);
            parameters_push.put("iReceiverId", iReceiverId);
            parameters_push.put("iSenderId", iSenderId);

            //invoke webservice to execute query
            result_push = ws.invokeWS(parameters_push);
            // status_push comes from the success entry of the response map; it is logged with the
            // response but not acted on.
            status_push = Boolean.parseBoolean(result_push.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result_push));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
        }
    }

    //Get device token
    private class getDeviceToken extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();

        private final String sAction, mCompanyId, mCompanyUserId;

        /**
         * Looks up the resident's devices: condoid is sent as iCompanyId and resident_id as
         * iCompanyUserId.
         */
        getDeviceToken(String sAction, String companyid, String companyuserid) {
            this.sAction = sAction;
            this.mCompanyId = companyid;
            this.mCompanyUserId = companyuserid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Put parameters
            parameters_get_token.put("sAction", sAction);
            parameters_get_token.put("iCompanyId", mCompanyId);
            parameters_get_token.put("iCompanyUserId", mCompanyUserId);

            //invoke webservice to execute query
            result_get_token = ws.invokeWS(parameters_get_token);
            status_get_token = Boolean.parseBoolean(result_get_token.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result_get_token));

            // On success, each row's DeviceToken and DeviceType are appended to deviceTokenList. A
            // JSON error stops the loop but keeps the rows read so far.
            if (status_get_token == true) {
                try {
                    // convert parsed string to array from webservice
                    data_get_token = new JSONArray(result_get_token.get("data").toString());

                    for (int i = 0; i < (data_get_token.length()); i++) {
                        JSONObject device = data_get_token.getJSONObject(i);

                        //get data
                        String deviceToken = device.getString("DeviceToken");
                        String deviceType = device.getString("DeviceType");
                        //put json data into hashmap
                        HashMap<String, String> devicetokens = new HashMap<String, String>();
                        devicetokens.put("DeviceToken", deviceToken);
                        devicetokens.put("DeviceType", deviceType);

                        deviceTokenList.add(devicetokens);

                        Log.d(TAG, "HERE IS THE DEVICE TOKEN:" + deviceTokenList);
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

            CommonUtilities.dismissProgress();

            // Loops over the rows of data_get_token and takes the entry at the same index in
            // deviceTokenList, so the two must line up. Each device gets its own
            // sendPushNotification, with userid as iReceiverId and visitorid as iSenderId.
            for (int i = 0; data_get_token != null && i < (data_get_token.length()); i++) {
                try {
                    String deviceToken = deviceTokenList.get(i).get("DeviceToken");
                    String deviceType = deviceTokenList.get(i).get("DeviceType");

                    String title = "Visitor Checked-In";
                    String message = "Your visitor, " + visitorName + " has just checked-in. Cordially welcome your visitor.";
                    //Push notification is sent to the device
                    new sendPushNotification("sendACSPushNotification", deviceToken, deviceType, title, message
                            , "NOTIFICATION", userid, visitorid).execute();
                } catch (Exception e) {
                    Log.e(TAG, "ERROR :" + e.getMessage());
                }
            }
        }
    }

    //Add Drop Off Visitor
    private class addDropOffVisitor extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();

        private final String sAction, mCompanyid, mCompanyUserId, mHostId, mPropertyId, mUnit, mBlock, mLevel, mStreet, mOwnerName;
        private final String mVehicleType, mVehicleNo, mVisitType, mCheckinType, mToken;

        /**
         * Values are copied into final fields when the task is built. condoid arrives as
         * company_id, userid as security_id, resident_id as host_id and unit_id as property_id.
         */
        addDropOffVisitor(String sAction, String token, String company_id, String security_id, String host_id, String property_id
                , String unit_no, String block_name, String level_no, String street_name, String owner_name
                , String vehicle_type, String vehicle_no, String visit_type, String check_in_type) {
            this.sAction = sAction;
            this.mToken = token;
            this.mCompanyid = company_id;
            this.mCompanyUserId = security_id;
            this.mHostId = host_id;
            this.mPropertyId = property_id;
            this.mUnit = unit_no;
            this.mBlock = block_name;
            this.mLevel = level_no;
            this.mStreet = street_name;
            this.mOwnerName = owner_name;
            this.mVehicleType = vehicle_type;
            this.mVehicleNo = vehicle_no;
            this.mVisitType = visit_type;
            this.mCheckinType = check_in_type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity()
                    , getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Put parameters
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyid);
            parameters.put("iCompanyUserId", mCompanyUserId);
            parameters.put("iHostId", mHostId);
            parameters.put("iPropertyId", mPropertyId);
            parameters.put("sUnitNo", mUnit);
            parameters.put("sBlockName", mBlock);
            parameters.put("sLevelNo", mLevel);
            parameters.put("sStreetName", mStreet);
            parameters.put("sOwnerName", mOwnerName);
            parameters.put("sVehicleNo", mVehicleNo);
            parameters.put("sVehicleType", mVehicleType);
            parameters.put("sVisitType", mVisitType);
            parameters.put("sCheckinType", mCheckinType);

            //invoke webservice to execute query
            result = ws.invokeWS(parameters);
            // status decides onPostExecute: true runs afterSuccessRegister, and false shows a
            // retry message. A JSON error after success is only logged, so afterSuccessRegister
            // still runs with whatever visitorid and visitorName were set before.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status == true) {
                try {
                    // convert parsed string to array from webservice
                    data = new JSONArray(result.get("data").toString());

                    // Only the first row is read.
                    JSONObject visitors = data.getJSONObject(0);
                    // visitorid from here becomes the sender id of the push messages sent after
                    // this registration.
                    visitorid = visitors.getString("VisitorId");
                    // The form hides the name: the server names a drop-off by its vehicle number.
                    visitorName = visitors.getString("VisitorName");
                    neighbourhood_name = visitors.getString("CompanyName");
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

            if (status == true) {
                afterSuccessRegister();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Register unsuccessful.Please try again later.")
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

    //Add Visitor
    private class addVisitor extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();
        private final int mTotalVisitor;
        private final String sAction, mToken, mCompanyid, mCompanyUserId, mHostId, mPropertyId, mUnit, mBlock, mLevel, mStreet, mOwnerName;
        private final String mVisitPurpose, mVisitorName, mVisitorContactNo, mGender, mIndentity, mWithVehicle, mVehicleType, mVehicleNo;
        private final String mVisitType, mCheckinType, mStatus, mTrackno;
        private final String mVisitor1, mVisitor2, mVisitor3, mVisitor4, mVisitor5;

        /**
         * Carries every form value plus the reference number typed in the dialog. numVisitor is
         * sent as sTotalVisitor, and visitor1 to visitor5 as sVisitor1 to sVisitor5.
         */
        addVisitor(String sAction, String token, String company_id, String security_id, String host_id, String property_id
                , String unit_no, String block_name, String level_no, String street_name, String owner_name
                , String visitor_name, String visitor_contact_no, String gender, String visitor_id_license, String with_vehicle, String vehicle_type, String vehicle_no
                , String visit_type, String visit_purpose, String check_in_type, String status, String trackno, int total_visitor
                , String visitor1, String visitor2, String visitor3, String visitor4, String visitor5) {
            this.sAction = sAction;
            this.mToken = token;
            this.mCompanyid = company_id;
            this.mCompanyUserId = security_id;
            this.mHostId = host_id;
            this.mPropertyId = property_id;
            this.mUnit = unit_no;
            this.mBlock = block_name;
            this.mLevel = level_no;
            this.mStreet = street_name;
            this.mOwnerName = owner_name;
            this.mVisitorName = visitor_name;
            this.mVisitorContactNo = visitor_contact_no;
            this.mGender = gender;
            this.mIndentity = visitor_id_license;
            this.mWithVehicle = with_vehicle;
            this.mVehicleType = vehicle_type;
            this.mVehicleNo = vehicle_no;
            this.mVisitType = visit_type;
            this.mVisitPurpose = visit_purpose;
            this.mCheckinType = check_in_type;
            this.mStatus = status;
            this.mTrackno = trackno;
            this.mTotalVisitor = total_visitor;
            this.mVisitor1 = visitor1;
            this.mVisitor2 = visitor2;
            this.mVisitor3 = visitor3;
            this.mVisitor4 = visitor4;
            this.mVisitor5 = visitor5;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity()
                    , getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Put parameters
            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyId", mCompanyid);
            parameters.put("iCompanyUserId", mCompanyUserId);
            parameters.put("iHostId", mHostId);
            parameters.put("iPropertyId", mPropertyId);
            parameters.put("sUnitNo", mUnit);
            parameters.put("sBlockName", mBlock);
            parameters.put("sLevelNo", mLevel);
            parameters.put("sStreetName", mStreet);
            parameters.put("sOwnerName", mOwnerName);
            parameters.put("sVisitorName", mVisitorName);
            parameters.put("sVisitorContactNo", mVisitorContactNo);
            parameters.put("sSex", mGender);
            parameters.put("sIdentityNo", mIndentity);
            parameters.put("sWithVehicle", mWithVehicle);
            parameters.put("sVehicleNo", mVehicleNo);
            parameters.put("sVehicleType", mVehicleType);
            parameters.put("sVisitType", mVisitType);
            parameters.put("sVisitPurpose", mVisitPurpose);
            parameters.put("sCheckinType", mCheckinType);
            parameters.put("sStatus", mStatus);
            parameters.put("sReference", mTrackno);
            parameters.put("sTotalVisitor", mTotalVisitor);
            parameters.put("sVisitor1", mVisitor1);
            parameters.put("sVisitor2", mVisitor2);
            parameters.put("sVisitor3", mVisitor3);
            parameters.put("sVisitor4", mVisitor4);
            parameters.put("sVisitor5", mVisitor5);

            //invoke webservice to execute query
            result = ws.invokeWS(parameters);
            // Only the first data row is read, for VisitorId, TrackingNo, VisitorToken and
            // CompanyName.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if (status == true) {
                try {
                    // convert parsed string to array from webservice
                    data = new JSONArray(result.get("data").toString());

                    JSONObject visitors = data.getJSONObject(0);
                    visitorid = visitors.getString("VisitorId");
                    trackingNo = visitors.getString("TrackingNo");
                    visitor_token = visitors.getString("VisitorToken");
                    neighbourhood_name = visitors.getString("CompanyName");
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

            if (status == true) {
                try {
                    // The timestamp is in whole seconds. Appended to visitorid padded by
                    // pad_with_zeroes to width 10, it names the visitor photo, so UploadTask and
                    // addVisitorPhoto use the same file name.
                    Long tsLong = System.currentTimeMillis() / 1000;    //get timestamp
                    timestamp = tsLong.toString();
                    myPhotoType = "myVisitor";
                    p_visitorid = CommonUtilities.pad_with_zeroes(visitorid, 10);
                    // If the drawable is not a BitmapDrawable, the cast throws, and the catch
                    // skips the remaining uploads. afterSuccessRegister still runs.
                    Bitmap bitmap = ((BitmapDrawable) imgPhoto.getDrawable()).getBitmap();
                    if (bitmap != null) {
                        new UploadTask().execute(bitmap);
                        //Add visitor Photo
                        photo_name = p_visitorid + timestamp + ".jpg";
                        new addVisitorPhoto(mActionAddVisitorPhoto, visitorid, photo_name).execute();
                    }
                    //Add Visitor Identification
                    Bitmap bitmap2 = ((BitmapDrawable) imgIdLicense.getDrawable()).getBitmap();
                    if (bitmap2 != null) {
                        new UploadTaskIdentification().execute(bitmap2);
                        //Add Visitor Identification photo
                        photo_name = p_visitorid + ".jpg";
                        new addVisitorPhoto(mActionAddVisitorIdentificationPhoto, visitorid, photo_name).execute();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Fail to save photo. Error:" + e.getMessage());
                }
                // Runs on success whether or not the photo steps above failed, so the email, push
                // messages and return to the tabs never wait for the uploads.
                afterSuccessRegister();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Register unsuccessful.Please try again later.")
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

    //Add Visitor Photo
    private class addVisitorPhoto extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();

        private final String sAction, mVisitorId, mPhoto;

        /**
         * Records an uploaded file name against a visitor. It is used for both the visitor photo
         * and the ID image, which sAction tells apart.
         */
        addVisitorPhoto(String sAction, String visitorid, String photo) {
            this.sAction = sAction;
            this.mVisitorId = visitorid;
            this.mPhoto = photo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Put parameters
            parameters.put("sAction", sAction);
            parameters.put("iVisitorId", mVisitorId);
            parameters.put("sPhoto", mPhoto);

            //invoke webservice to execute query
            result = ws.invokeWS(parameters);
            // Writes the shared result and status fields, the same ones that addVisitor's
            // onPostExecute has just read.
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

}

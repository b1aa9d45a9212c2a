/*
 * Final step of a visitor pre-registration form: it collects the visitor's personal details,
 * optional group member names and company-defined extra fields, checks them, and submits them with
 * the visit details that earlier steps pass in as fragment arguments. onCreate reads those
 * arguments and starts background tasks that load the logged-in user's profile and the company's
 * extra field definitions, while onCreateView binds the views and click listeners. After a
 * successful submit, addVisitor's completion handler starts further tasks that upload the photo
 * and a QR code of the tracking number, store extra field values and a recurring schedule,
 * register this device for push messages, notify the resident's devices and send the matching
 * email. Most tasks put their request into the shared parameters object and leave their reply in
 * the shared result, status and data fields, so fragment fields carry values from one step to the
 * next.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.CCP.CountryCodePicker;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.bean.Country;
import com.ralnedex.vms.i_neighbour.gcm.ServerUtilitiesVisitor;
import com.ralnedex.vms.i_neighbour.gcm.WakeLocker;
import com.ralnedex.vms.i_neighbour.helper.DatabaseHandler;
import com.ralnedex.vms.i_neighbour.helper.MultipartEntity;
import com.ralnedex.vms.i_neighbour.qrcode.QRCodeEncoder;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SendEmailWebservices;
import com.ralnedex.vms.i_neighbour.utils.SendPushNotification;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.google.android.gcm.GCMRegistrar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreRegistration3Fragment extends Fragment {
	
	private static final String TAG = "VisitorPreRegistration";
	
	/**
	 * Operation names sent as "sAction"; each background task passes one of these to choose what
	 * the web service does.
	 */
	private String mActionGetUser = "getUser";
	private String mActionAddVisitor = "addPreVisitor";
	private String mActionAddVisitorPhoto = "addVisitorPhoto";
	private String mActionAddExtraField = "addExtraField";
	private String mActionGetExtraField = "getExtraField";
	
	/**
	 * Sent through parameters_get_token rather than the shared parameters object, so the token
	 * lookup keeps its own request and reply.
	 */
	private String mActionGetDeviceToken = "getDeviceToken";

	/**
	 * Email template keys picked in addVisitor.onPostExecute: by visit type, and for ONE visits
	 * also by check-in type, GROUP or individual.
	 */
	private String EMAIL_TEMPLATE_PRE_REGISTRATION_ONE_INDV = "PENDING_ONE_INDV_RESIDENT";
	private String EMAIL_TEMPLATE_PRE_REGISTRATION_ONE_GROUP = "PENDING_ONE_GROUP_RESIDENT";
	private String EMAIL_TEMPLATE_PRE_REGISTRATION_MULTIPLE = "PENDING_MULTI_RESIDENT";
	private String EMAIL_TEMPLATE_PRE_REGISTRATION_REGULAR = "PENDING_RECURRING_RESIDENT";
	
	private TextView txtExtra;
	private EditText edtName, edtMobile, edtEmail, edtIdLicense, edtVisitorName1, edtVisitorName2, edtVisitorName3, edtVisitorName4, edtVisitorName5, edtExtra;
	private Button btnCancel, btnSubmit;
	private ImageButton imgNavigateBack;
	private ImageView imgPhoto, imgUploadPhoto;
	private Spinner spinNationality, spinNumGroupVisitors, spinGender;
	private ProgressBar mProgressBar;
	private LinearLayout linearVisitorGroup, linearVisitor1, linearVisitor2, linearVisitor3, linearVisitor4, linearVisitor5, linear_Extra;

	/**
	 * Visit and visitor state. Visit details come from the arguments in onCreate and visitor
	 * details from attempt. visit_date and departure_date change format twice: to yyyy-MM-dd in
	 * onCreate for the server request, then to display form just before the email is sent.
	 */
	private String visitorName, visitType, checkInType, purposeOfVisit, withVehicle, vehicleType, vehicleNo, unit_no, unit_block,
	unit_level, unit_street, resident_id, resident_name, company_id, visitorMobile, visitorEmail, company_name,
	visitorIdLicense, gender, visitorNationality, unit_id, visitorMemberId, setting_photo, resident_email,
	visit_date, visit_time, departure_date, departure_time, start_date, end_date, push_title, push_message;
	/**
	 * Profile of the logged-in user, filled by getUserDetail; "null" text in name, email, mobile
	 * and ID is turned into an empty string before it reaches the form.
	 */
	private String user_name, user_nationality, user_mobile, user_email, user_gender, user_id_license, user_photo;
	/**
	 * Recurring-visit day flags default to "N" and times to ""; both are overwritten from the
	 * arguments only for REGULAR visits, and an empty time is left as it is when times are
	 * reformatted for the email.
	 */
	private String sunday = "N",monday = "N",tuesday = "N",wednesday = "N",thursday = "N",friday = "N",saturday = "N";
	private String sundayTime = "", mondayTime = "", tuesdayTime = "", wednesdayTime = "", thursdayTime = "", fridayTime = "", saturdayTime = "";
	/**
	 * Group member names; attempt resets them to "" on each GROUP submit and reads only the
	 * visible rows, so unused slots are sent as empty strings.
	 */
	private String visitor1 = "", visitor2 = "", visitor3 = "", visitor4 = "", visitor5 = "";
	/**
	 * numVisitor is the group count picked in the spinner (0 to 5); countBackstate is the back
	 * stack size captured in findById and decides what Cancel does.
	 */
	private int numVisitor = 0, countBackstate;
	private String[] numGroupVisitorSpinnerItem = null;
	private String[] genderSpinnerItem = null;

	// For send push and send email parameters
	String userid="";
	/**
	 * Devices of the resident, filled by getDeviceToken; each reply row is appended as a map with
	 * DeviceToken and DeviceType keys.
	 */
	ArrayList<HashMap<String, String>> deviceTokenList = new ArrayList<HashMap<String, String>>();
	/**
	 * myPhotoType tells the next UploadTask which part to send ("myVisitor" or "myQRCode");
	 * timestamp is the upload time in seconds; extra_value and extra_id are reused as scratch
	 * values in the extra-field loops.
	 */
	private String myPhotoType, extra_value, timestamp, extra_id;
	private SendPushNotification commonSendPush;
	/**
	 * visitorid, trackingNo and visitor_token come from the addVisitor reply; p_visitorid is the
	 * padded id used in uploaded file names, and photo_name is the name stored against the
	 * visitor.
	 */
	private String  photo_name, tempEmailTemplate, trackingNo, p_visitorid, visitorid, visitor_token;

	//For GCM regId
	private String regId, android_id;
	/**
	 * Holds the device-registration task so onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, Boolean> task;

	/**
	 * One request object reused by addVisitor, getUserDetail, GetExtraField, addRegularSchedule,
	 * addExtraField and addVisitorPhoto; each puts its own keys into it just before calling
	 * invokeWS.
	 */
	RequestParams parameters = new RequestParams();
	RequestParams parameters_get_token = new RequestParams();
	/**
	 * Reply of the latest shared-request task; status is parsed from its "success" entry and data
	 * from its "data" entry.
	 */
	HashMap<String, Object> result;
	HashMap<String, Object> result_get_token;
	JSONArray data, data_get_token;
	Boolean status, status_get_token;
	String token, username, usertype, companyid, companytype, userphoto;
	SessionManager session;
	ProgressDialog progressDialog;
	/**
	 * IsLoggedIn is set once in onCreate and drives the guest layout in findById. IsChoosenPhoto
	 * stops the gender spinner from replacing a photo that was picked or loaded with a default
	 * avatar.
	 */
	Boolean IsLoggedIn = false, IsNewMember = false, IsChoosenPhoto = false;
	/**
	 * Number of extra fields from GetExtraField. The matching EditTexts get view ids 0 to count-1,
	 * and entry i of extrasList holds the FieldId for the view with id i.
	 */
	int countExraField = 0;
	ArrayList<HashMap<String, String>> extrasList = new ArrayList<HashMap<String, String>>();

	//CCP
	private CountryCodePicker ccp;     

	//GCM brodcast receiver
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	    // Registered in addVisitorDeviceToken and unregistered in onDestroy; it only takes the
	    // wake lock and releases it at once, doing nothing else with the intent.
	    public void onReceive(Context context, Intent intent) {
            WakeLocker.acquire(getActivity());
            WakeLocker.release();

        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Progress dialog and session objects are created here because both the login branch and
	    // GetExtraField below use them before any view exists.
	    progressDialog = new ProgressDialog(getActivity());
	    session = new SessionManager(getActivity());
        commonSendPush = new SendPushNotification();

	    //Check login session
	    if (session.isLoggedIn()) {
	    	IsLoggedIn = true;
	        session.checkLogin();
	        HashMap<String, String> user = session.getUserDetails();
	        token = user.get("token");
	        userid = user.get("userid");
	        companyid = user.get("companyid");
	        usertype = user.get("usertype");
	        companytype = user.get("companytype");
	        Log.d(TAG, "User is Logged In.");
	        // Requests are started only when a connection is available and the host answers a
	        // ping; otherwise an alert with a matching message is shown and no task runs.
	        if (CommonUtilities.isConnectionAvailable(getActivity())) {
				if (CommonUtilities.pingHost()) {
			        new getUserDetail(mActionGetUser,token,userid).execute();
			        CommonUtilities.stoprunning=false;
				} else {
					CommonUtilities.dismissProgress();      
				    String message = getResources().getString(R.string.lost_connection_to_host);       
				    CommonUtilities.showAlertDialog(getActivity(), message,false);
				}
			} else {
		        String message = getResources().getString(R.string.no_internet_connection);
		        CommonUtilities.showAlertDialog(getActivity(), message,true);
			}
	        // Set before the profile arrives, so when getUserDetail selects the gender the spinner
	        // listener leaves the downloaded or default photo alone.
	        IsChoosenPhoto = true;
	        visitorMemberId = userid;
	    }
		
		// The arguments must be present: visitType, checkInType and setting_photo are dereferenced
		// without null checks here and in findById.
		Bundle bundle = getArguments();
		company_id = bundle.getString("VISIT_COMPANY_ID");
		company_name = bundle.getString("VISIT_COMPANY_NAME");
		resident_id = bundle.getString("VISIT_PERSON_ID");
		resident_name = bundle.getString("VISIT_PERSON_NAME");
		resident_email = bundle.getString("VISIT_PERSON_EMAIL");
		unit_id = bundle.getString("VISIT_UNIT_ID");
		unit_no = bundle.getString("VISIT_UNIT_NO");
		unit_block = bundle.getString("VISIT_BLOCK");
		unit_level = bundle.getString("VISIT_LEVEL");
		unit_street = bundle.getString("VISIT_STREET");
		setting_photo = bundle.getString("SETTING_PHOTO");
		visitType = bundle.getString("VISIT_TYPE");
		checkInType = bundle.getString("CHECK_IN_TYPE");
		purposeOfVisit = bundle.getString("PURPOSE_VISIT");
		withVehicle = bundle.getString("CHECK_IN_BY");
		vehicleType = bundle.getString("VEHICLE_TYPE");
		vehicleNo = bundle.getString("VEHICLE_NO");
		visit_date = bundle.getString("VISIT_DATE");
		visit_time = bundle.getString("VISIT_TIME");
		departure_date = bundle.getString("DEPARTURE_DATE");
		departure_time = bundle.getString("DEPARTURE_TIME");
		// ONE and MULTIPLE visits arrive as dd-MMM-yyyy and are turned into yyyy-MM-dd for the
		// server; MULTIPLE also converts the departure date, while ONE keeps its departure date as
		// passed in.
		if (!visitType.equals("REGULAR")){
			visit_date = ChangeDateFormatToDB(visit_date);
			if (visitType.equals("MULTIPLE"))
				departure_date = ChangeDateFormatToDB(departure_date);
		}
		// REGULAR visits carry a date range and per-day flags and times instead; start and end
		// dates are passed on without format conversion.
		if (visitType.equals("REGULAR")){
			start_date = bundle.getString("START_DATE");
			end_date = bundle.getString("END_DATE");
			sunday = bundle.getString("RECURRING_SUNDAY");
			monday = bundle.getString("RECURRING_MONDAY");
			tuesday = bundle.getString("RECURRING_TUESDAY");
			wednesday = bundle.getString("RECURRING_WEDNESDAY");
			thursday = bundle.getString("RECURRING_THURSDAY");
			friday = bundle.getString("RECURRING_FRIDAY");
			saturday = bundle.getString("RECURRING_SATURDAY");
			sundayTime = bundle.getString("RECURRING_SUNDAY_TIME");
			mondayTime = bundle.getString("RECURRING_MONDAY_TIME");
			tuesdayTime = bundle.getString("RECURRING_TUESDAY_TIME");
			wednesdayTime = bundle.getString("RECURRING_WEDNESDAY_TIME");
			thursdayTime = bundle.getString("RECURRING_THURSDAY_TIME");
			fridayTime = bundle.getString("RECURRING_FRIDAY_TIME");
			saturdayTime = bundle.getString("RECURRING_SATURDAY_TIME");
		}
		//Call get extra field
		if (CommonUtilities.isConnectionAvailable(getActivity())) {
			if (CommonUtilities.pingHost()) {
		        new GetExtraField(mActionGetExtraField,company_id).execute();
		        CommonUtilities.stoprunning=false;
			} else {
				CommonUtilities.dismissProgress();      
			    String message = getResources().getString(R.string.lost_connection_to_host);       
			    CommonUtilities.showAlertDialog(getActivity(), message,false);
			}
		} else {
	        String message = getResources().getString(R.string.no_internet_connection);
	        CommonUtilities.showAlertDialog(getActivity(), message,true);
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		// Binding views and listeners needs fields set in onCreate (checkInType, setting_photo,
		// IsLoggedIn), so it happens here rather than earlier.
		View mainView = inflater.inflate(R.layout.fragment_pre_registration3, container, false);
		((AppCompatActivity)getActivity()).getSupportActionBar().hide();
		findById(mainView);
		setOnClick();		
		return mainView;
	}
	
	/**
	 * Looks up every view and applies layout rules from the arguments and login state, then fills
	 * the three spinners, which need their views to exist first.
	 */
	public void findById(View rootView){
		btnCancel = (Button)rootView.findViewById(R.id.btn_cancel);
		btnSubmit = (Button)rootView.findViewById(R.id.btn_submit);
		imgNavigateBack = (ImageButton)rootView.findViewById(R.id.img_navigate_back);
		imgPhoto = (ImageView)rootView.findViewById(R.id.img_photo);
		imgUploadPhoto = (ImageView)rootView.findViewById(R.id.img_upload_photo);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
		edtName = (EditText)rootView.findViewById(R.id.edt_name);
		spinNationality = (Spinner)rootView.findViewById(R.id.spin_nationality);
		spinGender = (Spinner)rootView.findViewById(R.id.spin_gender);
		edtMobile = (EditText)rootView.findViewById(R.id.edt_mobile);
		edtEmail = (EditText)rootView.findViewById(R.id.edt_email);
		edtIdLicense = (EditText)rootView.findViewById(R.id.edt_id_license);
		spinNumGroupVisitors = (Spinner)rootView.findViewById(R.id.spin_visitor_group_no);
		linearVisitorGroup = (LinearLayout)rootView.findViewById(R.id.linear_visitor_group);
		linearVisitor1 = (LinearLayout)rootView.findViewById(R.id.linear_visitor1);
		linearVisitor2 = (LinearLayout)rootView.findViewById(R.id.linear_visitor2);
		linearVisitor3 = (LinearLayout)rootView.findViewById(R.id.linear_visitor3);
		linearVisitor4 = (LinearLayout)rootView.findViewById(R.id.linear_visitor4);
		linearVisitor5 = (LinearLayout)rootView.findViewById(R.id.linear_visitor5);
		edtVisitorName1 = (EditText)rootView.findViewById(R.id.edt_visitor_name1);
		edtVisitorName2 = (EditText)rootView.findViewById(R.id.edt_visitor_name2);
		edtVisitorName3 = (EditText)rootView.findViewById(R.id.edt_visitor_name3);
		edtVisitorName4 = (EditText)rootView.findViewById(R.id.edt_visitor_name4);
		edtVisitorName5 = (EditText)rootView.findViewById(R.id.edt_visitor_name5);
		linear_Extra = (LinearLayout)rootView.findViewById(R.id.linear_extra);
		ccp = (CountryCodePicker)rootView.findViewById(R.id.ccp);		
		// The group block is shown only for GROUP check-ins; otherwise its rows stay hidden and
		// attempt skips the group branch.
		if (checkInType.equalsIgnoreCase("GROUP"))
			linearVisitorGroup.setVisibility(View.VISIBLE);
		// Setting "0" hides the upload icon and makes the photo unclickable, so selectImage can't
		// be reached and the default avatar is what gets uploaded.
		if (setting_photo.equals("0")){
			imgUploadPhoto.setVisibility(View.GONE);
			imgPhoto.setClickable(false);
		}
		// Guest form: the default male avatar is set, and a progress bar is shown for one second
		// before the photo and upload icon appear. Logged-in users get the same effect later from
		// getUserDetail.
		if (!IsLoggedIn){
	    	mProgressBar.setVisibility(View.VISIBLE);
	    	imgPhoto.setVisibility(View.GONE);
	    	imgUploadPhoto.setVisibility(View.GONE);
	    	imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
	        Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	 
	            @Override
	            public void run() {
	                mProgressBar.setVisibility(View.GONE);
	                imgPhoto.setVisibility(View.VISIBLE);
	                imgUploadPhoto.setVisibility(View.VISIBLE);
	            }
	        }, 1000); 
		}
		setSpinGender();
		setNationalitySpinner();
		setSpinNumGroupVisitors();
		// Snapshot of the back stack size at view creation; 0 means no earlier step was added to
		// the stack.
		android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
		countBackstate = fm.getBackStackEntryCount();
	}
	
	public void setOnClick(){
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ((AppCompatActivity)getActivity()).getSupportActionBar().show();
				// With an empty stack there is no "SearchVisitNeighbourhood" entry to return to,
				// so the search screen replaces the container; otherwise popping inclusively to
				// that named entry removes it and every later pre-registration step.
				if (countBackstate == 0){
					Fragment fragment = new SearchNeighbourhoodFragment();		
					clearBackStack();
					android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
				} else{
					getActivity().getSupportFragmentManager().popBackStack("SearchVisitNeighbourhood", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		});
		imgNavigateBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes back one step only, to the previous form page.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Any exception from validation or submission is only logged, so a failed tap
				// leaves the form as it is.
				try {
					attempt("Submit");
				} catch (Exception exp){
					Log.e(TAG,"Error :"+exp);
				}
				
			}
		});
	}
	
	/**
	 * Only "Submit" is handled. Old errors are cleared, then checks run in a fixed order: extra
	 * fields, group count, group names, ID, email, name. Each failing check overwrites focusView,
	 * so the last failure in that order gets focus. For example, with both ID and name empty, both
	 * fields show errors but focus goes to the name.
	 */
	public void attempt(String type) {
		if (type.equals("Submit")) {
			edtName.setError(null);edtMobile.setError(null);edtIdLicense.setError(null);
			edtVisitorName1.setError(null);edtVisitorName2.setError(null);edtVisitorName3.setError(null);
			edtVisitorName4.setError(null);edtVisitorName5.setError(null);
			boolean cancel = false;
			boolean sp_cancel = false;
			View focusView = null;
			// Extra inputs are found by the ids 0 to countExraField-1 that GetExtraField gave
			// them, searching the whole activity view tree.
			if (countExraField != 0){	
				for (int i=0;i<countExraField;i++){
					TextView updateText = (TextView) getActivity().findViewById(i);
					updateText.setError(null);
				}
			}
			//Extra validation
			if (countExraField !=0){	
				for (int i=0;i<countExraField;i++){
					TextView updateText = (TextView) getActivity().findViewById(i);
		        	extra_value = updateText.getText().toString();
		        	if (TextUtils.isEmpty(extra_value)){
						updateText.setError(getString(R.string.error_field_required));
		                focusView = updateText;
		                cancel = true;
		            }
				}
			}
			if (checkInType.equals("GROUP")){
				visitor1 = ""; visitor2 = ""; visitor3 = ""; visitor4 = ""; visitor5 = "";
				//Spinner
				numVisitor = (int) spinNumGroupVisitors.getSelectedItemId();
				int choosen_total_visitor = spinNumGroupVisitors.getSelectedItemPosition();
				// A blank count can't carry a setError mark, so it sets its own flag and is
				// reported with a toast below.
				if (choosen_total_visitor == 0){
					focusView = spinNumGroupVisitors;
					sp_cancel = true;
				}
				//Visitor1
				if (linearVisitor1.getVisibility()==View.VISIBLE){
					visitor1 = edtVisitorName1.getText().toString();
					if (TextUtils.isEmpty(visitor1)){
		                edtVisitorName1.setError(getString(R.string.error_field_required));
		                focusView = edtVisitorName1;
		                cancel = true;
		            }
				}
				//Visitor2
				if (linearVisitor2.getVisibility()==View.VISIBLE){
					visitor2 = edtVisitorName2.getText().toString();
					if (TextUtils.isEmpty(visitor2)){
		                edtVisitorName2.setError(getString(R.string.error_field_required));
		                focusView = edtVisitorName2;
		                cancel = true;
		            }
				}
				//Visitor3
				if (linearVisitor3.getVisibility()==View.VISIBLE){
					visitor3 = edtVisitorName3.getText().toString();
					if (TextUtils.isEmpty(visitor3)){
		                edtVisitorName3.setError(getString(R.string.error_field_required));
		                focusView = edtVisitorName3;
		                cancel = true;
		            }
				}
				//Visitor4
				if (linearVisitor4.getVisibility()==View.VISIBLE){
					visitor4 = edtVisitorName4.getText().toString();
					if (TextUtils.isEmpty(visitor4)){
		                edtVisitorName4.setError(getString(R.string.error_field_required));
		                focusView = edtVisitorName4;
		                cancel = true;
		            }
				}
				//Visitor5
				if (linearVisitor5.getVisibility()==View.VISIBLE){
					visitor5 = edtVisitorName5.getText().toString();
					if (TextUtils.isEmpty(visitor5)){
		                edtVisitorName5.setError(getString(R.string.error_field_required));
		                focusView = edtVisitorName5;
		                cancel = true;
		            }
				}
			}
			//ID/License
			visitorIdLicense = edtIdLicense.getText().toString();
            // The ID or license number is required for every visitor type.
            if (TextUtils.isEmpty(visitorIdLicense)){
                edtIdLicense.setError(getString(R.string.error_field_required));
                focusView = edtIdLicense;
                cancel = true;
            }
            //Mobile
            visitorMobile = edtMobile.getText().toString();
            // Mobile is optional. When filled, the picker's code with its plus sign is put in
            // front, so a local number typed after choosing code "+NN" is sent as "+NN" followed
            // by the digits.
            if(!TextUtils.isEmpty(visitorMobile)){
                String cc = ccp.getSelectedCountryCodeWithPlus();
                visitorMobile = cc+visitorMobile;
            }
            //Email
			if(edtEmail.getVisibility() == View.VISIBLE) {
				visitorEmail = edtEmail.getText().toString();
				if (TextUtils.isEmpty(visitorEmail)) {
					edtEmail.setError(getString(R.string.error_field_required));
					focusView = edtEmail;
					cancel = true;
				} else if (!CommonUtilities.isEmailValid(visitorEmail)) {
					edtEmail.setError(getString(R.string.error_invalid_email));
					focusView = edtEmail;
					cancel = true;
				}
			}
            //Name
			visitorName = edtName.getText().toString();
	        if (TextUtils.isEmpty(visitorName)){
	            edtName.setError(getString(R.string.error_field_required));
	            focusView = edtName;
	            cancel = true;
	        }
			// Takes the spinner text; untouched, that is the first entry "Malaysia".
			visitorNationality = spinNationality.getSelectedItem().toString();

			// Either flag stops submission. When the count is missing, requestFocusFromTouch is
			// used, which moves focus to the spinner when it is the last failure, and a toast
			// states that the field is required.
			if (cancel || sp_cancel) {
				if (cancel)
					focusView.requestFocus();
				if (sp_cancel){
					focusView.requestFocusFromTouch();
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
				}
			} else {
				registerVisitor();
			}
		}
	}

	/**
	 * Same connectivity gate as in onCreate. The visit date passed here is already in yyyy-MM-dd
	 * form, and gender holds whatever the spinner listener last set.
	 */
	public void registerVisitor(){
		if (CommonUtilities.isConnectionAvailable(getActivity())) {
			if (CommonUtilities.pingHost()) {
		        new addVisitor(mActionAddVisitor, company_id, resident_id, unit_id, visitorMemberId, unit_no, unit_block,
		        		unit_level, unit_street, resident_name, visitorName, visitorEmail, visitorMobile, gender, visitorNationality,
		        		visitorIdLicense, withVehicle, vehicleType, vehicleNo, visitType, purposeOfVisit, checkInType, visit_date, visit_time, 
		        		departure_date, departure_time, numVisitor, visitor1, visitor2, visitor3, visitor4, visitor5).execute();
		        CommonUtilities.stoprunning=false;
			} else {
				CommonUtilities.dismissProgress();      
			    String message = getResources().getString(R.string.lost_connection_to_host);       
			    CommonUtilities.showAlertDialog(getActivity(), message,false);
			}
		} else {
	        String message = getResources().getString(R.string.no_internet_connection);
	        CommonUtilities.showAlertDialog(getActivity(), message,true);
		}
	}

	/**
	 * Two fixed entries whose positions map to the codes sent as "sSex": 0 gives "M" and 1 gives
	 * "F".
	 */
	public void setSpinGender(){
		genderSpinnerItem = new String[2];
		genderSpinnerItem[0] = "Male";
		genderSpinnerItem[1] = "Female";
		spinGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position==0){
					gender="M";
					// The default avatar follows the chosen gender only while no photo has been
					// picked or loaded.
					if (!IsChoosenPhoto)
						imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
				} else if (position==1){
					gender="F";
					if (!IsChoosenPhoto)
						imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderSpinnerItem)
		{
		};
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinGender.setAdapter(dataAdapter);
	}
	
	/**
	 * Nationality choices come from the local country table: each country adds its nationality, or
	 * its name when the nationality is blank.
	 */
	public void setNationalitySpinner(){
		DatabaseHandler dbCountry = new DatabaseHandler(getActivity());
		List<Country> countries = dbCountry.getAllCountries();
		List<String> list = new ArrayList<String>();
		// "Malaysia" is put first as the default selection. The dropdown below hides position 0,
		// so it shows only when nothing else has been picked, or when getUserDetail selects it.
		list.add("Malaysia");
		for (Country country : countries) {
			String nationality = country.getNationality();
			String countryName = country.getName();
			if (nationality.trim().equals(""))
				list.add(countryName);
			else
				list.add(nationality);
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, list)
		{
		    @Override
		    public View getDropDownView(int position, View convertView, ViewGroup parent)
		    {
		       View v = null;
		       // Position 0 is drawn as a zero-height, gone TextView so the default entry does not
		       // appear as a choice. Passing null instead of convertView to the superclass stops a
		       // recycled hidden view from being reused for a real row.
		       if (position == 0) {
		           TextView tv = new TextView(getContext());
		           tv.setHeight(0);
		           tv.setVisibility(View.GONE);
		           v = tv;
		       }
		       else {
		           v = super.getDropDownView(position, null, parent);
		       }
		       // Vertical scroll bar of the dropdown list is turned off each time a row is built.
		       parent.setVerticalScrollBarEnabled(false);
		       return v;
		    }
		};
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinNationality.setAdapter(dataAdapter);
	}
	
	/**
	 * Six entries: a blank placeholder at position 0, then the counts 1 to 5, so position equals
	 * group size.
	 */
	public void setSpinNumGroupVisitors(){		
		numGroupVisitorSpinnerItem = new String[6];
		numGroupVisitorSpinnerItem[0] = "";
		numGroupVisitorSpinnerItem[1] = "1";
		numGroupVisitorSpinnerItem[2] = "2";
		numGroupVisitorSpinnerItem[3] = "3";
		numGroupVisitorSpinnerItem[4] = "4";
		numGroupVisitorSpinnerItem[5] = "5";
		spinNumGroupVisitors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,View view,int position, long id) {
				// Position n shows the first n name rows and hides the rest; position 0 and any
				// other value hide all five.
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
					break;
				}

			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, numGroupVisitorSpinnerItem)
		{
		    @Override
		    public View getDropDownView(int position, View convertView, ViewGroup parent)
		    {
		       View v = null;
		       // Same hidden-first-row trick as the nationality spinner, so the blank placeholder
		       // can't be chosen from the list.
		       if (position == 0) {
		           TextView tv = new TextView(getContext());
		           tv.setHeight(0);
		           tv.setVisibility(View.GONE);
		           v = tv;
		       }
		       else {

		           v = super.getDropDownView(position, null, parent);
		       }
		       parent.setVerticalScrollBarEnabled(false);
		       return v;
		    }
		};
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinNumGroupVisitors.setAdapter(dataAdapter);

	}
	
	/**
	 * Options are told apart by their text. Camera capture writes temp.jpg at the external storage
	 * root through EXTRA_OUTPUT and uses request code 1; gallery picks use request code 2. Both
	 * results return to onActivityResult.
	 */
	private void selectImage() {
		final CharSequence[] options = { getActivity().getResources().getString(R.string.txt_take_photo), getActivity().getResources().getString(R.string.txt_choose_from_gallery),getActivity().getResources().getString(R.string.txt_action_cancel) };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getResources().getString(R.string.txt_add_photo));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals(getActivity().getResources().getString(R.string.txt_take_photo))) {
					Intent intent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(android.os.Environment
							.getExternalStorageDirectory(), "temp.jpg");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
					startActivityForResult(intent, 1);
				} else if (options[item].equals(getActivity().getResources().getString(R.string.txt_choose_from_gallery))) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 2);
				} else if (options[item].equals(getActivity().getResources().getString(R.string.txt_action_cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; a cancelled camera or gallery leaves the current
		// photo and the IsChoosenPhoto flag unchanged.
		if (resultCode == android.app.Activity.RESULT_OK) {
			if (requestCode == 1) {
				// Finds temp.jpg by listing the storage root. If it is missing, f stays the
				// directory, decoding gives null, createScaledBitmap throws, and the outer catch
				// only prints the trace.
				File f = new File(Environment.getExternalStorageDirectory()
						.toString());
				for (File temp : f.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						f = temp;
						break;
					}
				}
				try {
					Bitmap bitmap;
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
							bitmapOptions);
					// Scaled to the image view dimensions, so the uploaded photo has the same
					// pixel size whatever the camera resolution.
					bitmap = Bitmap.createScaledBitmap(
							bitmap,
							(int) getResources().getDimension(
									R.dimen.imgview_img_width),
							(int) getResources().getDimension(
									R.dimen.imgview_img_height), true);
					imgPhoto.setImageBitmap(bitmap);
					// A copy is written as JPEG at quality 85 under i-Neighbour/default, named by
					// the current time in milliseconds. If that folder can't be opened,
					// FileOutputStream throws FileNotFoundException, which is printed and the
					// shown photo stays.
					String path = Environment.getExternalStorageDirectory()
							+ File.separator + "i-Neighbour"
							+ File.separator + "default";
					// The camera temp file is deleted once decoded, before the copy is written.
					f.delete();
					OutputStream outFile = null;
					File file = new File(path, String.valueOf(System
							.currentTimeMillis())
							+ ".jpg");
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
					e.printStackTrace();
				}
			} else if (requestCode == 2) {
				try {
					// The gallery Uri is turned into a file path by
					// CommonUtilities.galleryImagePath, then decoded and scaled to the same size
					// as camera photos.
					Uri selectedImage = data.getData();
					String picturePath = CommonUtilities.galleryImagePath(getActivity(), selectedImage);
					Bitmap thumbnail = BitmapFactory.decodeFile(picturePath);
	                thumbnail = Bitmap.createScaledBitmap(thumbnail, (int) getResources().getDimension(R.dimen.imgview_img_width),(int) getResources().getDimension(R.dimen.imgview_img_height), true);
					Log.w(TAG, "" + picturePath);
					imgPhoto.setImageBitmap(thumbnail);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Set on any OK result, even when decoding above failed and the view kept its old
			// image.
			IsChoosenPhoto = true;
		}
	}

	/**
	 * Converts a date from dd-MMM-yyyy to yyyy-MM-dd using the default locale, so month
	 * abbreviations must match that locale. On a ParseException it prints the trace and returns
	 * null; only ParseException is caught.
	 */
	public static String ChangeDateFormatToDB(String time) {
        String inputPattern = "dd-MMM-yyyy";
        String outputPattern = "yyyy-MM-dd";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        String str = null;
        try {
            Date date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
	}
	
	/**
	 * Pops back to the first back-stack entry inclusively, which empties the stack before a fresh
	 * fragment is put in the container.
	 */
	private void clearBackStack() {
	    final FragmentManager manager = getActivity().getSupportFragmentManager();
	    if (manager.getBackStackEntryCount() > 0) {
	        FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
	        manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    }
	}

	/**
	 * Registers this device for visitor push messages under a channel tied to the new visitor id,
	 * so it is called only after addVisitor has set visitorid.
	 */
	private void addVisitorDeviceToken(){
		android_id = Settings.Secure.getString(getActivity().getContentResolver(),
				Settings.Secure.ANDROID_ID); 
		// On an emulator the GCM steps are skipped and regId stays null; the background call below
		// then throws a NullPointerException, which is caught and logged.
		if(!CommonUtilities.isEmulator()){
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(getActivity());

			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(getActivity());

			getActivity().registerReceiver(mHandleMessageReceiver,
					new IntentFilter("com.ralnedex.vms.i_neighbour.DISPLAY_MESSAGE"));

			// Get GCM registration id
			regId = GCMRegistrar.getRegistrationId(getActivity());

			// Check if regid already presents
			if (regId.equals(""))
				GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
            Log.i(TAG, "Device registered: regId = " + regId);
		}

		task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Device details are kept in CommonUtilities static fields; the channel is
				// "VISITOR_" followed by the visitor id.
				CommonUtilities.sDeviceType = "android";
				CommonUtilities.sChannel = "VISITOR_"+visitorid;
				CommonUtilities.sEnable = "Y";
				CommonUtilities.sDeviceModel = Build.MODEL;
				CommonUtilities.sDeviceId = android_id;
                try{
                    if (!regId.equals(""))
                        ServerUtilitiesVisitor.register(getActivity(), visitorid, company_id, CommonUtilities.sDeviceType, CommonUtilities.sChannel,
                                CommonUtilities.sEnable, CommonUtilities.sDeviceModel, regId, android_id);
                } catch (NullPointerException npe){
                    if (regId == null)
                        Log.i(TAG, "No need to worry, regId is null because it's in emulator");
                    else
                        Log.e(TAG, "Please check this error:" + npe);
                }
				
				// Returns null as the Boolean result; nothing reads it.
				return null;
			}

		};
		task.execute(null, null, null);
	}
	
	//background request async for adding a pre-registered visitor
	private class addVisitor extends AsyncTask<Void, Void, Void>{  
		/**
		 * Request for the main pre-registration. Its reply fields (visitorid, trackingNo,
		 * visitor_token) drive every later step in onPostExecute.
		 */
		WebService ws = new WebService();
		private final String sAction;
		private final String mToken;
		private final String mCompanyid;
		private final String mHostId;
		private final String mPropertyId;
		private final String mVisitorMemberId;
		private final String mUnit;
		private final String mBlock;
		private final String mLevel;
		private final String mStreet;
		private final String mOwnerName;
		private final String mVisitorName;
		private final String mVisitorEmail;
		private final String mVisitorContactNo;
		private final String mGender;
		private final String mNationality;
		private final String mIndentity;
		private final String mWithVehicle;
		private final String mVehicleType;
		private final String mVehicleNo;
		private final String mVisitType;
		private final String mVisitPurpose;
		private final String mCheckinType;
		private final String mVisitDate;
		private final String mVisitTime;
		private final String mDepartureDate;
		private final String mDepartureTime;
		private final int mTotalVisitor;
		private final String mVisitor1;
		private final String mVisitor2;
		private final String mVisitor3;
		private final String mVisitor4;
		private final String mVisitor5;
		/**
		 * Copies all form and visit values at submit time, so later edits to the fragment fields
		 * don't change this request; the session token is read from the fragment field rather than
		 * passed in.
		 */
		addVisitor(String mAction, String company_id,String host_id, String property_id, String memberid, String unit_no,String block_name, String level_no, String street_name, String owner_name,
                   String visitor_name, String visitor_email, String visitor_contact_no,String visitor_gender, String nationality,String visitor_id_license, String with_vehicle,
                   String vehicle_type, String vehicle_no, String visit_type, String visit_purpose,String check_in_type, String visit_date,String visit_time,
                   String depart_date, String depart_time, int total_visitor,String visitor1, String visitor2,String visitor3, String visitor4, String visitor5) {
			this.sAction = mAction;
			this.mToken = token;
			this.mCompanyid = company_id;
			this.mHostId = host_id;
			this.mPropertyId = property_id;
			this.mVisitorMemberId = memberid;
			this.mUnit = unit_no;
			this.mBlock = block_name;
			this.mLevel = level_no;
			this.mStreet = street_name;
			this.mOwnerName = owner_name;
	        this.mVisitorName = visitor_name;
	        this.mVisitorEmail = visitor_email;
	        this.mVisitorContactNo = visitor_contact_no;
	        this.mGender = visitor_gender;
	        this.mNationality = nationality;
	        this.mIndentity = visitor_id_license;
	        this.mWithVehicle = with_vehicle;
	        this.mVehicleType = vehicle_type;
	        this.mVehicleNo = vehicle_no;
	        this.mVisitType = visit_type;
	        this.mVisitPurpose = visit_purpose;
	        this.mCheckinType = check_in_type;
	        this.mVisitDate = visit_date;
	        this.mVisitTime = visit_time;
	        this.mDepartureDate = depart_date;
	        this.mDepartureTime = depart_time;
	        this.mTotalVisitor = total_visitor;
	        this.mVisitor1 = visitor1;
	        this.mVisitor2 = visitor2;
	        this.mVisitor3 = visitor3;
	        this.mVisitor4 = visitor4;
	        this.mVisitor5 = visitor5;
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
	    	// Shows the shared progress indicator, which onPostExecute dismisses whatever the
	    	// outcome.
	    	CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
		}

        @Override
        protected Void doInBackground(Void... params){
        	parameters.put("sAction", this.sAction);
        	parameters.put("sToken",this.mToken);
        	parameters.put("iCompanyId", this.mCompanyid);
        	parameters.put("iHostId", this.mHostId);
        	parameters.put("iPropertyId", this.mPropertyId);
        	parameters.put("iVisitorMemberId", this.mVisitorMemberId);
        	parameters.put("sUnitNo", this.mUnit);
        	parameters.put("sBlockName", this.mBlock);
        	parameters.put("sLevelNo", this.mLevel);
        	parameters.put("sStreetName", this.mStreet);
        	parameters.put("sOwnerName", this.mOwnerName);
        	parameters.put("sVisitorName", this.mVisitorName);
        	parameters.put("sVisitorEmail", this.mVisitorEmail);
        	parameters.put("sVisitorContactNo", this.mVisitorContactNo);
        	parameters.put("sSex", this.mGender);
        	parameters.put("sNationality", this.mNationality);
        	parameters.put("sIdentityNo", this.mIndentity);
        	parameters.put("sWithVehicle", this.mWithVehicle);
        	parameters.put("sVehicleNo", this.mVehicleNo);
        	parameters.put("sVehicleType", this.mVehicleType);
        	parameters.put("sVisitType", this.mVisitType);
        	parameters.put("sVisitPurpose", this.mVisitPurpose);
        	parameters.put("sCheckinType", this.mCheckinType);
        	parameters.put("sVisitDate", this.mVisitDate);
        	parameters.put("sVisitTime", this.mVisitTime);
        	parameters.put("sDepartDate", this.mDepartureDate);
        	parameters.put("sDepartTime", this.mDepartureTime);
        	// Group size goes in as an int, 0 for individual check-ins.
        	parameters.put("sTotalVisitor", this.mTotalVisitor);
        	parameters.put("sVisitor1", this.mVisitor1);
        	parameters.put("sVisitor2", this.mVisitor2);
        	parameters.put("sVisitor3", this.mVisitor3);
        	parameters.put("sVisitor4", this.mVisitor4);
        	parameters.put("sVisitor5", this.mVisitor5);
             
			// Boolean.parseBoolean counts only "true", ignoring case, as success; any other text,
			// such as "false" or "1", counts as failure.
			result = ws.invokeWS(parameters);
			status = Boolean.parseBoolean(result.get("success").toString());
			Log.d("RESPONSE",String.valueOf(result));
			if(status==true){
				//Catch data
				try{
					// Uses only the first row of "data". If parsing fails, the error is logged but
					// status stays true, so onPostExecute runs the success path with the earlier
					// ids.
					data = new JSONArray(result.get("data").toString());
					JSONObject visitors = data.getJSONObject(0);
					visitorid = visitors.getString("VisitorId");
					trackingNo = visitors.getString("TrackingNo");
					visitor_token = visitors.getString("VisitorToken");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "Fail to catch json data. ");
				}
			}else{
				Log.e(TAG, "Couldn't get any data from the url");
			}
			return null;
        }

		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
	    	CommonUtilities.dismissProgress();
			if (status==true){
				// Padded id from pad_with_zeroes with width 10; it prefixes both uploaded file
				// names.
				p_visitorid = CommonUtilities.pad_with_zeroes(visitorid,10);
				try {
					//Save the visitor photo
					Long tsLong = System.currentTimeMillis()/1000;
			        timestamp = tsLong.toString();
					// UploadTask takes myPhotoType when the task is created, and reads p_visitorid
					// and timestamp from the fragment when its doInBackground runs.
					myPhotoType = "myVisitor";
					// Needs the image view to hold a BitmapDrawable; if the cast or upload setup
					// throws, both the photo upload and addVisitorPhoto are skipped and only a log
					// entry is left.
					Bitmap bitmap = ((BitmapDrawable)imgPhoto.getDrawable()).getBitmap();
					new UploadTask().execute(bitmap);
					photo_name = p_visitorid + timestamp + ".jpg";
					new addVisitorPhoto(mActionAddVisitorPhoto,visitorid,photo_name).execute();
				}
				catch(Exception e){
					Log.e(TAG,"Fail to save photo. Error:"+e.getMessage());
				}

				QRCodeEncoder qrCodeEncoder;
				// The QR code encodes the tracking number as a 200-pixel image and is uploaded as
				// "myQRCode", named by p_visitorid alone.
				String qrData = trackingNo;
				int qrCodeDimention = 200;
				qrCodeEncoder = new QRCodeEncoder(qrData, null,
						"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),
						qrCodeDimention);
				try {
					Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
					myPhotoType = "myQRCode";
					new UploadTask().execute(bitmap);
				} catch (WriterException e) {
					e.printStackTrace();
				}

				//Save all extra field value & id
				if (countExraField!=0) {
					for (int i=0;i<countExraField;i++){
						TextView updateText = (TextView) getActivity().findViewById(i);
					    extra_value = updateText.getText().toString();
					    extra_id = extrasList.get(i).get("FieldId");
					    new addExtraField(mActionAddExtraField,extra_id,visitorid,extra_value).execute();
					}
				}

				//Save regular schedule
				if (visitType.equals("REGULAR"))
					new addRegularSchedule("addRegularSchedule",visitorid, sunday, monday, tuesday, wednesday, thursday, friday, saturday,
			        		sundayTime, mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime, saturdayTime, start_date, end_date).execute();

				//Register visitor device token
				addVisitorDeviceToken();

				//Set and send push notification
				push_title = "New Pre-Registration";
                push_message = "You have received a pre-registration from " + visitorName + ". Respond to confirm your acceptance of this visitation now. ";

				new getDeviceToken(mActionGetDeviceToken,company_id,resident_id).execute();
				// Capitalised by CommonUtilities.FirstCharUpper for the email only; the server
				// request already went out with the original text.
				purposeOfVisit = CommonUtilities.FirstCharUpper(purposeOfVisit);
				SendEmailWebservices sendemail = new SendEmailWebservices();
				// Dates and times are changed to display form here, after the server request used
				// the database form. ONE visits pick the GROUP or individual template by check-in
				// type.
				if (visitType.equals("ONE")){
					visit_date = CommonUtilities.ChangeDateFormat(visit_date);
					visit_time = CommonUtilities.ChangeTimeFormat(visit_time);
					// Send email
					if (checkInType.equals("GROUP"))
						tempEmailTemplate = EMAIL_TEMPLATE_PRE_REGISTRATION_ONE_GROUP;
					else
						tempEmailTemplate = EMAIL_TEMPLATE_PRE_REGISTRATION_ONE_INDV;
					sendemail.sendEmailPreRegOneTime(tempEmailTemplate, resident_email, trackingNo, resident_name,
							visitorName, purposeOfVisit, visit_date, visit_time, visitor1, visitor2, visitor3,
							visitor4, visitor5, visitor_token);
				}
				if (visitType.equals("MULTIPLE")){
					visit_date = CommonUtilities.ChangeDateFormat(visit_date);
					visit_time = CommonUtilities.ChangeTimeFormat(visit_time);
					departure_date = CommonUtilities.ChangeDateFormat(departure_date);
					departure_time = CommonUtilities.ChangeTimeFormat(departure_time);
					// Send email
					tempEmailTemplate = EMAIL_TEMPLATE_PRE_REGISTRATION_MULTIPLE;
					sendemail.sendEmailPreRegMultiple(tempEmailTemplate, resident_email, trackingNo, resident_name,
							visitorName, purposeOfVisit, visit_date, visit_time, departure_date, departure_time, visitor_token);
				}
				if (visitType.equals("REGULAR")){
					// Days without a time keep "" and are passed through unchanged.
					if (!sundayTime.equals(""))
						sundayTime = CommonUtilities.ChangeTimeFormat(sundayTime);
					if (!mondayTime.equals(""))
						mondayTime = CommonUtilities.ChangeTimeFormat(mondayTime);
					if (!tuesdayTime.equals(""))
						tuesdayTime = CommonUtilities.ChangeTimeFormat(tuesdayTime);
					if (!wednesdayTime.equals(""))
						wednesdayTime = CommonUtilities.ChangeTimeFormat(wednesdayTime);
					if (!thursdayTime.equals(""))
						thursdayTime = CommonUtilities.ChangeTimeFormat(thursdayTime);
					if (!fridayTime.equals(""))
						fridayTime = CommonUtilities.ChangeTimeFormat(fridayTime);
					if (!saturdayTime.equals(""))
						saturdayTime = CommonUtilities.ChangeTimeFormat(saturdayTime);
					tempEmailTemplate = EMAIL_TEMPLATE_PRE_REGISTRATION_REGULAR;
					sendemail.sendEmailPreRegRegular(tempEmailTemplate, resident_email, trackingNo, resident_name,
							visitorName, purposeOfVisit, sunday, monday, tuesday, wednesday, thursday, friday,
							saturday, sundayTime, mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime,
							saturdayTime, start_date, end_date, visitor_token);
				}

				// The success dialog can't be dismissed by back or outside tap; OK clears the back
				// stack and shows the search screen, ending the flow.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getActivity().getResources().getString(R.string.txt_pre_registration_success))
					           .setCancelable(false)
					           .setPositiveButton(getActivity().getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					            	   	Fragment fragment = new SearchNeighbourhoodFragment();
										clearBackStack();
					        			android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					        			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
					               }
					           });
						    AlertDialog alert = builder.create();
						    alert.show();
			} else { 
		        // On failure the dialog just closes, leaving the form filled so the user can try
		        // again.
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getActivity().getResources().getString(R.string.txt_registration_unsuccessful))
					           .setPositiveButton(getActivity().getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					            	   dialog.cancel();
					               }
					           });
						    AlertDialog alert = builder.create();
						    alert.show();
			}
	    }
	    
	}
	
	//background request async for get the logged in user information 
	private class getUserDetail extends AsyncTask<Void, Void, Void>{  
		 /**
		  * Loads the logged-in user's profile to prefill the form; it keeps its own mStatus
		  * instead of using the shared status field.
		  */
		 WebService ws = new WebService();
	     private final String sAction;
	     private final String mToken;
	     private final String mUserId;
	     private Boolean mStatus;
	     getUserDetail(String mAction,String token,String userid) {
	        this.sAction = mAction;
	        this.mToken = token;
	        this.mUserId = userid;
		 }
	     
	     @Override
		 protected void onPreExecute(){
			super.onPreExecute();
		 }
	     
	     @Override
	     protected Void doInBackground(Void... params){
	    	// Uses the shared parameters object and leaves the reply in the shared result and data
	    	// fields.
	    	parameters.put("sAction", this.sAction);
	    	parameters.put("sToken",this.mToken);
	    	parameters.put("iCompanyUserId",this.mUserId);
	         
			result = ws.invokeWS(parameters);
			// Only "true", ignoring case, counts as success; otherwise the form stays empty and no
			// prefill runs.
			mStatus = Boolean.parseBoolean(result.get("success").toString());
			Log.d("RESPONSE",String.valueOf(result));
			if(mStatus==true){
				//Catch data
				try{
					data = new JSONArray(result.get("data").toString());
		            JSONObject user = data.getJSONObject(0);
					user_name = user.getString("Name");
					user_nationality = user.getString("Nationality");
					user_mobile = user.getString("Mobile");
					user_email = user.getString("Email");
					user_gender = user.getString("Sex");
					user_id_license = user.getString("IdentityNo");
					user_photo = user.getString("Photo");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "Fail to catch json data. ");
				}
			}else{
				Log.e(TAG, "Couldn't get any data from the url");
			}
			return null;
	     }
	     
	     @Override
	     protected void onPostExecute(Void result){
	        super.onPostExecute(result);
	        if(mStatus==true){
				// Reconfirms the member id so the submission is linked to this user's account.
				visitorMemberId = userid;
	        	if (user_gender.equalsIgnoreCase("M")) {
	        		spinGender.setSelection(0);
	        	}else if (user_gender.equalsIgnoreCase("F")) {
	        		spinGender.setSelection(1);
	        	}
				// org.json returns the text "null" for JSON null values, so those are replaced
				// with "" before filling the fields.
				if (user_name.equals("null"))
					user_name = "";
				if (user_email.equals("null"))
					user_email = "";
				if (user_mobile.equals("null"))
					user_mobile = "";
				if (user_id_license.equals("null"))
					user_id_license = "";
	        	edtName.setText(user_name);
				// Email is locked for logged-in users but stays visible, so attempt still checks
				// it.
				edtEmail.setEnabled(false);
	        	edtEmail.setText(user_email);
				edtMobile.setText(user_mobile);
				// The picker is attached to the mobile field and then given the stored full
				// number.
				ccp.registerCarrierNumberEditText(edtMobile);
				ccp.setFullNumber(user_mobile);
	        	edtIdLicense.setText(user_id_license);
				// Nationality is selected by matching its text in the adapter; an empty value
				// falls back to the "Malaysia" entry.
				if (!user_nationality.equals(""))
					spinNationality.setSelection(((ArrayAdapter)spinNationality.getAdapter()).getPosition(user_nationality));
				else
					spinNationality.setSelection(((ArrayAdapter)spinNationality.getAdapter()).getPosition("Malaysia"));
				// A stored photo is fetched by DownloadProfilePhoto, which gets the progress bar
				// and both image views; otherwise a gender-based default is shown after the same
				// one-second progress display used for guests.
				if (!"".equals(user_photo)){
		        	new DownloadProfilePhoto(user_photo,user_gender,mProgressBar, imgPhoto, imgUploadPhoto).execute();
				} else{				
					mProgressBar.setVisibility(View.VISIBLE);
					imgPhoto.setVisibility(View.GONE);
			    	imgUploadPhoto.setVisibility(View.GONE);

			    	if (user_gender.equals("M")){
			    		imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
			    	}else if (user_gender.equals("F")){
			    		imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
			    	}else{
			    		imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
			    	}
					Handler handler = new Handler();
			        handler.postDelayed(new Runnable() {
			 
			            @Override
			            public void run() {
			                mProgressBar.setVisibility(View.GONE);
			                imgPhoto.setVisibility(View.VISIBLE);
				        	imgUploadPhoto.setVisibility(View.VISIBLE);
			            }
			        }, 1000); 
		        }
			}
	     }
	}
	
	//background request async for get a company getExtraField information
	private class GetExtraField extends AsyncTask<Void, Void, Void>{  
		 /**
		  * Loads the company's extra field definitions and builds one labelled input per field
		  * under linear_Extra.
		  */
		 WebService ws = new WebService();
	     private final String sAction;
	     private final String mCompanyid;
	     GetExtraField(String mAction,String companyid) {
	        this.sAction = mAction;
	        this.mCompanyid = companyid;
		 }
	     
	     @Override
		 protected void onPreExecute(){
			super.onPreExecute();
			// Sets the shared progress dialog's message and makes it non-cancelable.
			progressDialog.setMessage(getResources().getString(R.string.loading_progress));
			progressDialog.setCancelable(false);
		 }
	     
	     @Override
	     protected Void doInBackground(Void... params){
	    	parameters.put("sAction", this.sAction);
	    	parameters.put("iCompanyId", this.mCompanyid);
			result = ws.invokeWS(parameters);
			status = Boolean.parseBoolean(result.get("success").toString());
			Log.d("RESPONSE",String.valueOf(result));
			if(status==true){
				//Catch data
				try{
					data = new JSONArray(result.get("data").toString());
					// The count and extrasList are filled together, so index i in the list
					// describes the input that will get view id i.
					countExraField = data.length();
					for(int i=0;i<data.length();i++){
						JSONObject extra = data.getJSONObject(i);
						String id = extra.getString("FieldId");
						String name = extra.getString("FieldName");
						HashMap < String, String > extras = new HashMap < String, String > ();
						extras.put("FieldId", id);
						extras.put("FieldName", name);
						extrasList.add(extras);
						Log.d(TAG, String.valueOf(extrasList));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "Fail to catch json data. ");
				}
			}else{
				Log.e(TAG, "Couldn't get any data from the url");
			}
			return null;
	     }
	     
	     @Override
	     protected void onPostExecute(Void result){
	        super.onPostExecute(result);
	        // For each field a caps label and a single-line input are added in reply order, the
	        // input sized by edt_form_height with a 20-pixel bottom margin.
	        if(status==true){
		        for (int i = 0; i < countExraField; i++) {
			        edtExtra = new EditText(getActivity());
			        String FieldName = extrasList.get(i).get("FieldName");
			        // Id i is how attempt and addVisitor find this input later, which relies on no
			        // other view in the activity using ids 0 to count-1.
			        edtExtra.setId(i);
                    edtExtra.setTextSize(12);
			        edtExtra.setPadding(20, 0, 0, 0);
			        txtExtra = new TextView(getActivity());
			        txtExtra.setText(FieldName);
					txtExtra.setTextColor(getResources().getColor(R.color.txt_subtitle_color));
					txtExtra.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoSan);
					txtExtra.setAllCaps(true);
					txtExtra.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size_new));
			        // setBackground only exists from API 16, so older devices use the deprecated
			        // setBackgroundDrawable with the same drawable.
			        if (Build.VERSION.SDK_INT < 16) {
			        	edtExtra.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_edittext));
			        } else {
			        	edtExtra.setBackground(getResources().getDrawable(R.drawable.custom_edittext));
			        }
			        edtExtra.setSingleLine(true);
			        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.edt_form_height));
			        llp.setMargins(0, 0, 0, 20);
			        edtExtra.setLayoutParams(llp);
			        linear_Extra.addView(txtExtra);
			        linear_Extra.addView(edtExtra);
		        }
	        }
	     }
	}
	
	// background request async for get company device token
  	private class getDeviceToken extends AsyncTask < Void, Void, Void > {
  		WebService ws = new WebService();
  		private final String sAction;
  		private final String mCompanyId;
  		private final String mCompanyUserId;
  		/**
  		 * Looks up the resident's registered devices; the resident id is sent as the company user
  		 * id.
  		 */
  		getDeviceToken(String mAction, String companyid,String companyuserid) {
  			this.sAction = mAction;
  			this.mCompanyId = companyid;
  			this.mCompanyUserId = companyuserid;
  		}
  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();
  		}
  		@Override
  		protected Void doInBackground(Void...params) {
  			// Uses its own request object and reply fields, not the shared ones.
  			parameters_get_token.put("sAction", this.sAction);
  			parameters_get_token.put("iCompanyId", this.mCompanyId);
  			parameters_get_token.put("iCompanyUserId", this.mCompanyUserId);
  			result_get_token = ws.invokeWS(parameters_get_token);
  			status_get_token = Boolean.parseBoolean(result_get_token.get("success").toString());
  			Log.d("RESPONSE", String.valueOf(result_get_token));
  			if (status_get_token == true) {
  				//Catch data
  				try {
  					data_get_token = new JSONArray(result_get_token.get("data").toString());
  					for (int i = 0; i < data_get_token.length(); i++) {
  						JSONObject device = data_get_token.getJSONObject(i);
  						String deviceToken = device.getString("DeviceToken");
  						String deviceType = device.getString("DeviceType");
  						HashMap < String, String > devicetokens = new HashMap < String, String > ();
  						devicetokens.put("DeviceToken", deviceToken);
  						devicetokens.put("DeviceType", deviceType);
  						// Each device row becomes a map with its token and type, appended to
  						// deviceTokenList.
  						deviceTokenList.add(devicetokens);
  						Log.d(TAG,"HERE IS THE DEVICE TOKEN:"+deviceTokenList);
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
  			if (status_get_token == true) {
  				// Sends one push per device; each send is wrapped so one failure is logged and the
  				// rest still go out. The sender's userid and the new visitorid are passed with
  				// each message.
  				for (int i = 0; i < data_get_token.length(); i++) {
  					try {
  						String deviceToken = deviceTokenList.get(i).get("DeviceToken");
  						String deviceType = deviceTokenList.get(i).get("DeviceType");
                        commonSendPush.sendPushNotification(deviceToken, deviceType, push_title, push_message, "NOTIFICATION", userid, visitorid);
  					} catch (Exception e) {
  						Log.e(TAG,"ERROR :"+e.getMessage());
  					}
  				}
  			}
  		}
  	}

  // background request async for uploading the visitor photo or QR code
  	private class UploadTask extends AsyncTask < Bitmap, Void, Void > {
  		/**
  		 * The photo type is captured when the task is created, because addVisitor changes
  		 * myPhotoType from "myVisitor" to "myQRCode" before the first upload has run.
  		 */
  		private final String mPhotoType = myPhotoType;
        @Override
		protected Void doInBackground(Bitmap...bitmaps) {
  		  	// A null bitmap sends nothing.
  		  	if (bitmaps[0] == null) {
  			 } else {
  					Bitmap bitmap = bitmaps[0];
  					ByteArrayOutputStream stream = new ByteArrayOutputStream();
  					// Compressed to JPEG at quality 50 in memory and streamed as one multipart
  					// part to upload_file.php on CommonUtilities.HOST.
  					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
  					InputStream in = new ByteArrayInputStream(stream.toByteArray());
  					DefaultHttpClient httpclient = new DefaultHttpClient();
  					HttpPost httppost = new HttpPost(CommonUtilities.HOST+"/upload_file.php");
  					MultipartEntity reqEntity = new MultipartEntity();
  					// The visitor photo name is p_visitorid plus timestamp, as stored by
  					// addVisitorPhoto; the QR code name is p_visitorid only.
  					if (mPhotoType.equals("myVisitor"))
  						reqEntity.addPart(mPhotoType, p_visitorid+timestamp+".jpg", in);
  					else
  						reqEntity.addPart(mPhotoType, p_visitorid+".jpg", in);
  					httppost.setEntity(reqEntity);
  					Log.i(TAG, "request " + httppost.getRequestLine());
  					HttpResponse response = null;
  					try {
  						// Network errors are printed and leave response null; the upload result is
  						// only logged and never reported to the user.
  						response = httpclient.execute(httppost);
  					} catch (ClientProtocolException e) {
  						e.printStackTrace();
  					} catch (IOException e) {
  						e.printStackTrace();
  					}
  					if (response != null)
  						Log.i(TAG, "response " + response.getStatusLine().toString());
  					// Each task creates its own client, so its connection manager is shut down
  					// once the upload is done.
  					httpclient.getConnectionManager().shutdown();
  					if (in != null) {
  						try {
  							in.close();
  						} catch (IOException e) {
  							e.printStackTrace();
  						}
  					}
  					if (stream != null) {
  						try {
  							stream.close();
  						} catch (IOException e) {
  							e.printStackTrace();
  						}
  					}
  				 }
  				return null;
  			}
  			@Override
  			protected void onProgressUpdate(Void...values) {
  				super.onProgressUpdate(values);
  			}
  			@Override
  			protected void onPostExecute(Void result) {
  				super.onPostExecute(result);
  			}
  		}

  // background request async for add regular schedule information
  	private class addRegularSchedule extends AsyncTask < Void, Void, Void > {
  		/**
  		 * Saves the recurring schedule of a REGULAR visit: the "Y"/"N" flag and time for each day
  		 * plus the date range, all copied when the task is created.
  		 */
  		WebService ws = new WebService();
  		private final String sAction;
  		private final String mVisitorId;
  		private final String mSunday;
  		private final String mMonday;
  		private final String mTuesday;
  		private final String mWednesday;
  		private final String mThursday;
  		private final String mFriday;
  		private final String mSaturday;
  		private final String mSundayTime;
  		private final String mMondayTime;
  		private final String mTuesdayTime;
  		private final String mWednesdayTime;
  		private final String mThursdayTime;
  		private final String mFridayTime;
  		private final String mSaturdayTime;
  		private final String mStartDate;
  		private final String mEndDate;
  		addRegularSchedule(String mAction, String visitorid, String sunday, String monday, String tuesday, String wednesday,
  						   String thursday, String friday, String saturday, String suntime, String montime, String tuestime, 
  						   String wedtime, String thutime, String fritime, String sattime, String startdate, String enddate) {
  			this.sAction = mAction;
  			this.mVisitorId = visitorid;
  			this.mSunday = sunday;
  			this.mMonday = monday;
  			this.mTuesday = tuesday;
  			this.mWednesday = wednesday;
  			this.mThursday = thursday;
  			this.mFriday = friday;
  			this.mSaturday = saturday;
  			this.mSundayTime = suntime;
  			this.mMondayTime = montime;
  			this.mTuesdayTime = tuestime;
  			this.mWednesdayTime = wedtime;
  			this.mThursdayTime = thutime;
  			this.mFridayTime = fritime;
  			this.mSaturdayTime = sattime;
  			this.mStartDate = startdate;
  			this.mEndDate = enddate;
  		}
  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();
  		}
  		@Override
  		protected Void doInBackground(Void...params) {
  			parameters.put("sAction", this.sAction);
  			parameters.put("iVisitorId", this.mVisitorId);
  			parameters.put("sSunday", this.mSunday);
  			parameters.put("sMonday", this.mMonday);
  			parameters.put("sTuesday", this.mTuesday);
  			parameters.put("sWednesday", this.mWednesday);
  			parameters.put("sThursday", this.mThursday);
  			parameters.put("sFriday", this.mFriday);
  			parameters.put("sSaturday", this.mSaturday);
  			parameters.put("sSundayTime", this.mSundayTime);
  			parameters.put("sMondayTime", this.mMondayTime);
  			parameters.put("sTuesdayTime", this.mTuesdayTime);
  			parameters.put("sWednesdayTime", this.mWednesdayTime);
  			parameters.put("sThursdayTime", this.mThursdayTime);
  			parameters.put("sFridayTime", this.mFridayTime);
  			parameters.put("sSaturdayTime", this.mSaturdayTime);
  			parameters.put("sStartDate", this.mStartDate);
  			parameters.put("sEndDate", this.mEndDate);
  			result = ws.invokeWS(parameters);
  			status = Boolean.parseBoolean(result.get("success").toString());
  			Log.d("RESPONSE", String.valueOf(result));
  			// Success needs no action; only a failure is logged.
  			if (status == true) {} else {
  				Log.e(TAG, "Couldn't get any data from the url");
  			}
  			return null;
  		}
  		@Override
  		protected void onPostExecute(Void result) {
  			super.onPostExecute(result);
  		}
  	}
  // background request async for adding extra field value
  	private class addExtraField extends AsyncTask < Void, Void, Void > {
  		/**
  		 * Stores one extra field value for the new visitor; addVisitor starts one of these per
  		 * field.
  		 */
  		WebService ws = new WebService();
  		private final String sAction;
  		private final String mFieldId;
  		private final String mVisitorId;
  		private final String mValue;
  		addExtraField(String mAction, String fieldid, String visitorid, String value) {
  			this.sAction = mAction;
  			this.mFieldId = fieldid;
  			this.mVisitorId = visitorid;
  			this.mValue = value;
  		}
  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();
  		}
  		@Override
  		protected Void doInBackground(Void...params) {
  			parameters.put("sAction", this.sAction);
  			parameters.put("iFieldId", this.mFieldId);
  			parameters.put("iVisitorId", this.mVisitorId);
  			parameters.put("sValue", this.mValue);
  			result = ws.invokeWS(parameters);
  			status = Boolean.parseBoolean(result.get("success").toString());
  			Log.d("RESPONSE", String.valueOf(result));
  			if (status == true) {} else {
  				Log.e(TAG, "Couldn't get any data from the url");
  			}
  			return null;
  		}
  		@Override
  		protected void onPostExecute(Void result) {
  			super.onPostExecute(result);
  		}
  	}
  // background request async for save visitor photo
  	private class addVisitorPhoto extends AsyncTask < Void, Void, Void > {
  		/**
  		 * Records the uploaded photo's file name against the visitor; the reply is parsed into
  		 * status but not acted on.
  		 */
  		WebService ws = new WebService();
  		private final String sAction;
  		private final String mVisitorId;
  		private final String mPhoto;
  		addVisitorPhoto(String mAction, String visitorid, String photo) {
  			this.sAction = mAction;
  			this.mVisitorId = visitorid;
  			this.mPhoto = photo;
  		}
  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();
  		}
  		@Override
  		protected Void doInBackground(Void...params) {
  			parameters.put("sAction", this.sAction);
  			parameters.put("iVisitorId", this.mVisitorId);
  			parameters.put("sPhoto", this.mPhoto);
  			result = ws.invokeWS(parameters);
  			status = Boolean.parseBoolean(result.get("success").toString());
  			Log.d("RESPONSE", String.valueOf(result));
  			return null;
  		}
  		@Override
  		protected void onPostExecute(Void result) {
  			super.onPostExecute(result);
  		}
  	}

	@Override
	public void onDestroy() {
		// Cleared here and set again in onResume; the field is static, so it is shared by every
		// instance of this fragment.
		mIsRunning = false;
		// Stops the device-registration task if it is still running.
		if (task!=null)
			task.cancel(true);
		try {
			// Unregistering throws when the receiver was never registered, as on an emulator or
			// when no submit succeeded; that exception, and any from GCMRegistrar.onDestroy, is
			// only logged.
			getActivity().unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(getActivity());
		} catch (Exception e) {
			Log.e("UnRegister Receiver Err", "> " + e.getMessage());
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the fragment as in the foreground until onDestroy clears the flag.
		mIsRunning = true;
	}

	public static boolean mIsRunning;
}

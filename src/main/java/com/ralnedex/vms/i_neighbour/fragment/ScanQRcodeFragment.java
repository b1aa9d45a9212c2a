/*
 * Scans QR codes from the live camera preview with the ZBar scanner, looks up the scanned resident
 * or visitor through the web service, and shows a dialog for the security user to act on. The
 * preview callback decodes frames, stops the preview on the first hit, and starts either
 * GetResident or UserTask. Those tasks fill fragment fields that the dialog methods and the later
 * check-in or check-out tasks read, so a lookup must finish before any dialog uses them. Check-in
 * and check-out results can lead to a device-token lookup with push notices, an email to the host,
 * and an identity photo upload. The dialog paths resume scanning through resetCamera.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.fragment.Security.EditVisitor1Fragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityHomeFragment;
import com.ralnedex.vms.i_neighbour.helper.MultipartEntity;
import com.ralnedex.vms.i_neighbour.qrcode.CameraPreview;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.SendEmailWebservices;
import com.ralnedex.vms.i_neighbour.utils.SendPushNotification;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields below are written by the background tasks and read later on the UI thread by
 * dialogs, listeners and other tasks. They hold only the last scanned record, so each new scan
 * overwrites them.
 */
public class ScanQRcodeFragment extends Fragment {
	
	private SessionManager session;
	/**
	 * Loaded once in onCreate from the session. token goes with every web-service call, userid is
	 * sent as the acting user on check-out and with push notices, and condo_id scopes the visitor
	 * and device-token lookups.
	 */
	private String token;
	private String userid;
	private String condo_id;
	private ImageButton imgNavigateBack;
	private SendPushNotification commonSendPush;
	
	/**
	 * Action names sent as sAction; the getVisitor and checkinVisitor actions are passed as
	 * literals at their call sites instead.
	 */
	private String mActionUpdtVisitorStatus = "updtVisitorStatus";
	private String mActionGetDeviceToken = "getDeviceToken";
	private String mActionGetResident = "getUser";
    /**
     * Shared by UserTask, GetResident, CheckInVisitor and updtVisitorStatus: each writes status
     * (and data for the two lookups) in doInBackground and reads status back in its own
     * onPostExecute.
     */
    Boolean status;
    /**
     * The device-token lookup has its own status, data, params and result fields, so it can start
     * from updtVisitorStatus.onPostExecute without overwriting the values that task just used.
     */
    Boolean status_get_token;
    JSONArray data;
    JSONArray data_get_token;
	/**
	 * Filled by UserTask. host_id chooses whose device tokens are fetched, and host_email and
	 * host_name address the check-in or check-out email.
	 */
	private String visit_type, visit_date, depart_date, depart_time, host_email, host_name, host_id;
	/**
	 * Email template keys; updtVisitorStatus copies the one matching the new status into
	 * tempEmailTemplate before sending.
	 */
	private String EMAIL_TEMPLATE_CHECK_IN = "VISIT_NOTIFY_CHECKIN";
	private String EMAIL_TEMPLATE_CHECK_OUT = "CHECK_OUT";
	private String tempEmailTemplate;
	private static final String TAG = "ScanQRActivity";
	/**
	 * Raw response map of the last web call made by one of the four tasks that share it.
	 */
	HashMap<String, Object> result;
	HashMap<String, Object> result_get_token;
	/**
	 * Request parameters used only by getDeviceToken, separate from the shared parameters object
	 * below.
	 */
	RequestParams parameters_get_token = new RequestParams();
	/**
	 * Filled in getDeviceToken.doInBackground and read by index in its onPostExecute, one entry
	 * per DeviceToken/DeviceType pair.
	 */
	ArrayList<HashMap<String, String>> deviceTokenList = new ArrayList<HashMap<String, String>>();
	/**
	 * A single RequestParams instance reused by CheckInVisitor, GetResident, updtVisitorStatus and
	 * UserTask, each putting its own keys before invoking the service.
	 */
	RequestParams parameters = new RequestParams();
    /**
     * Built in the tasks' onPostExecute from string resources and shown in MessagePromptDialog.
     */
    String dialogMsg;
    String dialogTittle;
    /**
     * Set in updtVisitorStatus.onPostExecute just before getDeviceToken starts, and read when that
     * lookup finishes and sends the pushes.
     */
    private String push_title;
    private String push_message;
	
	/**
	 * Set by UserTask: neighbourhood_name goes into the email, and owner_name and unit_no are
	 * shown in the visitor dialogs.
	 */
	private String neighbourhood_name, owner_name, unit_no;
	
	/**
	 * mCamera is opened in onCreate, handed to CameraPreview, and released and set to null in
	 * onPause.
	 */
	private CameraPreview mPreview;
	private Camera mCamera;	
	/**
	 * Runs the doAutoFocus loop on the thread that created it in onCreate.
	 */
	private Handler autoFocusHandler;
	/**
	 * The scanner is built once and reused for every preview frame.
	 */
	ImageScanner scanner;
	
	/**
	 * True from a successful decode until resetCamera runs, so resetCamera restarts the preview
	 * only after a scan and does nothing on repeated calls.
	 */
	private boolean barcodeScanned = false;
	/**
	 * Gates the autofocus loop: false while the preview is stopped or the camera is released, so
	 * doAutoFocus skips calling autoFocus.
	 */
	private boolean previewing = true;
	/**
	 * Becomes true after any successful camera or gallery pick. The check-in button then names a
	 * new identity photo, and CheckInVisitor uploads it.
	 */
	private boolean NEWPHOTO = false;
	/**
	 * Visitor record fields from UserTask, plus trackingNo and checkin from the scan and timestamp
	 * and p_visitorid for the photo name. Only p_visitorid has an initializer; the others start as
	 * null.
	 */
	private String timestamp, visitorId, visitor_name, visitor_gender, visitor_nationality,
							   visitor_mobile, visitor_photo, visitor_id_license, visitor_passport,
							   visitor_id_photo, visitor_pass_no, visitor_token, visit_purpose,
							   trackingNo, checkin, visitor_checkin_type, visitor_num_visitor, with_vehicle,
							   visitor_vehicle_no, visitor_vehicle_type, visitor_status, p_visitorid = "";
	/**
	 * Resident record fields filled by GetResident and shown by ResidentProfileDialog.
	 */
	private String resident_name, resident_unit_no, resident_gender, resident_photo;
	private String form_type;
	/**
	 * Dialogs are kept in fields so listeners and task callbacks can dismiss them later.
	 * VisitorCheckInDialog is also reused by the pending dialog, and the check-in success OK
	 * button dismisses it.
	 */
	private AlertDialog ResidentInOutDialog;
	private AlertDialog VisitorCheckInDialog;
	private AlertDialog VisitorCheckOutDialog;
	private AlertDialog MessagePromptDialog;
	/**
	 * Captured from imgLicencePhoto when the check-in button is pressed, and uploaded only after
	 * the check-in call succeeds.
	 */
	private Bitmap bmpIdentity;
	
    /**
     * Reassigned each time the check-in dialog opens. onActivityResult draws the picked photo into
     * it, so the photo flow depends on that dialog having been shown.
     */
    ImageView imgLicencePhoto;

	public ScanQRcodeFragment() {
		// Empty constructor required for fragment subclasses
	}
	
	/**
	 * Reads session credentials, locks portrait orientation and opens the camera here, so mCamera
	 * exists before onCreateView builds the preview around it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonSendPush = new SendPushNotification();
		session = new SessionManager(getActivity().getApplicationContext());
		// checkLogin runs before the user details are read, so the token and ids come from the
		// logged-in session.
		session.checkLogin();
		HashMap<String, String> user = session.getUserDetails();
		token = user.get("token");
		userid = user.get("userid");
		condo_id = user.get("condoid");
		
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		autoFocusHandler = new Handler();
		// Can be null when Camera.open fails; no check is made before the preview is built.
		mCamera = getCameraInstance();
		scanner = new ImageScanner();
		// ZBar density 3 on both axes makes the scanner sample every third column and row of each
		// frame.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
	}
	
	/**
	 * Hides the action bar for a full-screen preview; the back button shows it again on the pop
	 * path.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_scan_qrcode, container, false);
		((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        // The preview gets both callbacks, so decoding and the autofocus loop are wired in through
        // it.
        mPreview = new CameraPreview(getActivity(), mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout)rootView.findViewById(R.id.cameraPreview);
        preview.addView(mPreview);
        
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        imgNavigateBack.setOnClickListener(new View.OnClickListener()
        {
             public void onClick(View arg0)
              {
             // With an empty back stack there is nothing to pop, so the container is replaced with
             // SecurityHomeFragment. Otherwise the previous screen is popped and the action bar
             // hidden above is shown again.
             int stackHeight = getActivity().getSupportFragmentManager().getBackStackEntryCount();
             if (stackHeight == 0)
             {
            	 Fragment fragment = new SecurityHomeFragment();
            	 FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            	 fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
             }
             else {
             	getActivity().getSupportFragmentManager().popBackStack();
             	((AppCompatActivity)getActivity()).getSupportActionBar().show();
             }
              }
        }); 
        return rootView;
	}
	
	/**
	 * Releases the camera whenever the fragment pauses, so the device camera is free while this
	 * screen is not in front.
	 */
	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}
	
	/**
	 * Returns null instead of throwing when Camera.open fails, for example when another app holds
	 * the camera; Camera.open() opens the first back-facing camera.
	 */
	public static Camera getCameraInstance(){
        Camera c = null;
        try {
        	c = Camera.open();
        } catch (Exception e){
        }
        return c; 
    }

	/**
	 * Order matters: previewing is cleared first so a pending doAutoFocus skips, and the callback
	 * is removed before release so no frame reaches a released camera. The null check makes repeat
	 * calls do nothing.
	 */
	private void releaseCamera() {
	    if (mCamera != null) {
	        previewing = false;
	        mCamera.setPreviewCallback(null);
	        mCamera.release();
	        mCamera = null;
	    }
	}
	
	/**
	 * Posted by autoFocusCB one second after each focus pass. It triggers the next autoFocus,
	 * which forms a loop that ends once previewing is false.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	/**
	 * Called for every preview frame until a code is found. Only the first width×height bytes of
	 * the buffer, the luminance plane, are used as an 8-bit grayscale image.
	 */
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// scanImage returns the number of symbols found; 0 leaves the preview running so the
			// next frame is tried.
			int result = scanner.scanImage(barcode);
						
			if (result != 0) {
				// The preview is stopped and the callback removed before the lookup starts, so no
				// second decode fires while the first is being handled. previewing=false also ends
				// the autofocus loop.
				previewing = false;
				mCamera.setPreviewCallback(null);
	            mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
	            // When a frame holds several symbols, only the last one's text is kept in
	            // trackingNo.
	            for (Symbol sym : syms) {
	            	trackingNo = sym.getData();
	            }
	            
	            //getting current date & time
	            Calendar c = Calendar.getInstance();
				// 24-hour pattern; for example 5:07:09 PM is formatted as 17:07:09 after the date
				// part.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String formattedDate = df.format(c.getTime());
				checkin = formattedDate;
				
				// Tells resetCamera that there is a stopped preview to restart once the user
				// leaves the dialog.
				barcodeScanned = true;
				int iterator = R.raw.a_beep;
				NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				Uri uri = Uri.parse("android.resource://"+getActivity().getPackageName()+"/"+iterator);
				NotificationCompat.Builder builder=new NotificationCompat.Builder(getActivity().getApplicationContext()).setSound(uri);
				notificationManager.notify(0, builder.build());
				
				// A leading R or r marks a resident code. For "R1024", substring(1) gives "1024",
				// which is sent as iCompanyUserId. Any other text goes unchanged to the getVisitor
				// lookup as the tracking number.
				if (trackingNo.substring(0,1).equalsIgnoreCase("R")) {
					trackingNo = trackingNo.substring(1,trackingNo.length());
					Log.d("Tester", ""+trackingNo);
					new GetResident(mActionGetResident, token, trackingNo).execute();
				} else {
					new UserTask("getVisitor", token, condo_id, trackingNo).execute();
				}
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		// Fires after every focus attempt, whether or not it succeeded, so the camera refocuses
		// about once per second.
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
	
	/**
	 * Builds the check-in dialog from the fields UserTask filled, so it must only run after that
	 * task succeeds. Back and cancel resume scanning, while Edit and View leave this screen.
	 */
	public void showVisitorCheckInDialog() {
		LayoutInflater li = LayoutInflater.from(getActivity());
		View promptsView = li.inflate(R.layout.dialog_visitor_check_in_normal, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		 
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(true);
		 
		Button btnBack = (Button) promptsView.findViewById(R.id.btn_back);
		Button btnEdit = (Button) promptsView.findViewById(R.id.btn_edit);
		Button btnCheckIn = (Button) promptsView.findViewById(R.id.btn_check_in);
		Button btnView = (Button) promptsView.findViewById(R.id.btn_view_detail);
		final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
		ImageView imgPhoto = (ImageView) promptsView.findViewById(R.id.img_photo);
		TextView tvName = (TextView)promptsView.findViewById(R.id.tv_name);
		TextView tvIdLicense = (TextView)promptsView.findViewById(R.id.tv_id_license);
		TextView tvVehicleNo = (TextView)promptsView.findViewById(R.id.tv_vehicle_no);
		TextView tvCheckInType = (TextView)promptsView.findViewById(R.id.tv_checkin_type);
		TextView tvResidentName = (TextView)promptsView.findViewById(R.id.tv_resident_name);
		TextView tvUnitNo = (TextView)promptsView.findViewById(R.id.tv_unit_no);
		
		ImageView imgSetIdLicense = (ImageView) promptsView.findViewById(R.id.img_set_ld_license);
        // Stored in a field so onActivityResult can later place a newly taken or chosen photo in
        // this dialog.
        imgLicencePhoto = (ImageView) promptsView.findViewById(R.id.img_id_license);
		
        // A value that is the text "null" or blank is treated as no photo. The layout then shows a
        // default image picked by gender, and any value other than F falls back to the male image.
        if (!visitor_photo.equals("null") && !visitor_photo.trim().equals("") && visitor_photo != null) {
        	new DownloadImageTask(imgPhoto).execute(visitor_photo);
        } else {
        	if(visitor_gender.equalsIgnoreCase("M")) {
        		imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
        	} else if(visitor_gender.equalsIgnoreCase("F")) {
        		imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
        	} else {
        		imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
        	}
        }
        
        // The identity photo loads only when present; otherwise the layout's own image stays until
        // the user picks one.
        if (!visitor_id_photo.equals("null") && !visitor_id_photo.trim().equals("") && visitor_id_photo != null) {
        	new DownloadImageTask(imgLicencePhoto).execute(visitor_id_photo);
        }
		
		tvName.setText(visitor_name);
		tvIdLicense.setText(visitor_id_license);
		tvVehicleNo.setText(visitor_vehicle_no);
		
		// Group visits show their head count. CheckinType "GROUP" with TotalVisitor "3" displays
		// "GROUP(3)", and any other type is shown as is.
		final String checkin_type;
		if (visitor_checkin_type.equalsIgnoreCase("GROUP")) {
			checkin_type = visitor_checkin_type+"("+visitor_num_visitor+")";
		} else {
			checkin_type = visitor_checkin_type;
		}
		
		tvCheckInType.setText(checkin_type);
		tvResidentName.setText(owner_name);
		tvUnitNo.setText(unit_no);
		 
		VisitorCheckInDialog = alertDialogBuilder.create();
		
		// ColorDrawable(0) is fully transparent, so only the inflated layout's own background
		// shows around the content.
		VisitorCheckInDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		VisitorCheckInDialog.show();
		
		// This dialog is cancelable, so back or an outside tap also dismisses it and restarts
		// scanning.
		VisitorCheckInDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            	VisitorCheckInDialog.dismiss();
        		resetCamera();
            }
        });
		
		// Opens the camera-or-gallery picker; the chosen image comes back through onActivityResult
		// into imgLicencePhoto.
		imgSetIdLicense.setOnClickListener(new View.OnClickListener()
        {
             public void onClick(View arg0)
              {
                selectImage("IdLicense");
              }
        }); 
		
		btnCheckIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	// The typed pass number replaces the ReferenceNo loaded by UserTask and is sent as
            	// sReference.
            	visitor_pass_no = userInput.getText().toString();
            	
            	// The request is made only when a network is available and the host answers the
            	// ping; each failure shows its own alert and leaves the dialog open.
            	if (CommonUtilities.isConnectionAvailable(getActivity())) {
					if (CommonUtilities.pingHost()) {
						if (NEWPHOTO) {
			        		// Seconds since the epoch: 1234567 ms becomes "1234".
			        		Long tsLong = System.currentTimeMillis()/1000;
			            	timestamp = tsLong.toString();	
			            	
			            	// The photo name is the padded visitor id, then the seconds timestamp,
			            	// then ".jpg". The same name is sent in the check-in call and later
			            	// used as the upload's file name.
			            	p_visitorid = CommonUtilities.pad_with_zeroes(visitorId, 10);
			            	visitor_id_photo = p_visitorid+timestamp+".jpg";
			            	
			            	// Taken from the ImageView at click time; the cast holds because
			            	// onActivityResult sets the view through setImageBitmap.
			            	bmpIdentity = ((BitmapDrawable)imgLicencePhoto.getDrawable()).getBitmap();
			    	    	
			    	    	new CheckInVisitor("checkinVisitor", token, visitorId, visitor_id_photo, visitor_token, visitor_pass_no).execute();
			        	} else {
			        		// Without a new photo, the identity photo parameter is sent as null.
			        		new CheckInVisitor("checkinVisitor", token, visitorId, null, visitor_token, visitor_pass_no).execute();
			        	}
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
        });
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VisitorCheckInDialog.dismiss();
				resetCamera();
            }
        });
		
		// Opens the edit screen with every loaded visitor field. CHECKIN_TYPE carries the display
		// form, e.g. "GROUP(3)", not the raw type.
		btnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VisitorCheckInDialog.dismiss();
				try {
	        		Fragment fragment = new EditVisitor1Fragment();
	    			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
	    			Bundle bundle = new Bundle();
	    			bundle.putString("VISITOR_ID", visitorId);
	    			bundle.putString("VISITOR_NAME", visitor_name);
	    			bundle.putString("VISITOR_GENDER", visitor_gender);
	    			bundle.putString("VISITOR_NATIONALITY", visitor_nationality);
	    			bundle.putString("VISITOR_MOBILE", visitor_mobile);
	    			bundle.putString("VISITOR_PHOTO", visitor_photo);
	    			bundle.putString("VISITOR_ID_LICENSE", visitor_id_license);
	    			bundle.putString("VISITOR_PASSPORT", visitor_passport);
	    			bundle.putString("VISITOR_IDENTITY_PHOTO", visitor_id_photo);
	    			bundle.putString("VISITOR_PASS_NO", visitor_pass_no);
	    			bundle.putString("VISITOR_TOKEN", visitor_token);
	    			bundle.putString("VISIT_PURPOSE", visit_purpose);
	    			bundle.putString("CHECKIN_TYPE", checkin_type);
	    			bundle.putString("NO_OF_VISITOR", visitor_num_visitor);
	    			bundle.putString("WITHVEHICLE", with_vehicle);
	    			bundle.putString("VEHICLE_TYPE", visitor_vehicle_type);
	    			bundle.putString("VEHICLE_NO", visitor_vehicle_no);
	    			fragment.setArguments(bundle);
	    			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
	    			// Empties the back stack after the replace, so back from the next screen does
	    			// not return to this scanner.
	    			clearBackStack();
	        	} catch(Exception ex) {
	        		Log.e(TAG, "Error :"+ex.getMessage());
	        	}
            }
        });
		
		btnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VisitorCheckInDialog.dismiss();
				try {
	        		Fragment fragment = new VisitorProfileFragment();
	    			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
	    			Bundle bundle = new Bundle();
	    			bundle.putString("ID", visitorId);
	    			// The caller tag tells VisitorProfileFragment it was opened from this scanner.
	    			bundle.putString("caller", "ScanQRcode");
	    			fragment.setArguments(bundle);
	    			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
	    			clearBackStack();
	        	} catch(Exception ex) {
	        		Log.e(TAG, "Error :"+ex.getMessage());
	        	}
            }
        });
	}
	
	/**
	 * Shown when a status-P invite is scanned. It displays the host and unit, and its only button
	 * sends the visitor to the edit screen with the same bundle the check-in dialog's Edit button
	 * builds.
	 */
	public void showVisitorCheckInPendingDialog() {
		View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_visitor_check_in_invite_pending, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		 
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(true);
		 
		Button btnOk = (Button) promptsView.findViewById(R.id.btn_ok);
		TextView tvResidentName = (TextView)promptsView.findViewById(R.id.tv_resident_name);
		TextView tvUnitNo = (TextView)promptsView.findViewById(R.id.tv_unit_no);
		
		final String checkin_type;
		if (visitor_checkin_type.equalsIgnoreCase("GROUP")) {
			checkin_type = visitor_checkin_type+"("+visitor_num_visitor+")";
		} else {
			checkin_type = visitor_checkin_type;
		}
		
		tvResidentName.setText(owner_name);
		tvUnitNo.setText(unit_no);
		 
		// Reuses the VisitorCheckInDialog field, so cancel and OK act on whichever dialog was
		// created last.
		VisitorCheckInDialog = alertDialogBuilder.create();
		
		VisitorCheckInDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		VisitorCheckInDialog.show();
		
		VisitorCheckInDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            	VisitorCheckInDialog.dismiss();
        		resetCamera();
            }
        });
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VisitorCheckInDialog.dismiss();
				try {
	        		Fragment fragment = new EditVisitor1Fragment();
	    			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
	    			Bundle bundle = new Bundle();
	    			bundle.putString("VISITOR_ID", visitorId);
	    			bundle.putString("VISITOR_NAME", visitor_name);
	    			bundle.putString("VISITOR_GENDER", visitor_gender);
	    			bundle.putString("VISITOR_NATIONALITY", visitor_nationality);
	    			bundle.putString("VISITOR_MOBILE", visitor_mobile);
	    			bundle.putString("VISITOR_PHOTO", visitor_photo);
	    			bundle.putString("VISITOR_ID_LICENSE", visitor_id_license);
	    			bundle.putString("VISITOR_PASSPORT", visitor_passport);
	    			bundle.putString("VISITOR_IDENTITY_PHOTO", visitor_id_photo);
	    			bundle.putString("VISITOR_PASS_NO", visitor_pass_no);
	    			bundle.putString("VISITOR_TOKEN", visitor_token);
	    			bundle.putString("VISIT_PURPOSE", visit_purpose);
	    			bundle.putString("CHECKIN_TYPE", checkin_type);
	    			bundle.putString("NO_OF_VISITOR", visitor_num_visitor);
	    			bundle.putString("WITHVEHICLE", with_vehicle);
	    			bundle.putString("VEHICLE_TYPE", visitor_vehicle_type);
	    			bundle.putString("VEHICLE_NO", visitor_vehicle_no);
	    			fragment.setArguments(bundle);
	    			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
	    			clearBackStack();
	        	} catch(Exception ex) {
	        		Log.e(TAG, "Error :"+ex.getMessage());
	        	}
            }
        });
	}
	
	
	/**
	 * Not cancelable, so only Back (which resumes scanning) or Check-out closes it.
	 */
	public void showVisitorCheckOutDialog() {
		LayoutInflater li = LayoutInflater.from(getActivity());
		View promptsView = li.inflate(R.layout.dialog_visitor_check_out, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		 
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(false);
		 
		Button btnBack = (Button) promptsView.findViewById(R.id.btn_back);
		Button btnCheckOut = (Button) promptsView.findViewById(R.id.btn_check_out);
		ImageView imgPhoto = (ImageView) promptsView.findViewById(R.id.img_photo);
		TextView tvName = (TextView)promptsView.findViewById(R.id.tv_name);
		TextView tvIdLicense = (TextView)promptsView.findViewById(R.id.tv_id_license);
		TextView tvVehicleNo = (TextView)promptsView.findViewById(R.id.tv_vehicle_no);
		TextView tvCheckInType = (TextView)promptsView.findViewById(R.id.tv_checkin_type);
		TextView tvPassNo = (TextView)promptsView.findViewById(R.id.tv_pass_no);
		TextView tvResidentName = (TextView)promptsView.findViewById(R.id.tv_resident_name);
		TextView tvUnitNo = (TextView)promptsView.findViewById(R.id.tv_unit_no);
		
        if (!visitor_photo.equals("null") && !visitor_photo.trim().equals("") && visitor_photo != null) {
        	new DownloadImageTask(imgPhoto).execute(visitor_photo);
        } else {
        	if(visitor_gender.equalsIgnoreCase("M")) {
        		imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
        	} else if(visitor_gender.equalsIgnoreCase("F")) {
        		imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
        	} else {
        		imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
        	}
        }
		
		tvName.setText(visitor_name);
		tvIdLicense.setText(visitor_id_license);
		tvVehicleNo.setText(visitor_vehicle_no);
		
		String checkin_type;
		if (visitor_checkin_type.equalsIgnoreCase("GROUP")) {
			checkin_type = visitor_checkin_type+"("+visitor_num_visitor+")";
		} else {
			checkin_type = visitor_checkin_type;
		}
		
		tvCheckInType.setText(checkin_type);
		// Shows the reference number loaded by UserTask, since the pass was issued at check-in.
		tvPassNo.setText(visitor_pass_no);
		tvResidentName.setText(owner_name);
		tvUnitNo.setText(unit_no);
		
		VisitorCheckOutDialog = alertDialogBuilder.create();
		
		VisitorCheckOutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		VisitorCheckOutDialog.show();
		
		btnCheckOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	if (CommonUtilities.isConnectionAvailable(getActivity())) {
            		if (CommonUtilities.pingHost()) {
	            		// Check-out sends status "O" with a null remark and reference and userid
	            		// as the acting user. The dialog closes only once the task has started, so
	            		// on a connection failure it stays open for a retry.
	            		new updtVisitorStatus(mActionUpdtVisitorStatus, token, visitorId, userid, "O", null, null, visitor_token).execute();
	            		CommonUtilities.stoprunning = false;
	            		VisitorCheckOutDialog.dismiss();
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
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VisitorCheckOutDialog.dismiss();
				resetCamera();
            }
        });
	}
	
	/**
	 * Shows the resident looked up by GetResident. Both the In and Out buttons only close the
	 * dialog and resume scanning; neither makes a request.
	 */
	private void ResidentProfileDialog(){
		
		View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_resident_profile, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		 
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(false);
		 
		Button btnIn = (Button) promptsView.findViewById(R.id.btn_in);
		Button btnOut = (Button) promptsView.findViewById(R.id.btn_out);
		TextView tvName = (TextView)promptsView.findViewById(R.id.tv_name);
		TextView tvUnit = (TextView)promptsView.findViewById(R.id.tv_unit_no);
		ImageView imgPhoto = (ImageView) promptsView.findViewById(R.id.img_photo);
		
		tvName.setText(resident_name);
		tvUnit.setText(resident_unit_no);
		
        // Same photo rule as the visitor dialogs, but with the resident default images.
        if (!resident_photo.equals("null") && !resident_photo.trim().equals("") && resident_photo != null) {
        	new DownloadImageTask(imgPhoto).execute(resident_photo);
        } else {
        	if(resident_gender.equalsIgnoreCase("M")) {
        		imgPhoto.setImageResource(R.drawable.default_photo_male_user);
        	} else if(resident_gender.equalsIgnoreCase("F")) {
        		imgPhoto.setImageResource(R.drawable.default_photo_female_user);
        	} else {
        		imgPhoto.setImageResource(R.drawable.default_photo_male_user);
        	}
        }
        
        ResidentInOutDialog = alertDialogBuilder.create();
		
		ResidentInOutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		ResidentInOutDialog.show();
		
		btnIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ResidentInOutDialog.dismiss();
				resetCamera();
            }
        });
		
		btnOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ResidentInOutDialog.dismiss();
				resetCamera();
            }
        });
	}
	
	/**
	 * Runs only after a decode. The preview callback is registered again because previewCb removed
	 * it, and previewing is set before autoFocus so the autofocus loop keeps running.
	 */
	public void resetCamera() {
		if (barcodeScanned) {
    	      barcodeScanned = false;
    	      mCamera.setPreviewCallback(previewCb);
    	      mCamera.startPreview();
    	      previewing = true;
    	      mCamera.autoFocus(autoFocusCB);
    	}
	}
	
	/**
	 * Generic error prompt with the error icon; OK closes it and resumes scanning.
	 */
	public void showDialog2(String msg){
		View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		 
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(false);
		 
		ImageView imgPhoto = (ImageView) promptsView.findViewById(R.id.img_photo);
		Button btnOk = (Button) promptsView.findViewById(R.id.btn_ok);
		TextView tvMessage = (TextView)promptsView.findViewById(R.id.tv_msg);
		
		imgPhoto.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icn_error));
		 
		MessagePromptDialog = alertDialogBuilder.create();
		
		MessagePromptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		MessagePromptDialog.show();
		
		tvMessage.setText(msg);
        
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MessagePromptDialog.dismiss();
				resetCamera();
            }
        });
	}
	
	/**
	 * Pops up to and including the first entry, which empties the whole stack; with no entries
	 * nothing happens.
	 */
	private void clearBackStack() {
        //Here we are clearing back stack fragment entries
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if(manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
	
	//PRIVATE FUNCTION FOR PHOTO
	private void selectImage(final String formType) {
        // Options are told apart by comparing the tapped label with the same string resources.
        // Request code 1 is the camera, which writes to temp.jpg on external storage, and 2 is the
        // gallery picker; onActivityResult branches on these codes. Items are attached only for
        // the "IdLicense" form type.
        final CharSequence[] options = { getResources().getString(R.string.txt_take_photo),  getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        
        if(formType.equalsIgnoreCase("IdLicense")) {
        	builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {               	
                    if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                        startActivityForResult(intent, 1);
                    } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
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
     * Handles only RESULT_OK, so a cancelled camera or gallery pick leaves the current image and
     * NEWPHOTO unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentActivity activity = getActivity();
        if (resultCode == activity.RESULT_OK) {
            if (requestCode == 1) {
                // The camera wrote its full image to temp.jpg in the external storage root; this
                // loop finds that file in the directory listing.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    Bitmap bitmap;
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // The full image is decoded and then scaled to the imgview_img_width ×
                    // imgview_img_height dimensions before it is shown.
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);

                    //resize
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                    imgLicencePhoto.setImageBitmap(bitmap);

                    String path = Environment.getExternalStorageDirectory()+ File.separator + "i-Neighbour"+ File.separator + "default";
                    // temp.jpg is deleted once the bitmap is in memory. A JPEG copy at quality 85
                    // is then written under i-Neighbour/default with a millisecond name; any
                    // failure here is only logged.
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
                    e.printStackTrace();
                }

            } else if (requestCode == 2) {
                // The gallery path is resolved by a helper, then decoded and scaled to the same
                // size as a camera photo. No copy is saved to disk.
                Uri selectedImage = data.getData();

                String picturePath = CommonUtilities.galleryImagePath(activity, selectedImage);
                Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));

                //resize
                thumbnail = Bitmap.createScaledBitmap(thumbnail,(int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                Log.w(TAG, "" + picturePath);
                imgLicencePhoto.setImageBitmap(thumbnail);
            }

            // Set for either request code, so the next check-in press names and uploads whatever
            // imgLicencePhoto now shows.
            NEWPHOTO = true;
        }
    }

    /**
     * Uploads the identity photo after a successful check-in. The bitmap is compressed to JPEG at
     * quality 50 and posted as multipart part "visitorIdLicense" to HOST/upload_file.php. The file
     * name is read from visitor_id_photo when the task runs. Only the response status line is
     * logged, and a null bitmap skips the whole upload.
     */
    private class UploadTaskIdentification extends AsyncTask<Bitmap, Void, Void> {

        protected Void doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = null;
            ByteArrayOutputStream bos = null;
            if (bitmaps[0] != null) {
                bitmap = bitmaps[0];
                bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

                InputStream in = new ByteArrayInputStream(bos.toByteArray());

                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(CommonUtilities.HOST+"/upload_file.php");

                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("visitorIdLicense", visitor_id_photo, in);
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

                if (response != null) Log.i(TAG, "response " + response.getStatusLine().toString());
                // The client's connection manager is shut down after each upload, since a new
                // client is built per run.
                httpclient.getConnectionManager().shutdown();

                if (in!=null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

    }
	
	/**
	 * Sends checkinVisitor with the visitor id, the identity photo name (or null), the visitor
	 * token and the typed pass number as sReference. The progress dialog spans the call.
	 */
	private class CheckInVisitor extends AsyncTask<Void, Void, Void> {
    	WebService ws = new WebService();
		private final String sAction;
		private final String mToken;
		private final String mVisitorId;
		private final String mIdentityPhoto;
		private final String mVisitorToken;
		private final String mReference;
       
        CheckInVisitor(String mAction, String token, String visitorid, String identity_photo, String visitor_token, String reference) {
        	sAction = mAction;
    		mToken = token;
    		mVisitorId = visitorid;
    		mIdentityPhoto = identity_photo;
    		mVisitorToken = visitor_token;
    		mReference = reference;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
        	parameters.put("sAction", sAction);
        	parameters.put("sToken", mToken);
        	parameters.put("iVisitorId", mVisitorId);
        	parameters.put("sIdentityPhoto", mIdentityPhoto);
        	parameters.put("sVisitorToken", mVisitorToken);
        	parameters.put("sReference", mReference);
        	
        	result = ws.invokeWS(parameters);
            // parseBoolean is true only for the text "true" in any case, so a missing-as-"null" or
            // other value counts as failure.
            status = Boolean.parseBoolean(result.get("success").toString());          
            Log.d("RESPONSE",String.valueOf(result));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
            // A prompt is shown only on success. The photo upload starts first, and the prompt's
            // OK closes both the prompt and the check-in dialog before resuming scanning.
            if (status){            	
            	if (NEWPHOTO) {
					try {
						new UploadTaskIdentification().execute(bmpIdentity);
					} catch (Exception e) {
						Log.e(TAG, "Fail to save photo. Error:"+e.getMessage());
					}
            	}
            	
            	dialogMsg = getResources().getString(R.string.txt_visitor_checked_in);
    	    	// The resource text carries a [visitor_name] placeholder that is filled with the
    	    	// loaded visitor name.
    	    	dialogMsg = dialogMsg.replace("[visitor_name]", visitor_name);
            	
            	View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        		 
        		alertDialogBuilder.setView(promptsView);
        		alertDialogBuilder.setCancelable(false);
        		 
        		Button btnOk = (Button) promptsView.findViewById(R.id.btn_ok);
        		TextView tvMessage = (TextView)promptsView.findViewById(R.id.tv_msg);
        		 
        		MessagePromptDialog = alertDialogBuilder.create();
        		
        		MessagePromptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        		MessagePromptDialog.show();
        		
        		tvMessage.setText(dialogMsg);
                
        		btnOk.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				MessagePromptDialog.dismiss();
        				VisitorCheckInDialog.dismiss();
        				resetCamera();
                    }
                });
            }
        }
    }
	
	/**
	 * Fetches the push device tokens of user mCompanyUserId in company mCompanyId, then sends one
	 * push per token using push_title and push_message as set by updtVisitorStatus.
	 */
	private class getDeviceToken extends AsyncTask< Void, Void, Void > {
    	WebService ws = new WebService();
		private final String sAction;
		private final String mCompanyId;
		private final String mCompanyUserId;
       
        getDeviceToken(String mAction, String companyid, String companyuserid) {
        	sAction = mAction;
    		mCompanyId = companyid;
    		mCompanyUserId = companyuserid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
        	parameters_get_token.put("sAction", sAction);
        	parameters_get_token.put("iCompanyId", mCompanyId);
        	parameters_get_token.put("iCompanyUserId", mCompanyUserId);
        	
        	result_get_token = ws.invokeWS(parameters_get_token);
        	// A false status leaves deviceTokenList and data_get_token as they were from any
        	// earlier lookup.
        	status_get_token = Boolean.parseBoolean(result_get_token.get("success").toString());          
            Log.d("RESPONSE",String.valueOf(result_get_token));
            
            if (status_get_token){
                try {
                	data_get_token = new JSONArray(result_get_token.get("data").toString());
                	// drop tokens of an earlier lookup so indexes match this result
                	deviceTokenList.clear();
                
                    // Each entry must have both DeviceToken and DeviceType; a missing key throws
                    // JSONException and stops the loop, keeping the entries already added.
                    for(int i = 0; i < data_get_token.length(); i++){
	            		JSONObject c = data_get_token.getJSONObject(i);
	                                     
	                    // Storing each json item in variable
	                    String deviceToken = c.getString("DeviceToken");
	                    String deviceType = c.getString("DeviceType");
	                    
	                    HashMap<String, String> devicetokens = new HashMap<String, String>();
	                    devicetokens.put("DeviceToken", deviceToken);
	                    devicetokens.put("DeviceType", deviceType);
	                    deviceTokenList.add(devicetokens);	
	            		
	            		Log.d(TAG,"HERE IS THE DEVICE TOKEN:" +deviceTokenList);            
	                }
	            } 
	            catch (JSONException e) {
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
            
            // Dismisses the progress dialog that updtVisitorStatus's own onPostExecute had already
            // dismissed; this task never shows one itself.
            CommonUtilities.dismissProgress();
            
            // Each push is sent in its own try, so one failing token does not stop the rest. The
            // type "NOTIFICATION", userid and the current visitorId go with each push.
            for (int i = 0; i < data_get_token.length(); i++){
            	try{
            		String deviceToken = deviceTokenList.get(i).get("DeviceToken");
                    String deviceType = deviceTokenList.get(i).get("DeviceType");
                    
            		commonSendPush.sendPushNotification(deviceToken, deviceType, push_title, push_message, "NOTIFICATION", userid, visitorId);
            	} catch(Exception ex) {
            		Log.e(TAG, "ERROR :"+ex.getMessage());
            	}
            }
        }
    }
	
	/**
	 * Looks up the resident whose id came after the R prefix and reads only the first record of
	 * the returned data array. On success the profile dialog opens; otherwise scanning resumes
	 * with no message.
	 */
	private class GetResident extends AsyncTask<Void, Void, Void> {
    	WebService ws = new WebService();
		private final String sAction;
		private final String mToken;
		private final String mUserId;
       
        GetResident(String mAction, String token, String userid) {
        	sAction = mAction;
    		mToken = token;
    		mUserId = userid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
        	parameters.put("sAction", sAction);
        	parameters.put("sToken", mToken);
        	parameters.put("iCompanyUserId", mUserId);
        	
        	result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());          
            Log.d("RESPONSE",String.valueOf(result));
            
            if (status){
                try {
                    // A record missing any of Name, UnitNo, Sex or Photo throws here; the fields
                    // read before it keep their new values, and the rest keep the previous
                    // resident's.
                    data = new JSONArray(result.get("data").toString());
                
                    JSONObject c = data.getJSONObject(0);
                     
                     // Storing each json item in variable
                    resident_name = c.getString("Name");
                    resident_unit_no = c.getString("UnitNo");
                    resident_gender = c.getString("Sex");
                    resident_photo = c.getString("Photo");
                    
                } 
                catch (JSONException e) {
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
            
            if (status) {
            	ResidentProfileDialog();
            } else {            	
            	resetCamera();
            }
        }
    }
	
    /**
     * Sends a status change for a visitor. On success it picks the message, push text and email
     * template for "I" or "O", starts the host's device-token lookup and sends the email. In every
     * case it finishes with a prompt whose OK resumes scanning.
     */
    private class updtVisitorStatus extends AsyncTask< Void, Void, Void > {
    	WebService ws = new WebService();
		private final String sAction;
		private final String mToken;
		private final String mVisitorId;
		private final String mCompanyUserId;
		private final String mStatus;
		private final String mRemark;
		private final String mReference;
		private final String mVisitorToken;
       
        updtVisitorStatus(String mAction, String token, String visitorid, String userid, String status, String remark, String reference, String visitor_token) {
        	sAction = mAction;
    		mToken = token;
    		mVisitorId = visitorid;
    		mCompanyUserId = userid;
    		mStatus = status;
    		mRemark = remark;
    		mReference = reference;
    		mVisitorToken = visitor_token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
        	// remark and reference may be null, as on check-out.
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
            Log.d("RESPONSE",String.valueOf(result));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
            if (status){            	
            	SendEmailWebservices sendemail = new SendEmailWebservices();
            	// A success with any status other than "I" or "O" leaves dialogMsg holding its
            	// previous text.
            	if (mStatus.equals("I")) {
	            	dialogMsg = getResources().getString(R.string.txt_visitor_checked_in);
	    	    	dialogMsg = dialogMsg.replace("[visitor_name]", visitor_name);
	    	    	
	    	    	push_title = "Visitor Checked-In";
            		push_message = "Your visitor, "+visitor_name+" has just checked-in. Cordially welcome your visitor.";
	    	    	
	            	// push_title and push_message must be set before this lookup starts, because
	            	// getDeviceToken reads them when it finishes.
	            	new getDeviceToken(mActionGetDeviceToken, condo_id, host_id).execute();
	            	tempEmailTemplate = EMAIL_TEMPLATE_CHECK_IN;
	            	
	            	// The email goes out right away, in parallel with the token lookup, using the
	            	// host and neighbourhood loaded by UserTask.
	            	sendemail.sendEmailCheckInOut(tempEmailTemplate, host_email, host_name, visitor_name, neighbourhood_name);            	
            	} else if (mStatus.equals("O")) {
            		dialogMsg = getResources().getString(R.string.txt_visitor_checked_out);
            		dialogMsg = dialogMsg.replace("[visitor_name]", visitor_name);
            		
            		push_title = "Visitor Checked-Out";
            		push_message = "Your visitor, "+visitor_name+"  has just checked-out.";
            		
            		new getDeviceToken(mActionGetDeviceToken, condo_id, host_id).execute();
            		tempEmailTemplate = EMAIL_TEMPLATE_CHECK_OUT;
            		
            		sendemail.sendEmailCheckInOut(tempEmailTemplate, host_email, host_name, visitor_name, neighbourhood_name);            		
            	}
            } else {
            	// Failure shows this fixed text in the same prompt layout used for success.
            	dialogMsg = "Please try again.";
            }
        	
    		View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    		 
    		alertDialogBuilder.setView(promptsView);
    		alertDialogBuilder.setCancelable(false);
    		 
    		Button btnOk = (Button) promptsView.findViewById(R.id.btn_ok);
    		TextView tvMessage = (TextView)promptsView.findViewById(R.id.tv_msg);
    		 
    		MessagePromptDialog = alertDialogBuilder.create();
    		
    		MessagePromptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    		MessagePromptDialog.show();
    		
    		tvMessage.setText(dialogMsg);
            
    		btnOk.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				MessagePromptDialog.dismiss();
    				resetCamera();
                }
            });
        }
    }
	
	/**
	 * Looks up the scanned tracking number within condo_id and copies the first record's fields
	 * into the visitor, host and neighbourhood fields. onPostExecute then chooses which dialog to
	 * show from the visitor status.
	 */
	private class UserTask extends AsyncTask<Void, Void, Void> {
    	WebService ws = new WebService();
		private final String sAction;
		private final String mToken;
		private final String mCompanyId;
		private final String mTrackingNo;
       
        UserTask(String mAction, String token, String companyid, String trackingno) {
        	sAction = mAction;
    		mToken = token;
    		mCompanyId = companyid;
    		mTrackingNo = trackingno;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
        	parameters.put("sAction", sAction);
        	parameters.put("sToken", mToken);
        	parameters.put("iCompanyId", mCompanyId);
        	parameters.put("sTrackingNo", mTrackingNo);
        	
        	result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());          
            Log.d("RESPONSE",String.valueOf(result));
            
            if (status){
                try {
                    data = new JSONArray(result.get("data").toString());
                
                    JSONObject c = data.getJSONObject(0);
                     
                     // Storing each json item in variable
                    form_type = c.getString("RegFormType"); 
				    visitorId = c.getString("VisitorId");
				    visitor_name = c.getString("VisitorName");
				    // OwnerName is read twice, once as the displayed owner and once as the host
				    // name for the email.
				    owner_name = c.getString("OwnerName");
				    visitor_gender = c.getString("Sex");
				    visitor_mobile = c.getString("ContactNo");
				    visitor_id_license = c.getString("IdentityNo");
				    visitor_passport = c.getString("PassportNo");
				    visitor_vehicle_type = c.getString("VehicleType");
				    visitor_vehicle_no = c.getString("VehicleNo");
				    visitor_checkin_type = c.getString("CheckinType");
				    visitor_num_visitor= c.getString("TotalVisitor");
				    visitor_pass_no = c.getString("ReferenceNo");
				    visitor_photo = c.getString("Photo");
				    visitor_id_photo = c.getString("IdentificationPhoto");
				    visitor_nationality = c.getString("Nationality");
				    with_vehicle = c.getString("WithVehicle");
				    visitor_status = c.getString("Status");
				    visit_type = c.getString("VisitType");
	                visit_purpose = c.getString("VisitPurpose");
	            	visit_date = c.getString("VisitDate");
	                depart_date = c.getString("DepartDate");
	                depart_time = c.getString("DepartTime");
				    visitor_token = c.getString("VisitorToken");
	                // UserId in the record is the host user, used later as iCompanyUserId for the
	                // device-token lookup.
	                host_id = c.getString("UserId");
	                host_name = c.getString("OwnerName");
	            	host_email = c.getString("OwnerEmail");
	                neighbourhood_name = c.getString("CompanyName");
	                unit_no = c.getString("UnitNo");
                    
                } 
                catch (JSONException e) {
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
            
            if (status) {  
            	// Status "A", or "P" on an INVITE form, goes through a visit-date check. Both
            	// dates are parsed from yyyy-MM-dd, so only the day counts: a visit dated today
            	// passes, yesterday's shows the expired message. A passing "P" opens the pending
            	// dialog and a passing "A" opens check-in.
            	if (visitor_status.equals("A") || (visitor_status.equals("P") && form_type.equalsIgnoreCase("INVITE"))) { 
            		 SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");
                     String todayDate = sdfc.format(Calendar.getInstance().getTime());
                     Date strTodayDate = null;
                     Date strCheckDate = null;
                     
                     try {
                    	 strTodayDate = sdfc.parse(todayDate);
                    	 strCheckDate = sdfc.parse(visit_date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
                     
                     if(strCheckDate.before(strTodayDate)) {
                    	 showDialog2(getResources().getString(R.string.txt_qrcode_expired));
                     } else if(visitor_status.equals("P")) {
                    	 showVisitorCheckInPendingDialog();
                     } else {
                    	 showVisitorCheckInDialog(); 
                     }                	
                } else if (visitor_status.equals("I")) {                	
                	// A visitor with status "I" can only be checked out.
                	showVisitorCheckOutDialog();
            	} else if (visitor_status.equals("T")) {
            		// Status "T" is reported with the expired-code message.
            		showDialog2(getResources().getString(R.string.txt_qrcode_expired));
            	} else if (visitor_status.equals("O")) {
            		// A visitor already at status "O" may check in again only when the visit type
            		// is MULTIPLE and the departure moment is still ahead; any other type gets the
            		// used-code message.
            		if(visit_type.equals("MULTIPLE")) {
            			//current date
	            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						String dateString = sdf.format(Calendar.getInstance().getTime());
						Date strDate = null;
						Date strCurrent = null;
						try {
							strCurrent = sdf.parse(dateString);
							strDate = sdf.parse(depart_date);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
	            		//current time
						depart_time = CommonUtilities.ChangeTimeFormat(depart_time);
	            		SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a");
	            		String timeString = sdf2.format(Calendar.getInstance().getTime());
	            		Date strCurrTime = null;
	            		Date strVisitTime = null;
						try {
							strCurrTime = sdf2.parse(timeString);
							strVisitTime = sdf2.parse(depart_time);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						// On the departure day the check-in is allowed only while the depart time
						// is later than now. With depart 6:00 PM, a scan at 5:30 PM opens check-in
						// and a scan at 6:15 PM shows the used-code message.
						if(strCurrent.equals(strDate)) {
							if(strVisitTime.after(strCurrTime)){
		                		showVisitorCheckInDialog();
		                	} else {
		                		showDialog2(getResources().getString(R.string.txt_qrcode_used));
		                	}
	            		} else if(strCurrent.before(strDate)) {
	            			// A departure date after today allows check-in whatever the time of
	            			// day.
	            			showVisitorCheckInDialog();
	            		} else {
	            			showDialog2(getResources().getString(R.string.txt_qrcode_used));
	            		}
            		} else {
            			showDialog2(getResources().getString(R.string.txt_qrcode_used));
            		}
            	} else {
            		// Any other status is treated as not yet approved.
            		showDialog2(getResources().getString(R.string.txt_visitor_wait_approval));
            	}
            } else {
            	// A failed lookup, including an unknown tracking number, is reported as an invalid
            	// code, and OK resumes scanning.
            	showDialog2(getResources().getString(R.string.txt_qrcode_invalid));
            }
        }
    }
}

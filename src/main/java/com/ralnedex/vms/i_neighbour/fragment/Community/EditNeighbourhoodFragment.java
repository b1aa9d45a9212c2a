/*
 * Lets a signed-in user edit a company's details, its management contact and its logo, then sends
 * the changes to the web service. The current values arrive as fragment arguments in onCreate,
 * fill the form in findByID, and are read back from the form when Save is pressed. Save first
 * starts UploadTask, which posts the logo bitmap under the name companyid+timestamp+".jpg". It
 * then checks the required fields and, if a connection is available, runs updtCompany with the
 * same logo name. The shared timestamp field links the two tasks. A successful update shows a
 * dialog whose OK button replaces this screen with NeighbourhoodInformationFragment.
 */
package com.ralnedex.vms.i_neighbour.fragment.Community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.bean.Country;
import com.ralnedex.vms.i_neighbour.fragment.NeighbourhoodInformationFragment;
import com.ralnedex.vms.i_neighbour.helper.DatabaseHandler;
import com.ralnedex.vms.i_neighbour.helper.MultipartEntity;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class EditNeighbourhoodFragment extends Fragment {

	/**
	 * Log tag used by onActivityResult and UploadTask.
	 */
	private static final String TAG = "NeighbourEditFragment";

	private EditText edtCompanyName, edtCompanyWebsite, edtCompanyTelephone, edtCompanyAddress, edtCompanyEmail, edtCompanyCity, edtCompanyPostcode, edtCompanyState;
	private EditText edtManagementName, edtManagementTelephone, edtManagementRegNo, edtManagementEmail, edtManagementAddress, edtManagementArea, edtManagementPostcode, edtManagementState;

	private ImageView imgLogo;
	private ImageView imgSetLogo;

	private ImageButton imgNavigateBack;
	private Button btnSave;
	private Spinner spinCompanyCountry, spinManagementCountry;
	/**
	 * Seconds since the epoch as a string, set on each Save click; UploadTask reads it in the
	 * background to name the uploaded file.
	 */
	private String timestamp;
	private String company_name;
	private String company_website;
	private String company_telephone;
	private String company_address;
	private String company_email;
	private String company_city;
	private String company_state;
	private String company_postcode;
	private String company_country;
	/**
	 * Starts as the logo URL passed in by the caller for DownloadImageTask, and is replaced by the
	 * uploaded file name when Save finds a bitmap.
	 */
	private String company_logo;
	private String management_name;
	private String management_telephone;
	private String management_reg_no;
	private String management_email;
	private String management_address;
	private String management_area;
	private String management_postcode;
	private String management_state;
	private String management_country;

	/**
	 * Filled by updtCompany.doInBackground with the web service reply and read only there.
	 */
	HashMap<String, Object> result;
	JSONArray data;
	/**
	 * Set in the background from the reply's "success" entry and read in onPostExecute on the UI
	 * thread.
	 */
	Boolean status;
	private SessionManager session;
	/**
	 * Sent as the sAction parameter of every update request.
	 */
	String mAction = "updtCompany";
	private String token = "", userid = "", companyid = "";
	/**
	 * One RequestParams shared by every updtCompany run; each run puts the same keys again, so a
	 * later run overwrites the earlier values.
	 */
	RequestParams parameters = new RequestParams();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Call Session Manager Class
		session = new SessionManager(getActivity().getApplicationContext());
		// checkLogin runs before the session details are read, so token, userid and companyid come
		// from the stored login.
		session.checkLogin();
		HashMap<String, String> user = session.getUserDetails();
		token = user.get("token");
		userid = user.get("userid");
		companyid = user.get("companyid");

		// The arguments Bundle must have been set by the caller; each getString below falls back
		// to the field's current value, which is still null on first creation, so a missing key
		// leaves that field null.
		Bundle bundle = this.getArguments();

		//Company Details
		company_name = bundle.getString("CompanyName", company_name);
		company_website = bundle.getString("CompanyWebsite", company_website);
		company_telephone = bundle.getString("CompanyTelephone", company_telephone);
		company_address = bundle.getString("CompanyAddress", company_address);
		company_email = bundle.getString("CompanyEmail",company_email);
		company_city = bundle.getString("CompanyCity",company_city);
		company_state = bundle.getString("CompanyState",company_state);
		company_postcode = bundle.getString("CompanyPostcode",company_postcode);
		company_country = bundle.getString("CompanyCountry",company_country);
		company_logo = bundle.getString("CompanyLogo", company_logo);

		//Management Details
		management_name = bundle.getString("ManagementName",management_name);
		management_email = bundle.getString("ManagementEmail",management_email);
		management_telephone = bundle.getString("ManagementTelephone",management_telephone);
		management_reg_no = bundle.getString("ManagementRegNo",management_reg_no);
		management_address = bundle.getString("ManagementAddress",management_address);
		management_area = bundle.getString("ManagementArea",management_area);
		management_postcode = bundle.getString("ManagementPostcode",management_postcode);
		management_state = bundle.getString("ManagementState",management_state);
		management_country = bundle.getString("ManagementCountry",management_country);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The action bar is hidden for this screen; the back button in setOnClick shows it again
		// before popping the back stack, and those two steps must stay paired.
		View mainView = inflater.inflate(R.layout.fragment_edit_neighbourhood, container, false);
		((AppCompatActivity) getActivity()).getSupportActionBar().hide();
		findByID(mainView);
		return mainView;
	}

	/**
	 * Binds the views, fills them from the fields loaded in onCreate, builds the two country
	 * spinners and attaches the click handlers. It must run after onCreate because every value it
	 * shows comes from there.
	 */
	public void findByID(View v){
		imgNavigateBack = (ImageButton)v.findViewById(R.id.img_navigate_back);

		edtCompanyName = (EditText)v.findViewById(R.id.edt_company_name);
		edtCompanyWebsite = (EditText)v.findViewById(R.id.edt_company_website);
		edtCompanyTelephone = (EditText)v.findViewById(R.id.edt_company_telephone);
		edtCompanyAddress = (EditText)v.findViewById(R.id.edt_company_address);
		edtCompanyEmail = (EditText)v.findViewById(R.id.edt_company_email);
		edtCompanyCity = (EditText)v.findViewById(R.id.edt_company_city);
		edtCompanyPostcode = (EditText)v.findViewById(R.id.edt_company_postcode);
		edtCompanyState = (EditText)v.findViewById(R.id.tv_company_state);
		spinCompanyCountry = (Spinner)v.findViewById(R.id.spin_company_country);
		imgLogo = (ImageView)v.findViewById(R.id.img_logo);
		imgSetLogo = (ImageView)v.findViewById(R.id.img_set_logo);
		btnSave =(Button)v.findViewById(R.id.btn_save);

		// The Save handler later takes its bitmap from imgLogo's drawable, so this downloaded
		// logo, or one picked through selectImage, is what UploadTask sends.
		new DownloadImageTask(imgLogo).execute(company_logo);

		edtManagementName = (EditText)v.findViewById(R.id.edt_management_name);
		edtManagementTelephone = (EditText)v.findViewById(R.id.edt_management_telephone);
		edtManagementRegNo = (EditText)v.findViewById(R.id.edt_management_reg_no);
		edtManagementEmail = (EditText)v.findViewById(R.id.edt_management_email);
		edtManagementAddress = (EditText)v.findViewById(R.id.edt_management_address);
		edtManagementArea = (EditText)v.findViewById(R.id.edt_management_area);
		edtManagementPostcode = (EditText)v.findViewById(R.id.edt_management_postcode);
		edtManagementState = (EditText)v.findViewById(R.id.edt_management_state);
		spinManagementCountry = (Spinner)v.findViewById(R.id.spin_management_country);


		edtCompanyName.setText(company_name);
		edtCompanyWebsite.setText(company_website);
		edtCompanyTelephone.setText(company_telephone);
		edtCompanyAddress.setText(company_address);
		edtCompanyEmail.setText(company_email);
		edtCompanyCity.setText(company_city);
		edtCompanyPostcode.setText(company_postcode);
		edtCompanyState.setText(company_state);
		// Builds the spinner with company_country as entry 0, so the stored country stays selected
		// until the user picks another.
		setNationalitySpinner();

		edtManagementName.setText(management_name);
		edtManagementRegNo.setText(management_reg_no);
		edtManagementAddress.setText(management_address);
		edtManagementArea.setText(management_area);
		edtManagementPostcode.setText(management_postcode);
		edtManagementState.setText(management_state);
		edtManagementTelephone.setText(management_telephone);
		edtManagementEmail.setText(management_email);
		setManagementNationalitySpinner();

		setOnClick();
	}

	/**
	 * Wires the three buttons: back, Save, and logo selection.
	 */
	public void setOnClick(){
		imgNavigateBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppCompatActivity) getActivity()).getSupportActionBar().show();
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		// Save copies every form value back into the fields, starts the logo upload, validates,
		// and only then sends the update.
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View focusView = null;

				// Dividing milliseconds by 1000 gives whole seconds. For example, 1700000000123 ms
				// becomes "1700000000", and with companyid "12" the logo name becomes
				// "121700000000.jpg".
				Long tsLong = System.currentTimeMillis() / 1000;
				timestamp = tsLong.toString();

				boolean cancel = false;

				company_email = edtCompanyEmail.getText().toString();
				company_name = edtCompanyName.getText().toString();
				company_website = edtCompanyWebsite.getText().toString();
				company_telephone = edtCompanyTelephone.getText().toString();
				company_address = edtCompanyAddress.getText().toString();
				company_city = edtCompanyCity.getText().toString();
				company_postcode = edtCompanyPostcode.getText().toString();
				company_state =edtCompanyState.getText().toString();
				company_country = spinCompanyCountry.getSelectedItem().toString();

				management_email = edtManagementEmail.getText().toString();
				management_reg_no = edtManagementRegNo.getText().toString();
				management_name = edtManagementName.getText().toString();
				management_telephone = edtManagementTelephone.getText().toString();
				management_address = edtManagementAddress.getText().toString();
				management_area = edtManagementArea.getText().toString();
				management_postcode = edtManagementPostcode.getText().toString();
				management_state = edtManagementState.getText().toString();
				management_country = spinManagementCountry.getSelectedItem().toString();

				// The drawable is cast straight to BitmapDrawable, so imgLogo has to hold a bitmap
				// image when Save is pressed.
				BitmapDrawable drawable = (BitmapDrawable) imgLogo.getDrawable();
				Bitmap bitmap = drawable.getBitmap();
				// The upload starts here, ahead of the required-field checks below, and it uses
				// the timestamp set above for the same file name that company_logo gets next.
				new UploadTask().execute(bitmap);

				// With no bitmap, company_logo keeps its previous value, which is then sent
				// unchanged in the update.
				if (bitmap != null) {
					company_logo = companyid+timestamp+".jpg";
				}

				// The checks run from the bottom field up, and each failure overwrites focusView,
				// so focus ends on the last failing check. If both state and name are empty, both
				// show errors and focus lands on name. Email is checked last, then its format is
				// checked through CommonUtilities.isEmailValid. None of the management fields are
				// required.
				if (TextUtils.isEmpty(company_state)) {
					edtCompanyState.setError(getString(R.string.error_field_required));
					focusView = edtCompanyState;
					cancel = true;
				}
				if (TextUtils.isEmpty(company_postcode)) {
					edtCompanyPostcode.setError(getString(R.string.error_field_required));
					focusView = edtCompanyPostcode;
					cancel = true;
				}
				if (TextUtils.isEmpty(company_city)) {
					edtCompanyCity.setError(getString(R.string.error_field_required));
					focusView = edtCompanyCity;
					cancel = true;
				}
				if (TextUtils.isEmpty(company_address)) {
					edtCompanyAddress.setError(getString(R.string.error_field_required));
					focusView = edtCompanyAddress;
					cancel = true;
				}
				if (TextUtils.isEmpty(company_telephone)) {
					edtCompanyTelephone.setError(getString(R.string.error_field_required));
					focusView = edtCompanyTelephone;
					cancel = true;
				}
				if (TextUtils.isEmpty(company_name)) {
					edtCompanyName.setError(getString(R.string.error_field_required));
					focusView = edtCompanyName;
					cancel = true;
				}
				if (TextUtils.isEmpty(company_email)) {
					edtCompanyEmail.setError(getString(R.string.error_field_required));
					focusView = edtCompanyEmail;
					cancel = true;
				} else if (!CommonUtilities.isEmailValid(company_email)) {
					edtCompanyEmail.setError(getString(R.string.error_invalid_email));
					focusView = edtCompanyEmail;
					cancel = true;
				}

				// With cancel set, at least one check above assigned focusView, so it is non-null
				// here.
				if(cancel){
					// There was an error; don't attempt the update and focus the
					// form field with an error.
					focusView.requestFocus();
				}else {
					// The update is sent only when a network is available and the host answers
					// pingHost. Otherwise any progress dialog is dismissed and an alert names the
					// cause.
					if(com.ralnedex.vms.i_neighbour.utils.CommonUtilities.isConnectionAvailable(getActivity())) {
						if (com.ralnedex.vms.i_neighbour.utils.CommonUtilities.pingHost()) {
							new updtCompany(mAction, token, companyid, company_name, company_website, company_email,
									company_address, company_city, company_state, company_postcode, company_country,
									company_telephone, company_logo, management_name, management_reg_no,
									management_email, management_telephone, management_address, management_area,
									management_postcode, management_state, management_country).execute();
							// Clears the shared CommonUtilities.stoprunning flag once the update
							// task has been started.
							com.ralnedex.vms.i_neighbour.utils.CommonUtilities.stoprunning = false;
						} else {
							com.ralnedex.vms.i_neighbour.utils.CommonUtilities.dismissProgress();
							String message = getResources().getString(R.string.lost_connection_to_host);
							com.ralnedex.vms.i_neighbour.utils.CommonUtilities.showAlertDialog(getActivity(), message, false);
						}
					}else{
						com.ralnedex.vms.i_neighbour.utils.CommonUtilities.dismissProgress();
						String message = getResources().getString(R.string.no_internet_connection);
						com.ralnedex.vms.i_neighbour.utils.CommonUtilities.showAlertDialog(getActivity(), message, false);
					}
				}
			}
		});

		imgSetLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});
	}

	/**
	 * Builds the company country list with the current company_country first, followed by one
	 * entry per stored Country. Each entry is the nationality, or the country name when the
	 * nationality is blank after trimming.
	 */
	public void setNationalitySpinner(){
		DatabaseHandler dbCountry = new DatabaseHandler(getActivity());
		List<Country> countries = dbCountry.getAllCountries();
		List<String> list = new ArrayList<String>();
		list.add(company_country);
		for (Country c : countries) {
			String name = c.getNationality();
			String country = c.getName();
			if(name.trim ().equals (""))
				list.add(country);
			else
				list.add(name);
		}

		// Resizes the text of the spinner's shown item (child 0) to common_font_size each time a
		// selection is made, including the first one on setup.
		spinCompanyCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int arg2, long arg3) {
				((TextView) arg0.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Position 0 holds the preselected value, so the drop-down replaces it with a zero-height,
		// GONE TextView and the user sees only the database entries.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list){
			@Override
			public View getDropDownView(int position, View convertView,
										ViewGroup parent) {
				View v;
				if (position == 0) {
					// Hide the preselected current value from the drop-down list
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					v = tv;
				}
				else {
					// Passing null instead of convertView makes every visible row freshly
					// inflated, so the hidden TextView from position 0 is never reused as a normal
					// row.
					v = super.getDropDownView(position, null, parent);
				}

				parent.setVerticalScrollBarEnabled(false);
				return v;
			}
		};

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinCompanyCountry.setAdapter(dataAdapter);
	}

	/**
	 * Same construction as setNationalitySpinner, but for the management country:
	 * management_country comes first and is hidden in the drop-down, followed by the stored
	 * countries.
	 */
	public void setManagementNationalitySpinner(){
		DatabaseHandler dbCountry = new DatabaseHandler(getActivity());
		List<Country> countries = dbCountry.getAllCountries();
		List<String> list = new ArrayList<String>();
		list.add(management_country);
		for (Country c : countries) {
			String name = c.getNationality();
			String country = c.getName();
			if(name.trim ().equals (""))
				list.add(country);
			else
				list.add(name);
		}

		spinManagementCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int arg2, long arg3) {
				((TextView) arg0.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list){
			@Override
			public View getDropDownView(int position, View convertView,
										ViewGroup parent) {
				View v;
				if (position == 0) {
					// Hide the preselected current value from the drop-down list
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

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinManagementCountry.setAdapter(dataAdapter);
	}

	/**
	 * Offers camera, gallery or cancel. The choice is matched by its label text, so the three
	 * strings must stay distinct. Request codes 1 and 2 must match the branches in
	 * onActivityResult.
	 */
	private void selectImage() {

		final CharSequence[] options = { getResources().getString(R.string.txt_take_photo),getResources().getString(R.string.txt_choose_from_gallery),getResources().getString(R.string.txt_action_cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.txt_add_photo));

		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its picture to temp.jpg in the root of external storage,
					// and onActivityResult looks it up there by that name.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
					startActivityForResult(intent, 1);
				}
				else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {

					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(intent, 2);

				}
				else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
					dialog.dismiss();
				}
			}
		});

		builder.show();
	}

	/**
	 * Handles results from selectImage only when resultCode is RESULT_OK. Both branches scale the
	 * chosen image to the imgview_img_width by imgview_img_height dimensions before putting it in
	 * imgLogo, where Save picks it up.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FragmentActivity activity = getActivity();
		if (resultCode == activity.RESULT_OK) {

			if (requestCode == 1) {

				// Scans the external storage root for temp.jpg. If it is not there, f stays the
				// directory, decoding gives null, and the scaling call throws, which the outer
				// catch logs.
				File f = new File(Environment.getExternalStorageDirectory().toString());
				for (File temp : f.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						f = temp;
						break;
					}
				}
				try {
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);

					bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width),
							(int) getResources().getDimension(R.dimen.imgview_img_height), true);

					imgLogo.setImageBitmap(bitmap);

					// A scaled copy is saved as <current millis>.jpg under i-Neighbour/default at
					// JPEG quality 85, after temp.jpg has been deleted. Any failure to write is
					// only logged.
					String path = Environment.getExternalStorageDirectory() + File.separator
							+ "i-Neighbour" + File.separator + "default";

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

				try {
					Uri selectedImage = data.getData();
					// The gallery URI is turned into a file path by
					// CommonUtilities.galleryImagePath before decoding. Any failure along the way
					// is caught and logged, and the old logo is kept.
					String picturePath = CommonUtilities.galleryImagePath(getActivity(), selectedImage);
					Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
					thumbnail = Bitmap.createScaledBitmap(thumbnail, (int) getResources().getDimension(R.dimen.imgview_img_width),
							(int) getResources().getDimension(R.dimen.imgview_img_height), true);

					Log.w(TAG, "" + picturePath);
					imgLogo.setImageBitmap(thumbnail);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Posts one bitmap as a multipart upload off the UI thread. It does nothing when given null,
	 * and the server's reply is only logged.
	 */
	private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

		@Override
		protected Void doInBackground(Bitmap... uploadimg) {

			if (uploadimg[0] != null) {

				Bitmap bm = uploadimg[0];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Compresses at JPEG quality 50 into memory, so no temporary file is written for
				// the upload.
				bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
				InputStream in = new ByteArrayInputStream(bos.toByteArray());

				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonUtilities.HOST + "/upload_file.php");

				MultipartEntity reqEntity = new MultipartEntity();

				// The part is named "myLogo" and its file name is companyid+timestamp+".jpg",
				// which must equal the company_logo value that updtCompany sends. The timestamp
				// field is read when this background step runs.
				reqEntity.addPart("myLogo",companyid+timestamp + ".jpg", in);
				httppost.setEntity(reqEntity);
				Log.i(TAG, "request " + httppost.getRequestLine());
				HttpResponse response = null;
				try {
					// A protocol or I/O failure leaves response null, so the status line is logged
					// only when a reply arrived.
					response = httpclient.execute(httppost);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (response != null)
					Log.i(TAG, "response " + response.getStatusLine().toString());
				// Shuts the connection manager down after each upload, since each task makes its
				// own DefaultHttpClient.
				httpclient.getConnectionManager().shutdown();

				if (in != null) {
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
	 * Sends the update request in the background, shows a progress dialog while it runs, and
	 * reports success with a dialog.
	 */
	private class updtCompany extends AsyncTask<Void, Void, Void> {
		WebService ws = new WebService();
		private final String sAction, mToken, mCompanyid, mCompanyName, mCompanyWebsite, mCompanyEmail,
				mAddress, mCity, mState, mPostcode, mCountry, mTelephone, mLogo, mManagementName, mManagementRegNo, mManagementEmail,
				mManagementTelephone, mManagementAddress, mManagementArea, mManagementPostcode, mManagementState, mManagementCountry;

		/**
		 * Copies all values into final fields when the task is built, so edits made in the form
		 * after Save don't change what this run sends.
		 */
		updtCompany(String action, String token, String companyid, String companyname, String companywebsite, String companyemail, String address, String city,
					String state, String postcode, String country, String telephone, String logo, String management_name, String management_reg_no, String management_email,
					String management_telephone, String management_address, String management_area, String management_postcode, String management_state,
					String management_country){
			sAction = action;
			mToken = token;
			mCompanyid = companyid;
			mCompanyName = companyname;
			mCompanyWebsite = companywebsite;
			mCompanyEmail = companyemail;
			mAddress = address;
			mCity = city;
			mState = state;
			mPostcode = postcode;
			mCountry = country;
			mTelephone = telephone;
			mLogo = logo;
			mManagementName = management_name;
			mManagementRegNo = management_reg_no;
			mManagementEmail = management_email;
			mManagementTelephone = management_telephone;
			mManagementAddress = management_address;
			mManagementArea = management_area;
			mManagementPostcode = management_postcode;
			mManagementState = management_state;
			mManagementCountry = management_country;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			com.ralnedex.vms.i_neighbour.utils.CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
		}

		@Override
		protected Void doInBackground(Void... params) {

			parameters.put("sAction" , sAction);
			parameters.put("sToken" , mToken);
			parameters.put("iCompanyId" , mCompanyid);
			parameters.put("sCompanyName" , mCompanyName);
			parameters.put("sCompanyUrl" , mCompanyWebsite);
			parameters.put("sCompanyEmail" , mCompanyEmail);
			parameters.put("sCompanyAddress" , mAddress);
			// City is sent under the key sCompanyArea, and management state below under
			// sManageState. The key names must match what the web service expects.
			parameters.put("sCompanyArea" , mCity);
			parameters.put("sCompanyState" , mState);
			parameters.put("sCompanyPostcode" , mPostcode);
			parameters.put("sCompanyCountry" , mCountry);
			parameters.put("sCompanyTelephone" , mTelephone);
			parameters.put("sCompanyLogo" , mLogo);
			parameters.put("sManagementName" , mManagementName);
			parameters.put("sManagementRegNo" , mManagementRegNo);
			parameters.put("sManagementEmail" , mManagementEmail);
			parameters.put("sManagementTelephone" , mManagementTelephone);
			parameters.put("sManagementAddress" , mManagementAddress);
			parameters.put("sManagementArea" , mManagementArea);
			parameters.put("sManagementPostcode" , mManagementPostcode);
			parameters.put("sManageState" , mManagementState);
			parameters.put("sManagementCountry" , mManagementCountry);

			// invokeWS returns a map whose "success" entry decides status. Boolean.parseBoolean
			// yields true only for the text "true" in any case, so any other value counts as
			// failure.
			result = ws.invokeWS(parameters);
			status = Boolean.parseBoolean(result.get("success").toString());
			Log.d("RESPONSE",String.valueOf(result));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress dialog opened in onPreExecute is dismissed whatever the outcome. Only a
			// successful update shows anything further.
			com.ralnedex.vms.i_neighbour.utils.CommonUtilities.dismissProgress();
			if(status){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Update Successful.")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Replaces the content of frame_container with the information
								// screen and passes caller "NeighbourEditFragment" so that screen
								// can tell where it was opened from.
								Fragment fragment = new NeighbourhoodInformationFragment();
								FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
								Bundle args = new Bundle();
								args.putString("caller", "NeighbourEditFragment");
								fragment.setArguments(args);
								fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}

/*
 * Lets the user review and correct a visitor's details, then passes them on to the second edit
 * step. onCreate reads the visitor and visit values from the fragment arguments and the user's
 * session, and onCreateView fills the form from them. Submit validates the form and sends the same
 * argument keys, plus the chosen bitmaps, to EditVisitor2Fragment. Camera and gallery results come
 * back through onActivityResult: request codes 1 and 2 target the visitor photo, and 4 and 5
 * target the identity photo. Read ID fills name, gender, ID number and sometimes the photo from an
 * identity card, using an external app, a USB reader or a Bluetooth reader according to a saved
 * setting. AsyncTasks do the card I/O, and their onPostExecute writes the results into the form.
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

import com.ralnedex.vms.i_neighbour.CCP.CountryCodePicker;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.bean.Country;
import com.ralnedex.vms.i_neighbour.cardreader.FtBlueReadException;
import com.ralnedex.vms.i_neighbour.cardreader.br_reader;
import com.ralnedex.vms.i_neighbour.cardreader.ft_reader;
import com.ralnedex.vms.i_neighbour.fragment.ScanQRcodeFragment;
import com.ralnedex.vms.i_neighbour.helper.DatabaseHandler;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.loopj.android.http.RequestParams;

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
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;

/**
 * Keeps all form state in fields, so values read in onCreate survive until attempt("Submit")
 * rebuilds the outgoing Bundle from the widgets.
 */
public class EditVisitor1Fragment extends Fragment {

    /**
     * Log tag used by some of the error logging in attempt; other log calls use literal tags.
     */
    private static final String TAG = "EditVisitor";

    private EditText edtName, edtMobile, edtIdLicense, edtPassport, edtPassNo;
    private Spinner spinGender, spinNationality, spinIdType;
    private ImageView imgPhoto, imgUploadPhoto, imgIdLicense;
    private Button btnSubmit;
    private Button btnReadID;
    private ImageButton imgNavigateBack, imgSetIdLicense;
    private CountryCodePicker ccp;
    private LinearLayout llIdLicence, llPassport;

    /**
     * Labels for the gender spinner, built in setSpinGender; index 0 is a placeholder that
     * validation rejects.
     */
    private String[] genderSpinnerItem = null;
    private String[] idTypeSpinnerItem = null;
    /**
     * Kept as a field so getFtBrReaderData can look up the position of "Malaysia" after a
     * Bluetooth card read.
     */
    ArrayAdapter<String> dataAdapter_nationality;
    /**
     * Session values copied once in onCreate; nothing below reads them again.
     */
    String token, userid, companyid, condoid, companyname;
    HashMap<String, Object> result;
    RequestParams parameters = new RequestParams();
    /**
     * Mirrors the argument keys one to one: each is read in onCreate (staying null when the key is
     * absent) and written back under the same key when moving to EditVisitor2Fragment.
     */
    private String visitor_token, visitorid, visitor_name, visitor_nationality,
            visitor_gender, visitor_mobile, visitor_photo, visitor_id_photo,
            visitor_id_license, visitor_passport, visitor_pass_no, visit_purpose,
            checkin_type, num_visitor, with_vehicle, vehicle_type, vehicle_no;
    /**
     * Becomes true once a photo is downloaded or any activity result returns OK; while false,
     * changing gender swaps in the matching default photo.
     */
    private Boolean IsChoosenPhoto = false;
    JSONArray data;
    SessionManager session;
    Boolean status;
    /**
     * Bitmaps taken from the image views at submit time and sent as parcelables; each stays null
     * until a non-default image has been seen there.
     */
    private Bitmap bmpPhoto = null, bmpIdentity = null;


    //ACS Reader
    public static final int MYKAD_REQUEST_CODE = 3;

    //FT reader bluetooth & usb
    private ft_reader mCard;
    /**
     * Bluetooth reader, created by RunBluetooth after a successful socket connect and used by
     * getFtBrReaderData, mHandlerBr and StopBluetooth.
     */
    private br_reader mReader;
    private UsbManager mUsbManager;
    /**
     * Passed to UsbManager.requestPermission in MyCardReaderFt; it is never assigned in this
     * class.
     */
    private PendingIntent mPermissionIntent;
    /**
     * Collects every paired device whose name contains "FT" during RunBluetooth; only the last one
     * assigned to mBlueToothDevice is connected.
     */
    ArrayList<BluetoothDevice> arrayForBlueToothDevice;
    BluetoothAdapter mBlueToothAdapter = null;
    BluetoothDevice mBlueToothDevice = null;
    BluetoothSocket mBlueToothSocket = null;
    InputStream mInput;
    OutputStream mOutput;
    /**
     * Service UUID used to open the RFCOMM socket to the paired reader.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private UsbDevice mDevice;

    /**
     * Settings written elsewhere; attempt("ReadID") reads only "saveReader" and "readerType" from
     * them.
     */
    private SharedPreferences readerPreferences;
    private SharedPreferences.Editor readerPrefsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must be read before onCreateView, because no later step fetches the user
        // again.
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
        companyid = user.get("companyid");
        condoid = user.get("condoid");
        companyname = user.get("companyname");

        //Get Back Value
        Bundle bundle = this.getArguments();
        // Passing the current field value as the default means that a missing key leaves the field
        // null, since fields start out null.
        visitorid = bundle.getString("VISITOR_ID", visitorid);
        visitor_name = bundle.getString("VISITOR_NAME", visitor_name);
        visitor_gender = bundle.getString("VISITOR_GENDER", visitor_gender);
        visitor_nationality = bundle.getString("VISITOR_NATIONALITY", visitor_nationality);
        visitor_mobile = bundle.getString("VISITOR_MOBILE", visitor_mobile);
        visitor_photo = bundle.getString("VISITOR_PHOTO", visitor_photo);
        visitor_id_license = bundle.getString("VISITOR_ID_LICENSE", visitor_id_license);
        visitor_passport = bundle.getString("VISITOR_PASSPORT", visitor_passport);
        visitor_id_photo = bundle.getString("VISITOR_IDENTITY_PHOTO", visitor_id_photo);
        visitor_pass_no = bundle.getString("VISITOR_PASS_NO", visitor_pass_no);

        // Visit-level values are not shown on this screen; they are only carried through to
        // EditVisitor2Fragment.
        visitor_token = bundle.getString("VISITOR_TOKEN", visitor_token);
        visit_purpose = bundle.getString("VISIT_PURPOSE", visit_purpose);
        checkin_type = bundle.getString("CHECKIN_TYPE", checkin_type);
        num_visitor = bundle.getString("NO_OF_VISITOR", num_visitor);
        with_vehicle = bundle.getString("WITHVEHICLE", with_vehicle);

        vehicle_type = bundle.getString("VEHICLE_TYPE", vehicle_type);
        vehicle_no = bundle.getString("VEHICLE_NO", vehicle_no);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it, and the fragment manager adds the returned
        // view to the container.
        View mainView = inflater.inflate(R.layout.fragment_edit_visitor, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // Wiring views and listeners before returning makes sure every handler below finds
        // non-null widget fields.
        findById(mainView);
        setOnClick();
        return mainView;
    }

    /**
     * Looks up all widgets, then fills them from the argument values. The spinner setup runs last
     * because it depends on visitor_gender, visitor_id_license and the layouts found above.
     */
    public void findById(View rootView) {
        //Call All Parent View
        btnReadID = (Button) rootView.findViewById(R.id.btn_read_id);
        btnSubmit = (Button) rootView.findViewById(R.id.btn_next);
        imgNavigateBack = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        imgPhoto = (ImageView) rootView.findViewById(R.id.img_photo);
        imgUploadPhoto = (ImageView) rootView.findViewById(R.id.img_upload_photo);
        edtName = (EditText) rootView.findViewById(R.id.edt_name);
        spinNationality = (Spinner) rootView.findViewById(R.id.spin_nationality);
        spinGender = (Spinner) rootView.findViewById(R.id.spin_gender);
        spinIdType = (Spinner) rootView.findViewById(R.id.spin_id_type);
        edtMobile = (EditText) rootView.findViewById(R.id.edt_mobile);
        edtIdLicense = (EditText) rootView.findViewById(R.id.edt_id_license);
        edtPassport = (EditText) rootView.findViewById(R.id.edt_passport_no);
        imgSetIdLicense = (ImageButton) rootView.findViewById(R.id.img_set_ld_license);
        imgIdLicense = (ImageView) rootView.findViewById(R.id.img_id_license);
        ccp = (CountryCodePicker) rootView.findViewById(R.id.ccp);
        edtPassNo = (EditText) rootView.findViewById(R.id.edt_visitor_pass);

        llIdLicence = (LinearLayout) rootView.findViewById(R.id.ll_id_license);
        llPassport = (LinearLayout) rootView.findViewById(R.id.ll_passport);


        //Set Value for Visitor Photo

            if (visitor_photo != null && !visitor_photo.equals("null") && !visitor_photo.trim().equals("")) {
                // A downloaded photo marks the image as chosen, so a later gender change will not
                // replace it with a default picture.
                IsChoosenPhoto = true;
                new DownloadImageTask(imgPhoto).execute(visitor_photo);
            } else {
                //Check for gender
                if(visitor_gender.equalsIgnoreCase("M"))
                {
                    // With no usable photo URL, the default image follows the stored gender code,
                    // and any value other than "F" falls back to the male image.
                    imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                } else if(visitor_gender.equalsIgnoreCase("F"))
                {
                    imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
                } else
                {
                    imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                }
            }

        //Set Text Value for Visitor Name
        edtName.setText(visitor_name);

        //Set Value for ID Type
        edtIdLicense.setText(visitor_id_license);
        // Both ID fields are filled; setIdType later decides which of their layouts is visible.
        edtPassport.setText(visitor_passport);

        //Set Value for ID Photo
        if (visitor_id_photo != null && !visitor_id_photo.equals("null") && !visitor_id_photo.trim().equals("")) {
            // The identity image is loaded only for a real URL; otherwise imgIdLicense keeps its
            // layout image, which attempt still picks up as bmpIdentity when it is not null.
            new DownloadImageTask(imgIdLicense).execute(visitor_id_photo);
        }

        //Set Value for Visitor Number
        ccp = (CountryCodePicker) rootView.findViewById(R.id.ccp);
        // The mobile field is registered with the picker first, so the number typed into it is
        // tied to the picker's country.
        ccp.registerCarrierNumberEditText(edtMobile);
        edtMobile.setText(visitor_mobile);

        //Set Value for Visitor Pass Num
        edtPassNo.setText(visitor_pass_no);
        // Feeding the full stored number back lets the picker split it into a country code and a
        // local part, where the stored value includes a country code.
        ccp.setFullNumber(edtMobile.getText().toString());


        // Builds the three spinners. Setting their selection here fires their item listeners,
        // which sync the gender photo and the ID layouts.
        setNationalitySpinner();
        setSpinGender();
        setIdType();
    }

    /**
     * Attaches the click handlers. The Submit and Read ID handlers catch and log every exception,
     * so a failure there does nothing visible beyond the log.
     */
    public void setOnClick() {


        //Image Profile
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            // An empty form type routes camera and gallery results to request codes 1 and 2, which
            // onActivityResult applies to the visitor photo.
            @Override
            public void onClick(View v) {
                selectImage("");
            }
        });

        //Button Submit
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    attempt("Submit");
                } catch (Exception exp) {
                    Log.e("EditVisitor", "Error :" + exp);
                }
            }
        });


        //Img Back
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Pop back stack
                getActivity().getSupportFragmentManager().popBackStack();

                //Navigate to Scan QR code Fragment
                Fragment fragment = new ScanQRcodeFragment();
                //Clear Back Stack
                clearBackStack();
                //Navigate to Frame Layout
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // After the stack is popped and cleared, the scan screen replaces whatever is in
                // frame_container, so back navigation always returns to scanning rather than to
                // the previous screen.
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment).commit();

            }
        });

        //Button Read ID
        btnReadID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    attempt("ReadID");
                } catch (Exception exp) {
                    Log.e("EditVisitor", "Error :" + exp);
                }

            }
        });

        // "IdLicense" routes the picker to request codes 4 and 5, which onActivityResult applies
        // to the identity photo.
        imgSetIdLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage("IdLicense");
            }
        });

    }

    /**
     * Handles both buttons, keyed by the exact strings "Submit" and "ReadID"; any other value does
     * nothing. Submit validates and moves to EditVisitor2Fragment, and ReadID starts the reader
     * chosen in settings.
     */
    public void attempt(String type) {
        //Submit Function
        if (type.equals("Submit")) {
            // cancel marks a text-field error and sp_cancel marks a spinner error. focusView ends
            // up holding the last invalid widget checked, in the order ID type, gender, name.
            boolean cancel = false;
            boolean sp_cancel = false;
            View focusView = null;

            //Get for Visitor Mobile
            visitor_mobile = edtMobile.getText().toString();
            // The dial code is added only when a number was typed. For example, "123456789" with a
            // selected code "+60" becomes "+60123456789", and an empty field stays empty.
            if (!TextUtils.isEmpty(visitor_mobile)) {
                try {
                    String cc = ccp.getSelectedCountryCodeWithPlus();
                    visitor_mobile = cc + visitor_mobile;
                } catch (Exception exp) {
                    Log.e(TAG, "Error :" + exp.getMessage());
                }
            }

            // The spinner positions match idTypeSpinnerItem: 0 is the placeholder, 1 keeps the ID
            // number and clears the passport, and 2 does the reverse, so only one identity value
            // is sent.
            if (spinIdType.getSelectedItemPosition() == 0) {
                focusView = spinIdType;
                sp_cancel = true;
            } else if (spinIdType.getSelectedItemPosition() == 1) {
                visitor_id_license = edtIdLicense.getText().toString();
                visitor_passport = "";
            } else if (spinIdType.getSelectedItemPosition() == 2) {
                visitor_passport = edtPassport.getText().toString();
                visitor_id_license = "";
            }

            // The gender itself is not read here; the gender spinner's listener has already stored
            // "M" or "F" in visitor_gender.
            if (spinGender.getSelectedItemPosition() == 0) {
                focusView = spinGender;
                sp_cancel = true;
            }
            // The nationality is taken as the displayed text, which may be the hidden first entry
            // added by setNationalitySpinner.
            visitor_nationality = spinNationality.getSelectedItem().toString();
            visitor_name = edtName.getText().toString();

            //Check name is empty
            if (TextUtils.isEmpty(visitor_name)) {
                // A name error marks the field in place, while spinner errors are reported further
                // down with a toast.
                edtName.setError(getString(R.string.error_field_required));
                focusView = edtName;
                cancel = true;
            }

            // The pass number is optional and is not validated.
            visitor_pass_no = edtPassNo.getText().toString();

            //Check visitor photo
            if ((imgPhoto.getDrawable() != null) && imgPhoto.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.default_photo_male_visitor).getConstantState() &&
                    imgPhoto.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.default_photo_female_visitor).getConstantState()) {
                Log.d("Jack", "Chosen Photo");
                // Reached only when the drawable's constant state differs from both default
                // pictures. A default image therefore leaves bmpPhoto unchanged, which is null
                // unless an earlier submit set it.
                Bitmap bitmap = ((BitmapDrawable) imgPhoto.getDrawable()).getBitmap();
                bmpPhoto = bitmap;
            } else {
                Log.d("Jack", "No Photo");
            }

            //Check Identity photo
            if (imgIdLicense.getDrawable() != null) {
                // Unlike the visitor photo, any non-null drawable here is sent, including the
                // layout's own image.
                Log.d("Jack", "Chosen Identity Photo");
                Bitmap bitmap = ((BitmapDrawable) imgIdLicense.getDrawable()).getBitmap();
                bmpIdentity = bitmap;
            } else {
                Log.d("Jack", "No Identity Photo");
            }


            // When both kinds of error occur, both branches run on the same focusView, which is
            // the last invalid widget.
            if (cancel || sp_cancel) {
                // There was an error; don't attempt and focus the field
                if (cancel) {
                    // When only the name failed, focusView is edtName.
                    focusView.requestFocus();
                }
                // There was an error; don't attempt and focus the field
                if (sp_cancel) {
                    // Spinners need requestFocusFromTouch to take focus, and the toast replaces
                    // the inline error that setError gives text fields.
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                }
            } else {
                try {

                    // The next step gets every key this fragment read in onCreate, with the
                    // visitor values replaced by the edited ones and the two photos added as
                    // bitmaps.
                    Fragment fragment1 = new EditVisitor2Fragment();
                    FragmentManager fragmentManager1 = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();
                    bundle.putString("VISITOR_ID", visitorid);

                    bundle.putString("VISITOR_NAME", visitor_name);
                    bundle.putString("VISITOR_GENDER", visitor_gender);
                    bundle.putString("VISITOR_NATIONALITY", visitor_nationality);
                    bundle.putString("VISITOR_MOBILE", visitor_mobile);
                    // The bitmap goes into the Bundle as a parcelable, so the next fragment reads
                    // VISITOR_PHOTO as a Bitmap rather than the URL string this fragment received.
                    bundle.putParcelable("VISITOR_PHOTO", bmpPhoto);

                    bundle.putString("VISITOR_ID_LICENSE", visitor_id_license);
                    bundle.putString("VISITOR_PASSPORT", visitor_passport);
                    bundle.putParcelable("VISITOR_IDENTITY_PHOTO", bmpIdentity);
                    bundle.putString("VISITOR_PASS_NO", visitor_pass_no);

                    bundle.putString("VISITOR_TOKEN", visitor_token);
                    bundle.putString("VISIT_PURPOSE", visit_purpose);
                    bundle.putString("CHECKIN_TYPE", checkin_type);
                    bundle.putString("NO_OF_VISITOR", num_visitor);
                    bundle.putString("WITHVEHICLE", with_vehicle);
                    bundle.putString("VEHICLE_TYPE", vehicle_type);
                    bundle.putString("VEHICLE_NO", vehicle_no);

                    fragment1.setArguments(bundle);
                    // The next fragment is added on top and this one is hidden rather than
                    // replaced, so its view and field state stay alive under the back-stack entry
                    // "EditVisitor".
                    fragmentManager1.beginTransaction()
                            .add(R.id.frame_container, fragment1)
                            .hide(this)
                            .addToBackStack("EditVisitor")
                            .commit();
                    // Runs right after commit is scheduled and empties the back stack through
                    // clearBackStack.
                    clearBackStack();

                } catch (Exception ex) {
                    Log.e(TAG, "Error :" + ex.getMessage());
                }

            }


        }

        //Read ID
        if (type.equals("ReadID")) {


            try {

                // The device list is read only to check whether any USB device is attached; it
                // does not confirm that the device is a card reader.
                UsbManager mUsbManager = (UsbManager) (getActivity().getSystemService(Context.USB_SERVICE));
                HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

                readerPreferences = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
                readerPrefsEditor = readerPreferences.edit();

                // Without a saved choice, the user is asked to pick a reader in settings.
                Boolean saveReader = readerPreferences.getBoolean("saveReader", false);
                if (saveReader) {
                    int getSavedReader = readerPreferences.getInt("readerType", 0);
                    // The stored readerType is one-based. For example, a stored 3 becomes 2, which
                    // selects the Bluetooth reader, and a stored value missing or outside 1 to 3
                    // matches no branch, so nothing happens.
                    getSavedReader = getSavedReader - 1;

                    Log.d(TAG, "getSavedReader :" + getSavedReader);


                    // Both USB reader paths need at least one attached USB device, and otherwise
                    // show the same "insert reader" alert.
                    if (getSavedReader == 0) {
                        //ACS Reader
                        if (!deviceList.isEmpty()) {
                            MyCardReaderACS();
                        } else {
                            CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_insert_reader), false);
                        }
                    } else if (getSavedReader == 1) {
                        //FT Reader USB
                        if (!deviceList.isEmpty()) {
                            MyCardReaderFt();
                        } else {
                            CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_insert_reader), false);
                        }
                    } else if (getSavedReader == 2) {
                        //FT Reader Bluetooth
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // A null default adapter means the device has no Bluetooth support.
                        if (mBluetoothAdapter == null) {
                            // Device does not support Bluetooth
                            CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), false);
                        } else {
                            if (mBluetoothAdapter.isEnabled()) {
                                // RunBluetooth does the pairing search and socket connect off the
                                // main thread; here Bluetooth only has to be switched on.
                                new RunBluetooth().execute();
                            } else {
                                CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_connect_reader), false);
                            }
                        }
                    }

                } else {
                    // Reached when "saveReader" is false.
                    CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_select_reader), false);
                }
            } catch (Exception exp) {
                Log.e(TAG, "Error on Reader :" + exp.getMessage());
            }

            // Ends the ReadID branch.
            return;
        }
    }


    /**
     * Builds the nationality list. Entry 0 is the visitor's current nationality, or "Malaysia"
     * when it is empty, and this entry is hidden in the dropdown, so the spinner shows it at first
     * without offering it as a choice.
     */
    public void setNationalitySpinner() {
        // Countries come from the local database. Each one contributes its nationality, or its
        // name when the nationality is blank.
        DatabaseHandler dbCountry = new DatabaseHandler(getActivity());
        List<Country> countries = dbCountry.getAllCountries();
        List<String> list = new ArrayList<String>();

        //Default Value
        if (!visitor_nationality.equals("")) {
            // The current value is not removed from the database rows, so it can appear both as
            // the hidden entry 0 and again further down.
            list.add(visitor_nationality);
        } else {
            list.add("Malaysia");
        }

        // The order of the database rows is the order of the dropdown from position 1 on.
        for (Country country : countries) {
            String nationality = country.getNationality();
            String countryName = country.getName();

            // For example, a country with nationality "  " and name "Japan" is listed as "Japan".
            if (nationality.trim().equals("")) {

                list.add(countryName);
            } else {
                list.add(nationality);
            }
        }

        // Creating adapter for spinner
        dataAdapter_nationality = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, list) {
            // Position 0 gets a zero-height, GONE TextView so the placeholder never shows in the
            // open dropdown. The same idea is used by the gender and ID type adapters below.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;

                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // Passing null instead of convertView stops the plain TextView made for
                    // position 0 from being recycled into a normal row.
                    v = super.getDropDownView(position, null, parent);
                }

                // Disables the scroll bar of the parent list each time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        // Drop down layout style - list view with radio button
        dataAdapter_nationality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinNationality.setAdapter(dataAdapter_nationality);


    }

    /**
     * Sets up the gender spinner with a hidden "Gender" placeholder at 0 and keeps visitor_gender
     * and the default photo in sync with the choice.
     */
    public void setSpinGender() {
        genderSpinnerItem = new String[3];
        genderSpinnerItem[0] = "Gender";
        genderSpinnerItem[1] = "Male";
        genderSpinnerItem[2] = "Female";
        // The listener is set before the adapter and the selection, so the setSelection call below
        // also goes through it and sets visitor_gender and the photo.
        spinGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                //Set Gender
                if (position == 1) {
                    // Only positions 1 and 2 change anything, so selecting the placeholder keeps
                    // the previous gender code.
                    visitor_gender = "M";

                    // A photo chosen by the user or downloaded is never replaced by a gender
                    // default.
                    if (!IsChoosenPhoto) {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                } else if (position == 2) {
                    visitor_gender = "F";

                    if (!IsChoosenPhoto) {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderSpinnerItem) {
            // Uses the same hidden-placeholder dropdown rule as the nationality adapter.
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

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinGender.setAdapter(dataAdapter);


        // Maps the stored code back to a position: "M" gives 1, "F" gives 2, and anything else
        // gives the placeholder, which blocks submit until a gender is picked.
        if (visitor_gender.equalsIgnoreCase("M")) {
            spinGender.setSelection(1);
        } else if (visitor_gender.equalsIgnoreCase("F")) {
            spinGender.setSelection(2);
        } else {
            spinGender.setSelection(0);
        }
    }

    /**
     * Sets up the ID type spinner and shows at most one of the ID or passport layouts. The initial
     * choice is the first non-empty value, checking the ID number before the passport.
     */
    public void setIdType() {
        idTypeSpinnerItem = new String[3];
        idTypeSpinnerItem[0] = "Type";
        idTypeSpinnerItem[1] = "IC/License";
        idTypeSpinnerItem[2] = "Passport";
        // Position 0 changes neither layout, so picking the placeholder leaves whichever section
        // was visible before.
        spinIdType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                //Set Value for ID Type
                if (position == 1) {
                    // The hidden layout keeps its text, but attempt clears the value of the
                    // unselected type when the form is submitted.
                    llIdLicence.setVisibility(View.VISIBLE);
                    llPassport.setVisibility(View.GONE);

                } else if (position == 2) {

                    llIdLicence.setVisibility(View.GONE);
                    llPassport.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, idTypeSpinnerItem) {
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

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinIdType.setAdapter(dataAdapter);

        // A visitor with both values set opens on the ID section, because the ID number is checked
        // first.
        if (!visitor_id_license.equals("")) {
            //Display ID Section only
            llIdLicence.setVisibility(View.VISIBLE);
            llPassport.setVisibility(View.GONE);
            spinIdType.setSelection(1);

        } else if (!visitor_passport.equals("")) {
            //Display Passport Section only
            llIdLicence.setVisibility(View.GONE);
            llPassport.setVisibility(View.VISIBLE);
            spinIdType.setSelection(2);

        } else {
            //Display nothing
            llIdLicence.setVisibility(View.GONE);
            llPassport.setVisibility(View.GONE);
            spinIdType.setSelection(0);
        }
    }


    /**
     * Shows a take-photo, gallery or cancel dialog. The two branches differ only in request codes:
     * 4 and 5 for the identity photo, 1 and 2 for the visitor photo.
     */
    private void selectImage(String formType) {
        // Options are later matched by comparing their text, so the same string resources must be
        // used here and in the click handlers.
        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.txt_take_photo));


        // The match ignores case, so "idlicense" also targets the identity photo.
        if (formType.equalsIgnoreCase("IdLicense")) {
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                        // The camera writes its full-size output to temp.jpg in the external
                        // storage root, which is the file onActivityResult looks for.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                        // Results come back to this fragment's onActivityResult.
                        startActivityForResult(intent, 4);


                    } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // A gallery pick returns a content Uri in the result data rather than a
                        // file.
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
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                        // The visitor photo uses the same temp.jpg file as the identity photo, so
                        // only one capture can be pending at a time.
                        startActivityForResult(intent, 1);


                    } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 2);
                    } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                        dialog.dismiss();
                    }

                }
            });
        }


        // The dialog closes itself after any item is tapped; the cancel branch only dismisses it
        // explicitly.
        builder.show();
    }

    /**
     * Applies camera, gallery and card-app results to the form, but only when resultCode is -1
     * (Activity.RESULT_OK). Every OK result, including identity photos and card reads, finally
     * sets IsChoosenPhoto to true, so later gender changes keep the current photo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // The returned activity is not used.
        getActivity();
        if (resultCode == -1) {
            // Camera results for the visitor photo (1) and the identity photo (4) share this path.
            // Only the target ImageView differs.
            if (requestCode == 1 || requestCode == 4) {
                // Lists the whole external storage root to find temp.jpg, which is the file the
                // camera intent was told to write.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                // listFiles returns null if the directory cannot be read.
                for (File temp : f.listFiles()) {

                    // The first match is processed, and the break after saving ends the scan.
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        try {

                            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                            // The full-size capture is decoded first, then scaled to the
                            // image-view dimensions, so only the small bitmap is kept on screen
                            // and saved.
                            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                            //Take Photo for Visitor
                            if (requestCode == 4) {
                                // Request code 4 came from the identity photo dialog.
                                imgIdLicense.setImageBitmap(bitmap);
                            } else {
                                imgPhoto.setImageBitmap(bitmap);
                            }

                            // A scaled copy is saved into an app folder under external storage;
                            // the folder is not created here.
                            String path = Environment.getExternalStorageDirectory() + File.separator + "i-Neighbour" + File.separator + "default";
                            // Deletes temp.jpg. This happens after decoding and before the copy is
                            // written.
                            f.delete();
                            OutputStream outFile = null;
                            // The current time in milliseconds makes the file name, so repeated
                            // captures do not overwrite each other.
                            File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                            try {
                                outFile = new FileOutputStream(file);
                                // JPEG quality 85; the stream is flushed and closed only on
                                // success, and every failure is just printed.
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
                            // Leaves the scan loop once temp.jpg has been handled.
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (requestCode == 2 || requestCode == 5) {

                // Gallery results for the visitor photo (2) and the identity photo (5) read the
                // picked Uri from the result data.
                Uri selectedImage = data.getData();
                // The Uri is turned into a file path by CommonUtilities.galleryImagePath, and
                // decodeFile then loads that path directly.
                String picturePath = CommonUtilities.galleryImagePath(getActivity(), selectedImage);
                Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
                // Gallery images are scaled to the same image-view dimensions as camera captures.
                thumbnail = Bitmap.createScaledBitmap(thumbnail, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                Log.w("EditVisitor", "" + picturePath);

                // Request code 5 came from the identity photo dialog.
                if (requestCode == 5) {
                    imgIdLicense.setImageBitmap(thumbnail);
                } else {
                    imgPhoto.setImageBitmap(thumbnail);
                }
            } else if (requestCode == MYKAD_REQUEST_CODE) {
                // The external card app returns name, gender code and both ID numbers as string
                // extras.
                if (data != null) {

                    // Extra keys must match what the external app sends: "name", "visitor_gender",
                    // "nric" and "oldIC".
                    String acs_name = data.getStringExtra("name");
                    String acs_gender = data.getStringExtra("visitor_gender");
                    String acs_ic_new = data.getStringExtra("nric");
                    String acs_ic_old = data.getStringExtra("oldIC");

                    //Set Gender
                    if (acs_gender.equalsIgnoreCase("L")) {
                        // Card gender "L" selects Male and "P" selects Female. Any other value
                        // leaves the current selection, but the spinner is still locked below.
                        spinGender.setSelection(1);
                    } else if (acs_gender.equalsIgnoreCase("P")) {
                        spinGender.setSelection(2);
                    }
                    // Fields filled from the card are disabled so the read values cannot be edited
                    // afterwards.
                    spinGender.setEnabled(false);

                    //Set Name
                    edtName.setText(acs_name);
                    edtName.setEnabled(false);

                    //Set ID
                    if (acs_ic_new.equals("")) {
                        // The new ID number is preferred, and the old one is used only when the
                        // new one is the empty string.
                        edtIdLicense.setText(acs_ic_old);
                    } else {
                        edtIdLicense.setText(acs_ic_new);
                    }
                    // Unlike the USB and Bluetooth paths, this result does not change the ID type
                    // spinner.
                    edtIdLicense.setEnabled(false);


                }
            }
            //Update Photo Status
            IsChoosenPhoto = true;
        }


    }

    /**
     * Pops every back-stack entry, from the first one up to the top. With an empty stack it does
     * nothing.
     */
    private void clearBackStack() {
        android.support.v4.app.FragmentManager manager = getActivity().getSupportFragmentManager();
        // getBackStackEntryAt(0) is only valid when the count is positive.
        if (manager.getBackStackEntryCount() > 0) {
            android.support.v4.app.FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            // POP_BACK_STACK_INCLUSIVE also removes the first entry itself, not just the ones
            // above it.
            manager.popBackStack(first.getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }




    ////////////////////////////////////////////////////////////////////////////
    //ACS  Reader

    public void MyCardReaderACS() {

        // A launch intent exists only if the external card app is installed; otherwise the user is
        // offered a store page for it.
        if (getActivity().getPackageManager().getLaunchIntentForPackage("com.innov.sc.mykad") != null) {
            // The explicit component sends the request straight to the app's form activity, and
            // the result comes back under MYKAD_REQUEST_CODE.
            Intent intent = new Intent("com.innov.sc.mykad.action.SEND");
            intent.setComponent(new ComponentName("com.innov.sc.mykad", "com.innov.sc.mykad.app.MyKadFormIntentActivity"));
            startActivityForResult(intent, MYKAD_REQUEST_CODE);
        } else {

            // The dialog cannot be dismissed by tapping outside, so the user must choose download
            // or no.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.txt_no_mykard_reader_guide))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.txt_download_now), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Opens the app's store listing with a VIEW intent.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.innov.sc.mykad"));
                            startActivity(browserIntent);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    //////////////////////////////////////////////


    //FT Reader USB
    public void MyCardReaderFt() {


        // Connects to the first attached USB device, opens it as the USB reader, and starts a
        // background read if a card is present.
        String deviceName = null;
        // Stores the manager in the field that later permission and reader calls use.
        mUsbManager = (UsbManager) (getActivity().getSystemService(Context.USB_SERVICE));
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        // Only the first device in the map's iteration order is considered, even when several are
        // attached.
        if (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            deviceName = usbDevice.getDeviceName();
            Log.d("CardReader", "deviceName =>" + deviceName);
        }

        // The second pass finds the same device again by name and builds the reader from it.
        if (deviceName != null) {
            Iterator<UsbDevice> it1 = mUsbManager.getDeviceList().values().iterator();

            while (it1.hasNext()) {
                UsbDevice device = it1.next();

                if (deviceName.equals(device.getDeviceName()) == true) {
                    // Any reader left from a previous tap is closed before a new one is created
                    // for the device.
                    if (mCard != null)
                        mCard.close();
                    mDevice = device;
                    // requestPermission only shows a prompt; the grant arrives later, so the check
                    // below fails until the user allows it and taps Read ID again.
                    if (!mUsbManager.hasPermission(mDevice)) {
                        mUsbManager.requestPermission(mDevice, mPermissionIntent);
                    }
                    // Without permission, the method returns before any reader is created or
                    // opened.
                    if (!mUsbManager.hasPermission(mDevice)) {
                        return;
                    }
                    // A new reader is made each time permission is held.
                    mCard = new ft_reader(mUsbManager, mDevice);
                    break;
                }
            }
        }

        // Any failure from here on, including a reader that was never created, ends with one
        // generic failure alert.
        try {
            mCard.open();
            Log.d("CardReader", "open success ");

            Log.d("CardReader", "ManufacturerName: " + mCard.getManufacturerName());
            Log.d("CardReader", "Reader: " + mCard.getReaderName());
            Log.d("CardReader", "DK Version:" + mCard.getDkVersion());

            // Response buffer for the version query; only its first two bytes are logged.
            byte[] ReaderVersion = new byte[512];
            final int[] len = new int[1];
            mCard.getVersion(ReaderVersion, len);
            Log.d("CardReader", "Reader Version:" + ReaderVersion[0] + "." + ReaderVersion[1]);

            // Status changes are reported to mHandler, which power-cycles the card when it reports
            // status 1.
            mCard.startCardStatusMonitoring(mHandler);
            // Status 1 is treated as card present, 2 as unknown and 3 as absent, matching the
            // messages shown; any other value does nothing.
            int cardStatus = mCard.getCardStatus();
            if (cardStatus == 1) {
                // PowerOn returns 0 on success, and only then is the background read started.
                int ret_power = mCard.PowerOn();
                if (ret_power == 0) {
                    Log.d("CardReader", "powerOn success !");

                    // The card data is read on a background thread; the form is filled in
                    // onPostExecute on the main thread.
                    new getFtReaderData().execute();
                } else {
                    Log.d("CardReader", "powerOn failed !");
                }
            } else if (cardStatus == 2) {
                CommonUtilities.showAlertDialog(getActivity(), "IFD card unknown", false);

            } else if (cardStatus == 3) {
                CommonUtilities.showAlertDialog(getActivity(), "IFD card absent", false);
            }

        } catch (Exception e) {
            Log.d("CardReader", "Error : " + e.getMessage());
            CommonUtilities.showAlertDialog(getActivity(), "Failed.Please try again.", false);
        }
    }

    /**
     * Reads gender, new and old ID numbers, name and photo from the card through the USB reader in
     * doInBackground, then writes them into the form and locks those fields. Each field is read by
     * a fixed sequence of commands, and only the reply to the final command of each sequence is
     * kept.
     */
    public class getFtReaderData extends AsyncTask<String, Context, Void> {
        /**
         * A non-cancelable progress dialog blocks the screen until onPostExecute dismisses it.
         */
        private ProgressDialog dialog;
        /**
         * Any field whose commands fail stays null, because each exception is swallowed.
         */
        String ft_gender, ft_name, ft_ic_new, ft_ic_old;
        /**
         * Holds the bytes of the command currently being sent, rebuilt from hex before each
         * transApdu call.
         */
        byte arrayOfByte[];

        String SELECT_APDU = "00A404000AA0000000744A504E0010";

        String SET_LENGTH_CMD = "C832000005080000";
        String COMMAND_APDU = "CC0000000801000100";
        String READ_INFO = "CC060000";
        /**
         * One 1024-byte response buffer is shared by every command; each reply overwrites it, so
         * data must be converted before the next command is sent.
         */
        byte[] array = new byte[1024];
        /**
         * transApdu writes the reply length into receiveln[0], which sets how many bytes of the
         * buffer are converted.
         */
        int receiveln[] = new int[2];
        /**
         * Stays null if the photo bytes cannot be decoded, and the photo view is then set to null.
         */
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

        /**
         * Sends the field command groups in a fixed order, gender first, because only the gender
         * group begins with the select command. Reads then use the reader left in that selected
         * state.
         */
        @Override
        protected Void doInBackground(String... params) {

            // The gender group has four commands (select, set length, set range, read), so its
            // data is taken at index 3. The later groups have three commands and take index 2.
            String[] array_gender = {SELECT_APDU, SET_LENGTH_CMD + "0100", COMMAND_APDU + "1E010100", READ_INFO + "01"};
            for (int i = 0; i < array_gender.length; i++) {
                String gender_dataSendStr = array_gender[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(gender_dataSendStr);
                try {

                    // The return code is checked only at the final index; errors from the earlier
                    // commands of a group are ignored.
                    int ret = mCard.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    // For example, if the read command returns 0 with receiveln[0] set to 1, one
                    // byte becomes two hex digits, which are converted back to the text kept as
                    // ft_gender.
                    if (ret == 0 && i == 3) {
                        String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                        ft_gender = CommonUtilities.convertHexToString(hex);
                    }
                } catch (Exception e) {


                }

            }

            // The ID number group does not repeat the select command; it relies on the select sent
            // in the gender group above.
            String[] array_idNumber = {SET_LENGTH_CMD + "0D00", COMMAND_APDU + "11010D00", READ_INFO + "0D"};
            for (int i = 0; i < array_idNumber.length; i++) {
                String idNumber_dataSendStr = array_idNumber[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(idNumber_dataSendStr);
                try {

                    int ret = mCard.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0 && i == 2) {

                        String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                        ft_ic_new = CommonUtilities.convertHexToString(hex);
                    }
                } catch (Exception e) {

                }
            }

            // The old ID number uses the same three-step pattern with its own suffixes.
            String[] array_oldIc = {SET_LENGTH_CMD + "0800", COMMAND_APDU + "1F010800", READ_INFO + "08"};
            for (int i = 0; i < array_oldIc.length; i++) {
                String oldIc_dataSendStr = array_oldIc[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(oldIc_dataSendStr);
                try {

                    int ret = mCard.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0 && i == 2) {

                        String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                        ft_ic_old = CommonUtilities.convertHexToString(hex);
                    }
                } catch (Exception e) {

                }
            }


            // The name group has the longest read of the text fields.
            String[] array_kptName = {SET_LENGTH_CMD + "2800", COMMAND_APDU + "E9002800", READ_INFO + "28"};
            for (int i = 0; i < array_kptName.length; i++) {
                String kptName_dataSendStr = array_kptName[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(kptName_dataSendStr);
                try {

                    int ret = mCard.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0 && i == 2) {

                        String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                        ft_name = CommonUtilities.convertHexToString(hex);
                        // Tabs and newlines in the name read from the card are removed before it
                        // is shown.
                        ft_name = ft_name.replaceAll("\t", "");
                        ft_name = ft_name.replaceAll("\n", "");
                    }
                } catch (Exception e) {

                }
            }


            //GET photo
            String pic_command = "CC0000000802000100";
            // The photo is read in 255-byte chunks starting at offset 3 and stopping once a chunk
            // would pass 5100. That gives reads at 3, 258, 513 and so on up to 4848, which is 20
            // chunks in total.
            int offset = 3;
            int length = 255;
            int max = 5100;
            // Cleared by the final chunk, so the do-while always sends at least one chunk.
            Boolean go = true;
            StringBuilder built_offset = new StringBuilder();
            // Hex text of every chunk, added in order, becomes the photo bytes after decoding.
            String tmpOffset, finalPicHex = "";


            int count = 0;
            // count is increased each pass but never read.
            do {
                built_offset = new StringBuilder();
                // Integer.toHexString gives lowercase digits with no padding. The branches below
                // turn them into a four-digit offset with the low byte first.
                built_offset.append(Integer.toHexString(offset));

                // Handles a single hex digit. For example, offset 3 gives "3", then "03 00", and
                // finally "0300".
                if (built_offset.length() < 2 && built_offset.length() > 0) {
                    built_offset.insert(0, '0');
                    built_offset.append(" 00");
                    tmpOffset = built_offset.toString();
                } else if (built_offset.length() == 4) {
                    // Handles four hex digits by swapping the byte pairs. For example, offset 4338
                    // gives "10f2" and then "f2" + "10" = "f210".
                    tmpOffset = built_offset.substring(2, 4) + " " + built_offset.substring(0, 2);
                } else {
                    // Handles three hex digits by padding the high byte. For example, offset 258
                    // gives "102", then "02 01", and finally "0201".
                    tmpOffset = built_offset.substring(1, 3) + " 0" + built_offset.substring(0, 1);
                }
                // Removes the separator spaces so the offset can be placed directly inside the
                // command hex.
                tmpOffset = tmpOffset.replace(" ", "");

                // Each chunk uses the same three-step pattern as the text fields, with the
                // two-byte offset placed inside the range command.
                String[] array_photo = {SET_LENGTH_CMD + "FF00", (pic_command + "" + tmpOffset + "FF00"), READ_INFO + "FF"};
                for (int i = 0; i < array_photo.length; i++) {
                    String photo_dataSendStr = array_photo[i];
                    arrayOfByte = CommonUtilities.hexStringToBytes(photo_dataSendStr);
                    try {

                        int ret = mCard.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                        // Only the read reply is kept, and a failed chunk adds nothing, which
                        // shifts all later photo bytes.
                        if (ret == 0 && i == 2) {

                            String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                            // Drops the last four hex digits, which are the trailing two bytes of
                            // each reply, so only data bytes are added.
                            hex = hex.substring(0, hex.length() - 4);
                            finalPicHex += hex;
                        }
                    } catch (Exception e) {

                    }
                }

                // For example, at offset 4848, 4848 + 255 = 5103 > 5100, so offset becomes 5100
                // and this is the last pass.
                if ((offset + length) > max) {
                    offset += max - offset;
                    go = false;
                } else {
                    offset += length;
                }
                count++;
            } while (go == true);

            //Decode photo
            try {

                // Hex text becomes raw bytes; a bad digit or an odd length throws DecoderException
                // and leaves bitmap null.
                byte[] decodedHex = Hex.decodeHex(finalPicHex.toCharArray());
                // Encoding to Base64 and decoding it again gives back the same bytes as
                // decodedHex, so BitmapFactory sees the raw chunk bytes.
                byte[] encodedHexB64 = Base64.encodeBase64(decodedHex);
                String base64 = new String(encodedHexB64, "UTF-8");
                byte[] bb = base64.getBytes("UTF-8");
                byte[] decodedIcon = Base64.decodeBase64(bb);
                // decodeByteArray returns null for bytes it cannot recognise as an image, so
                // scaling only happens for a real bitmap.
                bitmap = BitmapFactory.decodeByteArray(decodedIcon, 0, decodedIcon.length);
                if (bitmap != null)
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
            } catch (DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread, so it is the only step here that touches the views.
         */
        @Override
        protected void onPostExecute(Void result) {

            // The dialog is dismissed first so it closes even if filling the form throws.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            //Set Gender
            if ("L".equalsIgnoreCase(ft_gender)) {
                // "L" selects Male and "P" selects Female; the whole string is compared, so any
                // longer reply matches neither.
                spinGender.setSelection(1);
            } else if ("P".equalsIgnoreCase(ft_gender)) {
                spinGender.setSelection(2);
            }
            // Gender, name, ID and photo are disabled after a card read, whether or not each value
            // was read.
            spinGender.setEnabled(false);
            //Set Name
            edtName.setText(ft_name);
            edtName.setEnabled(false);

            //Set ID
            if (TextUtils.isEmpty(ft_ic_new)) {
                edtIdLicense.setText(ft_ic_old);
            } else {
                edtIdLicense.setText(ft_ic_new);
            }
            edtIdLicense.setEnabled(false);

            //Set Photo
            imgPhoto.setImageBitmap(bitmap);
            // Disabling the photo view also stops its click listener from opening the picker, and
            // the upload hint is hidden.
            imgPhoto.setEnabled(false);
            imgUploadPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Receives USB reader status messages registered in MyCardReaderFt; only the card-status
     * message code is handled, and every other message is ignored.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only the card-status code is handled, and arg1 carries the status value.
            switch (msg.what) {
                //Card status message
                case 0xe001:

                    // Statuses 2, 3 and 612 are only logged; only status 1 acts.
                    switch (msg.arg1) {
                        case 2:
                            Log.d("CardReader", "IFD card unknown");

                            break;
                        case 3:
                            Log.d("CardReader", "IFD card absent");

                            break;
                        // When a card is reported present, the card is powered off and on again so
                        // it is reset before reading.
                        case 1:
                            Log.d("CardReader", "IFD card persent");
                            try {
                                // Uses the USB reader field, which holds the last reader created
                                // by MyCardReaderFt.
                                mCard.PowerOff();
                                mCard.PowerOn();
                            } catch (FtBlueReadException e) {
                                e.printStackTrace();
                            }

                            break;
                        case 612:
                            Log.d("CardReader", "IFD IFD error");

                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    };

    ////End FT Reader USB

    //FT READER BLUETOOTH
    private final Handler mHandlerBr = new Handler() {

        // Same status handling as mHandler, applied to the Bluetooth reader registered in
        // RunBluetooth.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //Card status message
                case 0xe001:

                    switch (msg.arg1) {
                        case 2:
                            Log.d("CardReader", "IFD card unknown");

                            break;
                        case 3:
                            Log.d("CardReader", "IFD card absent");

                            break;
                        case 1:
                            Log.d("CardReader", "IFD card persent");
                            try {
                                mReader.PowerOff();
                                mReader.PowerOn();
                            } catch (FtBlueReadException e) {
                                e.printStackTrace();
                            }

                            break;
                        case 612:
                            Log.d("CardReader", "IFD IFD error");

                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Powers off and closes the Bluetooth reader and its socket in the background while a progress
     * indicator is shown.
     */
    private class StopBluetooth extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));

        }

        /**
         * Power-off comes before closing the reader, and the socket is closed last.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Uses the mReader and socket fields set by RunBluetooth.
                mReader.PowerOff();
                mReader.readerClose();

                mBlueToothSocket.close();
                mBlueToothSocket = null;
                Log.d("CardReader", "Reader Off ");
            } catch (FtBlueReadException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
                // If the reader throws, the socket is still closed so the connection is not left
                // open.
                try {
                    mBlueToothSocket.close();
                    mBlueToothSocket = null;
                } catch (IOException ioe) {
                    Log.e("CardReader", "Error : " + ioe.toString());
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            }

            return null;
        }

        /**
         * Only hides the shared progress indicator; the reader fields are not reset.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
        }
    }

    /**
     * Finds a paired reader whose name contains "FT", connects to it, then checks the card and
     * starts getFtBrReaderData. After the check it queues StopBluetooth to release the connection.
     */
    private class RunBluetooth extends AsyncTask<Void, Void, Void> {
        /**
         * True whenever any paired device exists, even if none matched or connected; onPostExecute
         * therefore also checks the socket.
         */
        boolean cont = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));


        }

        /**
         * Runs the connection on a background thread because the socket connect blocks.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Waits five seconds before searching paired devices.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d("CardReader", "Error : " + e.toString());
            }
            // Rebuilt on every run, so matches from earlier runs are dropped.
            arrayForBlueToothDevice = new ArrayList<BluetoothDevice>();
            mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Only already-paired devices are considered; no discovery scan is started.
            Set<BluetoothDevice> pairedDevices = mBlueToothAdapter.getBondedDevices();
            // An empty pairing list skips the search and leads to the "No device found." alert.
            if (pairedDevices.size() > 0) {
                Log.d("CardReader", "Paired => " + pairedDevices.size());
                for (BluetoothDevice device : pairedDevices) {
                    String str = device.getName();
                    if (str != null) {
                        // The match is case-sensitive: a device named "FT-reader" matches and
                        // "ft-reader" does not.
                        if (-1 != str.indexOf("FT")) {
                            arrayForBlueToothDevice.add(device);
                            mBlueToothDevice = device;
                            Log.d("CardReader", mBlueToothDevice.getAddress() + "  " + mBlueToothDevice.getName());

                            try {
                                // If the connect fails, the loop moves on to the next matching
                                // device, but mBlueToothSocket keeps the failed socket.
                                mBlueToothSocket = mBlueToothDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                                mBlueToothSocket.connect();
                                mInput = mBlueToothSocket.getInputStream();
                                mOutput = mBlueToothSocket.getOutputStream();
                                // The reader wraps the socket streams, so it depends on the socket
                                // staying open until StopBluetooth.
                                mReader = new br_reader(mInput, mOutput);
                                Log.d("CardReader", "create socket ok");
                                Log.d("CardReader", "Version:" + mReader.getDkVersion());
                                // Status changes from now on go to mHandlerBr.
                                mReader.registerCardStatusMonitoring(mHandlerBr);
                                // Stops at the first device that connects and registers, so later
                                // matches are not tried.
                                break;

                            } catch (IOException e) {
                                Log.d("CardReader", "create socket error");

                            } catch (FtBlueReadException e) {
                                Log.d("CardReader", "Error : " + e.toString());
                            }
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

        /**
         * On the main thread: checks the connection and card status, starts the data read if the
         * card powers on, and then queues StopBluetooth whenever a reader exists.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
            // A socket exists only if some matching device got as far as creating one.
            if (cont && mBlueToothSocket != null) {
                if (mBlueToothSocket.isConnected()) {
                    try {
                        // Status 1 means present; 2, 3 and 612 map to the shown messages, and any
                        // other value gives a generic reader error.
                        int cardStatus = mReader.getCardStatus();
                        Log.d("CardReader", "cardStatus : " + cardStatus);
                        if (cardStatus == 1) {
                            int ret_power = mReader.PowerOn();
                            if (ret_power == 0) {
                                Log.d("CardReader", "powerOn success !");

                                // Queued before StopBluetooth below; with the default serial
                                // AsyncTask executor, the read task runs before the reader is
                                // closed.
                                new getFtBrReaderData().execute();


                            } else {
                                Log.d("CardReader", "powerOn failed !");

                            }
                        } else if (cardStatus == 2) {
                            CommonUtilities.showAlertDialog(getActivity(), "IFD card unknown", false);
                        } else if (cardStatus == 3) {
                            CommonUtilities.showAlertDialog(getActivity(), "IFD card absent", false);
                        } else if (cardStatus == 612) {
                            CommonUtilities.showAlertDialog(getActivity(), "IFD COMMUNICATION ERROR", false);
                        } else {
                            CommonUtilities.showAlertDialog(getActivity(), "Reader Error. Please try again.", false);
                        }
                    } catch (FtBlueReadException e) {
                        Log.d("CardReader", "Error : " + e.toString());
                    }


                } else {
                    CommonUtilities.showAlertDialog(getActivity(), "Please power on the reader and try again.", false);
                }
                // Runs for every outcome where a reader exists, so each Read ID attempt ends with
                // the connection closed.
                if (mReader != null) {
                    Log.d("CardReader", "Closing reader");
                    new StopBluetooth().execute();
                }
            } else {
                // Also shown when paired devices exist but no socket was created.
                CommonUtilities.showAlertDialog(getActivity(), "No device found.", false);
            }
        }


    }

    /**
     * Bluetooth version of getFtReaderData: the same commands are sent through the Bluetooth
     * reader in a slightly different order, gender, name, new ID, old ID, then photo. The results
     * are applied with extra defaults for gender, ID type and nationality.
     */
    public class getFtBrReaderData extends AsyncTask<String, Context, Void> {
        private ProgressDialog dialog;
        String ft_gender, ft_name, ft_ic_new, ft_ic_old;
        byte arrayOfByte[];

        String SELECT_APDU = "00A404000AA0000000744A504E0010";

        String SET_LENGTH_CMD = "C832000005080000";
        String COMMAND_APDU = "CC0000000801000100";
        String READ_INFO = "CC060000";
        byte[] array = new byte[1024];
        int receiveln[] = new int[2];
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

            String[] array_gender = {SELECT_APDU, SET_LENGTH_CMD + "0100", COMMAND_APDU + "1E010100", READ_INFO + "01"};
            for (int i = 0; i < array_gender.length; i++) {
                String gender_dataSendStr = array_gender[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(gender_dataSendStr);
                try {

                    // The gender group is the only one that sends the select command, so it must
                    // stay first for the later groups.
                    int ret = mReader.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0 && i == 3) {
                        String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                        ft_gender = CommonUtilities.convertHexToString(hex);
                        Log.d("Jack", ft_gender);
                    }
                } catch (Exception e) {


                }

            }


            // The name is read before the ID numbers here; each group still needs only the select
            // sent earlier.
            String[] array_kptName = {SET_LENGTH_CMD + "2800", COMMAND_APDU + "E9002800", READ_INFO + "28"};
            for (int i = 0; i < array_kptName.length; i++) {
                String kptName_dataSendStr = array_kptName[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(kptName_dataSendStr);
                try {

                    int ret = mReader.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0 && i == 2) {

                        String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                        ft_name = CommonUtilities.convertHexToString(hex);
                        ft_name = ft_name.replaceAll("\t", "");
                        ft_name = ft_name.replaceAll("\n", "");
                    }
                } catch (Exception e) {

                }
            }


            String[] array_idNumber = {SET_LENGTH_CMD + "0D00", COMMAND_APDU + "11010D00", READ_INFO + "0D"};
            for (int i = 0; i < array_idNumber.length; i++) {
                String idNumber_dataSendStr = array_idNumber[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(idNumber_dataSendStr);
                try {

                    int ret = mReader.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0 && i == 2) {

                        String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                        ft_ic_new = CommonUtilities.convertHexToString(hex);
                    }
                } catch (Exception e) {

                }
            }

            String[] array_oldIc = {SET_LENGTH_CMD + "0800", COMMAND_APDU + "1F010800", READ_INFO + "08"};
            for (int i = 0; i < array_oldIc.length; i++) {
                String oldIc_dataSendStr = array_oldIc[i];
                arrayOfByte = CommonUtilities.hexStringToBytes(oldIc_dataSendStr);
                try {

                    int ret = mReader.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                    if (ret == 0 && i == 2) {

                        String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                        ft_ic_old = CommonUtilities.convertHexToString(hex);
                    }
                } catch (Exception e) {

                }
            }


            //GET photo
            String pic_command = "CC0000000802000100";
            // The chunk walk is the same as in the USB task: 20 reads of 255 bytes from offset 3
            // up to offset 4848.
            int offset = 3;
            int length = 255;
            int max = 5100;
            Boolean go = true;
            StringBuilder built_offset = new StringBuilder();
            String tmpOffset, finalPicHex = "";


            int count = 0;
            do {
                built_offset = new StringBuilder();
                built_offset.append(Integer.toHexString(offset));

                if (built_offset.length() < 2 && built_offset.length() > 0) {
                    built_offset.insert(0, '0');
                    built_offset.append(" 00");
                    tmpOffset = built_offset.toString();
                } else if (built_offset.length() == 4) {
                    tmpOffset = built_offset.substring(2, 4) + " " + built_offset.substring(0, 2);
                } else {
                    tmpOffset = built_offset.substring(1, 3) + " 0" + built_offset.substring(0, 1);
                }
                tmpOffset = tmpOffset.replace(" ", "");

                // The offset string uses the same low-byte-first format as the USB task.
                String[] array_photo = {SET_LENGTH_CMD + "FF00", (pic_command + "" + tmpOffset + "FF00"), READ_INFO + "FF"};
                for (int i = 0; i < array_photo.length; i++) {
                    String photo_dataSendStr = array_photo[i];
                    arrayOfByte = CommonUtilities.hexStringToBytes(photo_dataSendStr);
                    try {

                        int ret = mReader.transApdu(arrayOfByte.length, arrayOfByte, receiveln, array);
                        if (ret == 0 && i == 2) {

                            String hex = CommonUtilities.byte2HexStr(array, receiveln[0]);
                            hex = hex.substring(0, hex.length() - 4);
                            finalPicHex += hex;
                        }
                    } catch (Exception e) {

                    }
                }

                if ((offset + length) > max) {
                    offset += max - offset;
                    go = false;
                } else {
                    offset += length;
                }
                count++;
            } while (go == true);


            //Decode photo
            try {

                // As in the USB task, the Base64 round trip returns decodedHex unchanged before it
                // is decoded as an image.
                byte[] decodedHex = Hex.decodeHex(finalPicHex.toCharArray());
                byte[] encodedHexB64 = Base64.encodeBase64(decodedHex);
                String base64 = new String(encodedHexB64, "UTF-8");
                byte[] bb = base64.getBytes("UTF-8");
                byte[] decodedIcon = Base64.decodeBase64(bb);
                bitmap = BitmapFactory.decodeByteArray(decodedIcon, 0, decodedIcon.length);
                if (bitmap != null)
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
            } catch (DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Fills the form like the USB task, but also picks a gender when the reply is unknown,
         * switches to the ID type and selects Malaysia.
         */
        @Override
        protected void onPostExecute(Void result) {

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            //Set Gender
            if (!TextUtils.isEmpty(ft_gender)) {
                // Only the first character of the reply is compared; for example, "L" followed by
                // trailing characters still selects Male.
                ft_gender = String.valueOf(ft_gender.charAt(0));
            }
            // "L" selects position 1 (Male) and "P" selects position 2 (Female).
            if ("L".equalsIgnoreCase(ft_gender)) {
                spinGender.setSelection(1);
            } else if ("P".equalsIgnoreCase(ft_gender)) {
                spinGender.setSelection(2);
            } else {
                // Any other or missing gender code falls back to Male.
                spinGender.setSelection(1);
            }
            spinGender.setEnabled(false);

            //Set Name
            edtName.setText(ft_name);
            edtName.setEnabled(false);

            //Set ID
            if (ft_ic_new.equals("")) {
                // The old ID number is used only when the new one is exactly empty.
                edtIdLicense.setText(ft_ic_old);
            } else {
                edtIdLicense.setText(ft_ic_new);
            }

            // Selecting IC/License also runs the ID type listener, which hides the passport
            // layout.
            spinIdType.setSelection(1);
            llIdLicence.setVisibility(View.VISIBLE);
            edtIdLicense.setEnabled(false);

            //Set Photo
            imgPhoto.setImageBitmap(bitmap);
            imgPhoto.setEnabled(false);
            imgUploadPhoto.setVisibility(View.GONE);

            //Set Nationality
            int spinnerPosition = dataAdapter_nationality.getPosition("Malaysia");
            // getPosition returns the first match. When the hidden entry 0 is "Malaysia", the
            // selection lands on it; otherwise it lands on the database row with that text.
            spinNationality.setSelection(spinnerPosition);
        }
    }
    ///////////////////////////////////////////////////////////////////////
}

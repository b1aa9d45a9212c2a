/*
 * Lets the signed-in user edit an existing report and resubmit it to the web service. onCreate
 * reads the session user and the "iReportId" argument, then starts GetReportDetail. When that
 * finishes it fills the form that onCreateView inflates and wires up. Pressing update runs
 * attempt("Submit"), which validates the form and stores the values in the shared fields. Admins
 * post straight away through editReport, and other users post only after a confirmation dialog. A
 * successful post shows a dialog that clears the back stack and opens ReportDetailFragment. Both
 * tasks write the shared result, status and parameters fields. A photo taken or picked in
 * onActivityResult sets imageFilePath, which editReport uploads.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportEditFragment extends Fragment {
    private static final String TAG = "ReportEditFragment";

    ProgressDialog progressDialog;
    SimpleAdapter adapter;
    /**
     * Parsed "data" array from the getReportDetails response; only its first element is read.
     */
    JSONArray data;
    /**
     * Response map from WebService, overwritten by whichever task ran last; both tasks read its
     * "success" entry and call toString on it.
     */
    HashMap<String, Object> result;
    /**
     * Each task's doInBackground replaces this with a fresh RequestParams, so this initial
     * instance is never sent.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Boxed flag set in each doInBackground and unboxed in onPostExecute; it stays null until a
     * task has run.
     */
    Boolean status;

    /**
     * Stays empty unless the fragment arguments carry "iReportId"; it is sent both when fetching
     * and when editing.
     */
    String reportId = "";

    private String fragment_from;
    private String title;
    private String remark;
    private String locationRemark;
    private String location;
    /**
     * An empty string means no new photo was chosen; editReport attaches a file only when this is
     * non-empty.
     */
    private String imageFilePath = "";
    private String incidentPhotoURL;
    private String allowShare;
    private String priorityStatus;
    private String priorityText;
    private String resolved;
    private String datetime;
    private String gender;
    private String photo;
    private String sharePublic;
    /**
     * True for "Owner" or "Staff" users; it switches the form between a free-text location and the
     * my-unit/public-area radio choice.
     */
    private boolean isAdmin;

    private String reporterId;
    private String reporterName;
    private String username;
    private String companyname;
    private String companylogo;
    private String usertype;
    private String userid;
    private String token;
    private String userphoto;
    private String companyid;

    private AlertDialog ReportUpdatedDialog;
    private AlertDialog ConfirmShareDialog;
    ImageLoader imageLoader = ImageLoader.getInstance();

    private LinearLayout llAddPhoto;
    private ImageView ibAddPhoto, ivPhoto;
    private EditText edtIncident, edtLocation, edtMyUnit, edtPublicArea, edtRemark;
    private Button btnUpdate;
    private ImageButton ibNavigateBack;
    private RadioGroup rgLocation;
    private RadioButton rbLocation1, rbLocation2;
    private Spinner spIncident;
    private Switch swAllowShare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used only by GetReportDetail; editReport shows its progress through CommonUtilities
        // instead.
        progressDialog = new ProgressDialog(getActivity());

        SessionManager session = new SessionManager(getActivity());
        HashMap<String, String> user = session.getUserDetails();
        username= user.get("username");
        companyid = user.get("companyid");
        companyname = user.get("companyname");
        companylogo = user.get("companylogo");
        usertype = user.get("usertype");
        userid = user.get("userid");
        token = user.get("token");
        userphoto = user.get("userphoto");


        // The session must supply a usertype, since it is dereferenced here; comparison ignores
        // case.
        if (usertype.equalsIgnoreCase("Owner") || usertype.equalsIgnoreCase("Staff")) {
            isAdmin = true;
        }

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString returns null when the key is absent, replacing the empty default.
            reportId = args.getString("iReportId");
        }

        // The fetch starts before any view exists; its onPostExecute writes to views that findById
        // assigns in onCreateView, so the view must be created by the time the result is
        // delivered.
        new GetReportDetail().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View mainView = inflater.inflate(R.layout.fragment_report_edit, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        // Must run before formDisplay and setListener, which dereference every view field it
        // assigns.
        findById(mainView);

        //call function for different display of form
        formDisplay();
        //call function for setClick listener
        setListener();

        return mainView;
    }

    public void findById(View rootView) {
        ibNavigateBack = (ImageButton) rootView.findViewById(R.id.ib_navigate_back);
        edtIncident = (EditText) rootView.findViewById(R.id.edt_incident);
        rgLocation = (RadioGroup) rootView.findViewById(R.id.rg_location);
        rbLocation1 = (RadioButton) rootView.findViewById(R.id.rb_location1);
        edtMyUnit = (EditText) rootView.findViewById(R.id.edt_my_unit);
        rbLocation2 = (RadioButton) rootView.findViewById(R.id.rb_location2);
        edtPublicArea = (EditText) rootView.findViewById(R.id.edt_public_area);
        edtLocation = (EditText) rootView.findViewById(R.id.edt_location);
        edtRemark = (EditText) rootView.findViewById(R.id.edt_remark);
        ivPhoto = (ImageView) rootView.findViewById(R.id.iv_photo);
        llAddPhoto = (LinearLayout) rootView.findViewById(R.id.ll_add_photo);
        ibAddPhoto = (ImageView) rootView.findViewById(R.id.ib_add_photo);
        swAllowShare = (Switch) rootView.findViewById(R.id.sw_allow_share);
        btnUpdate = (Button) rootView.findViewById(R.id.btn_update);
    }

    /**
     * Admins get a single location field and the "share public" label; everyone else gets the
     * location radio group and the "allow share" label. The same switch feeds allowShare either
     * way.
     */
    public void formDisplay() {
        if (isAdmin) {
            rgLocation.setVisibility(View.GONE);
            edtLocation.setVisibility(View.VISIBLE);
            swAllowShare.setText(getString(R.string.btn_report_share_public));

        }
        else {
            rgLocation.setVisibility(View.VISIBLE);
            edtLocation.setVisibility(View.GONE);
            swAllowShare.setText(getString(R.string.btn_report_allow_share));
        }
    }

    public void setListener() {
        // Hides the action bar again and pops this fragment off the back stack.
        ibNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The radio group tracks the checked state itself; these listeners only swap which
        // location input is visible.
        rbLocation1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtMyUnit.setVisibility(View.VISIBLE);
                edtPublicArea.setVisibility(View.GONE);
            }
        });

        rbLocation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtMyUnit.setVisibility(View.GONE);
                edtPublicArea.setVisibility(View.VISIBLE);
                edtPublicArea.requestFocus();
            }
        });

        // Opens the camera/gallery chooser; the result comes back through onActivityResult.
        ibAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attempt("Submit");
            }
        });

        // Each text field hides the soft keyboard when it loses focus, so moving between inputs or
        // to the radio buttons dismisses it.
        edtIncident.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        edtPublicArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        edtLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        edtRemark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
    }

    /**
     * Request code 1 is the camera, which writes to temp.jpg at the external storage root; code 2
     * is the gallery picker. onActivityResult branches on these same codes.
     */
    private void selectImage() {

        final CharSequence[] options = { getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel) };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped option is found by comparing its label text with the string resources
                // rather than by index.
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                            .fromFile(new File(Environment
                                    .getExternalStorageDirectory(),
                                    "temp.jpg")));
                    startActivityForResult(intent, 1);

                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Start the Intent
                    startActivityForResult(intent, 2);

                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    // Cancel only closes the chooser; imageFilePath and the preview stay as they
                    // were.
                    dialog.dismiss();

                }
            }
        });

        builder.show();

    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or picker leaves the current photo and
     * imageFilePath unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {

                // Scans the external storage root for temp.jpg. If it is missing, f stays the
                // directory, decoding yields null and the scaling call throws into the outer
                // catch, so no preview or path is set.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {

                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                            new BitmapFactory.Options());

                    //resize image
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)getResources().getDimension(R.dimen.imgview_img_width), (int)getResources().getDimension(R.dimen.imgview_img_height), true);
                    ivPhoto.setImageBitmap(bitmap);

                    // Saved copies go in i-Neighbour/default under external storage, named by the
                    // current millisecond time; for example 1234 gives ".../default/1234.jpg".
                    String path = Environment.getExternalStorageDirectory()  + File.separator + "i-Neighbour" + File.separator + "default";

                    // The path is assigned before the write, so a failed write still leaves this
                    // new path in imageFilePath.
                    imageFilePath = path + File.separator + String.valueOf(System.currentTimeMillis()) + ".jpg";

                    // Removes the camera's temp.jpg once decoded, so the next capture writes a
                    // fresh file.
                    f.delete();
                    OutputStream outFile = null;
                    File file = new File(imageFilePath);
                    try {
                        outFile = new FileOutputStream(file);
                        // Stored as JPEG at quality 85.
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

                // Gallery picks keep the original file path for upload; only the preview bitmap is
                // scaled.
                Uri selectedImage = data.getData();
                String pickedPath = CommonUtilities.galleryImagePath(getActivity(), selectedImage);
                Bitmap thumbnail = (BitmapFactory.decodeFile(pickedPath));
                // imageFilePath changes only when the picked file decodes; otherwise the earlier
                // choice remains.
                if (thumbnail != null) {
                    imageFilePath = pickedPath;
                    //resize image
                    thumbnail = Bitmap.createScaledBitmap(thumbnail, (int)getResources().getDimension(R.dimen.imgview_img_width), (int)getResources().getDimension(R.dimen.imgview_img_height), true);
                    Log.w("devlog", "2-" + imageFilePath);
                    ivPhoto.setImageBitmap(thumbnail);
                }

            }
        }
    }

    /**
     * Only the "Submit" action is handled; any other string does nothing.
     */
    public void attempt(String action) {
        if (action.equals("Submit")) {
            edtIncident.setError(null);
            edtMyUnit.setError(null);
            edtPublicArea.setError(null);

            // cancel marks an empty location text field, shown with setError. sp_cancel marks a
            // missing radio choice, which has no error slot and so gets a toast.
            boolean cancel = false, sp_cancel = false;
            View focusView = null;
            // Both location fields are reset here, overwriting the values GetReportDetail loaded,
            // so a failed validation still leaves them changed.
            location = "";
            // Validation section

            locationRemark = "";

            if (isAdmin) {
                // Admin edits are always sent as "PUBLIC", with the location taken from the single
                // free-text field.
                locationRemark = "PUBLIC";
                location = edtLocation.getText().toString().trim();

                if (TextUtils.isEmpty(location)) {
                    edtLocation.setError(getString(R.string.error_field_required));
                    focusView = edtLocation;
                    cancel = true;
                }
            }
            else {
                // -1 is returned when no button in the group is checked.
                if (rgLocation.getCheckedRadioButtonId() == -1) {
                    focusView = rgLocation;
                    sp_cancel = true;
                }
                else if (rbLocation1.isChecked()) {
                    locationRemark = "MYUNIT";
                    location = edtMyUnit.getText().toString().trim();

                    if (TextUtils.isEmpty(location)) {
                        edtMyUnit.setError(getString(R.string.error_field_required));
                        focusView = edtMyUnit;
                        cancel = true;
                    }
                }
                else if (rbLocation2.isChecked()) {
                    locationRemark = "PUBLIC";
                    location = edtPublicArea.getText().toString().trim();

                    if (TextUtils.isEmpty(location)) {
                        edtPublicArea.setError(getString(R.string.error_field_required));
                        focusView = edtPublicArea;
                        cancel = true;
                    }
                }
            }

            // The remark is not trimmed and may be empty; editReport leaves sRemark out when it is
            // empty.
            remark = edtRemark.getText().toString();
            // The switch is encoded as "Y" or "N", the same encoding GetReportDetail reads back.
            allowShare = (swAllowShare.isChecked()) ? "Y" : "N";

            // If both flags are set, the text-field error wins; for example, an empty admin
            // location focuses edtLocation.
            if (cancel || sp_cancel) {
                // There was an error; don't submit and focus the first
                // form field with an error.
                if (cancel) focusView.requestFocus();
                else if (sp_cancel) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                }

            } else {

                // Admins post without confirmation. Other users confirm first, and the dialog then
                // posts the same fields set above.
                if (isAdmin) {
                    new editReport(locationRemark, location, remark, imageFilePath, allowShare).execute();
                }
                else {
                    ConfirmShareDialog(swAllowShare.isChecked());
                }

            }
        }
    }

    /**
     * Picks the message from the switch state. Yes posts with the fields attempt just set, and
     * Cancel only dismisses, leaving the form as edited.
     */
    private void ConfirmShareDialog(boolean bAllowShare) {
        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_report_confirm,
                null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        TextView tvConfirmShare = (TextView) promptsView.findViewById(R.id.tv_confirm_share);
        Button btnYes = (Button) promptsView.findViewById(R.id.btn_yes);
        Button btnCancel = (Button) promptsView.findViewById(R.id.btn_cancel);

        if (bAllowShare)
            tvConfirmShare.setText(getString(R.string.txt_report_allow_share));
        else
            tvConfirmShare.setText(getString(R.string.txt_report_disallow_share));

        // Stored in a field so the button listeners, created afterwards, can dismiss this
        // instance.
        ConfirmShareDialog = alertDialogBuilder.create();
        // The transparent window background lets the custom layout show without the default dialog
        // frame.
        ConfirmShareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //Remove border
        ConfirmShareDialog.show();

        // Listeners go on the buttons of the inflated layout, so attaching them after show() still
        // works.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmShareDialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmShareDialog.dismiss();

                new editReport(locationRemark, location, remark, imageFilePath, allowShare).execute();
            }
        });
    }

    /**
     * Not cancelable, so OK is the only way out. It reopens the report in ReportDetailFragment
     * with the same reportId.
     */
    private void ReportUpdatedDialog() {
        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_report_updated,
                null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        Button btnOk = (Button) promptsView.findViewById(R.id.btn_ok);

        ReportUpdatedDialog = alertDialogBuilder.create();
        ReportUpdatedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //Remove border
        ReportUpdatedDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportUpdatedDialog.dismiss();

                Bundle args = new Bundle();
                args.putString("iReportId", reportId);
                Fragment fragment = new ReportDetailFragment();
                fragment.setArguments(args);
                android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Empties the back stack before the replace, so Back from the detail screen does
                // not return to this edit form.
                clearBackStack();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });
    }

    /**
     * Pops to the first entry with POP_BACK_STACK_INCLUSIVE, removing it too; for example, 3
     * entries become 0. With an empty stack nothing happens.
     */
    private void clearBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Hides the soft keyboard using the given view's window token; the flags value 0 requests no
     * special behaviour.
     */
    public void hideKeyboard(View view){
        InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Posts the edited report on a background thread and chooses the success dialog or an error
     * alert from the shared status field.
     */
    private class editReport extends AsyncTask<Void, Void, Void> {

        private final String mAction;
        private final String mLocationRemark;
        private final String mLocation;
        private final String mRemark;
        private final String mImagePath;
        private final String mAllowShare;
        WebService ws = new WebService();

        /**
         * The action is fixed to "editReport"; the other values are copied at construction, so
         * later form edits do not change a running task.
         */
        editReport(String locationRemark, String location, String remark, String imageFilePath, String allowShare) {
            mAction = "editReport";
            mLocationRemark = locationRemark;
            mLocation = location;
            mRemark = remark;
            mImagePath = imageFilePath;
            mAllowShare = allowShare;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A new RequestParams each run, so keys from the fetch (iCompanyUserId) are not
            // carried into the edit request.
            parameters = new RequestParams();

            parameters.put("sRequestType", "POST");
            parameters.put("sAction", mAction);
            parameters.put("sToken", token);
            // reportId and token come from the enclosing fragment, not from the constructor
            // arguments.
            parameters.put("iReportId", reportId);
            parameters.put("sLocationRemark", mLocationRemark);
            parameters.put("sLocation", mLocation);
            parameters.put("sAllowShare", mAllowShare);


            if(!mRemark.equals("")) {
                parameters.put("sRemark", mRemark);
            }
            // An empty path sends no photo, so the server's current photo is not replaced. A
            // missing file hits the catch, and the request still goes out without it.
            if(!mImagePath.equals("")) {
                try {
                    parameters.put("reportPhoto1", new File(mImagePath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Writes the outer fragment's result and status; onPostExecute reads status on the
            // main thread.
            result = ws.invokeWS(parameters);
            // parseBoolean yields true only for "true", ignoring case; any other value counts as
            // failure.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();

            // Success opens the confirmation dialog; failure shows the generic "no result" alert
            // and leaves the form open for another try.
            if (status) {
                ReportUpdatedDialog();
            } else {
                CommonUtilities.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }
    }


    /**
     * Loads one report on a background thread into the fragment's fields, then copies them into
     * the form in onPostExecute.
     */
    private class GetReportDetail extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setCancelable(false);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Shares the outer parameters field with editReport and replaces it before use.
            parameters = new RequestParams();
            parameters.put("sAction", "getReportDetails");
            parameters.put("iCompanyUserId", userid);
            parameters.put("iReportId", reportId);
            result = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());

            if (status) {
                try {
                    // The "data" entry is parsed as a JSON array and only index 0 is used; an
                    // empty array throws and lands in the catch.
                    data = new JSONArray(result.get("data").toString());

                    JSONObject obj = data.getJSONObject(0);

                    // getString throws if any key is missing. Fields assigned before that key keep
                    // their new values, and status becomes false.
                    reporterId = obj.getString("reporterid");
                    reporterName = obj.getString("reportername");
                    title = obj.getString("title");
                    // These are the same fields attempt later overwrites from the form, so they
                    // hold server values only until the first submit.
                    locationRemark = obj.getString("locationremark");
                    location = obj.getString("location");
                    remark = obj.getString("remark");
                    incidentPhotoURL = obj.getString("incidentphoto");
                    datetime = obj.getString("createdtime");
                    allowShare = obj.getString("allowshare");
                    sharePublic = obj.getString("sharepublic");
                    priorityStatus = obj.getString("prioritystatus");
                    priorityText = obj.getString("prioritytext");
                    resolved = obj.getString("resolved");
                    gender = obj.getString("gender");
                    photo = obj.getString("userphoto");

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Forces the failure path so onPostExecute leaves the form blank instead of
                    // using partly filled fields.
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
            progressDialog.dismiss();

            // On failure the dialog is dismissed and the form stays empty, with no message shown.
            if (status) {
                edtIncident.setText(title);

                if (isAdmin) {
                    edtLocation.setText(location);
                }
                else {
                    // Any locationRemark other than "MYUNIT" is shown as a public-area entry.
                    if (locationRemark.equals("MYUNIT")) {
                        rbLocation1.setChecked(true);
                        rbLocation2.setChecked(false);
                        edtMyUnit.setText(location);

                        // Makes the input for the loaded location visible, matching what the radio
                        // listeners would do.
                        edtMyUnit.setVisibility(View.VISIBLE);
                    }
                    else {
                        rbLocation1.setChecked(false);
                        rbLocation2.setChecked(true);
                        edtPublicArea.setText(location);

                        edtPublicArea.setVisibility(View.VISIBLE);
                    }
                }

                edtRemark.setText(remark);

                // An empty URL shows the add-photo row. Otherwise the row is hidden and
                // ImageLoader fills the preview from the URL.
                if (incidentPhotoURL.equals("")) {
                    llAddPhoto.setVisibility(View.VISIBLE);
                }
                else {
                    llAddPhoto.setVisibility(View.GONE);
                    imageLoader.displayImage(incidentPhotoURL, ivPhoto);
                }

                // "Y".equals(...) gives false for null or any value other than "Y".
                swAllowShare.setChecked("Y".equals(allowShare));

            }
        }
    }
}

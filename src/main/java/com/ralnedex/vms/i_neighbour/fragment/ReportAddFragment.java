/*
 * Lets a signed-in user file an incident report. It reads session details, loads the incident
 * types and, for non-admin users, the user's unit address from the web service in background
 * tasks. It then collects location, remark, an optional photo and a share flag, validates them and
 * posts them as an "addReport" request. onCreateView wires the screen through findById,
 * formDisplay, setSpinIncident and setListener; the submit button calls attempt, which posts at
 * once for Owner/Staff users or first asks for confirmation, and a successful post shows a dialog
 * whose OK button swaps in ReportFragment. The spinner adapter, arrIncident and
 * incidentSpinnerItem are shared state kept aligned by position, and the chosen photo reaches the
 * upload only through the imageFilePath field.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportAddFragment extends Fragment {
    private static final String TAG = "ReportAddFragment";

    private ImageButton ibNavigateBack;
    private Spinner spIncident;
    private EditText edtIncident, edtMyUnit, edtPublicArea, edtRemark, edtLocation;
    private RadioGroup rgLocation;
    private RadioButton rbLocation1, rbLocation2;
    private ImageView ivPhoto, ibAddPhoto;
    private LinearLayout llAddPhoto;
    private Switch swAllowShare;
    private Button btnReport;

    /**
     * Kept as fields so the button listeners created after show() can dismiss the same dialog
     * instance they belong to.
     */
    private AlertDialog ConfirmShareDialog, ReportSubmittedDialog;

    /**
     * Copied from the session in onCreate; token, userid and companyid are sent with every web
     * service request made here.
     */
    private String token, username, companyid, companyname, companylogo, usertype, userid, userphoto;
    /**
     * Replaced with a fresh instance at the start of each submitReport run, so keys from an
     * earlier submit are not resent.
     */
    RequestParams parameters = new RequestParams();
    HashMap<String, Object> result;
    Boolean status;
    JSONArray data;

    /**
     * True only when usertype is Owner or Staff, compared case-insensitively. It switches the form
     * layout, the location rules, the success text and whether the share confirmation dialog
     * appears.
     */
    private boolean isAdmin;
    private String fragment_from;

    ArrayAdapter<String> incidentAdapter;
    SimpleAdapter adapter;
    /**
     * incident, incidentId and priority are set by the spinner listener; for "Others", attempt
     * replaces incident with the typed text.
     */
    private String incident = "";
    private String incidentId = "";
    private String priority = "";
    /**
     * locationRemark, location, remark and allowShare are rebuilt by attempt on each submit;
     * imageFilePath is set only by onActivityResult and reset by the More button.
     */
    private String locationRemark = "";
    private String location = "";
    private String remark = "";
    private String imageFilePath = "";
    private String allowShare = "";

    /**
     * Set by getIncidents when any loaded entry has both an empty id and an empty priority.
     * attempt then refuses a submit while spinner position 0 is selected, treating that entry as a
     * prompt rather than a choice.
     */
    private boolean incidentNoDefault = false;

    /**
     * Parallel lists: index i of the names shown in the spinner and index i of arrIncident
     * describe the same incident, and the selection listener relies on that to look up id and
     * priority by position.
     */
    private ArrayList<String> incidentSpinnerItem = new ArrayList<String>();
    private ArrayList<HashMap<String, String>> arrIncident = new ArrayList<HashMap<String, String>>();

    /**
     * Get the user details from the session and assign them to the fields.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the stored user details once per fragment instance, before any view is built, so
        // formDisplay already knows isAdmin.
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity());
        HashMap<String, String> user = session.getUserDetails();
        username = user.get("username");
        companyid = user.get("companyid");
        companyname = user.get("companyname");
        companylogo = user.get("companylogo");
        usertype = user.get("usertype");
        userid = user.get("userid");
        token = user.get("token");
        userphoto = user.get("userphoto");

        // Any other usertype value leaves isAdmin at its default of false.
        if(usertype.equalsIgnoreCase("Owner") || usertype.equalsIgnoreCase("Staff")) {
            isAdmin = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_report_add, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // Must run first, since formDisplay, setSpinIncident and setListener all use the view
        // fields it assigns.
        findById(mainView);
        formDisplay();
        setSpinIncident();
        setListener();
        return mainView;
    }

    public void findById(View rootView) {
        ibNavigateBack = (ImageButton) rootView.findViewById(R.id.ib_navigate_back);
        spIncident = (Spinner) rootView.findViewById(R.id.sp_incident);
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
        btnReport = (Button) rootView.findViewById(R.id.btn_report);
    }

    public void formDisplay() {
        // Admins get a single free-text location field; other users pick My Unit or Public Area
        // with the radio group.
        if(isAdmin) {
            rgLocation.setVisibility(View.GONE);
            edtLocation.setVisibility(View.VISIBLE);

            swAllowShare.setText(getString(R.string.btn_report_share_public));
        } else {
            rgLocation.setVisibility(View.VISIBLE);
            edtLocation.setVisibility(View.GONE);

            swAllowShare.setText(getString(R.string.btn_report_allow_share));

            // Starts getUnitInfo in the background; when it succeeds, its onPostExecute prefills
            // edtMyUnit with the user's unit.
            CommonUtilities.SimultaneousAsyncTask(new getUnitInfo());
        }
    }

    public void setSpinIncident() {
        // The task is started before incidentAdapter is assigned below. Its onPostExecute, which
        // uses the adapter, runs on the main thread and so cannot run until this method has
        // returned.
        CommonUtilities.SimultaneousAsyncTask(new getIncidents());

        spIncident.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Child 0 is the view showing the current selection in the closed spinner; its
                // text is forced to black.
                TextView text = (TextView) parent.getChildAt(0);
                text.setTextColor(Color.parseColor("#000000"));

                // Choosing "Others" (any case) reveals a free-text field for the incident name;
                // attempt requires it to be filled.
                if (spIncident.getSelectedItem().toString().equalsIgnoreCase("Others")) {
                    edtIncident.setVisibility(View.VISIBLE);
                    edtIncident.requestFocus();
                } else {
                    edtIncident.setVisibility(View.GONE);
                }

                HashMap hmIncident;
                // The spinner position indexes arrIncident directly, so it depends on both lists
                // having been filled in the same order.
                hmIncident = arrIncident.get(position);
                incidentId = (String) hmIncident.get("id");
                incident = (String) hmIncident.get("name");
                priority = (String) hmIncident.get("priority");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Only the id is cleared; incident and priority keep their last values.
                incidentId = "";
            }
        });

        // The adapter wraps incidentSpinnerItem itself, so names added after loading appear
        // once notifyDataSetChanged is called.
        incidentAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, incidentSpinnerItem){
        };
        // The closed spinner uses the custom layout; the open list uses the platform's simple
        // dropdown item.
        incidentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spIncident.setAdapter(incidentAdapter);
    }

    public void setListener() {
        ibNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();

                // Returns to whatever screen added this fragment to the back stack.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
        });

        // Choosing My Unit shows the unit field; attempt reads edtMyUnit whenever rbLocation1 is
        // checked.
        rbLocation1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtMyUnit.setVisibility(View.VISIBLE);
                edtPublicArea.setVisibility(View.GONE);
            }
        });

        // Choosing Public Area swaps in the public area field and focuses it for typing.
        rbLocation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtMyUnit.setVisibility(View.GONE);
                edtPublicArea.setVisibility(View.VISIBLE);
                edtPublicArea.requestFocus();
            }
        });

        ibAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // attempt acts only on the "Submit" type, which is the only type passed anywhere
                // here.
                attempt("Submit");
            }
        });

        // Each text field hides the soft keyboard when it loses focus, so it does not stay open
        // after moving to the spinner or radio group.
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
     * Offers camera, gallery or cancel. The tapped entry is matched by comparing its text with the
     * same string resources. Request code 1 asks the camera to write temp.jpg in the external
     * storage root, and code 2 opens the gallery picker; onActivityResult branches on these two
     * codes.
     */
    private void selectImage() {
        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery),getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                    startActivityForResult(intent, 1);
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * mkdir creates only the last path element, which is why the caller creates i-Neighbour before
     * its default subfolder. A folder that already exists is left as it is.
     */
    private void createDirectory(String path) {
        final File dir = new File(path);
        try {
            dir.mkdir();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // Searches the external storage root for the temp.jpg the camera was told to
                // write, and stops at the first match.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                Bitmap bitmap;
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        try {
                            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                                    bitmapOptions);
                            // The photo is scaled to the preview dimensions, and this same scaled
                            // bitmap is what gets saved and later uploaded.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                            ivPhoto.setImageBitmap(bitmap);

                            String path = Environment.getExternalStorageDirectory() + File.separator + "i-Neighbour";
                            createDirectory(path);
                            path = path + File.separator + "default";
                            createDirectory(path);
                            // The saved copy gets a unique name from the current time in
                            // milliseconds, e.g. i-Neighbour/default/<millis>.jpg under external
                            // storage, so successive photos do not overwrite each other.
                            imageFilePath = path + File.separator
                                    + String.valueOf(System.currentTimeMillis())
                                    + ".jpg";
                            // temp.jpg is deleted once the bitmap is in memory, so the next camera
                            // capture starts without an old temp file.
                            f.delete();
                            File file = new File(imageFilePath);
                            OutputStream outFile = null;
                            try {
                                outFile = new FileOutputStream(file);
                                // Written as JPEG at quality 85; this file is what submitReport
                                // attaches as reportPhoto1.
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
                            // Leaves the loop after the first temp.jpg is handled.
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else if (requestCode == 2) {

                // The gallery file's own path is resolved by CommonUtilities.galleryImagePath and
                // used as is. Only the preview thumbnail is scaled, so the original file is what
                // gets uploaded.
                Uri selectedImage = data.getData();
                imageFilePath = CommonUtilities.galleryImagePath(getActivity(), selectedImage);
                Bitmap thumbnail = (BitmapFactory.decodeFile(imageFilePath));
                thumbnail = Bitmap.createScaledBitmap(thumbnail, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                Log.w("jdoe", "2-" + imageFilePath);
                ivPhoto.setImageBitmap(thumbnail);
            }
        }
    }

    /**
     * Validates the form and gathers the request values. cancel marks a text field error, shown
     * with setError and normal focus; sp_cancel marks a spinner or radio group error, which cannot
     * show setError, so it gets touch focus and a toast instead.
     */
    public void attempt(String type) {
        if (type.equals("Submit")) {
            // Errors left from the previous attempt are cleared first, so only current problems
            // stay marked.
            edtIncident.setError(null);
            edtMyUnit.setError(null);
            edtPublicArea.setError(null);

            boolean cancel = false;
            boolean sp_cancel = false;

            // Later checks overwrite focusView, so it ends up holding whichever check failed last.
            View focusView = null;

            int chosenIncidentPosition = spIncident.getSelectedItemPosition();
            Object chosenIncidentItem = spIncident.getSelectedItem();
            String chosenIncidentValue = chosenIncidentItem == null ? "" : chosenIncidentItem.toString();
            // Blocks when nothing is selected (for example, the list has not loaded yet), or when
            // the list has a prompt entry and position 0 is still chosen.
            if((incidentNoDefault && chosenIncidentPosition == 0) || chosenIncidentItem == null) {
                focusView = spIncident;
                sp_cancel = true;
            } else {
                // For "Others", the trimmed typed text replaces the incident name taken from the
                // list, and blank text is an error.
                if(chosenIncidentValue.equalsIgnoreCase("Others")) {
                    incident = edtIncident.getText().toString().trim();
                    if(TextUtils.isEmpty(incident)) {
                        edtIncident.setError(getString(R.string.error_field_required));
                        focusView = edtIncident;
                        cancel = true;
                    }
                }
            }

            // Reset on every attempt, so a location from an earlier attempt cannot leak into this
            // one.
            locationRemark = "";
            location = "";
            if(isAdmin) {
                // Admin reports are always tagged PUBLIC, and the location is the free text.
                locationRemark = "PUBLIC";
                location = edtLocation.getText().toString().trim();
                if(TextUtils.isEmpty(location)) {
                    edtLocation.setError(getString(R.string.error_field_required));
                    focusView = edtLocation;
                    cancel = true;
                }
            } else {
                // -1 means no radio button is checked, so no location type has been chosen yet.
                if(rgLocation.getCheckedRadioButtonId() == -1) {
                    focusView = rgLocation;
                    sp_cancel = true;
                } else if(rbLocation1.isChecked()) {
                    locationRemark = "MYUNIT";
                    location = edtMyUnit.getText().toString().trim();
                    if(TextUtils.isEmpty(location)) {
                        edtMyUnit.setError(getString(R.string.error_field_required));
                        focusView = edtMyUnit;
                        cancel = true;
                    }
                } else if (rbLocation2.isChecked()) {
                    locationRemark = "PUBLIC";
                    location = edtPublicArea.getText().toString().trim();
                    if(TextUtils.isEmpty(location)) {
                        edtPublicArea.setError(getString(R.string.error_field_required));
                        focusView = edtPublicArea;
                        cancel = true;
                    }
                }
            }

            // Not trimmed and may be empty; submitReport leaves sRemark out of the request when it
            // is empty.
            remark = edtRemark.getText().toString();

            // imageFilePath is set in onActivityResult()

            allowShare = swAllowShare.isChecked() ? "Y" : "N";

            // Example: if "Others" is blank (cancel) and no radio button is checked (sp_cancel),
            // the cancel branch runs and requests focus on rgLocation, the last failing view.
            if (cancel || sp_cancel) {
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                }
            } else {
                // Admins post straight away; other users first confirm how their share choice will
                // be used.
                if(isAdmin) {
                    // The task receives the values current at this moment as constructor
                    // arguments.
                    new submitReport(incident, incidentId, priority, locationRemark, location, remark, imageFilePath, allowShare).execute((Void) null);
                } else {
                    ConfirmShareDialog(swAllowShare.isChecked());
                }
            }
        }
    }

    /**
     * Builds a non-cancelable dialog, so only Yes or Cancel can close it. Its message depends on
     * the share switch. Yes posts the values attempt just gathered; Cancel leaves the form as it
     * is for editing.
     */
    private void ConfirmShareDialog(boolean bAllowShare) {
        LayoutInflater layoutinflater = LayoutInflater.from(getActivity());
        View promptsView = layoutinflater.inflate(R.layout.dialog_report_confirm, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        TextView tvConfirmShare = (TextView) promptsView.findViewById(R.id.tv_confirm_share);
        Button btnYes = (Button) promptsView.findViewById(R.id.btn_yes);
        Button btnCancel = (Button) promptsView.findViewById(R.id.btn_cancel);

        if(bAllowShare) {
            tvConfirmShare.setText(getString(R.string.txt_report_allow_share));
        } else {
            tvConfirmShare.setText(getString(R.string.txt_report_disallow_share));
        }

        ConfirmShareDialog = alertDialogBuilder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        ConfirmShareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ConfirmShareDialog.show();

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

                // Reads the fields at the moment of the tap, which still hold what attempt
                // gathered, since attempt is the only code here that sets them before this dialog
                // opens.
                new submitReport(incident, incidentId, priority, locationRemark, location, remark, imageFilePath, allowShare).execute((Void) null);
            }
        });
    }

    /**
     * Shown after a successful post, with a message chosen by isAdmin and, for admins, by the
     * share flag. The dialog is non-cancelable, so the user must choose a button to leave it.
     */
    private void ReportSubmittedDialog() {
        LayoutInflater layoutinflater = LayoutInflater.from(getActivity());
        View promptsView = layoutinflater.inflate(R.layout.dialog_report_submitted, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        TextView tvSuccessDesc = (TextView) promptsView.findViewById(R.id.tv_success_desc);
        Button btnOk= (Button) promptsView.findViewById(R.id.btn_ok);
        Space space = (Space) promptsView.findViewById(R.id.space_btn);
        Button btnMore = (Button) promptsView.findViewById(R.id.btn_more);

        if(isAdmin) {
            if (allowShare.equals("Y")) {
                tvSuccessDesc.setText(getString(R.string.txt_report_submitted_share_public));
            } else {
                tvSuccessDesc.setText(getString(R.string.txt_report_submitted_not_share_public));
            }
        } else {
            tvSuccessDesc.setText(getString(R.string.txt_report_submitted_allow_share));
        }

        // The spacer and the More button are hidden, so OK is the only visible way out.
        space.setVisibility(View.GONE);
        btnMore.setVisibility(View.GONE);

        ReportSubmittedDialog = alertDialogBuilder.create();
        ReportSubmittedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ReportSubmittedDialog.show();

        // If More were shown, it would reset every input, the photo and the switch to their
        // starting state so another report could be entered on the same screen.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spIncident.setSelection(0);
                edtIncident.setVisibility(View.GONE);
                edtIncident.setText("");
                rbLocation1.setChecked(true);
                edtMyUnit.setVisibility(View.VISIBLE);
                rbLocation2.setChecked(false);
                edtPublicArea.setVisibility(View.GONE);
                edtPublicArea.setText("");
                edtRemark.setText("");
                ivPhoto.setImageBitmap(null);
                // Clearing the path matters because submitReport attaches a photo whenever this
                // field is not empty.
                imageFilePath = "";
                llAddPhoto.setVisibility(View.VISIBLE);
                swAllowShare.setChecked(false);

                ReportSubmittedDialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportSubmittedDialog.dismiss();

                // Replaces the container content with the report list without adding to the back
                // stack, so this form is not left behind it.
                Fragment fragment = new ReportFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        });
    }
    
    /**
     * Pops the first back stack entry and everything above it, emptying the stack; nothing happens
     * when it is already empty.
     */
    private void clearBackStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard attached to the given view's window.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Posts one report. It holds its own final copies of the form values taken at construction, so
     * editing the form while the request runs does not change what is sent.
     */
    private class submitReport extends AsyncTask<Void, Void, Boolean> {

        WebService ws = new WebService();

        private final String mAction;
        private final String mIncident;
        private final String mIncidentId;
        private final String mPriority;
        private final String mLocationRemark;
        private final String mLocation;
        private final String mRemark;
        private final String mImagePath;
        private final String mAllowShare;

        submitReport(String incident, String incidentId, String priority, String locationRemark, String location, String remark, String imageFilePath, String allowShare) {
            mAction = "addReport";
            mIncident = incident;
            mIncidentId = incidentId;
            mPriority = priority;
            mLocationRemark = locationRemark;
            mLocation = location;
            mRemark = remark;
            mImagePath = imageFilePath;
            mAllowShare = allowShare;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts, and dismissed first thing in onPostExecute.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            parameters = new RequestParams();

            // Fields that are always present are added unconditionally, even when empty, for
            // example an empty priority.
            parameters.put("sRequestType", "POST");
            parameters.put("sAction", mAction);
            parameters.put("sToken", token);
            parameters.put("sIncident", mIncident);
            parameters.put("iIncidentId", mIncidentId);
            parameters.put("sPriority", mPriority);
            parameters.put("sLocationRemark", mLocationRemark);
            parameters.put("sLocation", mLocation);
            parameters.put("sAllowShare", mAllowShare);

            // Optional parts are sent only when present.
            if(!mRemark.equals("")) {
                parameters.put("sRemark", mRemark);
            }

            if(!mImagePath.equals("")) {
                try {
                    // If the file no longer exists, the exception is logged and the report is
                    // still sent, without the photo.
                    parameters.put("reportPhoto1", new File(mImagePath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            result = ws.invokeWS(parameters);

            // Boolean.parseBoolean returns true only for the text "true" in any case; any other
            // value of success counts as a failure.
            status = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));
            return status;
        }

        @Override
        protected void onPostExecute(final Boolean status) {
            CommonUtilities.dismissProgress();

            // The progress dialog is dismissed before this check, so it also closes when the
            // fragment has been detached while the request ran.
            if (getActivity() == null) {
                return;
            }

            if (status) {
                ReportSubmittedDialog();
            } else {
                CommonUtilities.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }
    }
    
    /**
     * Fetches the incident types for the user's company. doInBackground parses them into local
     * lists off the UI thread, and onPostExecute copies them into the shared spinner lists on the
     * UI thread.
     */
    public class getIncidents extends AsyncTask<Void, Void, Boolean> {
        String mAction = "getIncidents";
        ArrayList<HashMap<String, String>> mIncidents = new ArrayList<HashMap<String, String>>();
        ArrayList<String> mNames = new ArrayList<String>();

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();

            parameters.put("sAction", mAction);
            parameters.put("iCompanyId", companyid);
            parameters.put("iCompanyUserId", userid);

            WebService ws = new WebService();
            HashMap<String, Object> result = ws.invokeWS(parameters);

            // When success is not true, the lists stay empty and the spinner shows nothing.
            Boolean status = Boolean.parseBoolean(result.get("success").toString());

            if (status) {
                try {
                    JSONArray data = new JSONArray(result.get("data").toString());
                    int incidentCount = data.length();
                    for (int i = 0; i < incidentCount; i++) {
                        try {
                            JSONObject jo = data.getJSONObject(i);

                            String id = jo.getString("id");
                            String name = jo.getString("name");
                            String priority = jo.getString("priority");

                            // An entry with both id and priority empty marks the list as starting
                            // with a prompt; see incidentNoDefault.
                            if(id.equals("") && priority.equals("")) {
                                incidentNoDefault = true;
                            }

                            HashMap<String, String> hmIncident;
                            hmIncident = new HashMap<String, String>();

                            hmIncident.put("id", id);
                            hmIncident.put("name", name);
                            hmIncident.put("priority", priority);

                            // The name has already been read above, so both lists receive the
                            // entry together. An entry that fails to parse is skipped in both,
                            // which keeps positions aligned.
                            mIncidents.add(hmIncident);

                            mNames.add(jo.getString("name"));
                        } catch (JSONException jsone) {
                            Log.e(TAG, mAction + " Error:" + jsone);
                        }
                    }
                } catch (JSONException jsone) {
                    // If the data field is not a JSON array, no entries are added, yet status
                    // stays true, so onPostExecute still runs its success branch.
                    Log.e(TAG, mAction + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                } catch (NullPointerException npe) {
                    Log.e(TAG, "Webservice " + mAction + " returns null. Error: " + npe);
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(final Boolean status) {
            if (status) {
                // The entries parsed in doInBackground are copied into the lists and the adapter
                // is told about the change here on the UI thread.
                arrIncident.addAll(mIncidents);
                // Entries are appended, not replacing what is already there, so each run of this
                // task adds its entries after any loaded before.
                incidentSpinnerItem.addAll(mNames);
                incidentAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches the user's unit number and street to prefill the My Unit field. The fields are
     * written in doInBackground and read in onPostExecute on the UI thread.
     */
    public class getUnitInfo extends AsyncTask<Void, Void, Boolean> {
        String mAction = "getMyUnitInformation";
        String mUnitNo = "", mStreet = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();

            parameters.put("sAction", mAction);
            parameters.put("sToken", token);
            parameters.put("iCompanyUserId", userid);

            WebService ws = new WebService();
            HashMap<String, Object> result = ws.invokeWS(parameters);

            Boolean status = Boolean.parseBoolean(result.get("success").toString());

            if (status) {
                try {
                    JSONArray data = new JSONArray(result.get("data").toString());
                    int unitCount = data.length();
                    // Each entry overwrites the previous one, so with several units the last entry
                    // wins. An entry that fails to parse keeps the values from earlier entries.
                    for (int i = 0; i < unitCount; i++) {
                        try {
                            JSONObject jo = data.getJSONObject(i);

                            mUnitNo = jo.getString("UnitNo");
                            mStreet = jo.getString("Street");

                        } catch (JSONException jsone) {
                            Log.e(TAG, mAction + " Error:" + jsone);
                        }
                    }
                } catch (JSONException jsone) {
                    Log.e(TAG, mAction + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                } catch (NullPointerException npe) {
                    Log.e(TAG, "Webservice " + mAction + " returns null. Error: " + npe);
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(final Boolean status) {
            if (status) {
                // Without a street only the unit number is shown; otherwise both are joined with a
                // comma, e.g. "12A" and "Main Road" become "12A,Main Road".
                if(mStreet.equals("")) {
                    edtMyUnit.setText(mUnitNo);
                } else {
                    edtMyUnit.setText(mUnitNo + "," + mStreet);
                }
            }
        }
    }
}

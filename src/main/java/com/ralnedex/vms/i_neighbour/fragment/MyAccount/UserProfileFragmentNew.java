/*
 * Shows the signed-in user's profile and lets the user replace the profile photo and change the
 * password. onCreate reads the session and starts GetUser, whose result fills the views bound in
 * onCreateView and supplies the values handed to the edit screen. A photo picked from the camera
 * or gallery goes through onActivityResult to UploadTask; a 2xx reply starts UpdtUser, whose
 * success rewrites the session with the new photo URL and restarts the home activity. The password
 * dialog validates input, hashes both passwords with MD5 and runs updtUserPassword. The three
 * web-service tasks share the parameters, result and status fields.
 */
package com.ralnedex.vms.i_neighbour.fragment.MyAccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.DrawerNew.CommitteHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityAdminHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.VisitorMemberHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.helper.MultipartEntity;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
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
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragmentNew extends Fragment {

    private static final String TAG = "UserProfileFragmentNew";

    private SessionManager session;
    /**
     * Session values copied in onCreate; token and userid go with every web-service call, and the
     * whole set is written back by createLoginSession after a photo change.
     */
    private String token,userphoto,userid,companyname,companytype,companylogo,usertype,companyid,condoid;

    /**
     * Action names sent as the sAction field, which tells the web service which operation each
     * task requests.
     */
    private String mAction = "getUser";
    private String mActionUpdatePhoto = "updtUserPhoto";
    private String mActionChangePassword = "updtUserPassword";

    // Declaration Class Objects
    private ImageButton btnEdit,btnChangePassword,toolbar_icon;
    private ImageView imgPhoto, imgGender;
    private TextView tvName, tvEmail, tvMobile, tvNationality, tvIdLicense,toolbar_title;
    private Button btnSave;

    /**
     * Kept as a field so the OK button of the success alert in updtUserPassword can close it.
     */
    private AlertDialog PasswordAlertDialog;

    /**
     * Shared by GetUser, UpdtUser and updtUserPassword: each task puts its keys into the same
     * parameters object and writes result and status, which its own onPostExecute then reads.
     */
    JSONArray data;
    HashMap<String, Object> result;
    Boolean status;
    RequestParams parameters = new RequestParams();

    private ProgressBar mProgressBar;

    //Variable
    private String user_name, user_mobile, user_telephone, user_email, user_gender, user_nationality, user_id_license, user_photo,save_photo;

    //Upload Photo
    boolean isImageFitToScreen;
    /**
     * Bitmap taken from the camera or gallery in onActivityResult; it stays null when decoding
     * fails, and a null value skips the upload.
     */
    private Bitmap b_bitmap;
    /**
     * Used as the multipart part name in UploadTask, not as a file path; onCreate sets it from
     * usertype, and any other type leaves it empty.
     */
    private String imgPath = "";
    /**
     * Seconds since the epoch as text, set in onActivityResult before an upload; UploadTask and
     * save_photo both append it to userid, so the uploaded file name and the name stored on the
     * server match.
     */
    private String timestamp;

    /**
     * Empty public constructor, which the fragment framework needs to recreate the fragment.
     */
    public UserProfileFragmentNew() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session class instance
        session = new SessionManager(getActivity().getApplicationContext());
        // Check user login
        session.checkLogin();
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // Each value is read from the session map by key; a key that is missing from the map gives
        // null.
        token = user.get("token");
        usertype = user.get("usertype");
        companyid = user.get("companyid");
        companyname = user.get("companyname");
        companylogo = user.get("companylogo");
        condoid = user.get("condoid");
        userid = user.get("userid");
        companytype = user.get("companytype");
        userphoto = user.get("userphoto");

        // Maps the user type to the upload part name: for example RESIDENTOWNER gives myResident
        // and SECGUARDHS gives mySecurity; types not listed keep the empty string.
        switch (usertype) {
            case "OWNER":
            case "STAFF":
            case "VISITOR":
                imgPath = "myUser";
                break;
            case "RESIDENT":
            case "RESIDENTOWNER":
            case "COMMITTEE":
                imgPath = "myResident";
                break;
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                imgPath = "mySecurity";
                break;
            default:
                break;
        }

        // GetUser starts only when the device has a connection and the host answers; otherwise any
        // progress dialog is closed and an alert names the check that failed.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if(CommonUtilities.pingHost()) {
                new GetUser(mAction,token,userid).execute();
                CommonUtilities.stoprunning = false;
            } else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlertDialog(getActivity(),message, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);

        //Show actionbar
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The toolbar belongs to the host activity, so its title and icon are looked up through
        // getActivity rather than rootView; the icon is hidden while this screen is shown.
        toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_my_profile));
        toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.INVISIBLE);

        //findviewByid
        findViewById(rootView);

        // Clicking Onlistener
        onClick();


        return rootView;
    }

    /**
     * Binds the views of fragment_user_profile into fields; onClick and GetUser's onPostExecute
     * both use these fields, so this binding has to happen first.
     */
    private void findViewById(View view){
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        tvMobile = (TextView) view.findViewById(R.id.tv_mobile);
        tvNationality = (TextView) view.findViewById(R.id.tv_nationality);
        tvIdLicense = (TextView) view.findViewById(R.id.tv_id_license);
        imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        btnChangePassword = (ImageButton) view.findViewById(R.id.btn_change_password);
        btnEdit = (ImageButton) view.findViewById(R.id.btn_edit_profile);
        imgGender = (ImageView) view.findViewById(R.id.img_gender);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pBar);
    }

    /**
     * Attaches the three click actions: the password dialog, the edit screen and the photo picker.
     */
    public void onClick(){
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordDialog();
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the profile values last loaded by GetUser; if that load has not finished
                // or failed, these fields are still null.
                Fragment fragment = new UserEditProfileFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("userName", user_name);
                bundle.putString("userEmail", user_email);
                bundle.putString("userMobile", user_mobile);
                bundle.putString("userGender", user_gender);
                bundle.putString("userNationality", user_nationality);
                bundle.putString("userIdLicense", user_id_license);
                bundle.putString("userPhoto", user_photo);
                fragment.setArguments(bundle);
                // Adds the edit screen on top of the current one instead of replacing it. It hides
                // the parent fragment when this one is nested, or this fragment otherwise, and
                // records the step as UserProfile so Back returns here.
                fragmentManager.beginTransaction().add(R.id.frame_container, fragment).hide(getParentFragment() != null ? getParentFragment() : UserProfileFragmentNew.this).addToBackStack("UserProfile").commit();
            }
        });

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
    }

    /**
     * Builds the change-password dialog; its Save button validates the input and starts
     * updtUserPassword, and its Cancel button dismisses it.
     */
    private void ChangePasswordDialog() {
        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_password, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        // Being non-cancellable, the dialog closes only through Cancel or a successful change;
        // btnSave is kept in a field so updtUserPassword can enable it again after a failure.
        alertDialogBuilder.setCancelable(false);

        //Declaration Dialog view
        btnSave = (Button) promptsView.findViewById(R.id.btn_save);
        final Button btnCancel = (Button) promptsView.findViewById(R.id.btn_cancel);
        final EditText edtCurrPassword = (EditText) promptsView.findViewById(R.id.edt_cur_password);
        final EditText edtNewPassword = (EditText) promptsView.findViewById(R.id.edt_new_password);
        final EditText edtRePassword = (EditText) promptsView.findViewById(R.id.edt_retype_password);
        final LinearLayout linearError = (LinearLayout) promptsView.findViewById(R.id.linear_error);
        final TextView tvError = (TextView) promptsView.findViewById(R.id.tv_error);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset error.
                edtCurrPassword.setError(null);
                edtNewPassword.setError(null);
                edtRePassword.setError(null);

                String currpassword = edtCurrPassword.getText().toString();
                String newpassword = edtNewPassword.getText().toString();
                String repassword = edtRePassword.getText().toString();

                // The checks run in the order retype, new, current, so the last assignment to
                // focusView wins: if both current and retype are empty, focus lands on the
                // current-password field.
                boolean cancel = false;
                View focusView = null;

                // Check if the user entered a password and the format is valid.
                if (TextUtils.isEmpty(repassword)) {
                    edtRePassword.setError(getString(R.string.error_field_required));
                    focusView = edtRePassword;
                    cancel = true;
                }

                if (TextUtils.isEmpty(newpassword)) {
                    edtNewPassword.setError(getString(R.string.error_field_required));
                    focusView = edtNewPassword;
                    cancel = true;
                }

                if (TextUtils.isEmpty(currpassword)) {
                    edtCurrPassword.setError(getString(R.string.error_field_required));
                    focusView = edtCurrPassword;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt change password and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // A mismatch is shown in the inline error bar rather than as a field error.
                    if (!newpassword.equals(repassword)) {
                        linearError.setVisibility(View.VISIBLE);
                        tvError.setText(getResources().getString(R.string.txt_password_not_match));
                    } else {
                        // The new password must pass isLegalPassword and have at least six
                        // characters; for example a five-character entry shows the requirement
                        // message instead of sending a request.
                        if (CommonUtilities.isLegalPassword(newpassword) && (newpassword.length() >= 6)) {
                            linearError.setVisibility(View.GONE);
                            tvError.setText("");
                            // Both the current and the new password are sent as MD5 hashes
                            // computed by CommonUtilities.MD5, not as typed.
                            String md5CurrPassword = CommonUtilities.MD5(currpassword);
                            String md5NewPassword = CommonUtilities.MD5(newpassword);

                            if (CommonUtilities.isConnectionAvailable(getActivity())) {
                                if(CommonUtilities.pingHost()) {
                                    // Save is disabled while the request runs, so a second tap
                                    // does not start another task; a failure enables it again and
                                    // a success closes the dialog.
                                    btnSave.setEnabled(false);
                                    new updtUserPassword(mActionChangePassword,token,userid,md5CurrPassword,md5NewPassword).execute();
                                    CommonUtilities.stoprunning = false;
                                } else {
                                    CommonUtilities.dismissProgress();
                                    String message = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showAlertDialog(getActivity(), message, false);
                                }
                            } else {
                                String message = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showAlertDialog(getActivity(),message, true);
                            }
                        } else {
                            linearError.setVisibility(View.VISIBLE);
                            tvError.setText(getResources().getString(R.string.txt_password_requirement));
                        }
                    }
                }
            }
        });

        // The window background is set to transparent on the built dialog, before it is shown.
        PasswordAlertDialog = alertDialogBuilder.create();
        PasswordAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        PasswordAlertDialog.show();

        // This listener is attached after create because it needs the PasswordAlertDialog instance
        // to dismiss.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordAlertDialog.dismiss();
            }
        });
    }

    /** Let the user take a photo with the camera or choose one from the gallery */
    private void selectImage() {
        // The click handler matches options by their text, so both places must use the same string
        // resources.
        final CharSequence[] options = { getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery),getResources().getString(R.string.txt_action_cancel) };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its picture to temp.jpg at the root of external storage;
                    // request code 1 tells onActivityResult to read that file.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"temp.jpg")));
                    startActivityForResult(intent, 1);
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request code 2 marks a gallery pick, whose Uri arrives in the result Intent.
                    startActivityForResult(intent, 2);
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;

        // Any result other than RESULT_OK, such as a cancelled camera, keeps the current photo and
        // starts no upload.
        if (resultCode == getActivity().RESULT_OK) {
            // Cleared first, so a failed decode below leaves it null and the upload is skipped.
            b_bitmap = null;

            // 1: photo from camera, 2: photo from gallery
            if (requestCode == 1) {

                // Looks for the temp.jpg written by the camera. If it is absent, f stays the
                // storage directory, decodeFile returns null, scaling throws, and the outer catch
                // leaves b_bitmap null.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);
                    // Halves both sides, and the int cast truncates: a 4000x3000 shot becomes
                    // 2000x1500, and a 1001-pixel side becomes 500.
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*0.5), (int)(bitmap.getHeight()*0.5), true);
                    imgPhoto.setImageBitmap(bitmap);

                    b_bitmap = bitmap;
                    // A JPEG copy at quality 60 is kept under i-Neighbour/default, named by the
                    // current milliseconds, after temp.jpg is deleted. A failure while writing
                    // this copy is only logged and does not stop the upload.
                    String path = Environment.getExternalStorageDirectory() + File.separator + "i-Neighbour" + File.separator + "default";
                    f.delete();
                    OutputStream outFile = null;
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                    try {
                        outFile = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outFile);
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
                    // data is the result Intent here, and its Uri identifies the picked image.
                    Uri selectedImage = data.getData();
                    // CommonUtilities.galleryImagePath turns the content Uri into a file path; the
                    // gallery image is used at full size, unlike the halved camera shot.
                    String picturePath = CommonUtilities.galleryImagePath(getActivity(), selectedImage);
                    bitmap = (BitmapFactory.decodeFile(picturePath));
                    Log.w("UserProfileFragmentNew", "" + picturePath);
                    imgPhoto.setImageBitmap(bitmap);

                    b_bitmap = bitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Whole seconds rather than milliseconds: 1234567 ms gives "1234". The value is
            // computed even when no bitmap was obtained.
            timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
            if (CommonUtilities.isConnectionAvailable(getActivity())) {
                if(CommonUtilities.pingHost()) {
                    if (b_bitmap != null) {
                        // save_photo holds the bare file name until UpdtUser turns it into a URL;
                        // for example userid 7 and timestamp 1234 give 71234.jpg, the same name
                        // UploadTask sends.
                        save_photo = userid + timestamp + ".jpg";
                        //Execute upload file, the user photo is updated once it succeeds
                        new UploadTask().execute(b_bitmap);
                        //-----------------------
                    }
                    CommonUtilities.stoprunning = false;
                } else {
                    CommonUtilities.dismissProgress();
                    String message = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showAlertDialog(getActivity(), message, false);
                }
            } else {
                CommonUtilities.dismissProgress();
                String message = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showAlertDialog(getActivity(),message, false);
            }
        }
    }

    /**
     * Restarts the home activity that matches usertype; a type not listed, such as SECADMINBCKP,
     * leaves intent null and nothing is started.
     */
    public void refreshActivity() {
        Intent intent = null;
        final String caller = "EditProfileFragment";
        Log.d(TAG,usertype);
        switch (usertype) {
            case "SECGUARD":
            case "SECGUARDHS": {
                intent = new Intent(getActivity(), SecurityHomeActivityNew.class);
                break;
            }
            case "RESIDENT":
            case "RESIDENTOWNER": {
                intent = new Intent(getActivity(), ResidenceHomeActivityNew.class);
                break;
            }
            case "COMMITTEE":
            case "OWNER":
            case "STAFF": {
                intent = new Intent(getActivity(), CommitteHomeActivityNew.class);
                break;
            }
            case "VISITOR": {
                intent = new Intent(getActivity(), VisitorMemberHomeActivityNew.class);
                break;
            }
            case "SECADMIN": {
                intent = new Intent(getActivity(), SecurityAdminHomeActivityNew.class);
                break;
            }
        }
        if (intent != null) {
            // CLEAR_TOP closes any activities above an existing instance of the target. The caller
            // extra carries the label EditProfileFragment for the home activity to read, and the
            // zero transitions suppress the animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("caller", caller);
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /** Upload profile photo from Gallery or Camera */
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

        /**
         * Set only when a response arrives with a 2xx status; after a network exception it stays
         * false, so onPostExecute skips UpdtUser.
         */
        private boolean uploaded;

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {

            // Re-encodes the bitmap in memory as a JPEG at quality 50 and sends the bytes as one
            // multipart part. The part is named by imgPath, carries the file name
            // userid+timestamp.jpg, and is posted to HOST/upload_file.php.
            if (bitmaps[0] != null) {
                Bitmap bitmap = bitmaps[0];

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
                InputStream in = new ByteArrayInputStream(bytes.toByteArray());

                DefaultHttpClient httpclient = new DefaultHttpClient();
                String url = CommonUtilities.HOST+"/upload_file.php";
                HttpPost httppost = new HttpPost(url);
                HttpResponse response = null;

                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart(imgPath, userid + timestamp + ".jpg", in);
                httppost.setEntity(reqEntity);
                Log.i(TAG, "request " + httppost.getRequestLine());

                try {
                    // Network errors are caught and logged, which leaves response null.
                    response = httpclient.execute(httppost);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response != null) {
                    Log.i(TAG, "response " + response.getStatusLine().toString());
                    // Integer division keeps the hundreds digit: 200 or 201 give 2 and count as
                    // uploaded, while 302 gives 3 and 404 gives 4 and do not.
                    uploaded = response.getStatusLine().getStatusCode() / 100 == 2;
                }
                // The client is shut down and both streams are closed whether or not the request
                // succeeded.
                httpclient.getConnectionManager().shutdown();

                try {
                    if (in != null) { in.close(); }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (bytes != null) { bytes.close(); }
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
            // Runs on the UI thread; only a successful upload goes on to record the new file name
            // on the server.
            if (uploaded) {
                //execute update user
                new UpdtUser(mActionUpdatePhoto,token,userid,save_photo).execute();
                //---------------------
            }
        }
    }
    //----------------------------

    /** Background Async Task to update the user photo */
    private class UpdtUser extends AsyncTask<Void, Void, Void> {

        /**
         * Each task creates its own WebService, but its request fields go into the fragment's
         * shared parameters object.
         */
        WebService ws = new WebService();

        private final String sAction;
        private final String mToken;
        private final String mUserId;
        private final String mPhoto;

        UpdtUser(String mAction,String token, String userid, String photo) {
            this.sAction = mAction;
            this.mToken = token;
            this.mUserId = userid;
            this.mPhoto = photo;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyUserId", mUserId);
            parameters.put("sPhoto", mPhoto);
            // The success entry must be present in result; its string form is parsed, so anything
            // other than "true" (in any case) gives false.
            result  = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE",String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            // On success the bare name becomes a URL under uploads/folder/, where folder is chosen
            // by usertype: a COMMITTEE user with 71234.jpg gets HOST/uploads/Residence/71234.jpg.
            // A type not listed leaves folder empty.
            if (status) {
                String folder="";
                switch (usertype) {
                    case "OWNER":
                    case "STAFF":
                    case "VISITOR":
                        folder = "User";
                        break;
                    case "RESIDENT":
                    case "RESIDENTOWNER":
                    case "COMMITTEE":
                        folder = "Residence";
                        break;
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                    case "SECADMINBCKP":
                        folder="Security";
                        break;
                }

                save_photo = CommonUtilities.HOST + "/uploads/" + folder +"/" + save_photo;

                //Updt user photo to session
                session.resetSession();
                // The session is cleared and rebuilt with the stored values, user_name from
                // GetUser and the new photo URL; the home activity is then restarted to show them.
                session.createLoginSession(token, userid,companyid,companytype,usertype,user_name,companyname,condoid,companylogo,save_photo);

                refreshActivity();
            }
        }

    }
    //-------------------------

    /** Background Async Task to update user password */
    private class updtUserPassword extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();

        private final String sAction;
        private final String mToken;
        private final String mUserId;
        private final String mPassword;
        private final String mNewPassword;

       updtUserPassword(String mAction,String token, String userid, String password, String newpassword) {
            this.sAction = mAction;
            this.mToken = token;
            this.mUserId = userid;
            this.mPassword = password;
            this.mNewPassword = newpassword;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyUserId", mUserId);
            parameters.put("sPassword", mPassword);
            parameters.put("sNewPassword", mNewPassword);
            result  = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE",String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            // On success an alert confirms the change, and its OK closes the password dialog; Save
            // is not enabled again because that dialog is gone.
            if (status) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                PasswordAlertDialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            } else {
                // On failure the server's error text is shown unchanged, and OK enables Save again
                // so the user can retry in the dialog, which is still open.
                String msg = result.get("error").toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                btnSave.setEnabled(true);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

    }
    //--------------------------


    /** Background Async Task to get the user profile */
    private class GetUser extends AsyncTask<Void, Void, Void> {

        WebService ws = new WebService();

        private final String sAction;
        private final String mToken;
        private final String mUserId;

        GetUser(String mAction,String token, String userid) {
            this.sAction = mAction;
            this.mToken = token;
            this.mUserId = userid;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            parameters.put("sAction", sAction);
            parameters.put("sToken", mToken);
            parameters.put("iCompanyUserId", mUserId);
            // Fetches the profile, and the first element of the data array supplies every field. A
            // JSON error is only logged and leaves the earlier values, which are null on the first
            // load.
            result  = ws.invokeWS(parameters);
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE",String.valueOf(result));
            if (status) {
                try {
                    data = new JSONArray(result.get("data").toString());
                    JSONObject c = data.getJSONObject(0);

                    // Storing each json item in variable
                    user_name = c.getString("Name");
                    user_mobile = c.getString("Mobile");
                    user_telephone = c.getString("Telephone");
                    user_email = c.getString("Email");
                    user_gender = c.getString("Sex");
                    user_nationality = c.getString("Nationality");
                    user_id_license = c.getString("IdentityNo");
                    user_photo = c.getString("Photo");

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
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);
            // When the call fails, nothing on screen changes and the edit and password buttons are
            // not made visible.
            if (status) {
                // A photo value that is empty, blank or the text "null" shows the default image
                // for the gender after the progress bar has shown for one second. Otherwise
                // DownloadProfilePhoto fetches the image, given the progress bar, the view and the
                // gender.
                if (user_photo.equals("null") || user_photo.trim().equals("") || user_photo==null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    imgPhoto.setVisibility(View.GONE);
                    if (user_gender.equalsIgnoreCase("M")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                    } else if (user_gender.equalsIgnoreCase("F")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_user);
                    } else {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                    }
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                            imgPhoto.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else {
                    new DownloadProfilePhoto(user_photo, user_gender, mProgressBar, imgPhoto).execute();
                }

                tvName.setText(user_name);
                // The gender icon is set for M or F in either case; any other value hides it.
                if (user_gender.equalsIgnoreCase("M")) {
                    imgGender.setImageResource(R.drawable.icon_gender_male);
                } else if (user_gender.equalsIgnoreCase("F")) {
                    imgGender.setImageResource(R.drawable.icon_gender_female);
                } else {
                    imgGender.setVisibility(View.GONE);
                }
                tvEmail.setText(user_email);
                tvMobile.setText(user_mobile);
                tvNationality.setText(user_nationality);
                tvIdLicense.setText(user_id_license);

                // These buttons are made visible only after a successful load, so the edit screen
                // receives the loaded values.
                btnEdit.setVisibility(View.VISIBLE);
                btnChangePassword.setVisibility(View.VISIBLE);
            }
        }

    }
    //-------------------------

}

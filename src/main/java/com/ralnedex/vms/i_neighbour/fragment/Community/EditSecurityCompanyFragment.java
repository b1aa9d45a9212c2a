/*
 * Edits the security company's profile. onCreateView fills the form from the fragment arguments
 * and starts loading the current logo. Tapping the logo opens the gallery, and onActivityResult
 * keeps a scaled copy of the chosen picture. Save runs attemptSave, which checks the required
 * fields and connectivity and then starts UpdateSecurityCompany. That task fills the shared
 * parameters on the main thread, uploads a new logo first when there is one, sends the update, and
 * on success returns to the company profile. The session token and company id read in onCreate go
 * with every request.
 */
package com.ralnedex.vms.i_neighbour.fragment.Community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabSecurityViewSecurityCompanyInfoFragment;
import com.ralnedex.vms.i_neighbour.helper.MultipartEntity;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Edits the security company's profile (security admin). The values come as arguments from
 * SecurityViewSecurityCompanyInfoTabFragment; Save sends "updtSecurityCompany" (and uploads a new
 * logo picked from the gallery as part myLogo), then shows the company profile again.
 */
public class EditSecurityCompanyFragment extends Fragment {

    private static final String TAG = "EditSecurityCompany";
    /**
     * Tags the gallery request so that onActivityResult can recognise its reply.
     */
    private static final int PICK_LOGO = 2;

    String mAction = "updtSecurityCompany";
    /**
     * One RequestParams object is kept for the fragment's whole life. The task writes into it in
     * onPreExecute and reads it in doInBackground.
     */
    RequestParams parameters = new RequestParams();
    /**
     * Written by the background task and read in onPostExecute, which runs after doInBackground
     * has finished.
     */
    HashMap<String, Object> result;
    Boolean status;

    private EditText edtName, edtAddress, edtArea, edtPostcode, edtState, edtCountry, edtTelephone, edtEmail;
    private ImageView imgLogo;
    /**
     * Scaled picture from the gallery. It stays null until a pick succeeds, and whether it is set
     * decides if Save uploads a logo.
     */
    private Bitmap newLogo;
    /**
     * Set by uploadLogo: true only when the upload gets a 2xx reply.
     */
    private boolean logoStored;

    private String token = "";
    private String companyid = "";
    private String company_logo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        companyid = user.get("companyid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_security_company, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        edtName = (EditText) v.findViewById(R.id.edt_company_name);
        edtAddress = (EditText) v.findViewById(R.id.edt_company_address);
        edtArea = (EditText) v.findViewById(R.id.edt_company_area);
        edtPostcode = (EditText) v.findViewById(R.id.edt_company_postcode);
        edtState = (EditText) v.findViewById(R.id.edt_company_state);
        edtCountry = (EditText) v.findViewById(R.id.edt_company_country);
        edtTelephone = (EditText) v.findViewById(R.id.edt_company_telephone);
        edtEmail = (EditText) v.findViewById(R.id.edt_company_email);
        imgLogo = (ImageView) v.findViewById(R.id.img_logo);

        Bundle bundle = getArguments();
        edtName.setText(bundle.getString("CompanyName"));
        edtAddress.setText(bundle.getString("CompanyAddress"));
        edtArea.setText(bundle.getString("CompanyArea"));
        edtPostcode.setText(bundle.getString("CompanyPostcode"));
        edtState.setText(bundle.getString("CompanyState"));
        edtCountry.setText(bundle.getString("CompanyCountry"));
        edtTelephone.setText(bundle.getString("CompanyTelephone"));
        edtEmail.setText(bundle.getString("CompanyEmail"));
        company_logo = bundle.getString("CompanyLogo");
        // Loading is skipped for null, the literal text "null" and blank values, so the image view
        // keeps whatever the layout shows.
        if (company_logo != null && !company_logo.equals("null") && !company_logo.trim().equals("")) {
            new DownloadImageTask(imgLogo).execute(company_logo);
        }

        ((ImageButton) v.findViewById(R.id.img_navigate_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCompanyProfile();
            }
        });

        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery's answer comes back to onActivityResult with request code PICK_LOGO.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_LOGO);
            }
        });

        ((Button) v.findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSave();
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries data is used. A cancel leaves newLogo as it was, so
        // an earlier pick still counts.
        if (requestCode == PICK_LOGO && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // The picture is decoded in full, then scaled to the imgview_img_width by
                // imgview_img_height dimensions. getDimension gives pixels as a float and the cast
                // drops the fraction, so 120.6 px becomes 120. Any failure is only logged and
                // leaves newLogo unchanged.
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                newLogo = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width),
                        (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                imgLogo.setImageBitmap(newLogo);
            } catch (Exception e) {
                Log.e(TAG, "Error :" + e.getMessage());
            }
        }
    }

    private void attemptSave() {
        EditText focusView = null;
        // Every empty field gets its error, but focus goes to the last empty one in this order, so
        // when Email and Name are both empty the cursor lands on Name. Area, postcode, state and
        // country may be left blank.
        for (EditText required : new EditText[]{edtEmail, edtTelephone, edtAddress, edtName}) {
            if (TextUtils.isEmpty(required.getText().toString().trim())) {
                required.setError(getString(R.string.error_field_required));
                focusView = required;
            }
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                // A new logo gets a new file name, the same one the upload uses; otherwise the
                // current logo is kept.
                String logo = null;
                if (newLogo != null) {
                    // The name is the company id plus the seconds since the epoch. For example, id
                    // "12" with a clock of 1000500 ms gives "121000.jpg".
                    logo = companyid + (System.currentTimeMillis() / 1000) + ".jpg";
                }
                new UpdateSecurityCompany(logo).execute();
                CommonUtilities.stoprunning = false;
            } else {
                // Both failure paths clear any progress dialog and say why nothing was sent.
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

    private void showCompanyProfile() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.frame_container, new TabSecurityViewSecurityCompanyInfoFragment()).commit();
    }

    /**
     * Runs the save off the main thread. mLogo is the new logo's file name, or null when the logo
     * is not changing.
     */
    private class UpdateSecurityCompany extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String mLogo;

        UpdateSecurityCompany(String logo) {
            this.mLogo = logo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
            parameters.put("sAction", mAction);
            parameters.put("sToken", token);
            parameters.put("iCompanyId", companyid);
            parameters.put("sCompanyName", edtName.getText().toString().trim());
            parameters.put("sCompanyAddress", edtAddress.getText().toString().trim());
            parameters.put("sCompanyArea", edtArea.getText().toString().trim());
            parameters.put("sCompanyPostcode", edtPostcode.getText().toString().trim());
            parameters.put("sCompanyState", edtState.getText().toString().trim());
            parameters.put("sCompanyCountry", edtCountry.getText().toString().trim());
            parameters.put("sCompanyTelephone", edtTelephone.getText().toString().trim());
            parameters.put("sCompanyEmail", edtEmail.getText().toString().trim());
            parameters.put("sCompanyLogo", mLogo);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The upload runs before the update, so the record only takes the new file name once
            // the server has confirmed it stored the file. If the upload fails, the logo key is
            // removed and the update is sent without it.
            if (mLogo != null) {
                uploadLogo(mLogo);
                if (!logoStored) {
                    parameters.remove("sCompanyLogo");
                }
            }
            result = ws.invokeWS(parameters);
            // Boolean.parseBoolean treats anything other than "true", in any letter case, as
            // failure.
            status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgress();
            // On failure the server's "error" text is shown and the form stays open for another
            // try.
            if (status) {
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_update_successful), Toast.LENGTH_SHORT).show();
                showCompanyProfile();
            } else {
                CommonUtilities.showAlertDialog(getActivity(), String.valueOf(result.get("error")), false);
            }
        }
    }

    /** Sends the new logo to upload_file.php as part myLogo under the given file name. */
    private void uploadLogo(String fileName) {
        // Reset first so that an upload which fails or throws reports false.
        logoStored = false;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The bitmap is compressed as JPEG at quality 50, and the bytes are wrapped in a stream
        // for the multipart part.
        newLogo.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        InputStream in = new ByteArrayInputStream(bos.toByteArray());
        HttpPost httppost = new HttpPost(CommonUtilities.HOST + "/upload_file.php");
        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("myLogo", fileName, in);
        httppost.setEntity(reqEntity);
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(httppost);
            Log.i(TAG, "response " + response.getStatusLine().toString());
            int code = response.getStatusLine().getStatusCode();
            // Any 2xx reply counts, such as 200 or 204; a 302 or 500 leaves logoStored false.
            logoStored = code >= 200 && code < 300;
            if (response.getEntity() != null) {
                // Reading the body to its end releases the connection before the manager is shut
                // down.
                response.getEntity().consumeContent();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error :" + e.getMessage());
        } finally {
            // Placed in finally so the client's connections close whether execute returned or
            // threw.
            client.getConnectionManager().shutdown();
        }
    }
}

/*
 * Loads one report from the web service each time the view is created and fills the screen when
 * the reply arrives. onCreate takes the user id from the session and the report id from the
 * arguments. onCreateView hides the action bar and wires the back and edit buttons. It then starts
 * GetReportDetail only if the device is connected and the host answers. The task asks for
 * getReportDetails and keeps the first object of the returned data array, and onPostExecute maps
 * that object's fields onto the views and starts the image downloads. The action bar is shown
 * again only when leaving through this screen's back button.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One incident report (getReportDetails for the "iReportId" argument): reporter, time, incident,
 * location, remark, photo and its priority, shared and resolved state. The reporter gets an Edit
 * button that opens ReportEditFragment, which comes back here after saving.
 */
public class ReportDetailFragment extends Fragment {

    private static final String TAG = "ReportDetail";

    /**
     * reportId stays "" when the fragment has no arguments; if the arguments lack the key,
     * getString leaves it null.
     */
    private String userid, reportId = "";

    private ImageView ivReporterPhoto, ivPhoto;
    private TextView tvReporterName, tvTime, tvTitle, tvLocation, tvRemark, tvPriority, tvShared, tvResolved;
    private Button btnEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        userid = user.get("userid");

        Bundle args = getArguments();
        if (args != null) {
            reportId = args.getString("iReportId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report_detail, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton ibNavigateBack = (ImageButton) rootView.findViewById(R.id.ib_navigate_back);
        ivReporterPhoto = (ImageView) rootView.findViewById(R.id.iv_reporter_photo);
        tvReporterName = (TextView) rootView.findViewById(R.id.tv_reporter_name);
        tvTime = (TextView) rootView.findViewById(R.id.tv_time);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvLocation = (TextView) rootView.findViewById(R.id.tv_location);
        tvRemark = (TextView) rootView.findViewById(R.id.tv_remark);
        ivPhoto = (ImageView) rootView.findViewById(R.id.iv_photo);
        tvPriority = (TextView) rootView.findViewById(R.id.tv_priority);
        tvShared = (TextView) rootView.findViewById(R.id.tv_shared);
        tvResolved = (TextView) rootView.findViewById(R.id.tv_resolved);
        btnEdit = (Button) rootView.findViewById(R.id.btn_edit);

        ibNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // After an edit this screen is the only one left, so it goes back to the list.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    // With no back stack entry there is nothing to pop, so the list screen is put
                    // into the container directly instead.
                    fm.beginTransaction().replace(R.id.frame_container, new ReportFragment()).commit();
                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("iReportId", reportId);
                Fragment fragment = new ReportEditFragment();
                fragment.setArguments(args);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // This screen is hidden rather than removed, so its loaded data stays in place
                // underneath; popping the back stack entry reverses the transaction, removing the
                // edit screen and showing this one again.
                fragmentManager.beginTransaction()
                        .hide(ReportDetailFragment.this)
                        .add(R.id.frame_container, fragment, "fragment_report_edit")
                        .addToBackStack("fragment_report_detail")
                        .commit();
            }
        });

        // The task starts only when the device has a connection and the host answers; otherwise
        // any visible progress is dismissed and the alert names which check failed.
        if (CommonUtilities.isConnectionAvailable(getActivity())) {
            if (CommonUtilities.pingHost()) {
                new GetReportDetail().execute();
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

        return rootView;
    }

    /**
     * Runs the request off the main thread and fills the views on it; report is its only result.
     */
    private class GetReportDetail extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        /**
         * Set only in doInBackground on a successful, parsable reply, which is exactly when the
         * task returns true, so onPostExecute never reads it unset.
         */
        private JSONObject report;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", "getReportDetails");
            parameters.put("iCompanyUserId", userid);
            parameters.put("iReportId", reportId);

            HashMap<String, Object> result = ws.invokeWS(parameters);
            // parseBoolean is true only for the text "true" in any case; every other reply value
            // counts as failure.
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            if (status) {
                try {
                    // data is read as the text of a JSON array and only index 0 is used; an empty
                    // array makes getJSONObject throw, so the task reports failure.
                    report = new JSONArray(result.get("data").toString()).getJSONObject(0);
                } catch (JSONException e) {
                    Log.d(TAG, "Fail to catch json data. ");
                    return false;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // The progress is dismissed before the status check so it closes on both the success
            // and the failure paths.
            CommonUtilities.dismissProgress();
            if (!status) {
                // Server failure and unparsable data end in the same no-result alert, and the
                // views keep their layout defaults.
                CommonUtilities.showAlertDialog(getActivity(), getResources().getString(R.string.txt_no_result), false);
                return;
            }
            // optString gives "" for a missing key and the text "null" for a JSON null, which is
            // why the remark and photo are checked against "null".
            String remark = report.optString("remark");
            String incidentPhoto = report.optString("incidentphoto");

            tvReporterName.setText(report.optString("reportername"));
            tvTime.setText(CommonUtilities.getRelativeDateTimeByMinute(getContext(), report.optString("createdtime")));
            tvTitle.setText(report.optString("title"));
            tvLocation.setText(report.optString("location"));
            tvRemark.setText(remark.equals("null") ? "" : remark);
            tvPriority.setText(report.optString("prioritytext"));
            // Each badge appears only when its flag is exactly "Y"; any other value, or none, sets
            // GONE so the badge takes no space.
            tvShared.setVisibility("Y".equals(report.optString("sharepublic")) ? View.VISIBLE : View.GONE);
            tvResolved.setVisibility("Y".equals(report.optString("resolved")) ? View.VISIBLE : View.GONE);

            new DownloadProfilePhoto(report.optString("userphoto"), report.optString("gender"), null, ivReporterPhoto).execute();
            // With no photo the image view is removed from the layout; otherwise it is shown and
            // the download fills it when it finishes.
            if (incidentPhoto.equals("") || incidentPhoto.equals("null")) {
                ivPhoto.setVisibility(View.GONE);
            } else {
                ivPhoto.setVisibility(View.VISIBLE);
                new DownloadImageTask(ivPhoto).execute(incidentPhoto);
            }

            // Only the one who reported it may change the report.
            btnEdit.setVisibility(report.optString("reporterid").equals(userid) ? View.VISIBLE : View.GONE);
        }
    }
}

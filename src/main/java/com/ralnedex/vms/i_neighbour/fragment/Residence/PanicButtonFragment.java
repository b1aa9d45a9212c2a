/*
 * On first creation it reads the newest cached position, shows it and sends addPanicEvent through
 * raiseAlarm. A failure leaves a retry button that calls raiseAlarm again. The screen's look and
 * the alarm itself hang on isTest and raiseAlarm, the two protected hooks the testing subclass
 * overrides, so one layout and one set of buttons serve both modes. Closing ends the alarm on the
 * server only outside testing, then replaces the screen with a fresh HomeFragment.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The panic alarm (HomeFragment, long press on Panic). As soon as it opens it sends addPanicEvent
 * with the device's last known position, which alerts the user's emergency contacts, the committee
 * and the guards. While it is shown the home activity ignores Back and swallows the volume keys;
 * "I am safe" ends the user's alarm on the server (endPanicEvent) and returns to HomeFragment.
 */
public class PanicButtonFragment extends Fragment {

    private static final String TAG = "PanicButtonFragment";
    private static final int REQUEST_LOCATION = 1;

    protected String token = "", userid = "";
    /**
     * Sent as they are with the alarm; they stay empty strings when no position is known, so the
     * alarm still goes out without coordinates.
     */
    protected String latitude = "", longitude = "";
    protected TextView tvStatus;
    private TextView tvLocation;
    /**
     * Protected so the testing subclass can set the status text and retry button in its own
     * raiseAlarm.
     */
    protected Button btnRetry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        // token and userid identify the user in both addPanicEvent and endPanicEvent.
        userid = user.get("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_panic_button, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        LinearLayout llPanic = (LinearLayout) rootView.findViewById(R.id.ll_panic);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_panic_title);
        tvStatus = (TextView) rootView.findViewById(R.id.tv_panic_status);
        tvLocation = (TextView) rootView.findViewById(R.id.tv_panic_location);
        btnRetry = (Button) rootView.findViewById(R.id.btn_retry);
        Button btnClose = (Button) rootView.findViewById(R.id.btn_close);

        // isTest picks colour, title and close-button text; everything else on the screen is
        // shared.
        llPanic.setBackgroundColor(ContextCompat.getColor(getActivity(), isTest() ? R.color.resident_panic_test : R.color.resident_panic));
        tvTitle.setText(getResources().getString(isTest() ? R.string.txt_testing_mode : R.string.txt_panic_button));
        btnClose.setText(getResources().getString(isTest() ? R.string.txt_end_test : R.string.txt_im_safe));

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                raiseAlarm();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside testing the server alarm is ended; EndPanicEvent touches no view, so it
                // may finish after this screen has been replaced.
                if (!isTest()) {
                    new EndPanicEvent().execute();
                }
                // Replace without a back-stack entry: the panic screen is dropped and a new
                // HomeFragment takes the container.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new HomeFragment()).commit();
            }
        });

        // Only on first creation: a fragment recreated from saved state neither sends the alarm
        // again nor re-reads the position.
        if (savedInstanceState == null) {
            // The alarm does not wait for the permission: it goes out now, with the position when
            // the phone may give it. Without the permission it is asked for the next alarm.
            if (!hasLocationPermission()) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            }
            start();
        }
        return rootView;
    }

    /** The testing-mode subclass answers true: same screen, no one alerted. */
    protected boolean isTest() {
        return false;
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location counts as permission, so a coarse-only grant still yields
        // a position.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void start() {
        Location location = lastKnownLocation();
        if (location != null) {
            // String.valueOf keeps full precision for the request, while the display below is
            // rounded. Example: 3.1234567 is sent as "3.1234567" and shown as "3.123457".
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
            // Locale.ENGLISH keeps the decimal point a dot in every device locale.
            tvLocation.setText(String.format(Locale.ENGLISH, "%f, %f", location.getLatitude(), location.getLongitude()));
        } else {
            tvLocation.setText(getResources().getString(R.string.txt_panic_no_location));
        }
        raiseAlarm();
    }

    /** The newest fix of the GPS or network provider, or null without permission or fix. */
    private Location lastKnownLocation() {
        if (!hasLocationPermission()) {
            return null;
        }
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Every enabled provider is asked, and the fix with the latest timestamp wins
            // regardless of accuracy; for example a network fix at time 1500 beats a GPS fix at
            // 1000.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException ends the scan; the newest fix found so far, or null, is
            // returned.
            Log.e(TAG, "Location: " + e.getMessage());
        }
        return best;
    }

    protected void raiseAlarm() {
        // The retry button is hidden while a send is under way and shown again on each failure
        // path.
        btnRetry.setVisibility(View.GONE);
        // pingHost is consulted only when a connection exists; if either check fails, no request
        // is made and the failure text is shown at once.
        if (CommonUtilities.isConnectionAvailable(getActivity()) && CommonUtilities.pingHost()) {
            new AddPanicEvent().execute();
        } else {
            tvStatus.setText(getResources().getString(R.string.txt_panic_failed) + "\n"
                    + getResources().getString(R.string.no_internet_connection));
            btnRetry.setVisibility(View.VISIBLE);
        }
    }

    /** Ends the user's running alarms; the screen does not wait for the answer. */
    private class EndPanicEvent extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();

        @Override
        protected Void doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", "endPanicEvent");
            parameters.put("sToken", token);
            parameters.put("iCompanyUserId", userid);
            Log.d("RESPONSE", String.valueOf(ws.invokeWS(parameters)));
            return null;
        }
    }

    private class AddPanicEvent extends AsyncTask<Void, Void, Boolean> {
        WebService ws = new WebService();
        /**
         * Kept so onPostExecute can show the server's error text after a failed send.
         */
        private HashMap<String, Object> result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request, so the status reads as sending while it
            // is in flight.
            tvStatus.setText(getResources().getString(R.string.txt_panic_sending));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RequestParams parameters = new RequestParams();
            parameters.put("sAction", "addPanicEvent");
            parameters.put("sToken", token);
            parameters.put("iCompanyUserId", userid);
            parameters.put("sLatitude", latitude);
            parameters.put("sLongitude", longitude);
            result = ws.invokeWS(parameters);
            Log.d("RESPONSE", String.valueOf(result));
            // The alarm counts as sent on success alone; the PanicId is only logged, and a failure
            // to read it does not change status.
            boolean status = Boolean.parseBoolean(result.get("success").toString());
            if (status) {
                try {
                    Log.d(TAG, "PanicId " + new JSONArray(result.get("data").toString()).getJSONObject(0).getString("PanicId"));
                } catch (JSONException e) {
                    Log.d(TAG, "Fail to catch json data. " + e);
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // The result is dropped if the fragment has left its activity, for example after close
            // replaced it.
            if (!isAdded()) {
                return;
            }
            if (status) {
                tvStatus.setText(getResources().getString(R.string.txt_panic_sent));
            } else {
                tvStatus.setText(getResources().getString(R.string.txt_panic_failed) + "\n" + result.get("error"));
                btnRetry.setVisibility(View.VISIBLE);
            }
        }
    }
}

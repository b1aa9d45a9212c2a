/*
 * Lists visitor records of type PRE_VISIT from a web service in pages of 20, with typed search,
 * status filters, pull-to-refresh and load-on-scroll, and lets security user types check a visitor
 * in with a typed or chosen pass. A successful check-in walks the stored door access entries. Each
 * CHECKIN entry asks for location permission. unlockByType then either scans for a gate by MAC,
 * binds BLELiftService and writes an encrypted value to one GATT characteristic, or finds and
 * connects a door device through BluetoothManagerBLE. The nested tasks share the request and
 * response fields, one dialog field backs most popups, and flags and timers track scanning,
 * binding and retries.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.c_2;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.a_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.h_2;
import androidx.fragment.app.m;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import c.e.a.b.j.b_2;

import com.daimajia.swipe.SwipeLayout;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.BLE_lift.BLELiftService;
import com.ralnedex.vms.i_neighbour.BLE_lift.BleEncryptUtils;
import com.ralnedex.vms.i_neighbour.activity.ShowImageByUrlActivity;
import com.ralnedex.vms.i_neighbour.adapter.DoorAccessNearbyDeviceAdapter;
import com.ralnedex.vms.i_neighbour.doorAccessBt.BIOConnectAsyncTask;
import com.ralnedex.vms.i_neighbour.doorAccessBt.BioBTGattAttributes;
import com.ralnedex.vms.i_neighbour.doorAccessBt.BioBtBusiness;
import com.ralnedex.vms.i_neighbour.doorAccessBt.BluetoothManagerBLE;
import com.ralnedex.vms.i_neighbour.doorAccessBt.BtSwitchBusiness;
import com.ralnedex.vms.i_neighbour.doorAccessBt.IX8ConnectAsyncTask;
import com.ralnedex.vms.i_neighbour.doorAccessBt.MA300ConnectAsyncTask;
import com.ralnedex.vms.i_neighbour.doorAccessBt.OperateCallBack;
import com.ralnedex.vms.i_neighbour.doorAccessBt.ZKBluetoothDevice;
import com.ralnedex.vms.i_neighbour.doorAccessBt.ZkBtDeviceType;
import com.ralnedex.vms.i_neighbour.fragment.Security.UpdateDetailsFragment;
import com.ralnedex.vms.i_neighbour.utils.AccountSettingManager;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DateUtils;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.q;
import com.wang.avi.AVLoadingIndicatorView;
import com.zkteco.android.bluetooth.ZKBluetoothFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The doInBackground bodies of the three nested task classes run off the main thread and write
 * shared fields that their own onPostExecute then reads; everything else here reads and writes the
 * fields below directly from callbacks.
 */
public class VisitorPreRegisterNewFragment extends Fragment {

    /**
     * Used as the log tag, as the value passed under "caller" and "FRAGMENT_FROM" to the fragments
     * opened from here, and as the string argument of the ft.a calls in those transactions.
     */
    public static final String TAG = VisitorPreRegisterNewFragment.class.getSimpleName();

    /**
     * Holds the profile fragment most recently opened from a list tap; each tap replaces it with a
     * new instance.
     */
    Fragment activeFragment = null;

    /**
     * Action names sent as sAction: the list fetch and the check-in request; the pass fetch uses
     * companyVisitorPassAction below.
     */
    private String neighbourhoodVisitorAction = "getNeighbourhoodVisitors";
    private String checkInAction = "checkInVisitor2";
    //Get visitor pass
    private String companyVisitorPassAction = "getCompanyVisitorPass";
    /**
     * Shared by the three nested tasks; each doInBackground assigns a fresh instance before adding
     * its keys, so parameters from an earlier request are not carried into the next one.
     */
    q requestParams = new q();

    /**
     * Backing rows for the list. CustomVisitorAdapter keeps this same list object as its items, so
     * clearing or appending here changes what the adapter shows once it is notified or rebuilt.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();

    //Visitor passes
    ArrayList<HashMap<String, Object>> visitorPassList = new ArrayList<>();

    /**
     * Scratch fields written row by row while a list page is parsed; after a page they hold the
     * last row's values. visitStatus and visitorName are later passed to showApprovalDialog from
     * several unlock paths.
     */
    private String visitorName;
    private String visitorId;
    private String gender;
    private String photoUrl;
    private String visitStatus;
    private String identityType;
    private String identityNo;
    private String vehicleType;
    private String vehicleNo;
    private String visitTime;
    private String checkInTime;
    private String checkOutTime;
    /**
     * getView writes the chosen status color here as the decimal text of a color int and parses it
     * back when painting the status circle.
     */
    private String statusColor = "#fffffff";
    private String visitToken;
    private String timeFormat;

    /**
     * Filled in onCreate from the session's token and usertype; authToken is sent as sToken on
     * every request, and userType decides which loading indicator is hidden and which row actions
     * appear.
     */
    private String authToken = "";
    private String userType = "";
    /**
     * Created in startGateSearch and used for every delayed step of a gate attempt; it stays null
     * until the first gate search, which is why onDestroy checks it before clearing it.
     */
    private Handler searchHandler;

    private SessionManager sessionManager;
    /**
     * Stores one boolean per location permission name, set once that permission has been asked
     * for; requestLocationPermissions reads it to choose the settings dialog over a direct system
     * request.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Static and set outside this fragment; bindViews hides the back button when it equals
     * MoreUserMenuFragment.U1, ignoring case.
     */
    public static String loginRole = "";
    /**
     * Read in getView for the timeFormat key that formats each row's visit time.
     */
    private SharedPreferences prefs;

    //UI Components
    private ImageButton backButton;
    private TextView titleText;
    private ImageButton filterButton;
    private ListView visitorListView;
    private EditText searchEditText;
    SwipeRefreshLayout swipeRefreshLayout;
    private ImageView emptyImage;
    private TextView emptyStateText;
    LinearLayout emptyLayout;
    /**
     * Spinner labels built in populatePassSpinner: slot 0 is the prompt and slot i + 1 is pass i
     * of visitorPassList.
     */
    private String[] spinnerItems = null;
    /**
     * True after a typed search and false after any refresh or status filter; only the wording of
     * the empty state depends on it.
     */
    private boolean searchActive = false;
    CoordinatorLayout coordinatorLayout;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * Rebuilt each time page 0 loads successfully; later pages only notify it.
     */
    private CustomVisitorAdapter visitorAdapter;

    //JSON variables
    Boolean requestSuccess;
    /**
     * Shared with requestSuccess across the three nested tasks: each doInBackground writes them
     * and the same task's onPostExecute reads them, so they always describe the most recent
     * response.
     */
    HashMap<String, Object> responseMap;
    JSONArray dataArray;

    //Visitor pass
    private String passId;
    /**
     * Per-row scratch values while passes are parsed; passEntry points at the map built for the
     * current row.
     */
    private String passCode;
    private String parkingLot;
    HashMap<String, Object> passEntry;

    /**
     * Also written in getView for the row being bound, so it ends up holding the identity photo of
     * the last bound row.
     */
    private String identityPhotoUrl;
    /**
     * Set by the pass spinner; selectedVisitorPass becomes the check-in reference when the spinner
     * is shown, and both are empty strings while the prompt row is selected.
     */
    private String selectedPassId;
    private String selectedVisitorPass;

    private AccountSettingManager accountSettings;
    /**
     * True after a successful pass fetch and false when the server answers "No visitor pass";
     * other failures leave it unchanged. The spinner only replaces the pin field while it is true.
     */
    private boolean hasVisitorPass = false;
    private String visitorPassCode;

    /**
     * Either "LOCK" or "DOOR", set per door access entry in processPendingUnlocks; it picks the
     * branch in unlockByType and the yes-button text in showApprovalDialog.
     */
    private String unlockType;
    /**
     * Door details for the LOCK path, copied from a CHECKIN entry whose type is not BLE2;
     * unlockByType starts nothing unless all four are non-null.
     */
    private String serialNo;
    private String doorName;
    private String pairingCode;
    private String doorPassword;

    /**
     * MAC of the gate for the DOOR path, taken from a BLE2 CHECKIN entry; startGateScan copies it
     * into gateAddress.
     */
    private String gateMacAddress;
    private String deviceName;
    private String deviceMac;

    private String addOffline;

    //Pagination
    int pageOffset = 0;
    /**
     * Rows received since the last reset. It grows by each page's size and drops to 0 when a
     * request fails, which both selects the empty state and gates load-on-scroll.
     */
    int loadedCount = 0;
    /**
     * Blocks a second scroll load until the pending page answers; the page task clears it in
     * onPostExecute.
     */
    Boolean loadingMore = false;
    /**
     * Type and keyword of the current listing, stored whenever a request starts at offset 0, so
     * scroll pages ask for the same filter or search.
     */
    private String pageType = "PRE_VISIT";
    private String pageKeyword = "";

    /**
     * Kept apart from dialog, so the update-details popup does not replace the reference that the
     * unlock flows dismiss.
     */
    private AlertDialog infoDialog;

    // Access control feature
    public static ZKBluetoothDevice connectedDevice;
    /**
     * Door device state for the LOCK path: bleManager and nearbyDeviceAdapter are made anew in
     * initDoorUnlock, and deviceType, deviceName and deviceMac are copied from the matched device.
     */
    private ZkBtDeviceType deviceType;
    private BluetoothManagerBLE bleManager;
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
    /**
     * The shared reference to the popup most recently shown; nearly every show method reassigns
     * it, so a dismiss anywhere closes whichever of those dialogs came last.
     */
    private AlertDialog dialog;
    private boolean deviceMatched;
    private String visitorNameForDialog;
    /**
     * Set in startGateScan from the system Bluetooth service and used for every scan start and
     * stop on the DOOR path.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * Receives the door-open failure report and the delayed disconnect request from onWriteResult.
     */
    private ControlFrgHandler controlHandler;
    private boolean gateUnlockInProgress;
    /**
     * Points at the text view of the latest status or Bluetooth dialog; the connect timer writes
     * the retry count into it, so the count appears in whichever of those dialogs was built last.
     */
    private TextView statusText;

    // BLE lift feature
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Characteristics of the matched GATT service and the one chosen for the write;
     * bindLiftService clears both before each connect.
     */
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private BluetoothLeScanner leScanner;
    private List<ScanFilter> scanFilters;
    /**
     * True from the start of a gate scan until setScanning(false) stops it; the delayed scan check
     * and the stop branch both depend on it.
     */
    private boolean scanning;
    /**
     * connectTimer bounds one connect attempt after the service binds (5 s); hangTimer bounds a
     * whole gate attempt (24 s) and is cancelled once the unlock is written or the attempt ends
     * another way.
     */
    private CountDownTimer connectTimer = null;
    private CountDownTimer hangTimer = null;
    /**
     * True while connectTimer is counting; gattReceiver uses it to tell a drop inside the connect
     * window from one outside it.
     */
    private boolean serviceTimerTicking = false;
    private ScanSettings scanSettings;
    /**
     * Delay before checking whether a scan found the gate; each scan restart adds 1000 ms and
     * resetRetryCounters restores 5000.
     */
    private long connectTimeoutMs = 5000L;
    /**
     * Grows by 500 ms on each connect retry and returns to 5000 in resetRetryCounters.
     */
    private long retryTimeoutMs = 4000L;
    /**
     * searchRetryCount allows 2 scan restarts within one search; connectRetryCount allows 6 whole
     * new searches after connect timeouts before the attempt gives up.
     */
    private int searchRetryCount = 0;
    private int connectRetryCount = 0;
    /**
     * Target MAC for the current gate attempt; the scan filter, both scan callbacks and
     * liftService.connect all read it.
     */
    private String gateAddress;
    /**
     * Registered in onCreate and unregistered in onDestroy, for the WRITE_STATUS broadcast only.
     */
    public WriteSuccessBroadcastReceiver writeStatusReceiver = new WriteSuccessBroadcastReceiver();
    /**
     * Set when the user or onDestroy ends a search, so late scan failures and timer finishes stay
     * silent.
     */
    private boolean searchCancelled = false;
    /**
     * Set on the GATT connected broadcast; the cancel button and onDestroy call
     * liftService.disconnect only when it is true.
     */
    private boolean gattConnected = false;
    /**
     * gattRegistered and serviceBound record whether gattReceiver is registered and the service
     * bound, so each teardown path unregisters and unbinds at most once; unregistering a receiver
     * that is not registered throws.
     */
    private boolean gattRegistered = false;
    private boolean serviceBound = false;
    /**
     * Door access entries from account settings, read once in onCreate; processPendingUnlocks
     * walks them after each check-in and again from the approval dialog.
     */
    private ArrayList<HashMap<String, Object>> pendingUnlocks = new ArrayList<>();
    /**
     * Set by writeStatusReceiver and read once, one second after the gate write, then cleared.
     */
    private boolean gateUnlockWritten = false;
    /**
     * Success text reused by the check-in result and the pending-unlock dialogs.
     */
    private String message;

    // BLE gate unlock
    private BLELiftService liftService;
    /**
     * Given the gate MAC in startGateScan before writeGattUnlock calls encrypt on it.
     */
    private BleEncryptUtils encryptUtils;

    /**
     * Index 0 is fine location and index 1 coarse location; onResume only checks index 0.
     */
    String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Set when the user is sent to app settings; the next onResume clears it and retries the
     * unlock if fine location is now granted.
     */
    private boolean resumedFromSettings = false;

    public VisitorPreRegisterNewFragment() {
        // Obtain the shared image loader instance
        c.e.a.b.d_2.b();
    }

    /**
     * Reads the session and account settings, loads the door access entries and registers the
     * write-status receiver; onDestroy unregisters that receiver, so the two calls must stay
     * paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",getActivity().MODE_PRIVATE);

        getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        prefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        sessionManager.checkSession();

        HashMap<String, String> user = sessionManager.getUserDetails();
        authToken = user.get("token");
        String cid = user.get("companyid");
        userType = user.get("usertype");
        String cdToken = user.get("condoid");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

        // BLE
        encryptUtils = new BleEncryptUtils();
        pendingUnlocks = accountSettings.getDoorAccessList(getActivity());
        // Must exist before any door-open result arrives, since onWriteResult and the
        // connection-lost listener post to it.
        controlHandler = new ControlFrgHandler(this);
        // Filters for the same action string that WriteSuccessBroadcastReceiver checks before
        // marking a write done.
        IntentFilter filter = new IntentFilter("com.ralnedex.vms.i_neighbour.WRITE_STATUS");
        getActivity().registerReceiver(writeStatusReceiver, filter);
    }

    /**
     * Inflates the list layout, binds views, wires listeners and starts the first page fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_visitor_checkin_new, container, false);
        ((c_2) getActivity()).h().i();

        // Keeps the keyboard closed when the screen opens, until the search box is touched.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Views must be bound first: setupListeners attaches listeners to the fields this fills,
        // and would fail on nulls otherwise.
        bindViews(view);

        setupListeners();

        // First page: offset 0 and limit 20 in "first" mode, so the inline loading indicator is
        // used instead of a progress dialog, and pageType and pageKeyword become PRE_VISIT and
        // empty.
        fetchTodayPreVisitors(neighbourhoodVisitorAction, authToken, "PRE_VISIT", "", pageOffset, 20, "first");

        return view;
    }

    @Override
    public void onDestroy() {
        // Teardown order matters: searchCancelled goes up first so timer finishes and scan
        // failures that still fire stay silent, then timers and handler messages stop, the scan
        // stops, the GATT link drops, and the receiver and service are released.
        super.onDestroy();
        searchCancelled = true;
        // Cancelling both timers here keeps their onFinish from touching a detached fragment.
        cancelHangTimer();
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        if (searchHandler != null) {
            // Drops the pending scan check and any posted retry, so none of them runs against a
            // destroyed fragment.
            searchHandler.removeCallbacksAndMessages(null);
        }
        // Stops a running scan only; when no scan runs this does nothing.
        setScanning(false);
        if (gattConnected && liftService != null) {
            // Only a link that reported connected is disconnected.
            liftService.disconnect();
        }
        if (gattRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            gattRegistered = false;
        }
        if (serviceBound) {
            getActivity().unbindService(bleServiceConnection);
            serviceBound = false;
        }
        getActivity().unregisterReceiver(writeStatusReceiver);
    }

    /**
     * Handles request code 120 from the location requests. Every entry must be granted; an empty
     * result array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allowed;
        if(requestCode == 120) {
            if(grantResults.length > 0) {
                allowed = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // All granted: resume the unlock that processPendingUnlocks chose.
            if(allowed) {
                unlockByType();
            } else {
                // When a_2.a returns true for fine location, a dialog offers to ask again;
                // otherwise the user is sent back to the approval dialog with a toast.
                if(a_2.a(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView textView = new TextView(getActivity());
                    textView.setText(getResources().getString(R.string.permission_fragment_text3));
                    textView.setTextColor(getResources().getColor(R.color.colorWhite));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextSize(18);
                    textView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(textView);
                    builder.setMessage("This lets you use your location inside of i-Neighbour");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            // The second request asks for fine location only, under the same code,
                            // so its answer comes back through this method.
                            requestPermissions(new String[] {  Manifest.permission.ACCESS_FINE_LOCATION },
                                    120);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            // Only reopen the approval dialog when a visit has been parsed, since
                            // it needs both values.
                            if(visitStatus != null && visitorName != null) {
                                showApprovalDialog(visitStatus, visitorName);
                            }
                            Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    if(visitStatus != null && visitorName != null) {
                        showApprovalDialog(visitStatus, visitorName);
                    }
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Completes the trip to app settings started in requestLocationPermissions; without the flag
     * every ordinary resume would retry an unlock.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(resumedFromSettings) {
            resumedFromSettings = false;
            // Fine location alone decides here, unlike requestLocationPermissions, which checks
            // both permissions.
            if(androidx.core.content.a_2.a(getActivity(), locationPermissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                unlockByType();
            } else {
                if(visitStatus != null && visitorName != null) {
                    showApprovalDialog(visitStatus, visitorName);
                }
            }
        }
    }

    /**
     * Sends one check-in request with the visitor id, the pass reference and the visit token, then
     * either shows the success message or starts the door unlocks.
     */
    private class checkInVisitor2Task extends AsyncTask<Void, Void, Void> {
        //Create instance of web service
        WebService webService = new WebService();

        // Params for webservice
        private final String action;
        private final String token;
        private final String visitorId;
        private final String reference;
        private final String visitorToken;
        private final String visitorName;

        // Constructor with check-in params
        checkInVisitor2Task(String action, String token, String id, String reference, String visitToken, String visitorName) {
            this.action = action;
            this.token = token;
            this.visitorId = id;
            this.reference = reference;
            this.visitorToken = visitToken;
            this.visitorName = visitorName;
        }

        //Task to be run in the background
        @Override
        protected Void doInBackground(Void... arg0) {

            //Passing info to the webservice using KEY-VALUE pairs
            requestParams = new q();
            // The reference is the typed pin or the pass chosen in the spinner; the visitor name
            // is kept for the result message and is not sent.
            requestParams.a("sAction", action);
            requestParams.a("sToken", token);
            requestParams.a("iVisitorId", visitorId);
            requestParams.a("sReference",reference);
            requestParams.a("sVisitorToken", visitorToken);

            responseMap = webService.post(requestParams);

            // Only the text "true", in any case, counts as success; any other value is a failure.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown for the whole request; onPostExecute hides it before any other dialog appears.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.please_wait_message));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            // A failed check-in still refreshes the list so its rows match the server, then shows
            // the server's error text.
            if(!requestSuccess) {
                refreshVisitorList();
                CommonUtilities.showAlert(getActivity(), String.valueOf(responseMap.get("error")), false);
                return;
            }

            // With no door access entries the check-in ends with the success message, whose OK
            // button refreshes the list.
            if(pendingUnlocks.size() == 0) {
                message = getResources().getString(R.string.visitor_status_msg_2);
                message = message.replace("[visitor_name]", visitorName);
                showMessageDialog(message);
            } else {
                // Otherwise the list restarts from offset 0 while the unlocks run.
                pageOffset = 0;
                visitorList.clear();
                refreshVisitorList();
                // processPendingUnlocks reads the name from visitorNameForDialog; the fragment's
                // own visitorName field is rewritten while the refreshed rows are parsed.
                visitorNameForDialog = visitorName;
                processPendingUnlocks();
            }
        }
    }

    /**
     * Fetches one page of visitors of a given type and keyword from offset lastId, collects its
     * rows in pageRows on the background thread, and appends them to visitorList on the main
     * thread.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {

        //Create instance of web service
        WebService webService = new WebService();

        // Params for webservice
        private final String action;
        private final String token;
        private final String type;
        private final String keyword;
        private final int lastId;
        private final int limit;
        private final String mode;
        /**
         * Rows of this page only; they reach visitorList in onPostExecute, so the adapter's list
         * changes only on the main thread.
         */
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();

        // Constructor with request params
        GetTodayPreVisitor(String act, String tk, String typ, String kw, int id, int lim, String md) {
            this.action = act;
            this.token = tk;
            this.type = typ;
            this.keyword = kw;
            this.lastId = id;
            this.limit = lim;
            this.mode = md;
            // Offset 0 marks a new listing, so its type and keyword are remembered; e.g. choosing
            // Approved stores PRE_VISIT_APPROVED, and the scroll load at offset 20 sends it again.
            if (id == 0) {
                pageType = typ;
                pageKeyword = kw;
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            //Passing info to the webservice using KEY-VALUE pairs
            requestParams = new q();
            requestParams.a("sAction", action);
            requestParams.a("sToken", token);
            requestParams.a("sType", type);
            requestParams.a("sKeyword", keyword);
            // iLastId carries the row offset: 0 for the first page, then 20, 40 and so on as
            // scrolling advances.
            requestParams.a("iLastId", lastId);
            requestParams.a("iLimit", limit);

            responseMap = webService.post(requestParams);

            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            Log.d("doInBackground: is what", String.valueOf(responseMap));

            if (requestSuccess) { //if server return any success data
                try {
                    //Getting json data by KEY
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // Counted before the rows are parsed, so a page of 20 lifts loadedCount from
                    // 20 to 40 even if a later row fails to parse.
                    loadedCount = loadedCount + dataArray.length();
                    //Looping through Array
                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject dataObject = dataArray.getJSONObject(i);

                        // getString throws on a missing key, which ends the rest of the page; a
                        // JSON null comes back as the text "null", which getView treats as empty.
                        visitorId = dataObject.getString("id");
                        visitorName = dataObject.getString("name");
                        gender = dataObject.getString("gender");
                        photoUrl = dataObject.getString("photo");
                        identityPhotoUrl = dataObject.getString("identityPhoto");
                        visitStatus = dataObject.getString("status");
                        identityType = dataObject.getString("identityType");
                        identityNo = dataObject.getString("identityNo");
                        vehicleType = dataObject.getString("vehicleType");
                        vehicleNo = dataObject.getString("vehicleNo");
                        visitTime = dataObject.getString("visitTime");
                        checkInTime = dataObject.getString("checkIn");
                        checkOutTime = dataObject.getString("checkOut");
                        visitorPassCode = dataObject.getString("visitorPass");
                        visitToken = dataObject.getString("visitToken");

                        addOffline = dataObject.getString("addOffline");

                        HashMap<String, Object> map = new HashMap<>();
                        // visitorID holds the record id used for the profile and check-in, while
                        // id holds the identity number shown in the row.
                        map.put("visitorID", visitorId);
                        map.put("id", identityNo);
                        map.put("name", visitorName);
                        map.put("status", visitStatus);
                        map.put("visitTime", visitTime);
                        map.put("gender", gender);
                        map.put("photo", photoUrl);
                        map.put("vehicleNo", vehicleNo);
                        map.put("visitorPass", visitorPassCode);
                        map.put("visitToken", visitToken);
                        map.put("identityPhoto", identityPhotoUrl);
                        map.put("addOffline", addOffline);

                        pageRows.add(map);
                    }
                } catch (JSONException e) {
                    // Rows parsed before the error stay in pageRows and are still appended, since
                    // requestSuccess remains true.
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else { //Else, didn't get any data from url
                // A failed page resets the count, so onPostExecute shows the empty layout even
                // when rows from earlier pages are loaded.
                loadedCount = 0;
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Mode "first" uses the inline indicator; search, scroll and refresh use a progress
            // dialog.
            if(mode.equalsIgnoreCase("first")) {
                CommonUtilities.showLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.please_wait_message));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The switch below hides the indicator onPreExecute showed for this mode; each listed
            // user type does the same thing whatever the offline check-in setting.
            super.onPostExecute(result);

            //Hide progress bar
            switch (userType) {
                // Security admin and both guard types.
                case "SECADMIN":  //Security admin
                case "SECGUARD":
                case "SECGUARDHS":
                    if(accountSettings.getOfflineCheckIn().equals("N")) { //Getting offline checkin account setting(enable/disable)
                        if(lastId == 0) {
                            if(mode.equalsIgnoreCase("first")) {
                                CommonUtilities.hideLoadingIndicator(loadingIndicator);
                            } else {
                                CommonUtilities.hideProgressDialog();
                            }
                        } else {
                            if(mode.equalsIgnoreCase("first")) {
                                CommonUtilities.hideLoadingIndicator(loadingIndicator);
                            } else {
                                CommonUtilities.hideProgressDialog();
                            }
                        }
                    } else {
                        if(mode.equalsIgnoreCase("first")) {
                            CommonUtilities.hideLoadingIndicator(loadingIndicator);
                        } else {
                            CommonUtilities.hideProgressDialog();
                        }
                    }
                    break;
                case "OWNER":   //Owner
                case "COMMITTEE":   //Committee
                case "STAFF":   //Staff
                    if(mode.equalsIgnoreCase("first")) {
                        CommonUtilities.hideLoadingIndicator(loadingIndicator);
                    } else {
                        CommonUtilities.hideProgressDialog();
                    }
                    break;
            }

            // Indicators are hidden before this check so a detached fragment does not leave one
            // up. The view work below needs the fragment to be added. A page that fails or comes
            // back empty ends the load too, so a later scroll or refresh can ask again.
            loadingMore = false;
            // A detached fragment has no views to update, so the rows of this page are dropped.
            if(!isAdded()) { // Make sure fragment is currently added
                return;
            }

            if (requestSuccess) { //If response from url is success
                visitorList.addAll(pageRows);
                // The offset becomes the one just requested: 0 after a refresh, or the value
                // onScroll already advanced.
                pageOffset = lastId;

                coordinatorLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);

                // Page 0 builds a new adapter over visitorList, wires the row tap and fetches the
                // visitor passes; later pages only notify the existing adapter.
                if(lastId == 0) {
                    try {
                        if(getActivity() != null) {
                            // The empty from and to arrays leave all binding to getView.
                            visitorAdapter = new CustomVisitorAdapter(getActivity(), visitorList, R.layout.layout_item_visitor,
                                    new String[]{}, new int[]{});

                            visitorListView.setAdapter(visitorAdapter);

                            visitorListView.setTextFilterEnabled(true);
                            visitorAdapter.notifyDataSetChanged();

                            visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    hideKeyboard(view);

                                    // The shared flag is cleared before navigating so a fast
                                    // second tap does nothing; here it is set back only when
                                    // navigation throws.
                                    if (CommonUtilities.itemClickEnabled) {
                                        CommonUtilities.itemClickEnabled = false;
                                        try {
                                            //Check for permission
                                            CommonUtilities.checkUserPermission(getActivity(), userType);

                                            //Get the visitor ID
                                            String visitorID = (String) ((HashMap) visitorAdapter.getItem(i)).get("visitorID");

                                            //Parse the visitor ID as parameter
                                            activeFragment = new VisitorProfileFragment();
                                            h_2 frgMan = getActivity().d();
                                            // The profile receives the record id under ID and this
                                            // TAG under caller before it is placed in
                                            // fragment_container.
                                            Bundle args = new Bundle();
                                            args.putString("ID", visitorID);
                                            args.putString("caller", TAG);
                                            activeFragment.setArguments(args);
                                            m ft = frgMan.a();
                                            ft.a(R.id.fragment_container, activeFragment);
                                            ft.a(TAG);
                                            ft.b();
                                        } catch (Exception e) {
                                            CommonUtilities.itemClickEnabled = true;
                                            Log.d(TAG, String.valueOf(e.getMessage()));
                                        }
                                    } else {
                                        Log.d("Sam", "flag disable");
                                    }
                                }
                            });

                            //fetch visitor pass
                            fetchVisitorPass();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error :" + e.getMessage());
                    }
                } else {
                    // Rows were appended to the list the adapter already holds, so a notify is
                    // enough.
                    visitorAdapter.notifyDataSetChanged();
                }
            } else { //Else, didn't get any data from url
                CommonUtilities.hideProgressDialog();

                // No rows at all: hide the list and show the empty layout, with search wording
                // when a typed search produced nothing.
                if(loadedCount == 0) {
                    swipeRefreshLayout.setVisibility(View.GONE);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    if(searchActive) {
                        emptyStateText.setText(getResources().getString(R.string.empty_search_visitor));
                    } else {
                        emptyStateText.setText(getResources().getString(R.string.empty_layout_visitor));
                    }
                } else {
                    // Rows already exist: the views stay as they are, except that limit 1 forces
                    // the list views back on.
                    if(limit == 1) {
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Starts a page fetch only when the network is available and the server reachable; otherwise
     * it hides any progress dialog and shows an alert, and no task runs.
     */
    public void fetchTodayPreVisitors(String action, String token, String type, String keyword, int lastId, int limit, String mode) {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isServerReachable()) {
                new GetTodayPreVisitor(action, token, type, keyword, lastId, limit, mode).execute();
                // Cleared only once the reachability check has passed and the task has started.
                CommonUtilities.isServerDown = false;
            } else {
                //The webservice is not up, Display toast message
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(R.string.server_error);
                CommonUtilities.showAlert(getActivity(), message, false);
            }
        } else {
            //No internet connection, Display toast message
            CommonUtilities.hideProgressDialog();
            String message = getResources().getString(R.string.internet_error_2);
            CommonUtilities.showAlert(getActivity(), message, false);
        }
    }

    //Send the open command to the connected ble device
    private void connectBiometricDevice() {
        // Sends command 5 to the device the manager reports as connected and routes the outcome to
        // onWriteResult; with Bluetooth off the user gets the Bluetooth dialog instead.
        if(bleManager.isBluetoothEnabled()) {
            BioBtBusiness.sendCommand(getActivity(), 5, bleManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean isSuccess) {
                    onWriteResult(isSuccess);
                }
            });
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Receives the WRITE_STATUS broadcast and marks the gate write done; the WRITE_TEXT extra is
     * only logged, so any text counts as written.
     */
    public class WriteSuccessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is only logged and leaves the flag unchanged.
            if ("com.ralnedex.vms.i_neighbour.WRITE_STATUS".equals(intent.getAction())) {
                gateUnlockWritten = true;
                String data = intent.getStringExtra("com.ralnedex.vms.i_neighbour.WRITE_TEXT");
                if(data.equals("Write Success")) {
                    Log.d(TAG, "intent and string extra success");
                } else {
                    Log.d(TAG, " intent but string extra fail: " + data);
                }
            } else {
                Log.d(TAG, "failed intent");
            }
        }
    }

    /**
     * Writes the unlock value to the gate once the characteristic is found, shows the approval
     * dialog, and one second later checks whether the write was confirmed before releasing the
     * receiver and service.
     */
    private void writeGattUnlock() {
        // The hang timer is cancelled first so its 24 s teardown cannot fire after the unlock has
        // already gone out.
        cancelHangTimer();

        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // encryptUtils was given the gate MAC in startGateScan before this encrypt call.
        byte[] value = encryptUtils.encrypt("1");
        liftService.writeCharacteristic(writeCharacteristic, value);

        // The approval dialog appears right after the write, before the one-second check decides
        // whether it was confirmed.
        showApprovalDialog(visitStatus, visitorName);

        // Poll for gate unlock success
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {
            }

            // Runs about one second after the write; by then the WRITE_STATUS broadcast should
            // have set gateUnlockWritten.
            @Override
            public void onFinish() {
                // Confirmed: release the GATT receiver and the service, so the approval dialog's
                // yes button works again, and reset the counters.
                if (gateUnlockWritten) {
                    if (gattRegistered) {
                        Log.d(TAG, "unregister gatt from gate unlocked timer is written");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(TAG, "unbind service from gate unlocked timer is written");
                        getActivity().unbindService(bleServiceConnection);
                        serviceBound = false;
                    }
                    gateUnlockInProgress = false;

                    resetRetryCounters();
                    gateUnlockWritten = false;
                } else {
                    // Not confirmed: below 6 connect retries the dialog closes, a retry toast
                    // shows and everything is released after 200 ms; at 6 or more the counters
                    // reset and the dialog closes with the general toast.
                    if (connectRetryCount < 6) {
                            // report the failure and clean up
                            searchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    Toast.makeText(getActivity(), "Something went wrong, please try again 30 seconds", Toast.LENGTH_SHORT).show();

                                    if (gattRegistered) {
                                        Log.d(TAG, "unregister gatt from gate unlocked timer not written");
                                        getActivity().unregisterReceiver(gattReceiver);
                                        gattRegistered = false;
                                    }

                                    if (serviceBound) {
                                        Log.d(TAG, "unbind service from gate unlocked timer not written");
                                        getActivity().unbindService(bleServiceConnection);
                                        serviceBound = false;
                                    }

                                    resetRetryCounters();

                                    gateUnlockInProgress = false;
                                    gateUnlockWritten = false;
                                }
                            }, 200);
                    } else {
                        Log.d(TAG, "not written, retry 6 times");
                        resetRetryCounters();
                        gateUnlockInProgress = false;
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            Toast.makeText(getActivity(), getResources().getString(R.string.activity_toast), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Called from a scan callback once the gate's MAC is seen. It clears all per-connection state,
     * registers gattReceiver for the four GATT actions and binds BLELiftService; the connect
     * itself continues in onServiceConnected.
     */
    private void bindLiftService() {
        connectTimer = null;
        gattConnected = false;
        serviceTimerTicking = false;
        serviceBound = false;
        gattRegistered = false;
        writeCharacteristic = null;
        gattCharacteristics = null;
        Log.d(TAG, "trying to connect");

        // Both flags were cleared a few lines up, so registration and binding run on every call.
        if (!gattRegistered) {
            Log.d(TAG, "register gatt");
            getActivity().registerReceiver(gattReceiver, buildGattIntentFilter());
            gattRegistered = true;
        }

        if (!serviceBound) {
            Log.d(TAG, "bind service");
            // BIND_AUTO_CREATE creates the service when needed; onServiceConnected follows later
            // on the main thread.
            Intent bindIntent = new Intent(getActivity(), BLELiftService.class);
            getActivity().bindService(bindIntent, bleServiceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * On bind, initializes the service; a failure tears the attempt down and shows the Bluetooth
     * dialog, otherwise it connects to gateAddress under a 5 s connect timer.
     */
    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder, so the service object is called directly.
            liftService = ((BLELiftService.LocalBinder) service).getService();

            // This teardown repeats the other exit paths: dismiss, Bluetooth dialog, stop the hang
            // timer, reset counters, then unregister and unbind.
            if(!liftService.initialize()){
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                showBluetoothOffDialog();
                cancelHangTimer();
                resetRetryCounters();
                if (gattRegistered) {
                    getActivity().unregisterReceiver(gattReceiver);
                    gattRegistered = false;
                }
                if (serviceBound) {
                    getActivity().unbindService(bleServiceConnection);
                    serviceBound = false;
                }
                return;
            }

            // Service discovery cancels this timer in gattReceiver; if it runs out first, onFinish
            // retries or gives up.
            liftService.connect(gateAddress);
            connectTimer = new CountDownTimer(5000L, 1000) {
                @Override
                public void onTick(long l) {
                    serviceTimerTicking = true;
                }

                @Override
                public void onFinish() {
                    // Timeout without discovery. Unless the search was cancelled, a retry is
                    // posted 500 ms later while connectRetryCount is under 6; the receiver and
                    // service are released right away below, before that retry runs and binds
                    // again.
                    serviceTimerTicking = false;
                    if (searchCancelled) {
                        // do nothing
                    } else {
                        if (connectRetryCount < 6) {
                                // retry the whole thing
                                searchHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // e.g. the first timeout makes the count 1, writes it into
                                        // [count] of gate_status_2, restores the scan counters and
                                        // starts a fresh search with a new hang timer; the sixth
                                        // timeout posts the last retry, and the seventh gives up.
                                        connectRetryCount++;
                                        retryTimeoutMs += 500;
                                        statusText.setText(getResources().getString(R.string.gate_status_2).replace("[count]", String.valueOf(connectRetryCount)));
                                        searchRetryCount = 0;
                                        connectTimeoutMs = 5000;
                                        cancelHangTimer();
                                        startGateSearch();
                                        Log.d(TAG, "Retry count: "+connectRetryCount);
                                        }
                                    }, 500);
                        } else {
                            // Out of retries: stop the hang timer, close the dialog with the
                            // general toast and reset the counters.
                            cancelHangTimer();

                            if(dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                Toast.makeText(getActivity(), getResources().getString(R.string.activity_toast), Toast.LENGTH_SHORT).show();
                            }

                            resetRetryCounters();
                        }
                    }

                    // These releases run on every timeout, cancelled or not.
                    if (gattRegistered) {
                        Log.d(TAG, "unregister gatt from service connection timeout timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(TAG, "unbind service from service connection timeout timer");
                        getActivity().unbindService(bleServiceConnection);
                        serviceBound = false;
                    }
                }
            }.start();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the disconnect branch in gattReceiver does not call into a gone service.
            liftService = null;
        }
    };

    /**
     * The action strings here and in gattReceiver must stay identical, or the receiver never sees
     * the matching broadcasts.
     */
    private static IntentFilter buildGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    /**
     * Null-safe, so every exit path may call it whether or not a hang timer was started.
     */
    private void cancelHangTimer() {
        Log.d(TAG, "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * Follows the GATT link while the service is bound: CONNECTED sets a flag, DISCONNECTED either
     * ends the connect timer or releases the service, and SERVICES_DISCOVERED finds the write
     * characteristic and triggers the unlock.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d(TAG, "connected");
                gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // A drop outside the connect window cancels the timer and clears the flag; a drop
                // while it counts releases the receiver and service and leaves the timer's
                // onFinish to retry.
                if (!serviceTimerTicking) {
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }

                    gattConnected = false;
                } else {

                    if (liftService != null) {
                        Log.d(TAG, "disconnected");
                        if (gattRegistered) {
                            Log.d(TAG, "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d(TAG, "unbind service");
                            getActivity().unbindService(bleServiceConnection);
                            serviceBound = false;
                        }
                    }
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Discovery ends the connect window, so its timeout cannot start a retry.
                connectTimer.cancel();

                for (BluetoothGattService gattService : liftService.getSupportedGattServices()) {
                    // Only the service and characteristic whose UUIDs equal these two literals are
                    // used; when the service lacks the characteristic no write happens and the
                    // hang timer ends the attempt.
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = gattService.getCharacteristics();

                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d(TAG, "gatt discovered");
                                writeCharacteristic = gattCharacteristic;
                                // The method returns right after, so one discovery leads to at
                                // most one write.
                                writeGattUnlock();
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    };

    /**
     * true starts a scan and posts a check after connectTimeoutMs; false stops a running one. The
     * check restarts the scan twice, each time with 1000 ms more, then gives up: from the default
     * 5000 the scan runs about 5 s, 6 s and 7 s, so GATE_NOT_FOUND appears near 18 s, before the
     * 24 s hang timer.
     */
    private void setScanning(boolean b) {
        if (b) {
            searchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A found gate turns scanning off first, so this check only acts while the
                    // scan is still running.
                    if (scanning) {
                        if (searchRetryCount < 2) {
                            searchRetryCount++;
                            connectTimeoutMs += 1000;
                            Log.d(TAG, "retry search count: " + searchRetryCount);

                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            // The check posted by this call uses the enlarged connectTimeoutMs.
                            setScanning(true);
                        } else {
                            if(!searchCancelled) {
                                setScanning(false);
                            }

                            if(dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // Giving up cancels the hang timer, so it cannot also fire its own
                            // toast later.
                            cancelHangTimer();
                            resetRetryCounters();

                            if (gattRegistered) {
                                Log.d(TAG, "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d(TAG, "unbind service from service connection timeout timer");
                                getActivity().unbindService(bleServiceConnection);
                                serviceBound = false;
                            }
                            // The failure dialog names the gate by its MAC.
                            showGateStatusDialog("GATE_NOT_FOUND", gateAddress);
                        }
                    }
                }
            }, connectTimeoutMs);

            // Set before the scan starts, so a result that arrives at once can stop it through the
            // false branch.
            scanning = true;

            // Before Lollipop the adapter's callback scan is used, which has no address filter;
            // later versions use leScanner with the single-MAC filter and low-latency settings
            // from initLeScanner.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, bleScanCallback);
                }
            }
        } else if (scanning) {
            Log.d(TAG, "stop scanning");
            scanning = false;

            // Stop calls are skipped when Bluetooth is already off.
            if(bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (leScanner != null) {
                        leScanner.stopScan(bleScanCallback);
                    }
                }
            }
        }
    }

    /**
     * Scan callbacks for the two API paths; initScanCallbacks builds the one this device uses
     * before each search.
     */
    private ScanCallback bleScanCallback;

    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Starts one gate attempt or retry: a new handler, callbacks and scanner, the searching dialog
     * on the first attempt only, a new 24 s hang timer, then the scan.
     */
    private void startGateSearch() {
        // Created on the calling main thread, so its posted checks and retries run there.
        searchHandler = new Handler();
        ArrayList<ScanFilter> filters = new ArrayList<>();
        ScanSettings settings;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            settings = null;
            filters = null;
        } else {
            filters = new ArrayList<>();
            settings = null;
        }

        initScanCallbacks();
        initLeScanner();

        // Cleared so this attempt's timers and callbacks act again after an earlier cancel.
        searchCancelled = false;
        scanning = true;

        // Retries keep the dialog already on screen; only its status text changes.
        if(connectRetryCount == 0) {
            showGateStatusDialog("SEARCHING_GATE", gateAddress);
        }

        // Started before the scan, so even a scan that never reports ends within 24 s.
        startHangTimer();

        setScanning(true);
    }

    private void initScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback =
                    new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan(BluetoothDevice scanResult, int rssi, byte[] scanRecord) {
                            // The older scan has no filter, so every advertising device arrives
                            // here and only the gate's MAC counts.
                            if (scanResult.getAddress().equals(gateAddress)) {
                                Log.d(TAG, "device " + gateAddress + " found");
                                setScanning(false);
                                bindLiftService();
                            }
                        }
                    };
        } else {
            bleScanCallback =
                    new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            // Compared again although the scan filter already limits results to
                            // this address.
                            if (result.getDevice().getAddress().equals(gateAddress)) {
                                Log.d(TAG, "device " + gateAddress + " found");
                                setScanning(false);
                                bindLiftService();
                            }
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                        }

                        // A scan error shows GATE_NOT_FOUND unless the user cancelled or the
                        // fragment is gone.
                        @Override
                        public void onScanFailed(int errorCode) {
                            Log.d(TAG, "Scan fail" + String.valueOf(errorCode));
                            if (searchCancelled) {
                                Log.d(TAG, "cancel searching");
                            } else {
                                // isAdded guards the resources and dialog used below.
                                if (isAdded()) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    Log.d(TAG, "found not found: ");
                                    showGateStatusDialog("GATE_NOT_FOUND", gateAddress);
                                }
                            }
                        }
                    };
        }
    }

    /**
     * Builds the Lollipop scanner with low-latency mode and a filter for gateAddress only;
     * setDeviceAddress rejects a string that is not a valid MAC with an exception.
     */
    private void initLeScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            scanSettings = builder.build();

            scanFilters = new ArrayList<>();
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            ScanFilter filter;
            filterBuilder.setDeviceAddress(gateAddress);
            filter = filterBuilder.build();
            scanFilters.add(filter);
        }
    }

    /**
     * Caps a whole gate attempt at 24 s. On expiry it closes the dialog, resets counters and, when
     * still added, releases the receiver and service and shows the general toast. Each start
     * replaces hangTimer, so callers cancel the old one first, as the retry path does.
     */
    private void startHangTimer() {
        long hangTimePeriod = 24000;
        Log.d(TAG, "hang period: " + hangTimePeriod);

        hangTimer = new CountDownTimer(hangTimePeriod, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                resetRetryCounters();
                if (isAdded()) {
                    if (gattRegistered) {
                        Log.d(TAG, "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(TAG, "unbind service from bluetooth hang timer");
                        getActivity().unbindService(bleServiceConnection);
                        serviceBound = false;
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.activity_toast), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    /**
     * Restores attempt defaults: both retry counts to 0 and both timeouts to 5000 ms. Exit paths
     * of a gate attempt call it so the next attempt starts from one search.
     */
    private void resetRetryCounters() {
        connectRetryCount = 0;
        searchRetryCount = 0;
        connectTimeoutMs = 5000;
        retryTimeoutMs = 5000;
    }

    /**
     * Connects the matched MA300 door device with the stored password; the task result goes to
     * onConnectionResult.
     */
    private void connectMa300Device(String password) {
        new MA300ConnectAsyncTask(getActivity(), connectedDevice, password) {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Runs on the main thread after the connect task finishes.
                onConnectionResult(aBoolean.booleanValue());
            }
        }.execute();
    }

    /**
     * Shows the identity-token status: "Y" in any case gives the success text, and anything else,
     * null included, the failure text.
     */
    public void showResultDialog(String status) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_info_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        Button okButton = view.findViewById(R.id.okButton);
        TextView dialogText = view.findViewById(R.id.dialogText);
        ImageView dialogIcon = view.findViewById(R.id.dialogIcon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.custom_dialog);
            okButton.setBackgroundResource(R.drawable.custom_button);
        }

        try {
            dialogIcon.setImageResource(R.drawable.qr_code);

            if (status != null) {
                if (status.equalsIgnoreCase("Y")) {
                    dialogText.setText(getResources().getString(R.string.qr_token_status));
                } else {
                    dialogText.setText(getResources().getString(R.string.qr_token_fail_status));
                }
            } else {
                dialogText.setText(getResources().getString(R.string.qr_token_fail_status));
            }

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reached through the handler when a door open command fails.
     */
    public void onOpenDoorFailed() {
        Log.d(TAG, "open door failed");

        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        showBluetoothOffDialog();
    }

    /**
     * Same as the MA300 path, without a password.
     */
    private void connectIx8Device() {
        new IX8ConnectAsyncTask(getActivity(), connectedDevice) {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                onConnectionResult(aBoolean.booleanValue());
            }
        }.execute();
    }

    /**
     * LOCK needs all four door fields and DOOR needs the gate MAC; a missing value or any other
     * type starts nothing and shows no dialog.
     */
    private void unlockByType() {
        switch (unlockType) {
            case "LOCK":
                Log.d(TAG, "unlock type: " + unlockType + "\nserial no: " + serialNo + "\ndoor name: " + doorName);
                if (serialNo != null && doorName != null && pairingCode != null && doorPassword != null) {
                    initDoorUnlock(serialNo, doorName, pairingCode, doorPassword);
                }
                break;
            case "DOOR":
                Log.d(TAG, "unlock type: " + unlockType + "\ngate address: " + gateMacAddress);
                if (gateMacAddress != null) {
                    startGateScan(gateMacAddress);
                }
                break;
        }
    }

    /**
     * Runs the chosen unlock when both location permissions are granted. Otherwise: if a_2.a
     * returns true for either, an explanation with ALLOW asks again; else, when the stored flag
     * shows they were asked before, a dialog leads to app settings; else the system request runs.
     * Both flags are then stored, so the first call requests directly and a later call with a_2.a
     * false leads to settings.
     */
    public void requestLocationPermissions() {
        if(androidx.core.content.a_2.a(getActivity(), locationPermissions[0])
                == PackageManager.PERMISSION_GRANTED
                && androidx.core.content.a_2.a(getActivity(), locationPermissions[1])
                == PackageManager.PERMISSION_GRANTED) {
            unlockByType();
            // Also sets the shared locationPermissionGranted flag.
            CommonUtilities.locationPermissionGranted = true;
        } else {
            if(a_2.a(getActivity(), locationPermissions[0])
                    || a_2.a(getActivity(), locationPermissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView textView = new TextView(getActivity());
                textView.setText(getResources().getString(R.string.permission_fragment_text6));
                textView.setTextColor(getResources().getColor(R.color.colorWhite));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setTextSize(18);
                textView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(textView);
                builder.setMessage(Html.fromHtml("<b>Find nearby places</b><br/>i-Neighbour needs access to your location to search for " +
                        "nearbyplaces. You can always change this later from settings."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        // Asks for both permissions under code 120, answered in
                        // onRequestPermissionsResult.
                        requestPermissions(locationPermissions, 120);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        if(visitStatus != null && visitorName != null) {
                            showApprovalDialog(visitStatus, visitorName);
                        }
                        Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                if(permissionPrefs.getBoolean(locationPermissions[0], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView textView = new TextView(getActivity());
                    textView.setText(getResources().getString(R.string.permission_fragment_text6));
                    textView.setTextColor(getResources().getColor(R.color.colorWhite));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextSize(18);
                    textView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(textView);
                    builder.setMessage(Html.fromHtml("<b>Find nearby places</b><br/>i-Neighbour needs access to your location to search fornearby " +
                            "places. You can always change this later from settings.<br/><br/>" +
                            "To enable this, click App Settings below and activate Location under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            // Lets onResume retry the unlock on return from the settings screen.
                            resumedFromSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivityForResult(intent, 121);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Location", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            if(visitStatus != null && visitorName != null) {
                                showApprovalDialog(visitStatus, visitorName);
                            }
                            Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    // First request: no dialog, the system prompt appears directly.
                    requestPermissions(locationPermissions, 120);
                }
            }

            //Remember that the permissions have been asked for
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // Stored even while a dialog is still open, so the next denial path goes to the
            // settings dialog.
            editor.putBoolean(locationPermissions[0], true);
            editor.putBoolean(locationPermissions[1], true);
            editor.commit();
        }
    }

    /**
     * Starts a fresh search with the box text: clears rows, resets offset and count, and requests
     * PRE_VISIT at offset 0 in search mode, which also stores the keyword for scroll pages.
     * Network or server failures only alert.
     */
    public void onSearchSubmitted() {
        //Flag as true as the search is required
        searchActive = true;

        //Get the search text from the search box
        String searchText = searchEditText.getText().toString();

        //Get the workable internet state
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            //Determine whether the webservice is up
            if(CommonUtilities.isServerReachable()) {
                //Clear the current view records from previous search activity
                visitorList.clear();
                pageOffset = 0;
                loadedCount = 0;

                //Fetch the today visitors from url (Getting search result by search box)
                new GetTodayPreVisitor(neighbourhoodVisitorAction, authToken, "PRE_VISIT", searchText, pageOffset, 20, "search").execute();
                CommonUtilities.isServerDown = false;

            } else {
                //The webservice is not up, Display toast message
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(R.string.server_error);
                CommonUtilities.showAlert(getActivity(), message, false);
            }
        } else {
            //No internet connection, Display toast message
            CommonUtilities.hideProgressDialog();
            String message = getResources().getString(R.string.internet_error_2);
            CommonUtilities.showAlert(getActivity(), message, false);
        }
    }

    /**
     * Wires the header buttons, the search box and the list's touch, scroll and pull-to-refresh
     * listeners; bindViews must have run.
     */
    public void setupListeners() {
        //Back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((c_2) getActivity()).h().i();
                getActivity().d().e();
            }
        });

        //Filter button
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                showFilterDialog();
            }
        });

        //Search keyboard keyListener
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //If the "OK" button is pressed on the keyboard, search process take action
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    //Call function to carry out the search
                    onSearchSubmitted();

                    // Hide keyboard without reopening
                    hideKeyboard(v);
                    // Consumes the Enter key-down so the search runs once and no line break
                    // reaches the field; other keys fall through.
                    return true;
                }
                return false;
            }
        });

        //Hide soft keyboard after dismissing focus on search box
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    hideKeyboard(view);
                }
            }
        });

        //Swipe list listener using swipe gesture to dismiss keyboard
        visitorListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returning false keeps normal list scrolling.
                return false;
            }
        });

        //Pull to refresh listener
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.j() {
            @Override
            public void d() {
                // Pull-to-refresh drops any search and reloads PRE_VISIT from offset 0.
                refreshVisitorList();
            }
        });

        //Scroll list listener using scroll activity to dismiss keyboard
        visitorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change closes the keyboard.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the last row is visible, the list is a full multiple of
                // 20 and no load is pending. e.g. 20 rows with 8 visible from row 12: 12 + 8 = 20,
                // so the offset goes to 20; a page of 5 then makes 25, 25 % 20 is 5, and loading
                // stops.
                if(loadedCount >= totalItemCount && totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount==totalItemCount &&
                        totalItemCount != 0 && totalItemCount % 20 == 0 && loadingMore == false) {
                        // Set before the fetch so the scroll events that keep arriving do not
                        // start a second load. The reply clears it.
                        loadingMore = true;
                        pageOffset = pageOffset + 20;
                        // pageType and pageKeyword keep the filter or search of the listing on
                        // screen.
                        fetchTodayPreVisitors(neighbourhoodVisitorAction, authToken, pageType, pageKeyword, pageOffset, 20, "scroll");
                }
            }
        });
    }

    /**
     * Offers All, Approved and Pending. Each clears the rows at once and restarts from offset 0;
     * All goes through refreshVisitorList, which also empties the search box, while the other two
     * send their type directly, so it is stored for paging.
     */
    public void showFilterDialog() {
        //Setup the filter dialog
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_filter, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        Button allButton = view.findViewById(R.id.allButton);
        Button approvedButton = view.findViewById(R.id.approvedButton);
        Button pendingButton = view.findViewById(R.id.pendingButton);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.custom_dialog);
            allButton.setBackgroundResource(R.drawable.custom_button_top_circle_coner);
            pendingButton.setBackgroundResource(R.drawable.custom_button_bottom_circle_coner);
        }

        //Instantiate the view
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        //The refresh button listener on visitor layout
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageOffset = 0;

                //Declare clear the list
                visitorList.clear();
                //Declare notify the list data has changed
                if(visitorAdapter != null) {
                    visitorAdapter.notifyDataSetChanged();
                }
                refreshVisitorList();

                //Dismiss dialog after completing process
                dialog.dismiss();
            }
        });

        approvedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageOffset = 0;

                //Declare clear the list
                visitorList.clear();
                //Declare notify the list data has changed
                if(visitorAdapter != null) {
                    visitorAdapter.notifyDataSetChanged();
                }
                //Fetch today visitor list data from url (Getting approved only)
                searchActive = false;
                // Offset 0, so the task constructor stores PRE_VISIT_APPROVED as pageType.
                fetchTodayPreVisitors(neighbourhoodVisitorAction, authToken, "PRE_VISIT_APPROVED", "", pageOffset, 20, "refresh");

                //Dismiss dialog after completing process
                dialog.dismiss();
            }
        });

        pendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageOffset = 0;

                //Declare clear the list
                visitorList.clear();
                //Declare notify the list data has changed
                if(visitorAdapter != null) {
                    visitorAdapter.notifyDataSetChanged();
                }

                //Fetch today visitor list data from url (Getting pending only)
                searchActive = false;
                fetchTodayPreVisitors(neighbourhoodVisitorAction, authToken, "PRE_VISIT_PENDING", "", pageOffset, 20, "refresh");
                //Dismiss dialog after completing process
                dialog.dismiss();
            }
        });

        // An outside tap closes the filter without changing the list.
        dialog.setCanceledOnTouchOutside(true);
    }

    //Hide soft keyboard
    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window the given view belongs to.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Entry to the DOOR path: checks Bluetooth support and state, then starts the first gate
     * search with gateAddress and the encryptor's MAC set.
     */
    private void startGateScan(String gateMac) {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            // A device without Bluetooth gets a toast only.
            Toast.makeText(getActivity(), getResources().getString(R.string.bt_not_display), Toast.LENGTH_SHORT).show();
        } else if (bluetoothAdapter.isEnabled()) {
            // gateAddress must be set before the search, since the filter and callbacks read it.
            gateAddress = gateMac;
            encryptUtils.setMacAddress(gateMac);
            startGateSearch();
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Same network and server checks as the list fetch; the pass list is emptied before the task
     * refills it.
     */
    private void fetchVisitorPass() {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isServerReachable()) {
                visitorPassList.clear();
                new GetVisitorPassTask(companyVisitorPassAction, authToken).execute();
                CommonUtilities.isServerDown = false;
            } else {
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(R.string.server_error);
                CommonUtilities.showAlert(getActivity(), message, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String message = getResources().getString(R.string.internet_error_2);
            CommonUtilities.showAlert(getActivity(), message, false);
        }
    }

    /**
     * Fetches the company's visitor passes into visitorPassList and records whether any are
     * available for check-in.
     */
    private class GetVisitorPassTask extends AsyncTask<Void, Void, Void> {
        //Create instance of webservice
        WebService webService = new WebService();

        // Params for webservice
        private final String action;
        private final String token;

        GetVisitorPassTask(String act, String tk) {
            this.action = act;
            this.token = tk;
        }

        //Task to be run in the background
        @Override
        protected Void doInBackground(Void... arg0) {
            //Passing info to the webservice using KEY-VALUE pairs
            requestParams = new q();
            requestParams.a("sAction", action);
            requestParams.a("sToken", token);

            responseMap = webService.post(requestParams);

            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSuccess) { //if server return any success data
                try {
                    //Getting json data by KEY
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    //Looping through Array
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);

                        passId = dataObject.getString("id");
                        passCode = dataObject.getString("visitorPass");
                        parkingLot = dataObject.getString("parkingLot");

                        passEntry = new HashMap<>();
                        passEntry.put("id", passId);
                        passEntry.put("visitorPass", passCode);
                        passEntry.put("parkingLot", parkingLot);

                        // Each row gets its own map; passEntry only points to the newest one.
                        visitorPassList.add(passEntry);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else { //Else, didn't get any data from url
                // This error text marks an empty supply of passes and is logged apart from other
                // failures.
                if(String.valueOf(responseMap.get("error")).equals("No visitor pass")) {
                    Log.d(TAG, "Visitor pass used up");
                } else {
                    Log.e(TAG, "Couldn't get any data from the url");
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            if(!isAdded()) { //Make sure fragment is currently added
                return;
            }

            Log.d(TAG, "status: " + requestSuccess);
            try {
                // Only success and the exact "No visitor pass" error change hasVisitorPass; any
                // other failure keeps the previous value.
                if(requestSuccess) {
                    hasVisitorPass = true;
                } else if(String.valueOf(responseMap.get("error")).equals("No visitor pass")) {
                    hasVisitorPass = false;
                }
            } catch (Exception e) {
                // Any exception here switches to the update-details dialog.
                showUpdateDetailsDialog(getResources().getString(R.string.common_status_desc_2));
                Toast.makeText(getActivity(), "Display Error Dialog Box ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a non-cancelable message; its OK reloads the list before closing.
     */
    public void showMessageDialog(String message) {
        //Setup the message dialog
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_info_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        Button okButton = view.findViewById(R.id.okButton);
        TextView dialogText = view.findViewById(R.id.dialogText);
        ImageView dialogIcon = view.findViewById(R.id.dialogIcon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.custom_dialog);
            okButton.setBackgroundResource(R.drawable.custom_button);
        }

        try {
            dialogIcon.setImageResource(R.drawable.visitor_pass);
            dialogText.setText(message);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        //Instantiate the view
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshVisitorList();
                dialog.dismiss();
            }
        });
    }

    /**
     * Tells the user Bluetooth is needed; OK returns to the approval dialog. statusText is pointed
     * at this dialog's text view, so a later retry count is written here.
     */
    private void showBluetoothOffDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(2131492965, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        ImageView dialogIcon = view.findViewById(R.id.dialogIcon);
        Button okButton = view.findViewById(R.id.okButton);
        TextView dialogText = view.findViewById(2131300264);
        statusText = view.findViewById(R.id.dialogText);

        okButton.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.custom_dialog);
            okButton.setBackgroundResource(R.drawable.custom_button);
        }

        try {
            dialogIcon.setImageResource(R.drawable.ic_bluetooth_black);
            dialogText.setTypeface(Typeface.DEFAULT_BOLD);
            dialogText.setText(getResources().getString(R.string.permission_fragment_text7));
            statusText.setText(getResources().getString(R.string.settings_crash_status_desc));
            okButton.setText(getResources().getString(R.string.lift_control_status));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        //Instantiate the view
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showApprovalDialog(visitStatus, visitorName);
            }
        });
    }

    /**
     * Check-in dialog for one row. The pin field is upper-cased and capped at 5 characters, e.g.
     * typing ab12x gives AB12X and a sixth character is refused. With offline check-in Y and
     * passes on hand, a spinner replaces the field. Yes dismisses, clears the rows, resets the
     * offset and starts checkInVisitor2Task.
     */
    public void showPassInputDialog(String visitorId, String visitorToken, String visitorName) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_check_in, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        ImageButton closeImage = view.findViewById(R.id.closeImage);
        final EditText pinEditText = view.findViewById(R.id.pinEditText);
        pinEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(5)});

        Button yesButton = view.findViewById(R.id.yesButton);
        Button noButton = view.findViewById(R.id.noButton);
        LinearLayout linearLayout = view.findViewById(2131298646);

        final Spinner passSpinner = view.findViewById(R.id.passSpinner);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.custom_dialog);
            yesButton.setBackgroundResource(R.drawable.custom_button_left_circle_coner);
            noButton.setBackgroundResource(R.drawable.custom_button_right_circle_coner);
        }

        //Instantiate the view
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        try {
            //Pick the visitor pass from a list when passes are available
            if(accountSettings.getOfflineCheckIn().equals("Y") && !visitorPassList.isEmpty() && hasVisitorPass) {
                // Spinner only when offline check-in is Y, the pass list has entries and the last
                // fetch found passes.
                pinEditText.setVisibility(View.GONE);
                passSpinner.setVisibility(View.VISIBLE);
                populatePassSpinner(passSpinner);
            }

            // Dismiss soft keyboard when focus is off
            pinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(!b) {
                        hideKeyboard(view);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        pinEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Dismiss soft keyboard after ENTER button was pressed
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                //Reset the layout
                visitorList.clear();
                pageOffset = 0;

                //Get the pin number and obtain any text in it
                String pinNumber;

                // The spinner's visibility decides where the reference comes from: the selected
                // pass, or the typed pin.
                if(passSpinner.getVisibility() == View.VISIBLE) {
                    pinNumber = selectedVisitorPass;
                } else {
                    pinNumber = pinEditText.getText().toString();
                }


                // The rows cleared above are reloaded through the task's refresh paths.
                new checkInVisitor2Task(checkInAction, authToken, visitorId, pinNumber, visitorToken, visitorName).execute();

                //Dismiss the view
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Dismiss the view
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Builds the pass spinner when passes exist: position 0 is a prompt, and position p maps to
     * pass p - 1. e.g. three passes give four items, and position 2 selects pass index 1.
     */
    private void populatePassSpinner(Spinner passSpinner) {
        //Build the spinner entries when there is any visitor pass
        if (visitorPassList != null && !visitorPassList.isEmpty()) {
            int count = visitorPassList.size();

            spinnerItems = new String[count + 1];
            // The prompt row text comes from resources.
            spinnerItems[0] = getActivity().getResources().getString(R.string.select_pass);

            for (int i = 0; i < visitorPassList.size(); i++) {
                //Push string into the string array
                spinnerItems[i + 1] = (String) visitorPassList.get(i).get("visitorPass");
            }

            passSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Position 0 sets both selections to empty strings, so checking in with the
                    // prompt selected sends an empty reference.
                    if(position != 0) {
                        selectedPassId = String.valueOf(visitorPassList.get(position - 1).get("id"));
                        selectedVisitorPass = String.valueOf(visitorPassList.get(position - 1).get("visitorPass"));

                        Log.d(TAG, "onPassSelected: " + selectedPassId);
                    } else {
                        selectedVisitorPass = "";
                        selectedPassId = "";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            ArrayAdapter<String> spinnerBuildingAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, spinnerItems) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // A null convertView makes each drop-down row inflate anew.
                    View v = super.getDropDownView(position, null, parent);
                    return v;
                }
            };

            spinnerBuildingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            passSpinner.setAdapter(spinnerBuildingAdapter);
        }
    }


    /**
     * Shows a message with a QR icon; OK opens UpdateDetailsFragment with this TAG under
     * FRAGMENT_FROM. It uses infoDialog, leaving dialog untouched.
     */
    public void showUpdateDetailsDialog(String visitorIdentityType) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_visitor_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(false);

        ImageView iconImage = view.findViewById(R.id.iconImage);
        Button okButton = view.findViewById(R.id.okButton);
        TextView dialogText = view.findViewById(R.id.dialogText);
        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.custom_dialog);
            okButton.setBackgroundResource(R.drawable.custom_button);
        }

        iconImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.qr_code));

        infoDialog = builder.create();
        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        infoDialog.show();

        dialogText.setText(visitorIdentityType);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoDialog.dismiss();

                Fragment detailsFragment = new UpdateDetailsFragment();
                h_2 fragmentManager = getActivity().d();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", TAG);
                detailsFragment.setArguments(bundle);
                m ft = fragmentManager.a();
                ft.a(R.id.fragment_container, detailsFragment);
                ft.a(TAG);
                ft.b();
            }
        });

    }

    /**
     * Shows the visit status with the open action. The yes text depends on unlockType; status A
     * shows the approved message with the name, R the rejection text, and any other status an
     * empty text. Yes reruns processPendingUnlocks unless a gate attempt still holds the receiver
     * and service.
     */
    public void showApprovalDialog(String status, String visitorName) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_visit_approval, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        ImageView iconImage = view.findViewById(R.id.dialogIcon);
        Button noButton = view.findViewById(2131296552);
        Button yesButton = view.findViewById(2131296573);
        TextView dialogText = view.findViewById(R.id.dialogText);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.custom_dialog);
            yesButton.setBackgroundResource(R.drawable.custom_button_right_circle_coner);
            noButton.setBackgroundResource(R.drawable.custom_button_left_circle_coner);
        }

        try {

            //if the user are using the app with door access
            if(unlockType.equals("DOOR")) {
                yesButton.setText(getActivity().getResources().getString(R.string.open_gate_visitor_profile));
            }
            else {
                yesButton.setText(getActivity().getResources().getString(R.string.open_visitor_profile));
            }
            noButton.setText(getResources().getString(R.string.close_button_welcome_popup));

            String statusMessage = "";

            if (status.equals("A")) {
                //Approve visitor (Pre-visit)
                statusMessage = getResources().getString(R.string.visitor_status_msg_2);
                statusMessage = statusMessage.replace("[visitor_name]", visitorName);
                iconImage.setImageResource(R.drawable.check_icon);
            } else if (status.equals("R")) {
                //Reject visitor (Pre-visit)
                statusMessage = getResources().getString(R.string.visitor_status_msg_4);
                iconImage.setImageResource(R.drawable.ic_bluetooth_black);
            }
            dialogText.setText(statusMessage);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        //Instantiate the view
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();


        // Neither back nor an outside tap closes it; only its buttons do.
        dialog.setCanceledOnTouchOutside(false);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // don't close this alert until this gate finish unlocks
                if (gattRegistered && serviceBound) {
                    // Both flags stay set from bindLiftService until an exit path releases them,
                    // so this button cannot start a second unlock mid-attempt.
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    processPendingUnlocks();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Dismiss the view
                dialog.dismiss();
            }
        });
    }

    /**
     * Walks the door access entries. BLE2 entries use the DOOR path with their MAC, all others the
     * LOCK path with serial, name, pairing code and password. CHECKIN entries set those fields and
     * call requestLocationPermissions; when permission is already granted each starts its unlock
     * at once, otherwise a later grant runs the fields of the last CHECKIN entry. Other actions
     * show the success message only on the last entry and only when no dialog is showing.
     */
    private void processPendingUnlocks() {
        for(int i = 0; i < pendingUnlocks.size(); i++) {
            HashMap<String, Object> pendingUnlockMap = pendingUnlocks.get(i);
            String action = (String) pendingUnlockMap.get("action");
            String accessDeviceType = (String) pendingUnlockMap.get("type");
            String macAddress = (String) pendingUnlockMap.get("macAddress");
            String model = (String) pendingUnlockMap.get("model");
            String name = (String) pendingUnlockMap.get("name");
            String pairingCode = (String) pendingUnlockMap.get("pairingCode");
            String password = (String) pendingUnlockMap.get("password");
            String serialNo = (String) pendingUnlockMap.get("serialNo");

            if(accessDeviceType.equals("BLE2")) { //If device type is BLE V2.0
                if(action.equals("CHECKIN")) {
                    unlockType = "DOOR";
                    gateMacAddress = macAddress;
                    requestLocationPermissions();
                } else {
                    if(!dialog.isShowing() && i == pendingUnlocks.size() - 1) {
                        message = getResources().getString(R.string.visitor_status_msg_2);
                        message = message.replace("[visitor_name]", visitorNameForDialog);
                        showMessageDialog(message);
                    }
                }
            } else { // If still using advertisement broadcast
                if(action.equals("CHECKIN")) {
                    unlockType = "LOCK";
                    this.serialNo = serialNo;
                    doorName = name;
                    this.pairingCode = pairingCode;
                    doorPassword = password;
                    requestLocationPermissions();
                } else { //If open gate dialog not shown, create a new one
                    // With no dialog created yet, only the last-entry check applies.
                    if(dialog != null) {
                        if(!dialog.isShowing() && i == pendingUnlocks.size() - 1) {
                            message = getResources().getString(R.string.visitor_status_msg_2);
                            message = message.replace("[visitor_name]", visitorNameForDialog);
                            showMessageDialog(message);
                        }
                    } else {
                        if(i == pendingUnlocks.size() - 1) {
                            message = getResources().getString(R.string.visitor_status_msg_2);
                            message = message.replace("[visitor_name]", visitorNameForDialog);
                            showMessageDialog(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up every view field and sets the title, the filter icon and the default empty state;
     * the back button hides for U1 logins.
     */
    public void bindViews(View view) {
        //Back button
        backButton = (ImageButton) view.findViewById(R.id.backButton);

        //Screen title
        titleText = (TextView) view.findViewById(R.id.titleText);

        //Filter button
        filterButton = (ImageButton) view.findViewById(R.id.filterButton);

        //List of visitor
        visitorListView = (ListView) view.findViewById(R.id.visitorList);

        //Search box
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);

        //Pull to refresh component
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

        //Progress bar
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);

        //Parent layout
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.cl_parent_layout);

        //Empty layout
        emptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);
        emptyImage = (ImageView) view.findViewById(R.id.emptyImage);
        emptyStateText = (TextView) view.findViewById(R.id.emptyStateText);

        //Initial Value
        titleText.setText(getResources().getString(R.string.product_name));

        //Filter button icon
        filterButton.setBackgroundResource(R.drawable.filter_icon);
        filterButton.setVisibility(View.VISIBLE);

        if(loginRole.equalsIgnoreCase(MoreUserMenuFragment.U1)) { //if U1 login
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        //Empty layout
        emptyStateText.setText(R.string.empty_layout_visitor);
        emptyImage.setImageResource(R.drawable.no_connection);
    }

    /**
     * SimpleAdapter that binds rows itself through a view holder: name, identity, vehicle, time, a
     * status circle, a photo from the image loader with a gender placeholder, and row actions
     * chosen by user type.
     */
    public class CustomVisitorAdapter extends SimpleAdapter implements Filterable {

        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        private Context context;
        public LayoutInflater inflater = null;

        /**
         * Grown only when its size equals the position being bound, so entry p is the progress bar
         * of the view first bound at position p.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

        // Class for viewholder pattern
        private class ViewHolder {
            ImageView statusCircle;
            ImageView photoView;
            ProgressBar progressBar;

            TextView nameText;
            TextView idText;
            TextView vehicleText;
            TextView timeText;

            LinearLayout actionLayout;
            LinearLayout actionButtonsLayout;
            ImageView actionIcon;

            c.e.a.b.c_2 imageOptions;
            c.e.a.b.d_2 imageLoader;
        }

        /**
         * Create a new instance.
         *
         * @param context  The context where the View associated with this
         *                 SimpleAdapter is running
         * @param data     A List of Maps.
         * @param resource Resource identifier of a view layout for the list items
         * @param from     A list of column names
         * @param to       The views that should display the columns in "from"
         */
        private CustomVisitorAdapter(Context context, List<? extends Map<String, ?>> data,
                                     int resource, String[] from, int[] to) {
            //Call SimpleAdapter's constructor
            super(context, data, resource, from, to);
            //Obtain the image loader instance
            c.e.a.b.d_2.b();
            // Assign constructor variables to class properties
            this.context = context;
            // The fragment passes visitorList, so this cast holds and items refers to that same
            // list.
            this.items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Any exception while binding is caught below and the view is returned as far as it
            // was filled.
            try {
                ViewHolder viewHolder;

                //Inflate the layout
                if(convertView != null) {
                    // Reused views keep their holder in the tag, so no view lookups repeat.
                    viewHolder = (ViewHolder) convertView.getTag();
                    if(progressBars.size() < items.size()) {
                        if(progressBars.size() == position) {
                            progressBars.add(position, viewHolder.progressBar);
                        }
                    }

                } else {
                    // New rows inflate the item layout and set up the image loader options once
                    // per view.
                    convertView = inflater.inflate(R.layout.layout_item_visitor, null);
                    viewHolder = new ViewHolder();

                    viewHolder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
                    viewHolder.statusCircle = (ImageView) convertView.findViewById(R.id.statusCircle);
                    viewHolder.nameText = (TextView) convertView.findViewById(R.id.visitorNameText);
                    viewHolder.idText = (TextView) convertView.findViewById(R.id.identityNoText);
                    viewHolder.vehicleText = (TextView) convertView.findViewById(R.id.vehicleNoText);
                    viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
                    viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.imgLoading);
                    viewHolder.actionLayout = (LinearLayout) convertView.findViewById(R.id.actionLayout);

                    SwipeLayout swipeLayout = (com.daimajia.swipe.SwipeLayout)convertView.findViewById(R.id.swipe);
                    viewHolder.actionIcon = (ImageView) convertView.findViewById(R.id.swipeIcon);
                    viewHolder.actionButtonsLayout = (LinearLayout) convertView.findViewById(R.id.swipeLayout);

                    viewHolder.imageLoader = c.e.a.b.d_2.b();
                    c.e.a.b.c_2.b_2 builder = new c.e.a.b.c_2.b_2();
                    builder.c(true);
                    builder.b(true);
                    builder.a(true);
                    viewHolder.imageOptions = builder.a();

                    convertView.setTag(viewHolder);

                    // The photo view's tag records the position it was first bound at.
                    if(progressBars.size() < items.size()) {
                        viewHolder.photoView.setTag(position);
                        progressBars.add(position, viewHolder.progressBar);
                    }
                }

                // Security user types also get the check-in icon; owner, committee and staff get
                // the action buttons only.
                viewHolder.actionLayout.setVisibility(View.VISIBLE);

                //Show actions according to the user type
                switch(userType) {
                    case "OWNER":   //Owner
                    case "COMMITTEE":   //Committee
                    case "STAFF":   //Staff
                        viewHolder.actionButtonsLayout.setVisibility(View.VISIBLE);
                        viewHolder.actionIcon.setVisibility(View.GONE);
                        break;
                    case "SECADMIN":  //Security admin
                    case "SECGUARD":
                    case "SECGUARDHS":
                        viewHolder.actionButtonsLayout.setVisibility(View.VISIBLE);
                        viewHolder.actionIcon.setVisibility(View.VISIBLE);
                        break;
                }

                // Values come from the keys written in GetTodayPreVisitor.
                HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);

                final String visitPhotoUrl = (String) map.get("photo");
                final String visitorName = (String) map.get("name");
                String visitorIdentity = (String) map.get("id");
                final String visitorVehicle = (String) map.get("vehicleNo");
                final String visitorStatus = (String) map.get("status");
                final String timeOfPreVisit = (String) map.get("visitTime");
                final String visitorGender = (String) map.get("gender");
                final String visitorToken = (String) map.get("visitToken");
                final String visitorId = (String) map.get("visitorID");

                final String photoUrl = (String) map.get("identityPhoto");

                final String addOffline = (String) map.get("addOffline");

                // Set on every bind, so a recycled view always checks in the visitor of its
                // current row.
                viewHolder.actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Show check-in dialog
                        showPassInputDialog(visitorId, visitorToken, visitorName);
                    }
                });

                identityPhotoUrl = photoUrl;

                switch (userType) {
                    case "OWNER":   //Owner
                    case "COMMITTEE":   //Committee
                    case "STAFF":   //Staff
                        // Owner, committee and staff can tap the photo: without an identity photo
                        // they see the token status from addOffline; with one, the image opens in
                        // ShowImageByUrlActivity.
                        viewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if (TextUtils.isEmpty(photoUrl) || photoUrl.equals("null")) {
                                        //Show the QR token status
                                        showResultDialog(addOffline);
                                    } else {
                                        //open the activity to view identity image
                                        Intent i = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                        i.putExtra("url", photoUrl);
                                        i.putExtra("from", "vstChckIn");
                                        startActivity(i);
                                        getActivity().overridePendingTransition(0,0);
                                    }
                                }  catch (Exception e) {
                                    Log.e(TAG, "Error : " + e.getMessage());
                                }
                            }
                        });
                        break;
                }

                //Load image
                if (!TextUtils.isEmpty(visitPhotoUrl) && !visitPhotoUrl.equalsIgnoreCase("null")) {
                    // The loader callbacks swap photo and progress bar; the two that run without a
                    // bitmap set the placeholder: M man, F woman, anything else man.
                    viewHolder.imageLoader.a(visitPhotoUrl, viewHolder.photoView, viewHolder.imageOptions, new c.e.a.b.o.a_2() {
                        @Override
                        public void a(String s, View view) {
                            // Loading start hides the photo and shows the spinner.
                            viewHolder.photoView.setVisibility(View.GONE);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void b(String s, View view) {
                            viewHolder.photoView.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.setVisibility(View.GONE);

                            if(visitorGender.equalsIgnoreCase("M")) {
                                viewHolder.photoView.setImageResource(R.drawable.man);
                            } else if (visitorGender.equalsIgnoreCase("F")) {
                                viewHolder.photoView.setImageResource(R.drawable.woman);
                            } else {
                                viewHolder.photoView.setImageResource(R.drawable.man);
                            }
                        }

                        @Override
                        public void a(String s, View view, b_2 b) {
                            //If fail to load the photo
                            viewHolder.photoView.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.setVisibility(View.GONE);

                            if(visitorGender.equalsIgnoreCase("M")) {
                                viewHolder.photoView.setImageResource(R.drawable.man);
                            } else if (visitorGender.equalsIgnoreCase("F")) {
                                viewHolder.photoView.setImageResource(R.drawable.woman);
                            } else {
                                viewHolder.photoView.setImageResource(R.drawable.man);
                            }
                        }

                        @Override
                        public void a(String s, View view, Bitmap bitmap) {
                            // A loaded bitmap is shown as it arrives.
                            viewHolder.photoView.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.setVisibility(View.GONE);

                        }
                    });
                } else {
                    //No photo URL
                    viewHolder.photoView.setVisibility(View.VISIBLE);
                    viewHolder.progressBar.setVisibility(View.GONE);

                    // No usable URL: the placeholder follows gender the same way.
                    if(visitorGender.equalsIgnoreCase("M")) {
                        viewHolder.photoView.setImageResource(R.drawable.man);
                    } else if (visitorGender.equalsIgnoreCase("F")) {
                        viewHolder.photoView.setImageResource(R.drawable.woman);
                    } else {
                        viewHolder.photoView.setImageResource(R.drawable.man);
                    }
                }

                //Set visitor name
                viewHolder.nameText.setText(visitorName);

                //Set visitor identity number
                if (TextUtils.isEmpty(visitorIdentity) || visitorIdentity.equalsIgnoreCase("null")) {
                    // The text "null" comes from a JSON null read with getString, so it counts as
                    // empty.
                    viewHolder.idText.setText("-");
                } else {
                    viewHolder.idText.setText(visitorIdentity);
                }

                //Set visitor vehicle
                if (TextUtils.isEmpty(visitorVehicle) || visitorVehicle.equalsIgnoreCase("null")) {
                    // Vehicle and time use the same "-" fallback.
                    viewHolder.vehicleText.setText("-");
                } else {
                    viewHolder.vehicleText.setText(visitorVehicle);
                }

                //Set time of visit/check-in
                if (TextUtils.isEmpty(timeOfPreVisit) || timeOfPreVisit.equalsIgnoreCase("null")) {
                    viewHolder.timeText.setText("-");
                } else {
                    // The time shows in the stored timeFormat; the result is upper-cased, so am
                    // and pm show in capitals.
                    timeFormat = prefs.getString("timeFormat", "");
                    String visitTime = DateUtils.convertTime("hh:mm aa", timeFormat, timeOfPreVisit).toUpperCase();
                    viewHolder.timeText.setText(visitTime);
                }

                //Conditions for visitor status
                if (visitorStatus.equalsIgnoreCase("A")) {
                    //Approve visitor (Pre-visit)
                    statusColor = String.valueOf(this.context.getResources().getColor(R.color.com_facebook_blue));
                } else if (visitorStatus.equalsIgnoreCase("P")) {
                    //Pending visitor (Pre-visit)
                    statusColor = String.valueOf(this.context.getResources().getColor(R.color.mustard_yellow));

                    //Hide the approve and reject button
                    viewHolder.actionButtonsLayout.setVisibility(View.GONE);
                } else if (visitorStatus.equalsIgnoreCase("R")) {
                    //Reject visitor (Pre-visit)
                    statusColor = String.valueOf(this.context.getResources().getColor(R.color.red_tomato));
                }

                // Status A, P and R pick the blue, mustard and red resources, and P also hides the
                // action buttons. The circle is drawn into a new 100 by 100 bitmap each bind,
                // centre 50,50 and radius 50, so it fills the image.
                Bitmap bitmap;
                Canvas canvas;
                Paint paint;

                bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);

                //Paint the status circle
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // statusColor holds a color int as decimal text; opaque colors are negative ints,
                // e.g. 0xFF000000 is stored as -16777216 and parses back to the same value.
                paint.setColor(Integer.parseInt(statusColor));

                //Declare the circle details
                canvas.drawCircle(50f, 50f, 50f, paint);

                //Set the circled status image to the imageview
                viewHolder.statusCircle.setImageBitmap(bitmap);
            } catch (Exception e) {
                Log.e(TAG, "Error :" + e.getMessage());
            }
            return convertView;
        }
    }

    //Simple function to refresh the page in background
    private void refreshVisitorList() {
        // Full reload: clears rows, offset, count and search, then fetches PRE_VISIT from 0 in
        // refresh mode. The pull spinner is turned off right after the task starts, since execute
        // returns at once; the task's progress dialog covers the wait.
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isServerReachable()) {
                swipeRefreshLayout.setRefreshing(true);

                visitorList.clear();
                pageOffset = 0;
                loadedCount = 0;

                searchActive = false;
                searchEditText.setText("");
                searchEditText.setHint(getResources().getString(R.string.help_search_visitor));

                new GetTodayPreVisitor(neighbourhoodVisitorAction, authToken, "PRE_VISIT", "", pageOffset, 20, "refresh").execute();
                CommonUtilities.isServerDown = false;
                swipeRefreshLayout.setRefreshing(false);

            } else {
                //The webservice is not up, Display toast message
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(R.string.server_error);
                CommonUtilities.showAlert(getActivity(), message, false);
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            //No internet connection, Display toast message
            CommonUtilities.hideProgressDialog();
            String message = getResources().getString(R.string.internet_error_2);
            CommonUtilities.showAlert(getActivity(), message, false);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Static with a weak reference, so queued messages, including the one delayed 5 s, do not keep
     * a destroyed fragment alive. 8787 disconnects a connected door device, -6688 reports a failed
     * open, and other codes are ignored.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<VisitorPreRegisterNewFragment> fragmentRef;
        ControlFrgHandler(VisitorPreRegisterNewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VisitorPreRegisterNewFragment fragment = fragmentRef.get();
            if(fragment != null) {
                switch (msg.what) {
                    case 8787:
                        // connectedDevice is static, so the handler reads it without going through
                        // the fragment reference.
                        if(connectedDevice != null && fragment.bleManager.isConnected()) {
                            fragment.bleManager.disconnect(true);
                        }
                        break;
                    case -6688:
                        fragment.onOpenDoorFailed();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * On success the door device is disconnected 5 s later through the handler, and the dialog
     * gives way to the approval dialog; on failure the handler reports the failed open.
     */
    private void onWriteResult(boolean isSuccess) {
        if(isSuccess) {
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(
                    controlHandler.obtainMessage(8787), 5000);
            dialog.dismiss();
            showApprovalDialog(visitStatus, visitorName);
        } else {
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    /**
     * Clears the connecting flag set in unlockByBleType and, on success, sends the open command.
     */
    private void onConnectionResult(boolean isSuccess) {
        bleManager.setConnecting(false);
        if(isSuccess) {
            connectBiometricDevice();
        }
    }

    /**
     * Posts code 888 to controlHandler when the door link drops.
     */
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d(TAG, " control fragment update !");
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Result callback for the BIO_SWITCH connect; it forwards the result to onConnectionResult.
     */
    private OperateCallBack operateCallback = new OperateCallBack() {
        @Override
        public void onResult(boolean isSuccess) {
            onConnectionResult(isSuccess);
            if(isSuccess && bleManager.getConnectedDevice() != null) {
                switch (bleManager.getConnectedDevice().getDeviceType()) {
                    case BIO_SWITCH:
                        break;
                    case MA300:
                        break;
                    case IX8:
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Connects a door device of the default type with pairing code and password. On failure, a
     * count equal to the total shows the pairing error; an earlier failure shows the Bluetooth
     * text and the approval dialog.
     */
    private void connectBioDevice(String pairingCode, String password, ZKBluetoothDevice device) {
        new BIOConnectAsyncTask(getActivity(), device, pairingCode, password, false, false) {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                onConnectionResult(aBoolean.booleanValue());
            }

            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int pairingCount,
                                    int pairingTotal) {
                super.onConnectFailed(device, pairingCount, pairingTotal);

                if (pairingCount == pairingTotal) {
                    Log.d(BIOConnectAsyncTask.TAG, "pairing fail");
                    if(VisitorPreRegisterNewFragment.this.dialog != null && VisitorPreRegisterNewFragment.this.dialog.isShowing()) {
                        VisitorPreRegisterNewFragment.this.dialog.dismiss();
                    }
                    Toast.makeText(VisitorPreRegisterNewFragment.this.getActivity(),
                            VisitorPreRegisterNewFragment.this.getResources().getString(R.string.pair_error), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(BIOConnectAsyncTask.TAG, "connect fail");

                    if(VisitorPreRegisterNewFragment.this.dialog != null && VisitorPreRegisterNewFragment.this.dialog.isShowing()) {
                        VisitorPreRegisterNewFragment.this.dialog.dismiss();
                    }
                    Toast.makeText(VisitorPreRegisterNewFragment.this.getActivity(),
                            VisitorPreRegisterNewFragment.this.getResources().getString(R.string.permission_fragment_text7), Toast.LENGTH_SHORT).show();
                    showApprovalDialog(visitStatus, visitorName);
                }
            }
        }.execute();
    }

    /**
     * Leaves at once when the manager already reports a connected device; otherwise marks it
     * connecting and picks the connect routine by the matched device's type.
     */
    private void unlockByBleType(String pairingCode, String password) {
        if(bleManager.getConnectedDevice() != null) {
            return;
        }

        // The flag stays on until onConnectionResult clears it.
        bleManager.setConnecting(true);

        // MA300 and IX8 use their own tasks, BIO_SWITCH uses BtSwitchBusiness with
        // operateCallback, and every other type goes to connectBioDevice.
        switch (connectedDevice.getDeviceType()) {
            case MA300:
                connectMa300Device(password);
                break;
            case IX8:
                connectIx8Device();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(getActivity(), connectedDevice, password, operateCallback);
                break;
            default:
                connectBioDevice(pairingCode, password, connectedDevice);
                break;
        }
    }

    /**
     * Looks in the nearby list for a MAC equal to serialNo, then for one equal to name. A match
     * reuses an open link to a device of the same name or reconnects; no match starts a scan.
     */
    private void findAndConnectDeviceInList(String serialNo, String name, String pairingCode, String password) {
        boolean match = false;
        for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
            if (device.getMac().equals(serialNo)) {
                match = true;
                connectedDevice = device;
                break;
            }
        }

        if(!match) {
            for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
                if (device.getMac().equals(name)) {
                    match = true;
                    connectedDevice = device;
                    break;
                }
            }
        }

        if (match) {
            deviceName = connectedDevice.getName();
            connectedDevice.getMac();
            connectedDevice.getDeviceType();

            // An open link to a device with the same name just gets the open command; any other
            // link is dropped first.
            if(bleManager.isConnected()) {
                if(deviceName.equals(bleManager.getConnectedDevice().getName())) {
                    connectBiometricDevice();
                } else {
                    bleManager.disconnect(true);
                    unlockByBleType(pairingCode, password);
                }
            } else {
                unlockByBleType(pairingCode, password);
            }
        } else {
            searchDoorDevice(serialNo, name, pairingCode, password);
        }
    }

    /**
     * Scans for door service UUIDs under a searching dialog. The first device whose MAC equals
     * serialNo is stored, added to the list and connected, and the scan stops. When the scan ends
     * with no device listed and the user did not cancel, DOOR_NOT_FOUND is shown.
     */
    private void searchDoorDevice(String serialNo, String name, String pairingCode, String password) {
        if (!bleManager.isBluetoothEnabled()) {
            showBluetoothOffDialog();
            return;
        }

        searchCancelled = false;

        // The searching dialog's cancel button stops this scan.
        showGateStatusDialog("SEARCHING", name);

        nearbyDeviceAdapter.clear();

        bleManager.startScan(true, BioBTGattAttributes.SERVICE_UUIDS, new BluetoothManagerBLE.ConnScanCallback() {
            @Override
            public void onDeviceFound(ZKBluetoothDevice device) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    device.setTransport(1);
                }
                if (device.getMac().equals(serialNo)) {
                    deviceMatched = true;
                    connectedDevice = device;
                    deviceName = connectedDevice.getName();
                    deviceMac = connectedDevice.getMac();
                    deviceType = connectedDevice.getDeviceType();
                    nearbyDeviceAdapter.addDevice(connectedDevice);

                    if(bleManager.isConnected()) {
                        // An existing link is dropped before connecting the newly found device.
                        bleManager.disconnect(true);
                        findAndConnectDeviceInList(serialNo, name, pairingCode, password);
                    } else {
                        findAndConnectDeviceInList(serialNo, name, pairingCode, password);
                    }
                    bleManager.stopScan();
                }
            }

            @Override
            public void onScanStopped() {
                Log.d(TAG, "scan stop");
                controlHandler.obtainMessage(-10).sendToTarget();
                if (searchCancelled) {
                    Log.d(TAG, "cancel searching");
                } else {
                    if (isAdded()) {
                        // Only matching devices are added, so an empty list means the door was not
                        // seen.
                        if (nearbyDeviceAdapter.getCount() == 0) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            showGateStatusDialog("DOOR_NOT_FOUND", name);
                        }
                    }
                }
            }
        });
    }

    /**
     * Entry to the LOCK path: makes a new Bluetooth manager and nearby list for this unlock, then
     * finds the device if Bluetooth is on.
     */
    private void initDoorUnlock(String serialNo, String name, String pairingCode, String password) {
        bleManager = (BluetoothManagerBLE) ZKBluetoothFactory.generateBluetoothManager(getActivity(), 40);
        bleManager.setConnectionLostListener(connectionLostListener);
        nearbyDeviceAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());
        if(bleManager.isBluetoothEnabled()) {
            findAndConnectDevice(serialNo, name, pairingCode, password);
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Reuses the nearby list when it has entries, otherwise scans.
     */
    private void findAndConnectDevice(String serialNo, String name, String pairingCode, String password) {
        if(nearbyDeviceAdapter.getCount() != 0) {
            findAndConnectDeviceInList(serialNo, name, pairingCode, password);
        } else {
            searchDoorDevice(serialNo, name, pairingCode, password);
        }
    }

    /**
     * Builds one of five status dialogs: SEARCHING, DOOR_NOT_FOUND, DENIED, SEARCHING_GATE and
     * GATE_NOT_FOUND. statusText is pointed at its text so gate retries can update it. OK closes
     * it, runs the teardown for its status, and then returns to the approval dialog.
     */
    private void showGateStatusDialog(final String status, final String name) {
        //Setup the result dialog
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_info_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        ImageView dialogIcon = view.findViewById(R.id.dialogIcon);
        Button okButton = view.findViewById(R.id.okButton);
        statusText = view.findViewById(R.id.dialogText);

        okButton.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.custom_dialog);
            okButton.setBackgroundResource(R.drawable.custom_button);
        }

        try {
            // Each status sets icon, text and button label; the not-found texts fill in the door
            // or gate name.
            if (status.equalsIgnoreCase("SEARCHING")) {
                dialogIcon.setImageResource(R.drawable.blue_loading);
                statusText.setText(getResources().getString(R.string.searching_noti_section_el));
                okButton.setText(getResources().getString(R.string.common_btn_cancel));
            } else if(status.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                dialogIcon.setImageResource(R.drawable.qr_code);
                statusText.setText(getResources().getString(R.string.not_found_noti_section_el).replace("[door_name]", name));
                okButton.setText(getResources().getString(R.string.scan_entry).toUpperCase());
            } else if(status.equalsIgnoreCase("DENIED")) {
                dialogIcon.setImageResource(R.drawable.qr_code);
                statusText.setText(getResources().getString(R.string.denied_noti_section_el));
                okButton.setText(getResources().getString(R.string.common_btn_back));
            }
            else if(status.equalsIgnoreCase("SEARCHING_GATE")) {
                dialogIcon.setImageResource(R.drawable.blue_loading);
                statusText.setText(getResources().getString(R.string.searching_noti_gate2));
                okButton.setText(getResources().getString(R.string.common_btn_cancel));
            }
            else if(status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                dialogIcon.setImageResource(R.drawable.qr_code);
                statusText.setText(getResources().getString(R.string.not_found_noti_gate2).replace("[gate_name]", name));
                okButton.setText(getResources().getString(R.string.scan_entry).toUpperCase());
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        //Instantiate the view
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        //OK button listener
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Cancelling a door search marks it cancelled before stopping, so onScanStopped
                // skips the not-found dialog.
                if (status.equalsIgnoreCase("SEARCHING")) {
                    if(bleManager != null) {
                        Log.d(TAG, "stop scan");
                        searchCancelled = true;
                        bleManager.stopScan();

                        if(bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                    }
                } else if(status.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Gate cancel releases everything in order; stopping the scan sets scanning
                    // false, so a posted scan check finds nothing to do.
                    Log.d(TAG, "stop scan");
                    cancelHangTimer();

                    if (gattConnected) {
                        liftService.disconnect();
                    }
                    if (gattRegistered) {
                        Log.d(TAG, "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(TAG, "unbind service");
                        getActivity().unbindService(bleServiceConnection);
                        serviceBound = false;
                    }
                    if(connectTimer != null) {
                        connectTimer.cancel();
                    }
                    searchCancelled = true;
                    setScanning(false);
                    resetRetryCounters();
                } else if(status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // Not found: stop the hang timer and reset the counters so the next try starts
                    // from one search.
                    cancelHangTimer();
                    resetRetryCounters();
                }
                // Every status ends back at the approval dialog with the last parsed status and
                // name.
                showApprovalDialog(visitStatus, visitorName);
            }
        });
    }
}

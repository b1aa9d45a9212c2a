/*
 * Lists the smart doors, barrier gates and turnstiles that a user or visitor may open, and unlocks
 * the chosen one over Bluetooth LE. The list comes from the web service, or from a cached JSON
 * copy when offline. A tap stores the target in fields, then passes through the
 * location-permission flow (or a QR activity that returns with code 100) and ends in
 * performUnlock, which picks one of two paths. Gates, turnstiles and BLEDoor doors scan for one
 * address, bind BLELiftService, wait for GATT broadcasts and write an encrypted command. Other
 * doors use BluetoothManagerBLE, whose results reach ControlFrgHandler as message codes, and
 * shared flags keep every teardown path from releasing a receiver or binding twice.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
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
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.BLE_lift.BLELiftService;
import com.ralnedex.vms.i_neighbour.BLE_lift.BleEncryptUtils;
import com.ralnedex.vms.i_neighbour.BottomMenu.CommitteeHomeActivityBM;
import com.ralnedex.vms.i_neighbour.BottomMenu.ResidenceHomeActivityBM;
import com.ralnedex.vms.i_neighbour.Widget.DoorAccessWidget;
import com.ralnedex.vms.i_neighbour.activity.BleScanQrActivity;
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
import com.ralnedex.vms.i_neighbour.entity.SmartAccess.BLE2;
import com.ralnedex.vms.i_neighbour.entity.SmartAccess.SmartAccess;
import com.ralnedex.vms.i_neighbour.entity.SmartAccess.SmartDoor;
import com.ralnedex.vms.i_neighbour.entity.SmartAccess.SmartTurnstile;
import com.ralnedex.vms.i_neighbour.utils.AccountSettingManager;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;
import com.zkteco.android.bluetooth.ZKBluetoothFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorAccessListingFragment extends Fragment {

    /**
     * Holds whichever search, support or Bluetooth dialog was shown last. It is static, so
     * dismissCurrentDialog and every instance of this fragment share one slot. Each show method
     * overwrites the reference, so callers that need the previous dialog closed dismiss it first.
     */
    private static AlertDialog currentDialog;
    /**
     * The door device picked by the last scan or lookup; openBleDoor switches on its type, and the
     * handler's close message checks it before disconnecting.
     */
    public static ZKBluetoothDevice selectedDevice;
    public static final String logTag = DoorAccessListingFragment.class.getSimpleName();

    /**
     * Created anew by each startScan and used for the delayed scan-check and reconnect runnables;
     * onDestroy clears whatever is queued on the current instance.
     */
    private Handler handler;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    /**
     * Callback for the pre-Lollipop scan API; createScanCallbacks builds either this or
     * scanCallback, depending on the SDK level.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Records gates seen by the pre-Lollipop callback; the scan check in setScanning tests isEmpty
     * on it to decide whether to extend the scan.
     */
    private NearbyGateAdapter nearbyGateAdapter;

    private BluetoothManager bluetoothManager;
    private BLELiftService liftService;
    private ImageView statusImage;
    /**
     * MAC address of the gate being unlocked. It serves as the scan filter, as the match test in
     * both scan callbacks and as the lift service's connect target, and it is passed to
     * encryptUtils.
     */
    private String gateAddress;
    private String gateName;

    /**
     * True from startScan until a match, a final timeout or a cancel stops the scan;
     * setScanning(false) does nothing while it is false, so repeated stop calls are harmless.
     */
    private boolean scanning;

    /**
     * rssiList and scanRecords run parallel to NearbyGateAdapter's device list, index for index.
     * scanRecords is created only on the pre-Lollipop path, which is also the only path that adds
     * devices.
     */
    private List<Integer> rssiList;
    private List<byte[]> scanRecords;

    private List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * Characteristic found on service discovery; onGateUnlocked writes the encrypted command to
     * it. connectToGateService clears it before each connection so a stale one is never reused.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;

    /**
     * Per-connection timeout started in onServiceConnected. Its expiry drives the reconnect
     * rounds; service discovery or a disconnect outside the connect window cancels it.
     */
    private CountDownTimer connectTimer = null;
    /**
     * Watchdog for one scan-and-connect round; if it expires before the gate is unlocked it
     * releases the session and shows a failure toast.
     */
    private CountDownTimer hangTimer = null;

    /**
     * True while connectTimer is ticking; the disconnect broadcast uses it to choose between
     * cancelling the timer and releasing the receiver and service.
     */
    private boolean connectWindowOpen = false;
    /**
     * Set by the connected broadcast; the search dialog's cancel button disconnects the lift
     * service only when it is true.
     */
    private boolean gattConnected = false;
    /**
     * gattRegistered, serviceBound and writeReceiverRegistered mirror the real registration and
     * binding, so each teardown path unregisters or unbinds at most once. Android throws
     * IllegalArgumentException when a receiver that is not registered is unregistered or a
     * connection that is not bound is unbound.
     */
    private boolean gattRegistered = false;
    private boolean serviceBound = false;
    private boolean writeReceiverRegistered = false;
    /**
     * Set by WriteSuccessBroadcastReceiver on any write-status broadcast, whatever its text; the
     * 3-second check in onGateUnlocked reads it and then clears it.
     */
    private boolean writeSucceeded = false;
    /**
     * Reconnect rounds used in the current unlock, capped at 6. A value of 0 also tells startScan
     * to open the searching dialog, so later rounds reuse the dialog already on screen.
     */
    private int connectRetryCount = 0;
    /**
     * Scan extensions used in the current round; after two, GATE_NOT_FOUND is shown.
     */
    private int scanRetryCount = 0;

    public WriteSuccessBroadcastReceiver writeReceiver = new WriteSuccessBroadcastReceiver();
    private TextView dialogText;

    /**
     * Time of the last accepted gate or turnstile tap, used for the 2-second debounce; door taps
     * do not read it.
     */
    private long lastClickTime = 0L;

    private SessionManager sessionManager;
    private AccountSettingManager accountSettings;

    /**
     * Set when the user is sent to the app settings screen; onResume then retries the unlock if
     * fine location has been granted meanwhile.
     */
    private boolean returnedFromSettings = false;
    /**
     * Remembers, per permission name, whether the app has asked before. requestLocationPermission
     * needs this to tell a first request from a permanent denial, because both report no
     * rationale.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Index 0 is fine location and index 1 coarse location; the code refers to them by index.
     */
    String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Parsed access data for the current user or visitor, always built from the first element of
     * the returned JSON array; the adapters hold its door, gate and turnstile lists.
     */
    private SmartAccess smartAccess;
    private SwipeRefreshLayout refreshLayout;
    private TextView gateNameText, doorNameText, doorSubText, turnstileNameText;
    private LinearLayout doorBlockLayout, doorItemBlockLayout, gateBlockLayout, turnstileItemBlockLayout, turnstileBlockLayout;
    private LinearLayout gateItemLayout, doorItemLayout, turnstileItemLayout;
    private RelativeLayout emptyLayout;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * DOOR, GATE or TURNSTILE, set on a tap and switched on by performUnlock.
     */
    private String unlockType;
    /**
     * Unlock mode of the last tapped item. QRCODE sends door taps through the QR activity and
     * makes the locked badge use the turnstile icon.
     */
    private String unlockMode = "DEFAULT";
    private String doorType;
    private String doorSerial, doorName;
    private String pairingCode, doorPassword;
    private ImageView doorStatusImage;
    private ImageView gateImage, doorImage, turnstileImage;
    private String bleGateName, bleGateAddress;
    private String turnstileName, turnstileAddress;
    private ImageView bleDoorImage, turnstileStatusImage;
    private View lockRow;

    private RecyclerView gateRecyclerView, doorRecyclerView, turnstileRecyclerView;
    /**
     * Action names sent as sAction; each task checks its action against these same fields before
     * parsing.
     */
    private String getSmartAccessAction = "getSmartAccess";
    private String visitorSmartLockAction = "getVisitorSmartLock";
    private String addResidentEntryAction = "addResidentEntry";

    /**
     * Shared with the AsyncTasks: doInBackground fills them and onPostExecute reads success.
     * AsyncTask runs onPostExecute only after doInBackground returns, so the values are in place
     * by then.
     */
    private JSONArray dataArray;
    private HashMap<String, Object> responseData;
    private Boolean success;
    private String error;
    private String errorMessage;
    private TextView titleText;
    private ImageButton backButton;
    private String fragmentFrom, visitorId;
    private boolean isVisitor = false;
    private Button websiteButton;

    private ImageButton infoButton;
    /**
     * Each task's doInBackground replaces this with a fresh instance, so parameters from an
     * earlier request are not sent again.
     */
    private RequestParams requestParams = new RequestParams();

    /**
     * Grid column counts worked out before each grid is built: one column for one or two items,
     * two columns for three or more.
     */
    private int doorColumnCount = 0, gateColumnCount = 0, turnstileColumnCount = 0;
    private RecyclerView.Adapter doorAdapter = null;
    private RecyclerView.Adapter gateAdapter = null;
    private RecyclerView.Adapter turnstileAdapter = null;

    /**
     * Filled from the session in onCreate. unitId stays empty for anyone who is not a resident,
     * which makes addResidentEntryTask leave out iPropertyId.
     */
    private String userType = "";
    private String unitId = "";
    private String userId = "";
    private String token = "";

    /**
     * Details of the door device matched during scanForDoor.
     */
    private boolean deviceFound;
    private String foundDeviceAddress, foundDeviceName;
    private ZkBtDeviceType foundDeviceType;

    private ControlFrgHandler controlHandler;

    /**
     * Door-device Bluetooth manager, created for each door unlock in initBleManager; it stays null
     * until the first door tap, which the SEARCHING cancel button checks for.
     */
    private BluetoothManagerBLE bleManager;
    private String hardwareId;

    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;

    /**
     * ENTRY or another value copied from the tapped gate, or empty for doors and turnstiles.
     * addResidentEntry maps ENTRY to CHECKIN and anything else, including the empty string, to
     * CHECKOUT.
     */
    private String entryType;

    private BleEncryptUtils encryptUtils;

    /**
     * Which list to show: GATE unless the smart access listing's arguments supply accessType.
     * showAccessItemsByType treats any value other than GATE or TURNSTILE as doors.
     */
    private String accessCategory = "GATE";
    /**
     * False when opened from the smart access listing; bindViews then hides the divider row.
     */
    private boolean showRow = true;
    /**
     * Starting scan and connect timeouts in milliseconds. Each scan extension adds 1000 and each
     * reconnect round adds 500, and resetScanState restores both starting values.
     */
    private long scanPeriod = 5000L;
    private long connectPeriod = 4000L;
    /**
     * Set by a cancel button so that pending timers and scan callbacks stop starting new rounds;
     * startScan and scanForDoor clear it again.
     */
    private boolean searchCancelled = false;

    /**
     * True while a badge shows unlocked. Taps are ignored until it clears after the gate write
     * check, or after the handler's close message for doors.
     */
    private boolean unlocking = false;

    /**
     * Cached access JSON, read once in onCreate. Offline mode and the offline swipe refresh
     * rebuild the lists from this snapshot, not from a fresh read.
     */
    private String savedLock;

    /**
     * Badge of the door being opened; the handler's open, close and connection-lost messages
     * update this view.
     */
    private ImageView pendingImage;

    /**
     * Posts message 888 instead of touching views, so the badge update runs on the thread
     * controlHandler was built on, which is the main thread.
     */
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d(logTag, " control fragment update !");
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Result callback for the BIO_SWITCH path; it reports through onConnectResult, the same place
     * the connect tasks report to.
     */
    private OperateCallBack operateCallBack = new OperateCallBack() {
        @Override
        public void onResult(boolean isOpen) {
            onConnectResult(isOpen);
            if (isOpen && bleManager.getConnectedDevice() != null) {
                bleManager.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    // Binds to the lift service, connects to the gate and retries on timeout.
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service can connect after the fragment has been detached; this guard keeps
            // getActivity, resources and the dialogs from being used without an activity.
            if (isAdded()) {
                liftService = ((BLELiftService.LocalBinder) service).getService();

                // If the service cannot initialize, the search dialog is replaced with the
                // Bluetooth dialog and no connection is tried; the hang timer is still running at
                // this point.
                if (!liftService.initialize()) {
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                    }

                    showBluetoothOffDialog();
                    return;
                }
                // The outcome of this call is observed through gattReceiver's broadcasts and the
                // timer below.
                liftService.connect(gateAddress);

                Log.d(logTag, "connect to the address, connect period is " + connectPeriod);

                // The timer lasts connectPeriod and ticks every second, and its ticks hold the
                // connect window open. Service discovery cancels it, so onFinish runs only when
                // the gate was not ready in time.
                connectTimer = new CountDownTimer(connectPeriod, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        connectWindowOpen = true;
                    }

                    @Override
                    public void onFinish() {
                        connectWindowOpen = false;

                        // After a cancel from the dialog no further round starts, but the receiver
                        // and the service binding below are still released.
                        if (!searchCancelled) {
                            // Up to six reconnect rounds. With the defaults, the expiry at count 0
                            // starts round 1 with a 4500 ms timeout, and so on until round 6 runs
                            // at 7000 ms; the next expiry, at count 6, gives up, so at most seven
                            // connect attempts are made.
                            if (connectRetryCount < 6) {
                                // The 500 ms delay makes the unregister and unbind below run
                                // first, before startScan leads back to connectToGateService,
                                // which registers and binds again.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectRetryCount++;
                                        connectPeriod = connectPeriod + 500L;
                                        // Rewrites the message of the dialog last built by
                                        // showSearchDialog. startScan skips a new dialog when the
                                        // count is above zero, so this text stays on screen.
                                        dialogText.setText(getResources().getString(R.string.door_access_searching_connect_again).replace("[count]", String.valueOf(connectRetryCount)));
                                        scanRetryCount = 0;
                                        // Each round gets fresh scan counters, so the scan
                                        // restarts at 5000 ms while connectPeriod keeps growing.
                                        scanPeriod = 5000L;

                                        // startScan starts a new hang timer, so the old one is
                                        // cancelled first to keep a single watchdog running.
                                        cancelHangTimer();
                                        startScan();

                                        Log.d(logTag, "Retry count: " + connectRetryCount);
                                    }
                                }, 500L);
                            } else {
                                cancelHangTimer();
                                if (currentDialog != null && currentDialog.isShowing()) {
                                    currentDialog.dismiss();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.door_access_connect_fail), Toast.LENGTH_SHORT).show();
                                }

                                // Counters return to their defaults so the next tap starts again
                                // from round zero.
                                resetScanState();
                            }
                        }

                        // Runs on every expiry, cancelled or not, so the timed-out connection
                        // gives up the receiver and the binding.
                        if (gattRegistered) {
                            Log.d(logTag, "unregister gatt from service connection timeout timer");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d(logTag, "unbind service from service connection timeout timer");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                }.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only drops the reference; serviceBound is left for the unbind paths, which check it
            // themselves.
            liftService = null;
        }
    };

    // Handles GATT connection, disconnection and service discovery events fired by the service.
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the intent action with the action strings registered by
            // buildGattIntentFilter, using exact string equality.
            final String action = intent.getAction();
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d(logTag, "connected");

                gattConnected = true;

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {

                // Outside the connect window a disconnect only cancels the timer. Inside it, the
                // receiver and binding are released at once, and the still-running timer's expiry
                // then runs the reconnect round.
                if (!connectWindowOpen) {
                    if (connectTimer != null) connectTimer.cancel();

                    gattConnected = false;
                } else {

                    if (liftService != null) {
                        Log.d(logTag, "disconnected");

                        if (gattRegistered) {
                            Log.d(logTag, "unregister gatt from gatt disconnected");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d(logTag, "unbind service from gatt disconnected");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                }

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {

                // Discovery means the link is usable, so the connect timeout must not start
                // another round.
                if (connectTimer != null) connectTimer.cancel();

                // Looks for one known service UUID and, inside it, one known characteristic; the
                // first match triggers the unlock and both loops stop. With no match nothing
                // happens here, and the still-running hang timer later reports failure.
                for (BluetoothGattService service : liftService.getSupportedGattServices()) {
                    if (service.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d(logTag, "gatt discovered");

                                writeCharacteristic = gattCharacteristic;

                                onGateUnlocked();

                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Request code 100 is the QR activity. A RESULT_OK return continues into the permission check
     * and then performUnlock, using the fields stored at tap time. The settings screen uses 101
     * and is handled through onResume instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(logTag, "result code: " + resultCode + " requestcode: " + requestCode + " data: " + data);

        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            requestLocationPermission();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permissionStatus preferences record which permissions have already been requested
        // once.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        String companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");

        // Server user types are folded into three request types. RESIDENTOWNER and RESIDENT become
        // RESIDENT, and only then is unitId read; ADMIN and STAFF become STAFF; SECADMIN and
        // SECGUARD become SECGUARDHS. Any other value is sent unchanged.
        if (userType.equalsIgnoreCase("RESIDENTOWNER") ||
                userType.equalsIgnoreCase("RESIDENT")) {
            userType = "RESIDENT";
            unitId = user.get("unitid");

        } else if (userType.equalsIgnoreCase("ADMIN") || userType.equalsIgnoreCase("STAFF")) {
            userType = "STAFF";
        } else if (userType.equalsIgnoreCase("SECADMIN") || userType.equalsIgnoreCase("SECGUARD")) {
            userType = "SECGUARDHS";
        }

        String id = user.get("userid");

        // The arguments decide the mode. Coming from the visitor profile loads the visitor's door
        // access; coming from the smart access listing hides the divider row and takes the
        // category from accessType. No arguments, or no FRAGMENT_FROM, means the user's own list.
        Bundle args = getArguments();
        if (args != null) {
            fragmentFrom = args.getString("FRAGMENT_FROM");
            visitorId = args.getString("visitorId");

            if (fragmentFrom != null) {
                if (fragmentFrom.equals(VisitorProfileFragment.TAG)) {
                    isVisitor = true;
                } else if (fragmentFrom.equals(SmartAccessListingFragment.TAG)) {
                    isVisitor = false;
                    showRow = false;
                    accessCategory = args.getString("accessType");
                }
            } else {
                isVisitor = false;
            }

        } else {
            isVisitor = false;
        }
        Log.d(logTag, "bundle: " + args);

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // Visitors and users have separate caches, so the offline view matches the mode chosen
        // above.
        if (isVisitor == true) savedLock = accountSettings.getVisitorSmartAccess();
        else savedLock = accountSettings.getSmartAccess();
        Log.d(logTag, "lock from shared preference: " + savedLock);

        this.encryptUtils = new BleEncryptUtils();

        // Registered here and again in onResume after onPause has removed it; the flag keeps the
        // two places from registering it twice.
        if (writeReceiverRegistered != true) {
            IntentFilter writeSuccess = new IntentFilter("com.ralnedex.vms.i_neighbour.WRITE_STATUS");
            getActivity().registerReceiver(writeReceiver, writeSuccess);
            writeReceiverRegistered = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.door_access_listing_layout, container, false);

        final AppCompatActivity app = (AppCompatActivity) getActivity();
        app.h().i();

        // bindViews must run first, because the listeners are set on the views it looks up;
        // bindViews also starts the first data load.
        bindViews(view);
        setClickListeners();

        return view;
    }

    /**
     * Receives the lift service's write-status broadcast. Any matching action marks the write as
     * done, even when the text extra is not Write Success; the text only changes what is logged.
     */
    public class WriteSuccessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ralnedex.vms.i_neighbour.WRITE_STATUS".equals(intent.getAction())) {

                writeSucceeded = true;

                String stringExtra = intent.getStringExtra("com.ralnedex.vms.i_neighbour.WRITE_TEXT");
                if (stringExtra.equals("Write Success")) {
                    Log.d(logTag, "intent and string extra success");
                } else {
                    Log.d(logTag, " intent but string extra fail: " + stringExtra);
                }
            } else {
                Log.d(logTag, "failed intent");
            }
        }
    }

    /**
     * Stops the connect and hang timers and clears work queued on the current handler, then
     * releases any receiver whose flag is still set; onPause has usually released them already.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (connectTimer != null) connectTimer.cancel();
        cancelHangTimer();
        if (handler != null) handler.removeCallbacksAndMessages(null);

        if (gattRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            gattRegistered = false;
        }
        if (writeReceiverRegistered) {
            getActivity().unregisterReceiver(writeReceiver);
            writeReceiverRegistered = false;
        }
    }

    /**
     * Receivers are released while the fragment is paused and registered again in onResume, so
     * GATT broadcasts sent while paused are not seen.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (gattRegistered){
            getActivity().unregisterReceiver(gattReceiver);
            gattRegistered = false;
        }

        if (writeReceiverRegistered) {
            getActivity().unregisterReceiver(writeReceiver);
            writeReceiverRegistered = false;
        }
    }

    /**
     * Code 100 is the location request. The grant counts only if the result array is non-empty and
     * every entry is granted; an empty array, which Android delivers when the request is
     * interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            boolean bool = grantResults.length > 0;
            for (int results : grantResults) {
                if (results != PackageManager.PERMISSION_GRANTED) {
                    bool = false;
                    break;
                }
            }

            if (!bool) {
                // With a rationale available, a custom dialog asks again for fine location only;
                // without one, a toast is the only feedback.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final TextView message = new TextView(getActivity());

                    message.setText(getResources().getString(R.string.locationaccess_header));
                    message.setTextColor(getResources().getColor(R.color.blue));
                    message.setTypeface(null, Typeface.BOLD);
                    message.setTextSize(18);
                    message.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(message);
                    builder.setMessage("This lets you use your location inside of i-Neighbour");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),
                                    "You denied location access",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                } else {
                    Toast.makeText(getActivity(),
                            "Unable to get Permission",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // Every permission was granted, so the unlock continues with the target stored at
                // tap time.
                performUnlock();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back from the app settings screen. Only fine location is checked here, while
        // requestLocationPermission needs both permissions.
        if (returnedFromSettings) {
            returnedFromSettings = false;
            if (ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                performUnlock();
            }
        }

        if (writeReceiverRegistered != true) {
            IntentFilter writeReceiverIntent = new IntentFilter("com.ralnedex.vms.i_neighbour.WRITE_STATUS");
            getActivity().registerReceiver(writeReceiver, writeReceiverIntent);
            writeReceiverRegistered = true;
        }

        // The GATT receiver stays registered for as long as the fragment is resumed, not only
        // during an unlock; connectToGateService registers it again for each connection.
        if (!gattRegistered) {
            Log.d(logTag, "register gatt");
            getActivity().registerReceiver(gattReceiver, buildGattIntentFilter());
            gattRegistered = true;
        }
    }

    /**
     * Stops an active gate scan and drops the lift service. The service is closed even when a
     * timer has already unbound it, since liftService stays set until here or
     * onServiceDisconnected.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && scanning) {
            setScanning(false);
        }

        if (liftService != null) {
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
            liftService.close();
            liftService = null;
        }
    }

    /**
     * Restores the retry counters and the starting timeouts of 5000 ms for scanning and 4000 ms
     * for connecting. Success, failure and cancel paths call it so that the next tap starts from
     * round zero.
     */
    private void resetScanState() {
        connectRetryCount = 0;
        scanRetryCount = 0;
        scanPeriod = 5000L;
        connectPeriod = 4000L;
    }

    /**
     * On Lollipop and later, builds a low-latency scan that the system filters down to gateAddress
     * alone. It must run after gateAddress is set, which connectBleGate does before startScan.
     */
    private void setupLeScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setDeviceAddress(gateAddress)
                    .build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Builds the callback for the scan API of this SDK level. On a match, both callbacks stop
     * scanning before connecting, so the scan does not keep running during the connection.
     */
    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The old API has no filter, so every advertisement arrives here and the
                    // address is compared by hand. The match is also recorded so that the scan
                    // check sees a non-empty list.
                    if (device.getAddress().equals(gateAddress)) {
                        Log.d(logTag, "device " + gateAddress + " found");

                        nearbyGateAdapter.addOrUpdateDevice(device, rssi, scanRecord);
                        nearbyGateAdapter.notifyDataSetChanged();
                        setScanning(false);
                        connectToGateService();

                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getDevice().getAddress().equals(gateAddress)) {
                        Log.d(logTag, "device " + gateAddress + " found");
                        setScanning(false);
                        connectToGateService();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                // A failure is only logged; the pending scan check in setScanning then extends the
                // scan or gives up as usual.
                @Override
                public void onScanFailed(int errorCode) {
                    Log.d(logTag, "Scan fail" + String.valueOf(errorCode));

                    if (searchCancelled) {
                        Log.d(logTag, "cancel searching");
                    }
                }
            };
        }
    }

    /**
     * The watchdog outlasts one connect attempt: connectPeriod plus 15000, 3000 and 1000 ms. With
     * the default 4000 ms it runs for 23000 ms; in round 6, where connectPeriod is 7000 ms, it
     * runs for 26000 ms.
     */
    private void startHangTimer() {
        long hangPeriod = connectPeriod + 15000L + 3000L + 1000L;
        Log.d(logTag, "hang period: " + hangPeriod);
        hangTimer = new CountDownTimer(hangPeriod, 1000L) {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                // Closes whatever dialog is current and resets the counters; the activity is
                // touched for cleanup and the toast only while the fragment is still attached.
                dismissCurrentDialog();
                resetScanState();

                if (isAdded()) {
                    if (gattRegistered) {
                        Log.d(logTag, "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(logTag, "unbind service from bluetooth hang timer");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.door_access_connect_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    private void cancelHangTimer() {
        Log.d(logTag, "cancel hang timer");
        if (hangTimer != null) hangTimer.cancel();
    }

    /**
     * Clears the state left by an earlier round, then registers the GATT receiver again and binds
     * BLELiftService; the connect itself happens in onServiceConnected. BIND_AUTO_CREATE creates
     * the service if it is not running.
     */
    private void connectToGateService() {
        connectTimer = null;
        gattConnected = false;
        connectWindowOpen = false;
        serviceBound = false;
        // Unregistering first and then registering means the receiver is registered exactly once
        // before the service is bound.
        if (gattRegistered) getActivity().unregisterReceiver(gattReceiver);
        gattRegistered = false;
        writeCharacteristic = null;
        gattCharacteristics = null;

        Log.d(logTag, "trying to connect");

        if (!gattRegistered) {
            Log.d(logTag, "register gatt");
            getActivity().registerReceiver(gattReceiver, buildGattIntentFilter());
            gattRegistered = true;
        }

        if (!serviceBound) {
            Log.d(logTag, "bind service");
            Intent intent = new Intent(getActivity(), BLELiftService.class);
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Filters four lift-service GATT actions; gattReceiver has a branch for three of them.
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
     * Gate in front of every unlock. With both location permissions granted it runs performUnlock
     * at once; otherwise it shows one of three prompts, and the unlock resumes later from
     * onRequestPermissionsResult or onResume.
     */
    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                locationPermissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            performUnlock();

            CommonUtilities.locationPermissionGranted = true;
        } else {
            // No rationale for either permission means this is either the first request or a
            // denial with do-not-ask-again; the stored flag tells the two apart.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    locationPermissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    locationPermissions[1])) {

                // Asked before and still no rationale: the system dialog would not appear, so the
                // user is sent to the app settings screen instead.
                if (permissionPrefs.getBoolean(locationPermissions[0], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final TextView message = new TextView(getActivity());

                    message.setText(getResources().getString(R.string.locationaccess_header2));
                    message.setTextColor(getResources().getColor(R.color.blue));
                    message.setTypeface(null, Typeface.BOLD);
                    message.setTextSize(18);
                    message.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(message);
                    builder.setMessage(Html.fromHtml("<b>Find nearby places</b><br/>i-Neighbour needs access to your location to search fornearby places. You can always change this later from settings.<br/><br/>To enable this, click App Settings below and activate Location under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // Set before leaving so that onResume re-checks the permission; result
                            // code 101 is not handled by onActivityResult.
                            returnedFromSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);

                            Toast.makeText(getActivity(),
                                    "Go to Permissions to Grant Location",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            Toast.makeText(getActivity(),
                                    "You denied location access",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                } else {

                    // First request: the answer arrives in onRequestPermissionsResult with code
                    // 100.
                    requestPermissions(
                            locationPermissions,
                            100);
                }


            } else {

                // A rationale is available, so the user gets an explanation first and is asked
                // again on ALLOW.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final TextView message = new TextView(getActivity());

                message.setText(getResources().getString(R.string.locationaccess_header2));
                message.setTextColor(getResources().getColor(R.color.blue));
                message.setTypeface(null, Typeface.BOLD);
                message.setTextSize(18);
                message.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(message);
                builder.setMessage(Html.fromHtml("<b>Find nearby places</b><br/>i-Neighbour needs access to your location to search for nearbyplaces. You can always change this later from settings."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(
                                locationPermissions,
                                100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            // Recorded on every path where a permission is missing, after the prompt is shown;
            // commit writes synchronously, so the flag is stored before the next tap reads it.
            SharedPreferences.Editor permissionPrefsEditor = permissionPrefs.edit();
            permissionPrefsEditor.putBoolean(locationPermissions[0], true);
            permissionPrefsEditor.putBoolean(locationPermissions[1], true);
            permissionPrefsEditor.commit();
        }

    }

    public void setClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().d().e();

                final AppCompatActivity app = (AppCompatActivity) getActivity();
                app.h().i();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSupportDialog();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void d() {
                // Offline residents and admins rebuild the lists from the cached JSON snapshot
                // instead of fetching; other roles, and online mode, fetch from the server again.
                if (CommonUtilities.userRole.equals("RESIDENT")) {
                    if (ResidenceHomeActivityBM.isOfflineMode) {
                        refreshLayout.setRefreshing(true);
                        smartAccess.clear();
                        parseAccessList(savedLock);
                        refreshLayout.setRefreshing(false);
                    } else {
                        refreshDoorList();
                    }
                } else if (CommonUtilities.userRole.equals("ADMIN")) {
                    if (CommitteeHomeActivityBM.isOfflineMode) {
                        refreshLayout.setRefreshing(true);
                        smartAccess.clear();
                        parseAccessList(savedLock);
                        refreshLayout.setRefreshing(false);
                    } else {
                        refreshDoorList();
                    }
                } else {
                    refreshDoorList();
                }

            }
        });

        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebPage("https://www.shop.example/", getResources().getString(R.string.i_coin_our_website));
            }
        });
    }

    /**
     * Offline path for visitors. A null value, or the literal text null, means there is no cache
     * and shows the empty state; otherwise the first JSON element becomes smartAccess and only
     * doors are shown. Parse errors are only printed.
     */
    private void parseSingleAccess(String data) {
        if (data != null && !data.equalsIgnoreCase("null")) {
            try {
                CommonUtilities.showProgressDialog(getActivity(),
                        getResources().getString(R.string.loading_msg));

                JSONArray array = new JSONArray(data);
                JSONObject o = array.getJSONObject(0);

                smartAccess = new SmartAccess(getActivity(), o);

                CommonUtilities.hideProgressDialog();

                if (isAdded()) populateDoorList(true);


            } catch (Exception jE) {
                jE.printStackTrace();
            }
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offline path for users. It parses the same way as parseSingleAccess, but the result goes
     * through showAccessItems, so the module settings and accessCategory decide which list
     * appears.
     */
    private void parseAccessList(String data) {
        if (data != null && !data.equalsIgnoreCase("null")) {
            try {
                CommonUtilities.showProgressDialog(getActivity(),
                        getResources().getString(R.string.loading_msg));

                dataArray = new JSONArray(data);
                JSONObject o = dataArray.getJSONObject(0);

                smartAccess = new SmartAccess(getActivity(), o);

                CommonUtilities.hideProgressDialog();

                showAccessItems(true, accessCategory);

            } catch (Exception jE) {
                jE.printStackTrace();
            }
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows doors only; the gate and turnstile blocks are hidden first. One door uses the fixed
     * single-item layout, two or more use the grid.
     */
    private void populateDoorList(boolean b) {
        if (smartAccess.getDoors().isEmpty()) {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);

            try {
                boolean onePreset = false;

                doorItemBlockLayout.setVisibility(View.GONE);
                gateBlockLayout.setVisibility(View.GONE);
                turnstileItemBlockLayout.setVisibility(View.GONE);
                turnstileBlockLayout.setVisibility(View.GONE);

                if (smartAccess.getDoors() != null && smartAccess.getDoors().size() == 1) {
                    onePreset = true;
                }

                // one or two items use a single column, more use two
                if (smartAccess.getDoors().size() > 0) {
                    if (smartAccess.getDoors().size() == 1) {
                        doorColumnCount = 1;
                    } else if (smartAccess.getDoors().size() == 2) {
                        doorColumnCount = 1;
                    } else {
                        doorColumnCount = 2;
                    }
                }

                if (onePreset) {
                    doorNameText.setText(smartAccess.getDoors().get(0).getName());
                    if (smartAccess.getDoors().get(0).getAccessType().equalsIgnoreCase("ACCESSGROUP")) {
                        doorSubText.setVisibility(View.GONE);
                    } else if (smartAccess.getDoors().get(0).getAccessType().equalsIgnoreCase("BOOKING")) {
                        // A booking shows its slot text only when it has time slots; with none,
                        // doorSubText keeps whatever visibility it already had.
                        if (!new ArrayList<>(smartAccess.getDoors().get(0).getTimeSlots()).isEmpty()) { //if has timeslot
                            doorSubText.setVisibility(View.VISIBLE);
                            doorSubText.setText(smartAccess.getDoors().get(0).getTimeSlotText());
                        }
                    } else {
                        doorSubText.setVisibility(View.GONE);
                    }

                    // The click passes index 0 and the full list, so onDoorItemClick reads the
                    // same fields as it does for a grid item.
                    doorItemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onDoorItemClick(smartAccess.getDoors().get(0).getAccessType(), 0, smartAccess.getDoors(), doorImage);
                        }
                    });

                    doorBlockLayout.setVisibility(View.VISIBLE);
                    doorItemLayout.setVisibility(View.VISIBLE);
                } else {
                    // set up layout manager with grid layout
                    layoutManager = new GridLayoutManager(getActivity(), doorColumnCount);
                    doorRecyclerView.setLayoutManager(layoutManager);

                    doorAdapter = new DoorAccessOnlineAdapter(smartAccess.getDoors());
                    doorAdapter.c();
                    doorRecyclerView.setAdapter(doorAdapter);

                    doorBlockLayout.setVisibility(View.VISIBLE);
                    doorRecyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Devices already in the nearby list are tried directly; an empty list starts a scan first.
     */
    private void tryOpenDoor(final String serialNum, String name, final String pairingCode, final String password, ImageView imageView) {
        if (nearbyDeviceAdapter.getCount() != 0) {
            connectDoorDevice(serialNum, name, pairingCode, password, imageView);
        } else {
            scanForDoor(serialNum, name, pairingCode, password, imageView);
        }
    }

    /**
     * Scans for devices that advertise the door service UUID and matches them on the advertised
     * name, which must equal the door's serial number. A match stops the scan, records the device
     * and goes on to connectDoorDevice, which then finds it in the list.
     */
    private void scanForDoor(final String serialNum, final String doorName, final String pairingCode, final String password, final ImageView imageView) {
        if (bleManager.isBluetoothEnabled()) {

            searchCancelled = false;
            showSearchDialog("SEARCHING", doorName);

            nearbyDeviceAdapter.clear();

            bleManager.startScan(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
                @Override
                public void onDeviceFound(ZKBluetoothDevice bluetoothDevice) {

                    if (Build.VERSION.SDK_INT >= 21) {
                        bluetoothDevice.setConnectType(1);
                    }

                    if (bluetoothDevice.getName().equals(serialNum)) {
                        deviceFound = true;
                        selectedDevice = bluetoothDevice;
                        foundDeviceAddress = bluetoothDevice.getAddress();
                        foundDeviceName = selectedDevice.getName();
                        foundDeviceType = selectedDevice.getDeviceType();
                        nearbyDeviceAdapter.addDevice(selectedDevice);
                        bleManager.stopScan();
                        // An open connection is closed before connectDoorDevice connects to the
                        // matched door.
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                            connectDoorDevice(serialNum, doorName, pairingCode, password, imageView);
                        } else {
                            connectDoorDevice(serialNum, doorName, pairingCode, password, imageView);
                        }


                    }
                }

                // The not-found dialog appears only if the scan was not cancelled, the fragment is
                // attached and no device was added to the list.
                @Override
                public void onScanStop() {
                    Log.d(logTag, "scan stop");
                    controlHandler.obtainMessage(-10).sendToTarget();
                    if (searchCancelled) {
                        Log.d(logTag, "cancel searching");
                    } else {
                        if (isAdded()) {
                            if (nearbyDeviceAdapter.getCount() == 0) {
                                if (currentDialog != null && currentDialog.isShowing()) {
                                    currentDialog.dismiss();
                                }

                                showSearchDialog("DOOR_NOT_FOUND", doorName);
                            }
                        }
                    }
                }
            });
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Starts or stops the gate scan. Starting also posts a check after scanPeriod: if nothing was
     * found and scanning is still on, the scan restarts with a longer period, at most twice. With
     * the defaults the scans last 5000, 6000 and 7000 ms, 18000 ms in all, before GATE_NOT_FOUND
     * is shown and the session is released.
     */
    private void setScanning(final boolean enable) {
        // Stops scanning after a pre-defined scan period.
        if (enable) {
            Log.d(logTag, "scanning, scan period: " + scanPeriod);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A match clears scanning, so a check left over from an earlier start does
                    // nothing once the gate has been found.
                    if (nearbyGateAdapter.isEmpty() && scanning) {
                        if (scanRetryCount < 2) {

                            scanRetryCount++;
                            scanPeriod = scanPeriod + 1000L;

                            Log.d(logTag, "retry search count: " + scanRetryCount);

                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            setScanning(true);
                        } else {
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            if (currentDialog != null && currentDialog.isShowing()) {
                                currentDialog.dismiss();
                            }

                            cancelHangTimer();
                            if (gattRegistered) {
                                Log.d(logTag, "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d(logTag, "unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }
                            showSearchDialog("GATE_NOT_FOUND", gateName);
                        }
                    }
                }
            }, scanPeriod);

            // Set after the check is posted and before the scan starts, so the check sees true
            // unless a match or a cancel clears it.
            scanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null) leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        } else if (scanning) {
            Log.d(logTag, "stop scanning");
            scanning = false;
            // Stopping through the adapter requires Bluetooth to be on; with it off, only the flag
            // is cleared.
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if (leScanner != null) leScanner.stopScan(scanCallback);
                }
            }
        }
    }

    /**
     * Handler target for a failed door open (message -6688): closes the current dialog and shows
     * the Bluetooth dialog.
     */
    public void onOpenDoorFailed() {
        Log.d(logTag, "open door failed");

        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        showBluetoothOffDialog();
    }

    /**
     * Success posts 6688 at once and 8787 five seconds later, so the badge shows unlocked for 5000
     * ms before the handler sets it back and disconnects; failure posts -6688.
     */
    private void sendOpenResultMessage(boolean isOpen) {
        if (isOpen) {
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);
        } else {
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    /**
     * Looks up the views, sets the fixed header and builds controlHandler. The last step picks the
     * data source by role and offline mode: offline residents and admins get the cached list with
     * the support button disabled, and everyone else fetches from the server.
     */
    private void bindViews(View view) {
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
        lockRow = view.findViewById(R.id.divider);

        LinearLayout textLayout = (LinearLayout) view.findViewById(R.id.textLayout);

        doorBlockLayout = (LinearLayout) view.findViewById(R.id.door_block_layout);
        doorItemBlockLayout = (LinearLayout) view.findViewById(R.id.door_item_block_layout);
        gateBlockLayout = (LinearLayout) view.findViewById(R.id.gate_block_layout);
        turnstileItemBlockLayout = (LinearLayout) view.findViewById(R.id.turnstile_item_block_layout);
        turnstileBlockLayout = (LinearLayout) view.findViewById(R.id.turnstile_block_layout);

        emptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);

        doorRecyclerView = (RecyclerView) view.findViewById(R.id.door_recyler_view);
        gateRecyclerView = (RecyclerView) view.findViewById(R.id.gate_recyler_view);
        turnstileRecyclerView = (RecyclerView) view.findViewById(R.id.turnstile_recyclerview);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);

        backButton = (ImageButton) view.findViewById(R.id.back_button);
        titleText = (TextView) view.findViewById(R.id.title_text);
        infoButton = (ImageButton) view.findViewById(R.id.button_button);

        websiteButton = (Button) view.findViewById(R.id.more_button);

        gateItemLayout = (LinearLayout) view.findViewById(R.id.gate_button_layout_2);
        gateImage = (ImageView) view.findViewById(R.id.gate_barrier_status);
        gateNameText = (TextView) view.findViewById(R.id.gate_name_textview);
        TextView gateLocationText = (TextView) view.findViewById(R.id.gate_location_textview);

        doorItemLayout = (LinearLayout) view.findViewById(R.id.door_button_layout_2);
        doorImage = (ImageView) view.findViewById(R.id.door_status);
        doorNameText = (TextView) view.findViewById(R.id.door_name_textview);
        doorSubText = (TextView) view.findViewById(R.id.door_location_textview);

        turnstileItemLayout = (LinearLayout) view.findViewById(R.id.doorqr_button_layout_2);
        turnstileImage = (ImageView) view.findViewById(R.id.doorqr_status);
        turnstileNameText = (TextView) view.findViewById(R.id.doorqr_name_textview);
        TextView turnstileLocationText = (TextView) view.findViewById(R.id.doorqr_location_textview);

        if (showRow == false) lockRow.setVisibility(View.GONE);

        titleText.setText(getResources().getString(R.string.smart_access_title));

        infoButton.setBackgroundResource(R.drawable.button_icon_support);
        infoButton.setVisibility(View.VISIBLE);

        doorRecyclerView.setNestedScrollingEnabled(false);
        gateRecyclerView.setNestedScrollingEnabled(false);
        turnstileRecyclerView.setNestedScrollingEnabled(false);

        // Built here on the main thread, so messages posted to it from Bluetooth callbacks are
        // handled on the main thread.
        controlHandler = new ControlFrgHandler(this);

        if (CommonUtilities.userRole.equals("RESIDENT")) {
            if (ResidenceHomeActivityBM.isOfflineMode) {
                showLockedButton();
            } else {
                showUnlockedButton();
            }
        } else if (CommonUtilities.userRole.equals("ADMIN")) {
            if (CommitteeHomeActivityBM.isOfflineMode) {
                showLockedButton();
            } else {
                showUnlockedButton();
            }
        } else {
            showUnlockedButton();
        }
    }

    /**
     * Offline mode: the support button is disabled and the cached list is shown.
     */
    private void showLockedButton() {
        infoButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_icon_support_disabled));
        infoButton.setEnabled(false);
        parseAccessList(savedLock);
    }

    /**
     * Online mode: the support button is enabled, and the visitor or user list is fetched
     * according to the mode set in onCreate.
     */
    private void showUnlockedButton() {
        infoButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_icon_support));
        infoButton.setEnabled(true);
        infoButton.setVisibility(View.VISIBLE);
        if (isVisitor) {
            fetchVisitorDoorAccess();
        } else {
            fetchSmartAccess();
        }
    }

    /**
     * Creates a new door Bluetooth manager and a new nearby-device list for each door unlock and
     * registers the connection-lost listener. With Bluetooth on, it vibrates for 1000 ms and tries
     * to open; with it off, only the Bluetooth dialog appears.
     */
    private void initBleManager(final String serialNum, final String doorName, final String pairingCode, final String password, final ImageView imageView) {
        bleManager = (BluetoothManagerBLE) ZKBluetoothFactory.generateBluetoothManager(getActivity(), 40);
        bleManager.setConnectionLostListener(connectionLostListener);
        nearbyDeviceAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());
        if (bleManager.isBluetoothEnabled()) {
            CommonUtilities.vibrate(getActivity(), 1000);
            tryOpenDoor(serialNum, doorName, pairingCode, password, imageView);
        } else {
            nearbyDeviceAdapter.clear();
            showBluetoothOffDialog();
        }
    }

    /**
     * Records the badge for the handler messages, then connects according to the device type.
     * Every branch ends in onConnectResult, which opens the door only on success; setConnecting
     * stays true until that result arrives.
     */
    private void openBleDoor(final String pairingCode, final String password, final ImageView imageView) {

        pendingImage = imageView;

        // a device is already connected, nothing to do
        if (bleManager.getConnectedDevice() != null) {
            return;
        }

        bleManager.setConnecting(true);
        switch (selectedDevice.getDeviceType()) {
            case MA300:
                // MA300 receives the door password in its pairingCode parameter, while IX8 needs
                // no code at all.
                connectMa300Device(password);
                break;
            case IX8:
                connectIx8Device();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.openDoor(getActivity(), selectedDevice, password, operateCallBack);
                break;
            default:
                connectBioDevice(pairingCode, password, selectedDevice);
                break;
        }
    }

    /**
     * Default device path. The task's boolean result goes to onConnectResult. On a connect failure
     * the dialog closes and a toast reports either a pairing failure or a general connect error,
     * told apart by comparing status with pairingFailStatus.
     */
    private void connectBioDevice(String pairingCode, String password, ZKBluetoothDevice device) {

        new BIOConnectAsyncTask(getActivity(), device, pairingCode, password, false, false) {

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectResult(result);

            }

            @Override
            protected void onConnectFail(ZKBluetoothDevice device, int status, int pairingFailStatus) {
                super.onConnectFail(device, status, pairingFailStatus);

                if (status == pairingFailStatus) {
                    Log.d(BIOConnectAsyncTask.TAG, "pairing fail");
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.door_access_pairing_fail_message), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(BIOConnectAsyncTask.TAG, "connect fail");
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.door_access_connect_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Sends the open command to the connected device and hands the result to the handler through
     * sendOpenResultMessage. The badge is stored again inside the callback, so a late result
     * updates this door's badge.
     */
    private void openBioDoor(final ImageView imageView) {
        if (bleManager.isBluetoothEnabled()) {

            BioBtBusiness.openDoor(getActivity(), 5, bleManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean isOpen) {
                    pendingImage = imageView;

                    sendOpenResultMessage(isOpen);
                }
            });
        } else {
            showBluetoothOffDialog();
        }
    }

    private void connectIx8Device() {
        new IX8ConnectAsyncTask(getActivity(), selectedDevice) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectResult(result);

            }
        }.execute();
    }

    private void connectMa300Device(String pairingCode) {
        new MA300ConnectAsyncTask(getActivity(), selectedDevice, pairingCode) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectResult(result);
            }
        }.execute();
    }

    /**
     * Common end of every connect path: the connecting flag is cleared whatever the outcome, and
     * the door is opened only on success.
     */
    private void onConnectResult(boolean result) {
        bleManager.setConnecting(false);
        if (result) {
            openBioDoor(pendingImage);
        }
    }

    /**
     * Closes any dialog first, even when imageView is null. open shows the unlocked badge and
     * blocks taps; close shows the locked badge and frees taps; any other status, such as the
     * empty one for a lost connection, shows the locked badge but leaves unlocking unchanged.
     * QRCODE mode uses the turnstile icon for locked.
     */
    public void updateDoorImage(ImageView imageView, String status) {
        Log.d(logTag, "open door result " + status);

        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        if (imageView == null) return;

        switch (status) {
            case "open":
                imageView.setImageResource(R.drawable.smart_lock_badge_unlocked);
                unlocking = true;
                break;
            case "close":
                if (unlockMode.equalsIgnoreCase("QRCODE")) {
                    imageView.setImageResource(R.drawable.smart_lock_turnstile_locked);
                } else {
                    imageView.setImageResource(R.drawable.smart_lock_badge_locked);
                }
                unlocking = false;
                break;
            default:
                if (unlockMode.equalsIgnoreCase("QRCODE")) {
                    imageView.setImageResource(R.drawable.smart_lock_turnstile_locked);
                } else {
                    imageView.setImageResource(R.drawable.smart_lock_badge_locked);
                }
                break;
        }
    }

    /**
     * Entry to the lift-service path used by gates, turnstiles and BLEDoor doors. With Bluetooth
     * on it stores the target, vibrates for 1000 ms and starts a scan; encryptUtils receives the
     * address well before any write, since the write only follows service discovery.
     */
    private void connectBleGate(final String address, String name, final ImageView imageView) {

        bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.bluetooth_not_available), Toast.LENGTH_SHORT).show();

        } else if (bluetoothAdapter.isEnabled()) {
            gateAddress = address;
            gateName = name;
            statusImage = imageView;

            CommonUtilities.vibrate(getActivity(), 1000);
            startScan();

            encryptUtils.setDeviceAddress(gateAddress);
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * List of gate devices seen during the pre-Lollipop scan, with RSSI values and scan records
     * kept in the fragment's parallel lists. It serves only as a found-or-not record: getView
     * returns the view it was given, unchanged.
     */
    private class NearbyGateAdapter extends BaseAdapter {

        private ArrayList<BluetoothDevice> devices;

        public NearbyGateAdapter() {
            super();
            devices = new ArrayList<>();
            LayoutInflater.from(getContext());
        }

        /**
         * A new device is appended to all three lists. A device seen again keeps its index, and
         * its RSSI and record are replaced at that index; for a device at index 2, the old entries
         * at 2 are removed and the new ones inserted at 2.
         */
        public void addOrUpdateDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanRecords.add(scanRecord);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);

                scanRecords.remove(devices.indexOf(device));
                scanRecords.add(devices.indexOf(device), scanRecord);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            return view;
        }
    }

    /**
     * Cancelable support dialog; the [email] placeholder in the string resource is replaced with a
     * highlighted address. It is stored in currentDialog so it can be closed like the other
     * dialogs.
     */
    private void showSupportDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.custom_support_dialog, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(v);
        adb.setCancelable(true);

        final LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.dialog_background);
        final TextView message = (TextView) v.findViewById(R.id.support_text);
        final TextView header = (TextView) v.findViewById(R.id.support_header);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.dialog_modern2);
        }

        try {
            header.setText(getResources().getString(R.string.i_save_support_header));
            message.setText(Html.fromHtml(getResources().getString(R.string.i_coin_support)
                    .replace("[email]", "<font color='#01BAF3'>support@helpdesk.example</font>")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        currentDialog = adb.create();
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();
    }

    /**
     * Grid adapter for two or more doors; it keeps the list it was given, which is smartAccess's
     * door list.
     */
    public class DoorAccessOnlineAdapter extends RecyclerView.Adapter<DoorAccessOnlineAdapter.ViewHolder> {

        private ArrayList<SmartDoor> items = new ArrayList<>();

        public DoorAccessOnlineAdapter(ArrayList<SmartDoor> smartAccess) {
            items = smartAccess;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.double_item_layout, parent, false);

            return new ViewHolder(v);
        }

        /**
         * ACCESSGROUP hides the sub text, BOOKING shows the time slot text only when slots exist,
         * and other types hide it. A tap passes this holder's status image, so the badge updated
         * is the one in this cell.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final String doorName = items.get(position).getName();
            final String accessType = items.get(position).getAccessType();

            holder.nameText.setText(doorName);
            if (accessType.equalsIgnoreCase("ACCESSGROUP")) {
                holder.subText.setVisibility(View.GONE);
            } else if (accessType.equalsIgnoreCase("BOOKING")) {
                if (!new ArrayList<>(items.get(position).getTimeSlots()).isEmpty()) { //if has timeslot
                    holder.subText.setVisibility(View.VISIBLE);
                    holder.subText.setText(items.get(position).getTimeSlotText());
                }
            } else {
                holder.subText.setVisibility(View.GONE);
            }

            holder.statusImage.setImageResource(items.get(position).getStatusIcon());

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDoorItemClick(accessType, position, items, holder.statusImage);
                }
            });
        }

        @Override
        public int a() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            TextView nameText;
            TextView subText;
            ImageView statusImage;

            public ViewHolder(View convertView) {
                super(convertView);

                LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);
                itemLayout = (LinearLayout) convertView.findViewById(R.id.item_background_layout);

                nameText = (TextView) convertView.findViewById(R.id.name_text);
                subText = (TextView) convertView.findViewById(R.id.sub_text);
                statusImage = (ImageView) convertView.findViewById(R.id.status_image);

            }
        }
    }

    /**
     * Grid adapter for two or more gates. Only the name is bound, and a tap goes to
     * onGateItemClick with this cell's badge.
     */
    public class GateAccessOnlineAdapter extends RecyclerView.Adapter<GateAccessOnlineAdapter.ViewHolder> {

        private ArrayList<BLE2> items = new ArrayList<>();

        public GateAccessOnlineAdapter(ArrayList<BLE2> smartAccess) {
            items = smartAccess;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.double_item_layout, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final String gateHardwareId = items.get(position).getHardwareId();
            final String gateName = items.get(position).getName();
            final String gateEntryType = items.get(position).getEntryType();
            final String gateMacAddress = items.get(position).getMacAddress();

            holder.nameText.setText(gateName);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGateItemClick(position, items, holder.statusImage);
                }
            });
        }

        @Override
        public int a() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            TextView nameText;
            ImageView statusImage;

            public ViewHolder(View convertView) {
                super(convertView);

                LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);
                itemLayout = (LinearLayout) convertView.findViewById(R.id.item_background_layout);

                nameText = (TextView) convertView.findViewById(R.id.name_text);
                statusImage = (ImageView) convertView.findViewById(R.id.status_image);

            }
        }
    }

    /**
     * Grid adapter for two or more turnstiles; a tap goes to onTurnstileItemClick.
     */
    public class TurnstileAccessOnlineAdapter extends RecyclerView.Adapter<TurnstileAccessOnlineAdapter.ViewHolder> {

        private ArrayList<SmartTurnstile> items = new ArrayList<>();

        public TurnstileAccessOnlineAdapter(ArrayList<SmartTurnstile> smartTurnstiles) {

            items = smartTurnstiles;

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.double_item_layout, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final String hardwareId = items.get(position).getHardwareId();
            final String name = items.get(position).getName();
            final String address = items.get(position).getMacAddress();

            holder.nameText.setText(name);
            // QRCODE turnstiles start with the turnstile icon; others keep the layout's default
            // image.
            if (items.get(position).getUnlockMode().equalsIgnoreCase("QRCODE")) {
                holder.statusImage.setImageResource(R.drawable.smart_lock_turnstile_locked);
            }

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cell's badge is stored before the click handler runs, because
                    // performUnlock reads turnstileStatusImage rather than taking the badge as a
                    // parameter.
                    turnstileStatusImage = holder.statusImage;
                    onTurnstileItemClick(position, items);
                }
            });


        }

        @Override
        public int a() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            TextView nameText;
            ImageView statusImage;

            public ViewHolder(View convertView) {
                super(convertView);

                LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);
                itemLayout = (LinearLayout) convertView.findViewById(R.id.item_background_layout);

                nameText = (TextView) convertView.findViewById(R.id.name_text);
                statusImage = (ImageView) convertView.findViewById(R.id.status_image);

            }
        }
    }

    /**
     * Stores the tapped door either in the gate fields (BLEDoor) or in the door-device fields. It
     * then opens the QR activity in QRCODE mode, or checks the access window and starts the
     * permission flow. There is no 2-second debounce here; only the unlocking flag blocks repeat
     * taps.
     */
    private void onDoorItemClick(String accessType, int position, ArrayList<SmartDoor> items, ImageView imageView) {
        if (!unlocking) {
            unlockType = "DOOR";
            doorType = items.get(position).getDoorType();
            unlockMode = items.get(position).getUnlockMode();

            if (doorType.equalsIgnoreCase("BLEDoor")) {
                bleGateAddress = items.get(position).getMacAddress();
                bleGateName = items.get(position).getName();
                bleDoorImage = imageView;
                hardwareId = items.get(position).getHardwareId();
                // Doors record no entry type, so addResidentEntry later maps this to CHECKOUT.
                entryType = "";
            } else {
                doorSerial = items.get(position).getSerialNo();
                doorName = items.get(position).getName();
                pairingCode = items.get(position).getPairingCode();
                doorPassword = items.get(position).getPassword();
                doorStatusImage = imageView;
            }

            if (unlockMode.equalsIgnoreCase("QRCODE")) {
                Intent pushIntent = new Intent(getActivity(), BleScanQrActivity.class);
                pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pushIntent.putExtra("address", items.get(position).getMacAddress());
                pushIntent.putExtra("bleSerial", items.get(position).getSerialNo());
                pushIntent.putExtra("bleName", items.get(position).getName());
                // productId is parsed from the hardware id string, so that id has to be a decimal
                // integer.
                pushIntent.putExtra("productId", Integer.parseInt(items.get(position).getHardwareId()));
                pushIntent.putExtra("notFromHomePage", true);
                // the result comes back through onActivityResult
                try {
                    startActivityForResult(pushIntent, 100);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.corru), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Access groups and bookings are checked the same way. Allowed goes on; expired,
                // or with no start time, shows DENIED; otherwise the window has not opened yet and
                // DENIED_AFTER is shown. Other access types are not checked.
                if (accessType.equalsIgnoreCase("ACCESSGROUP")) {
                    if (items.get(position).isAccessAllowed()) {
                        requestLocationPermission();
                    } else {
                        if (items.get(position).isAccessExpired()) {
                            showSearchDialog("DENIED", "");
                        } else if (!items.get(position).hasAccessStartTime()) {
                            showSearchDialog("DENIED", "");
                        } else {
                            showSearchDialog("DENIED_AFTER", "");
                        }
                    }
                } else if (accessType.equalsIgnoreCase("BOOKING")) {
                    if (items.get(position).isBookingAllowed()) {
                        requestLocationPermission();
                    } else {
                        if (items.get(position).isBookingExpired()) {
                            showSearchDialog("DENIED", "");
                        } else if (!items.get(position).hasBookingStartTime()) {
                            showSearchDialog("DENIED", "");
                        } else {
                            showSearchDialog("DENIED_AFTER", "");
                        }
                    }
                } else {
                    requestLocationPermission();
                }
            }
        }
    }

    /**
     * Turnstiles always go through the QR activity, whatever their unlock mode, and the unlock
     * resumes in onActivityResult.
     */
    private void onTurnstileItemClick(int position, ArrayList<SmartTurnstile> items) {
        long currentTime = System.currentTimeMillis();
        // Taps within 2000 ms of the last accepted one are ignored. With a tap at 10000 ms, a tap
        // at 11500 ms (1500 ms later) is dropped and one at 12500 ms (2500 ms later) is accepted.
        if (currentTime - lastClickTime > 2000L) {
            lastClickTime = currentTime;

            if (!unlocking) {
                unlockType = "TURNSTILE";
                turnstileAddress = items.get(position).getMacAddress();
                turnstileName = items.get(position).getName();
                // A single turnstile has no adapter cell, so the fixed layout's image becomes the
                // badge.
                if (items.size() == 1) turnstileStatusImage = turnstileImage;
                hardwareId = items.get(position).getHardwareId();
                entryType = "";
                unlockMode = items.get(position).getUnlockMode();

                Intent pushIntent = new Intent(getActivity(), BleScanQrActivity.class);
                pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pushIntent.putExtra("address", items.get(position).getMacAddress());
                pushIntent.putExtra("bleSerial", items.get(position).getSerialNo());
                pushIntent.putExtra("bleName", items.get(position).getName());
                pushIntent.putExtra("productId", Integer.parseInt(items.get(position).getHardwareId()));
                pushIntent.putExtra("notFromHomePage", true);
                // the result comes back through onActivityResult
                try {
                    startActivityForResult(pushIntent, 100);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.corru), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached while an unlock is still showing; the tap time was already recorded
                // above.
                Log.d(logTag, "single device click too fast, speed: " + (currentTime - lastClickTime) + "ms");
            }
        }
    }

    /**
     * Uses the same 2-second debounce as turnstiles. Gates carry a real entry type for the entry
     * log and go straight to the permission flow.
     */
    private void onGateItemClick(int position, ArrayList<BLE2> items, ImageView imageView) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 2000L) {
            lastClickTime = currentTime;

            if (!unlocking) { //if door unlocked, do nothing; if door locked, connect
                unlockType = "GATE";
                bleGateAddress = items.get(position).getMacAddress();
                bleGateName = items.get(position).getName();
                bleDoorImage = imageView;
                hardwareId = items.get(position).getHardwareId();
                entryType = items.get(position).getEntryType();
                unlockMode = items.get(position).getUnlockMode();

                requestLocationPermission();
            } else {
                Log.d(logTag, "single device click too fast, speed: " + (currentTime - lastClickTime) + "ms");
            }
        }
    }

    /**
     * Runs only while the fragment is attached, since the server task can finish after it is gone.
     * A failure or empty data shows the empty state.
     */
    private void showAccessItems(boolean isSuccess, String accessType) {
        if (isAdded()) {
            if (isSuccess) {
                if (smartAccess.isEmpty()) {
                    refreshLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);

                    showAccessItemsByType(accessType);
                }
            } else {
                refreshLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each category needs its module setting to be enabled and accessible; an empty settings map,
     * a disabled module or an empty list shows the empty state. One item uses the fixed layout and
     * more use a grid, so two gates form a one-column grid and three gates a two-column grid.
     */
    private void showAccessItemsByType(String accessType) {

        if (accessType.equalsIgnoreCase("GATE")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (CommonUtilities.moduleSettings.get("SMART_BARRIER").isEnabled() &&
                        CommonUtilities.moduleSettings.get("SMART_BARRIER").isAccessible()) {
                    if (smartAccess.getGates().isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {

                        boolean onePreset = false;

                        if (smartAccess.getGates() != null && smartAccess.getGates().size() == 1) {
                            onePreset = true;
                        }

                        if (smartAccess.getGates().size() > 0) {
                            if (smartAccess.getGates().size() == 1) {
                                gateColumnCount = 1;
                            } else if (smartAccess.getGates().size() == 2) {
                                gateColumnCount = 1;
                            } else {
                                gateColumnCount = 2;
                            }
                        }

                        if (onePreset) {
                            gateNameText.setText(smartAccess.getGates().get(0).getName().toString());
                            // For a single gate, the click is set on the status image rather than
                            // the row.
                            gateImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onGateItemClick(0, smartAccess.getGates(), gateImage);
                                }
                            });

                            gateBlockLayout.setVisibility(View.VISIBLE);
                            gateItemLayout.setVisibility(View.VISIBLE);

                        } else {
                            // set up layout manager with grid layout
                            layoutManager = new GridLayoutManager(getActivity(), gateColumnCount);
                            gateRecyclerView.setLayoutManager(layoutManager);
                            gateAdapter = new GateAccessOnlineAdapter(smartAccess.getGates());
                            gateAdapter.c();
                            gateRecyclerView.setAdapter(gateAdapter);

                            gateBlockLayout.setVisibility(View.VISIBLE);
                            gateRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            } else {
                refreshLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else if (accessType.equalsIgnoreCase("TURNSTILE")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (CommonUtilities.moduleSettings.get("SMART_TURNSTILE").isEnabled() &&
                        CommonUtilities.moduleSettings.get("SMART_TURNSTILE").isAccessible()) {
                    if (smartAccess.getTurnstiles().isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {

                        boolean onePreset = false;

                        if (smartAccess.getTurnstiles() != null && smartAccess.getTurnstiles().size() == 1) {
                            onePreset = true;
                        }

                        if (smartAccess.getTurnstiles().size() > 0) {
                            if (smartAccess.getTurnstiles().size() == 1) {
                                turnstileColumnCount = 1;
                            } else if (smartAccess.getTurnstiles().size() == 2) {
                                turnstileColumnCount = 1;
                            } else {
                                turnstileColumnCount = 2;
                            }
                        }

                        if (onePreset) {
                            turnstileNameText.setText(smartAccess.getTurnstiles().get(0).getName());
                            if (smartAccess.getTurnstiles().get(0).getUnlockMode().equalsIgnoreCase("QRCODE")) {
                                turnstileImage.setImageResource(R.drawable.smart_lock_turnstile_locked);
                            }
                            turnstileImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onTurnstileItemClick(0, smartAccess.getTurnstiles());
                                }
                            });

                            turnstileBlockLayout.setVisibility(View.VISIBLE);
                            turnstileItemLayout.setVisibility(View.VISIBLE);

                        } else {
                            layoutManager = new GridLayoutManager(getActivity(), turnstileColumnCount);
                            turnstileRecyclerView.setLayoutManager(layoutManager);
                            turnstileAdapter = new TurnstileAccessOnlineAdapter(smartAccess.getTurnstiles());
                            turnstileAdapter.c();
                            turnstileRecyclerView.setAdapter(turnstileAdapter);

                            turnstileBlockLayout.setVisibility(View.VISIBLE);
                            turnstileRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            } else {
                refreshLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (CommonUtilities.moduleSettings.get("SMART_LOCK").isEnabled() &&
                        CommonUtilities.moduleSettings.get("SMART_LOCK").isAccessible()) {
                    if (smartAccess.getDoors().isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {

                        boolean onePreset = false;

                        if (smartAccess.getDoors() != null && smartAccess.getDoors().size() == 1) {
                            onePreset = true;
                        }
                        if (smartAccess.getDoors().size() > 0) {
                            if (smartAccess.getDoors().size() == 1) {
                                doorColumnCount = 1;
                            } else if (smartAccess.getDoors().size() == 2) {
                                doorColumnCount = 1;
                            } else {
                                doorColumnCount = 2;
                            }
                        }

                        if (onePreset) {
                            doorNameText.setText(smartAccess.getDoors().get(0).getName());
                            if (smartAccess.getDoors().get(0).getAccessType().equalsIgnoreCase("ACCESSGROUP")) {
                                doorSubText.setVisibility(View.GONE);
                            } else if (smartAccess.getDoors().get(0).getAccessType().equalsIgnoreCase("BOOKING")) {
                                if (!new ArrayList<>(smartAccess.getDoors().get(0).getTimeSlots()).isEmpty()) { //if has timeslot
                                    doorSubText.setVisibility(View.VISIBLE);
                                    doorSubText.setText(smartAccess.getDoors().get(0).getTimeSlotText());
                                }
                            } else {
                                doorSubText.setVisibility(View.GONE);
                            }
                            // The single door gets its status icon here, which populateDoorList
                            // does not do.
                            doorImage.setImageResource(smartAccess.getDoors().get(0).getStatusIcon());
                            doorImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onDoorItemClick(smartAccess.getDoors().get(0).getAccessType(), 0, smartAccess.getDoors(), doorImage);
                                }
                            });

                            doorBlockLayout.setVisibility(View.VISIBLE);
                            doorItemLayout.setVisibility(View.VISIBLE);

                        } else {
                            layoutManager = new GridLayoutManager(getActivity(), doorColumnCount);
                            doorRecyclerView.setLayoutManager(layoutManager);
                            doorAdapter = new DoorAccessOnlineAdapter(smartAccess.getDoors());
                            doorAdapter.c();
                            doorRecyclerView.setAdapter(doorAdapter);

                            doorBlockLayout.setVisibility(View.VISIBLE);
                            doorRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            } else {
                refreshLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With internet it starts GetSmartAccessTask and clears the global refresh flag. With a
     * network but no reachable internet it shows an alert and no cached list; with no network at
     * all it shows the cached list.
     */
    private void fetchSmartAccess() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isInternetAccessible()) {
                new GetSmartAccessTask(getSmartAccessAction, token, userType).execute();
                CommonUtilities.needRefresh = false;
            } else {
                CommonUtilities.hideProgressDialog();

                String errorMsg = getResources().getString(R.string.error_message_3);
                CommonUtilities.showAlertDialog(getActivity(), errorMsg, false);
            }
        } else {
            // offline: show the cached smart access list
            parseAccessList(savedLock);
            CommonUtilities.hideProgressDialog();
        }
    }

    /**
     * Starts one scan-and-connect round for gateAddress, recreating the handler, the found list
     * and the callbacks. The searching dialog appears only in round zero, and the hang timer
     * starts before the scan does.
     */
    private void startScan() {
        handler = new Handler();
        nearbyGateAdapter = new NearbyGateAdapter();
        rssiList = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanRecords = new ArrayList<>();
        } else {
            List<byte[]> scanRecords = new ArrayList<>();
        }

        createScanCallbacks();
        setupLeScanner();

        searchCancelled = false;

        scanning = true;

        // accessCategory, not unlockType, picks the dialog text; an unknown category falls back to
        // the gate text.
        if (connectRetryCount == 0) {
            if (accessCategory.equalsIgnoreCase("GATE")) {
                showSearchDialog("SEARCHING_GATE", gateName);
            } else if (accessCategory.equalsIgnoreCase("TURNSTILE")) {
                showSearchDialog("SEARCHING_TURNSTILE", gateName);
            } else if (accessCategory.equalsIgnoreCase("DOOR")) {
                showSearchDialog("SEARCHING_DOOR", gateName);
            } else {
                showSearchDialog("SEARCHING_GATE", gateName);
            }
        }

        startHangTimer();
        setScanning(true);
    }

    /**
     * Cannot be closed with back or an outside tap; its button only dismisses it.
     */
    private void showBluetoothOffDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.custom_smartlock_dialog_layout, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(v);
        adb.setCancelable(false);

        final LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.dialog_background);
        final ImageView iconImage = (ImageView) v.findViewById(R.id.action_image);
        final Button button = (Button) v.findViewById(R.id.action_button);
        final TextView message = (TextView) v.findViewById(R.id.action_text);
        button.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.dialog_modern);
            button.setBackgroundResource(R.drawable.dialog_modern_button);
        }

        try {
            iconImage.setImageResource(R.drawable.bluetooth_error);
            message.setText(getResources().getString(R.string.smart_lock_ar_turn_on_bl));
            button.setText(getResources().getString(R.string.go_to_settings_smartlock));
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        currentDialog = adb.create();
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDialog.dismiss();
            }
        });
    }

    /**
     * Sets up WebviewFragment with url and title arguments for fragment_holder_layout and adds the
     * transaction to the back stack under logTag, so back returns to this list.
     */
    public void openWebPage(String url, String header) {
        Fragment fragment = new WebviewFragment();
        FragmentManager fragmentManager = getActivity().d();

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", header);
        fragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.a();
        fragmentTransaction.b(R.id.fragment_holder_layout, fragment);
        fragmentTransaction.addToBackStack(logTag); // previous view can be return after click back button
        fragmentTransaction.b();
    }

    /**
     * Runs once the write characteristic is found. It marks the unlock, stops the watchdog, shows
     * the unlocked badge, writes the encrypted command and logs the entry unless in offline mode.
     * A 3-second timer then checks whether the write-status broadcast has arrived.
     */
    private void onGateUnlocked() {
        unlocking = true;
        cancelHangTimer();

        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        statusImage.setImageResource(R.drawable.smart_lock_badge_unlocked);

        // The command is the string 1, encrypted by encryptUtils for the address set in
        // connectBleGate.
        liftService.writeCharacteristic(writeCharacteristic, encryptUtils.encrypt("1"));

        // Offline residents and admins skip the server log; every other role always logs the
        // entry.
        if (CommonUtilities.userRole.equals("RESIDENT")) {
            if (!ResidenceHomeActivityBM.isOfflineMode){
                addResidentEntry();
            }
        } else if (CommonUtilities.userRole.equals("ADMIN")) {
            if (!CommitteeHomeActivityBM.isOfflineMode){
                addResidentEntry();
            }
        } else {
            addResidentEntry();
        }

        // check after 3 seconds whether the write was confirmed
        new CountDownTimer(3000L, 1000L) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Confirmed: the receiver and binding are released, the locked icon comes back
                // (the turnstile icon in QRCODE mode), and counters and the flag are reset for the
                // next unlock.
                if (writeSucceeded) {
                    if (gattRegistered) {
                        Log.d(logTag, "unregister gatt from gate unlocked timer is written");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(logTag, "unbind service from gate unlocked timer is written");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    if (unlockMode.equalsIgnoreCase("QRCODE")) {
                        statusImage.setImageResource(R.drawable.smart_lock_turnstile_locked);
                    } else {
                        statusImage.setImageResource(R.drawable.smart_lock_badge_locked);
                    }
                    unlocking = false;
                    resetScanState();
                    writeSucceeded = false;

                } else {
                    // Without a confirmation, a cleanup runs 200 ms later: it shows a failure
                    // toast, restores the locked badge and releases the receiver and service. Once
                    // six reconnect rounds have been used, the badge, receiver and service are
                    // released at once, the counters are reset and the dialog is closed.
                    if (connectRetryCount < 6) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (currentDialog != null && currentDialog.isShowing()) {
                                    currentDialog.dismiss();
                                }

                                Toast.makeText(getActivity(), "Something went wrong, please try again 30 seconds", Toast.LENGTH_SHORT).show();

                                statusImage.setImageResource(R.drawable.smart_lock_badge_locked);

                                if (gattRegistered) {
                                    Log.d(logTag, "unregister gatt from gate unlocked timer not written");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattRegistered = false;
                                }
                                if (serviceBound) {
                                    Log.d(logTag, "unbind service from gate unlocked timer not written");
                                    getActivity().unbindService(serviceConnection);
                                    serviceBound = false;
                                }

                                resetScanState();
                                unlocking = false;
                                writeSucceeded = false;
                            }
                        }, 200L);
                    } else {
                        Log.d(logTag, "not written, retry 6 times");
                        statusImage.setImageResource(R.drawable.smart_lock_badge_locked);
                        if (gattRegistered) {
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }
                        if (serviceBound) {
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        resetScanState();
                        unlocking = false;

                        if (currentDialog != null && currentDialog.isShowing()) {
                            currentDialog.dismiss();
                            Toast.makeText(getActivity(), getResources().getString(R.string.door_access_connect_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Records the unlock on the server. entryType is overwritten in place, ENTRY becoming CHECKIN
     * and anything else CHECKOUT. Without a network or reachable internet an alert is shown and
     * nothing is sent.
     */
    private void addResidentEntry() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isInternetAccessible()) {
                if (entryType.equals("ENTRY")) {
                    entryType = "CHECKIN";
                } else {
                    entryType = "CHECKOUT";
                }
                // The arguments map to the task's parameters by position: BUTTON lands in the
                // task's entryType and the CHECKIN or CHECKOUT value in its type, so the request
                // carries sEntryType=BUTTON and sType=CHECKIN or CHECKOUT.
                new addResidentEntryTask(addResidentEntryAction, token, userType, userId, unitId, "BUTTON", entryType, hardwareId).execute();
                CommonUtilities.needRefresh = false;
            } else {
                CommonUtilities.hideProgressDialog();

                String errorMsg = getResources().getString(R.string.error_message_3);
                CommonUtilities.showAlertDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();

            String errorMsg = getResources().getString(R.string.error_message_7);
            CommonUtilities.showAlertDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Posts one entry record; the result is only logged.
     */
    private class addResidentEntryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String userType;
        private final String residentId;
        private final String propertyId;
        private final String entryType;
        private final String type;
        private final String hardwareId;

        addResidentEntryTask(String action, String token, String userType, String residentId, String propertyId, String entryType, String type, String hardwareId) {

            this.action = action;
            this.token = token;
            this.userType = userType;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.entryType = entryType;
            this.type = type;
            this.hardwareId = hardwareId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sUserType", userType);
            requestParams.put("iResidentId", residentId);
            // iPropertyId is sent only when unitId is set, which onCreate does for residents
            // alone.
            if (!TextUtils.isEmpty(propertyId)){
                requestParams.put("iPropertyId", propertyId);
            }
            requestParams.put("sEntryType", entryType);
            requestParams.put("sType", type);
            requestParams.put("iHardwareId", hardwareId);


            responseData = webService.makeRequest(requestParams);
            // The response must contain a success key; its string form is parsed, so anything but
            // true, in any letter case, counts as failure.
            success = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!success) {
                Log.e(logTag, "Couldn't get any data from the url");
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

            if (isAdded()) {
                Log.d(logTag, "status: " + String.valueOf(success));
                if (success == true) {
                    Log.d(logTag, "addResidentEntry Success");


                } else {
                    Log.d(logTag, "addResidentEntry Fail");

                }
            }
        }
    }

    /**
     * Visitor counterpart of fetchSmartAccess. Offline, it falls back to the cached visitor list
     * through parseSingleAccess.
     */
    private void fetchVisitorDoorAccess() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isInternetAccessible()) {
                new GetDoorAccessForMyVisitTask(visitorSmartLockAction, token, visitorId).execute();
                CommonUtilities.needRefresh = false;
            } else {
                CommonUtilities.hideProgressDialog();

                String errorMsg = getResources().getString(R.string.error_message_3);
                CommonUtilities.showAlertDialog(getActivity(), errorMsg, false);
            }
        } else {
            // offline: show the cached visitor access list
            parseSingleAccess(savedLock);
            CommonUtilities.hideProgressDialog();
        }
    }

    /**
     * Fetches the user's access list while the progress dialog is shown. On success the background
     * step parses the data, stores it, builds smartAccess from the first element and asks the
     * widget to reload; onPostExecute then shows the list for accessCategory.
     */
    private class GetSmartAccessTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String type;

        GetSmartAccessTask(String action, String token, String type) {

            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);


            responseData = webService.makeRequest(requestParams);
            success = Boolean.parseBoolean(responseData.get("success").toString());
            error = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (success == true) { // parse the json
                try {
                    // fetchSmartAccess passes this same field, so the check holds for the task it
                    // starts.
                    if (action == getSmartAccessAction) {
                        dataArray = new JSONArray(responseData.get("data").toString());

                        // cache the list for offline use
                        accountSettings.saveSmartAccess(responseData.get("data").toString(), CommonUtilities.getCurrentDateTime());

                        JSONObject o = dataArray.getJSONObject(0);
                        smartAccess = new SmartAccess(getActivity(), o);

                        // The widget's nearby-doors list is notified after the new data has been
                        // stored.
                        refreshAppWidget();
                    }
                } catch (JSONException jE) {
                    jE.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                errorMessage = responseData.get("error").toString();
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_msg));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            Log.d(logTag, "status: " + String.valueOf(success));
            showAccessItems(success, accessCategory);
        }
    }

    /**
     * Notifies every placed DoorAccessWidget instance that its list_Nearby_Doors data changed;
     * with no widget placed the id array is empty and nothing reloads. Skipped when the fragment
     * has no context.
     */
    private void refreshAppWidget() {
        if (getContext() != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), DoorAccessWidget.class));
            appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.list_Nearby_Doors);
        }
    }

    /**
     * Visitor counterpart of GetSmartAccessTask: nothing is cached, and onPostExecute shows only
     * the door list through populateDoorList.
     */
    private class GetDoorAccessForMyVisitTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String visitorId;

        GetDoorAccessForMyVisitTask(String action, String token, String visitorId) {

            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);

            responseData = webService.makeRequest(requestParams);
            success = Boolean.parseBoolean(responseData.get("success").toString());
            error = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (success == true) { // parse the json
                try {
                    if (action == visitorSmartLockAction) {
                        dataArray = new JSONArray(responseData.get("data").toString());

                        JSONObject o = dataArray.getJSONObject(0);

                        smartAccess = new SmartAccess(getActivity(), o);
                    }
                } catch (JSONException jE) {
                    jE.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                errorMessage = responseData.get("error").toString();
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_msg));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            Log.d(logTag, "status: " + String.valueOf(success));

            if (isAdded()) {
                if (success == true) {
                    populateDoorList(false);
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Online swipe refresh: clears the current data and fetches again for the current mode. The
     * spinner is hidden as soon as the task starts, and the task's progress dialog covers the
     * wait.
     */
    private void refreshDoorList() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isInternetAccessible()) {
                refreshLayout.setRefreshing(true);
                if (smartAccess != null) smartAccess.clear();
                if (isVisitor) {
                    fetchVisitorDoorAccess();
                } else {
                    fetchSmartAccess();
                }
                CommonUtilities.needRefresh = false;
                refreshLayout.setRefreshing(false);
            } else {
                CommonUtilities.hideProgressDialog();

                String errorMsg = getResources().getString(R.string.error_message_3);
                CommonUtilities.showAlertDialog(getActivity(), errorMsg, false);

                refreshLayout.setRefreshing(false);
            }
        } else {

            CommonUtilities.hideProgressDialog();

            String errorMsg = getResources().getString(R.string.error_message_7);
            CommonUtilities.showAlertDialog(getActivity(), errorMsg, false);

            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs the unlock for the target stored at tap time. BLEDoor doors, gates and turnstiles go
     * through connectBleGate, other doors through initBleManager; if any stored field is null
     * nothing happens.
     */
    private void performUnlock() {
        switch (unlockType) {
            case "DOOR":
                if (doorType.equalsIgnoreCase("BLEDoor")) {
                    Log.d(logTag, "bledoor unlock type: " + unlockType + "\ngate name: " + bleGateName + "\ngate address: " + bleGateAddress);

                    if (bleGateAddress != null && bleGateName != null && bleDoorImage != null) {
                        connectBleGate(bleGateAddress, bleGateName, bleDoorImage);
                    }
                } else {
                    Log.d(logTag, "unlock type: " + unlockType + "\nserial no: " + doorSerial + "\ndoor name: " + doorName + "\npairing code: " + pairingCode);

                    if (doorSerial != null && doorName != null && pairingCode != null && doorPassword != null && doorStatusImage != null) {
                        initBleManager(doorSerial, doorName, pairingCode, doorPassword, doorStatusImage);
                    }
                }
                break;
            case "GATE":

                Log.d(logTag, "unlock type: " + unlockType + "\ngate name: " + bleGateName + "\ngate address: " + bleGateAddress);

                if (bleGateAddress != null && bleGateName != null && bleDoorImage != null) {
                    connectBleGate(bleGateAddress, bleGateName, bleDoorImage);
                }

                break;
            case "TURNSTILE":

                Log.d(logTag, "unlock type: " + unlockType + "\nturnstile name: " + turnstileName + "\nturnstile address: " + turnstileAddress);

                if (turnstileAddress != null && turnstileName != null && turnstileStatusImage != null) {
                    connectBleGate(turnstileAddress, turnstileName, turnstileStatusImage);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Looks the device up in the nearby list by serial number, then by door name. If it is already
     * connected, the door opens directly; if another device is connected, that one is dropped and
     * this one connected. A device not in the list is scanned for, and the match comes back here.
     */
    private void connectDoorDevice(String serialNum, String doorName, final String pairingCode, String doorPassword, final ImageView imageView) {

        boolean found = false;

        // look up the device by serial number first, then by door name
        for (ZKBluetoothDevice bluetoothDevice : nearbyDeviceAdapter.getDevices()) {
            if (bluetoothDevice.getName().equals(serialNum)) {
                selectedDevice = bluetoothDevice;
                found = true;

                break;
            }
        }

        if (!found) {
            for (ZKBluetoothDevice bluetoothDevice : nearbyDeviceAdapter.getDevices()) {
                if (bluetoothDevice.getName().equals(doorName)) {
                    selectedDevice = bluetoothDevice;
                    found = true;

                    break;
                }
            }
        }

        if (found) {
            foundDeviceAddress = selectedDevice.getAddress();
            selectedDevice.getName();
            selectedDevice.getDeviceType();

            if (bleManager.isConnected()) {
                if (foundDeviceAddress.equals(bleManager.getConnectedDevice().getAddress())) {
                    openBioDoor(imageView);
                } else {
                    bleManager.disconnect(true);
                    openBleDoor(pairingCode, doorPassword, imageView);
                }
            } else {
                openBleDoor(pairingCode, doorPassword, imageView);
            }
        } else {
            scanForDoor(serialNum, doorName, pairingCode, doorPassword, imageView);
        }
    }

    /**
     * Public and static, so the shared dialog can be closed without a fragment instance; the hang
     * timer uses it as well.
     */
    public static void dismissCurrentDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    /**
     * Builds the non-cancelable status dialog for one action keyword; the icon, text and button
     * label depend on the keyword, and unknown keywords keep the layout defaults. dialogText is
     * kept so reconnect rounds can rewrite the message, and the button always dismisses the dialog
     * before undoing the work that matches the keyword.
     */
    private void showSearchDialog(final String action, String doorName) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.custom_smartlock_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);

        final LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.dialog_background);
        final ImageView iconImage = (ImageView) v.findViewById(R.id.action_image);
        final Button button = (Button) v.findViewById(R.id.action_button);
        dialogText = (TextView) v.findViewById(R.id.action_text);
        button.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.dialog_modern);
            button.setBackgroundResource(R.drawable.dialog_modern_button);
        }

        try {
            if (action.equalsIgnoreCase("SEARCHING")) {
                iconImage.setImageResource(R.drawable.smart_lock_badge_searching);
                dialogText.setText(getResources().getString(R.string.door_access_searching));
                button.setText(getResources().getString(R.string.cancel));
            } else if (action.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                iconImage.setImageResource(R.drawable.biometric_error);
                dialogText.setText(getResources().getString(R.string.door_access_device_not_found).replace("[door_name]", doorName));
                button.setText(getResources().getString(R.string.ok).toUpperCase());
            } else if (action.equalsIgnoreCase("DENIED")) {
                iconImage.setImageResource(R.drawable.biometric_error);
                dialogText.setText(getResources().getString(R.string.smartlock_access_denied));
                button.setText(getResources().getString(R.string.try_again));
            } else if (action.equalsIgnoreCase("DENIED_AFTER")) {
                iconImage.setImageResource(R.drawable.biometric_error);
                dialogText.setText(getResources().getString(R.string.smartlock_access_will_granted));
                button.setText(getResources().getString(R.string.try_again));
            } else if (action.equalsIgnoreCase("SEARCHING_GATE")) {
                iconImage.setImageResource(R.drawable.smart_lock_badge_searching);
                dialogText.setText(getResources().getString(R.string.door_access_searching_barrier));
                button.setText(getResources().getString(R.string.cancel));
            } else if (action.equalsIgnoreCase("GATE_NOT_FOUND")) {
                iconImage.setImageResource(R.drawable.biometric_error);
                dialogText.setText(getResources().getString(R.string.smartlock_smart_barrier_not_found).replace("[barrier_gate_name]", doorName));
                button.setText(getResources().getString(R.string.ok).toUpperCase());
            } else if (action.equalsIgnoreCase("SEARCHING_TURNSTILE")) {
                iconImage.setImageResource(R.drawable.smart_lock_badge_searching);
                dialogText.setText(getResources().getString(R.string.door_access_searching_turnstile));
                button.setText(getResources().getString(R.string.cancel));
            } else if (action.equalsIgnoreCase("SEARCHING_DOOR")) {
                iconImage.setImageResource(R.drawable.smart_lock_badge_searching);
                dialogText.setText(getResources().getString(R.string.door_access_searching));
                button.setText(getResources().getString(R.string.cancel));
            }

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        currentDialog = builder.create();
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDialog.dismiss();

                // Cancelling a door search stops the device scan and drops any connection;
                // bleManager is still null if no door has been tapped yet.
                if (action.equalsIgnoreCase("SEARCHING")) {
                    if (bleManager != null) {
                        Log.d(logTag, "stop scan");
                        searchCancelled = true;
                        bleManager.stopScan();
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                    }
                } else if (action.equalsIgnoreCase("SEARCHING_GATE") || action.equalsIgnoreCase("SEARCHING_DOOR") || action.equalsIgnoreCase("SEARCHING_TURNSTILE")) {
                    Log.d(logTag, "stop scan");
                    cancelHangTimer();

                    if (gattConnected && liftService != null) liftService.disconnect();

                    if (gattRegistered) {
                        Log.d(logTag, "unregister gatt from searching gate dialog");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(logTag, "unbind service from searching gate dialog");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    if (connectTimer != null) connectTimer.cancel();

                    searchCancelled = true;

                    setScanning(false);

                    resetScanState();
                } else if (action.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    cancelHangTimer();
                    resetScanState();
                }
            }
        });
    }

    /**
     * Static and holding only a weak reference, so queued messages such as the 5-second close do
     * not keep a destroyed fragment alive; once the fragment is collected, messages are dropped.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<DoorAccessListingFragment> fragmentRef;

        ControlFrgHandler(DoorAccessListingFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DoorAccessListingFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case 6688:
                        // door opened
                        fragment.updateDoorImage(fragment.pendingImage, "open");
                        break;
                    case -6688:
                        // opening the door failed
                        fragment.onOpenDoorFailed();
                        break;
                    case 16:
                        // device found while scanning
                        fragment.nearbyDeviceAdapter.addDevice((ZKBluetoothDevice) msg.obj);
                        break;
                    case 888:
                        // connection lost
                        try {
                            fragment.updateDoorImage(fragment.pendingImage, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 8787:
                        // door closed again after the open delay
                        fragment.updateDoorImage(fragment.pendingImage, "close");
                        // Disconnecting after the close lets the next tap connect again, since
                        // openBleDoor returns early while a device is still connected.
                        if (DoorAccessListingFragment.selectedDevice != null && fragment.bleManager.isConnected()) {
                            fragment.bleManager.disconnect(true);
                        }
                        break;
                }
            }
        }
    }

}

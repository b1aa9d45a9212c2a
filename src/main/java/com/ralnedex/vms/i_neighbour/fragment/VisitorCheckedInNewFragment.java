/*
 * Shows the visitors who are currently checked in, loaded from a web service twenty rows at a time
 * with search and pull-to-refresh, and lets security users check one out. When interlink hardware
 * is configured, a successful checkout runs checkOutInterlinkDevices: each CHECKOUT item stores
 * its target in the pending fields and then goes through requestLocationAndUnlock to unlockDoor.
 * unlockDoor takes one of two paths. The gate path scans for one address, then runs
 * bindGateService, gattReceiver and sendUnlockCommand. The door path runs initBleAndUnlock, then a
 * device search and connect, then unlockBioDevice. Both paths share alertDialog as the one visible
 * dialog, pendingVisitorName to restore the checkout dialog afterwards, and the retry counters,
 * timers and registration flags that the teardown paths clear.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.text.format.Formatter;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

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
import com.ralnedex.vms.i_neighbour.fragment.Admin.CommitteeHomeBottomMenuFragment;
import com.ralnedex.vms.i_neighbour.utils.AccountSettingManager;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DateUtils;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;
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
 * The fragment holds its two receivers for different spans. writeSuccessReceiver lives from
 * onCreate to onDestroy. gattReceiver and the lift-service binding last for one gate attempt only,
 * and are released by whichever of onStop, the timers, the scan timeout or a cancel button runs
 * first.
 */
public class VisitorCheckedInNewFragment extends Fragment {

    /**
     * Static, so every instance shares it and the static ControlFrgHandler can read it.
     * searchAndUnlock and findDeviceAndUnlock set it, and unlockDeviceByType and the connect tasks
     * read it, so it must be set before unlockDeviceByType runs.
     */
    public static ZKBluetoothDevice selectedDevice;
    public static final String TAG = VisitorCheckedInNewFragment.class.getSimpleName();
    /**
     * bindViews compares it against MoreUserMenuFragment.TAG to decide whether to hide the back
     * button. Being static, a value set once also applies to every later instance until it is
     * changed.
     */
    public static String callerName = "";

    private String condoId = "";
    /**
     * Either "LOCK" or "DOOR", set by checkOutInterlinkDevices before each unlock. unlockDoor
     * switches on it, and showCheckOutDialog picks the checkout button label from it.
     */
    private String unlockType;
    /**
     * The four LOCK details, together with the door name, are read by unlockDoor only when all of
     * them are non-null. A single null among them makes that unlock do nothing, and no message is
     * shown.
     */
    private String serialNoPending;
    private String doorNamePending;
    private String pairingCodePending;
    /**
     * Target address for the "DOOR" path. unlockDoor hands it to connectToGate only when it is
     * non-null.
     */
    private String gateAddressPending;
    private String passwordPending;
    /**
     * Set by the checkout task just before the interlink devices run. Every unlock outcome uses it
     * to put the checkout dialog back, and the success text uses it in place of the visitor name
     * placeholder.
     */
    private String pendingVisitorName;
    Fragment activeFragment = null;

    private String token = "";
    private String companyId = "";
    private String userType = "";
    /**
     * Sent to the server as iLastId. It starts at 0 and grows by 20 for each page loaded by
     * scrolling. Refresh, search and the dialog reload buttons reset it to 0, so an offset of 40
     * asks for the third page.
     */
    int visitorOffset = 0;
    /**
     * Running count of rows received since the last reset, added on the task's background thread.
     * onScroll compares it with the list size, and a failed request while it is still 0 shows the
     * empty view.
     */
    int visitorTotal = 0;

    // Pre-visitor
    private EditText searchEditText;
    private ListView listView;

    // Retry
    Boolean needsRetry = false;
    int retryCount = 0, retryIndex;

    private String message;

    // Utilities
    private AlertDialog alertDialog;
    private SessionManager sessionManager;
    /**
     * Both handles open the same preferences file. The row binding reads the date format through
     * appPrefs and the time format through settingsPrefs.
     */
    private SharedPreferences appPrefs, settingsPrefs;

    SwipeRefreshLayout swipeRefresh;
    private AVLoadingIndicatorView loadingIndicator;
    CoordinatorLayout coordinatorLayout;
    LinearLayout emptyLayout;
    TextView emptyTextView;
    ImageView emptyImageView;

    private TextView titleTextView, statusTextView;
    private ImageButton backButton, historyButton, filterButton;
    // asynctask
    private RequestParams requestParams = new RequestParams();
    private Boolean requestSucceeded;
    private String errorMessage;
    private HashMap<String, Object> responseMap;
    /**
     * Backing list of every loaded row. CustomVisitorAdapter keeps this same list object, so rows
     * appended in onPostExecute appear after notifyDataSetChanged without a new adapter.
     */
    private ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();
    private CustomVisitorAdapter visitorAdapter;
    // get visitor list parameters
    private String visitorListAction = "getNeighbourhoodVisitors";
    private String checkOutAction = "checkOutVisitor2";
    /**
     * Scratch fields that GetTodayPreVisitor overwrites for each JSON row on its background
     * thread. Each row's values are copied into a new map, so after a page only the last row's
     * values remain here.
     */
    private String visitorId, visitorName, gender, photoUrl, identityPhotoUrl, visitorState, identityType;
    private String identityNo, vehicleType, vehicleNo, visitTime, checkInTime, addOffline, isWrongVisitor;
    private String checkOutTime, checkedInDuration, visitorStatus, visitorPass, visitToken;
    private String dateFormat, timeFormat;
    private JSONArray visitorJsonArray;
    private boolean isSearching;
    Boolean isLoadingMore = false;
    /**
     * Filled in onCreateView and used only for the memory debug log.
     */
    private long maxMemory, usedMemory, availableMemory;
    /**
     * Index 0 is fine location and index 1 is coarse location. requestLocationAndUnlock needs
     * both, while onResume and the rationale retry check or ask for index 0 alone.
     */
    String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Records that each location permission has been asked for at least once.
     * requestLocationAndUnlock uses it to tell a first request, which goes to the system prompt,
     * from a later refusal with no rationale, which leads to app settings.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Set when the user is sent to app settings. On return, onResume rechecks the permission once
     * and either unlocks or restores the checkout dialog.
     */
    private boolean awaitingPermissionReturn = false;

    // dealing write
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Five-second connect timer created in onServiceConnected. Service discovery cancels it, and
     * its finish triggers a connect retry.
     */
    private CountDownTimer gateOpenTimer = null;
    /**
     * 24-second watchdog started by startHangTimer to cover scan, connect and discovery. The
     * following stop it early: sendUnlockCommand, the scan give-up, a connect retry, a failed
     * service start and the searching-gate cancel button.
     */
    private CountDownTimer hangTimer = null;
    /**
     * Read one second after the write. The success path and the 200 ms failure path of
     * sendUnlockCommand both set it back to false.
     */
    private boolean gateWritten = false;

    /**
     * scanPeriod is the wait before the scan-timeout check. It grows by 1000 ms per scan retry,
     * giving 5000, 6000 and 7000 ms. resetRetryState sets both periods back to 5000.
     */
    private long scanPeriod = 5000, connectPeriod = 4000;
    /**
     * scanRetryCount allows two rescans within one search. connectRetryCount counts full restarts
     * after a connect timeout, up to 6, and while it is 0 startGateSearch opens a new searching
     * dialog.
     */
    private int scanRetryCount = 0, connectRetryCount = 0;
    public WriteSuccessBroadcastReceiver writeSuccessReceiver = new WriteSuccessBroadcastReceiver();

    private AccountSettingManager accountSettings;
    /**
     * Interlink hardware entries, loaded once in onCreate. Each map gives checkOutInterlinkDevices
     * its action, type, macAddress, name, pairingCode, password and serialNo.
     */
    private ArrayList<HashMap<String, Object>> interlinkList = new ArrayList<>();
    /**
     * Set back to false at each of the three ends of sendUnlockCommand's one-second check.
     */
    private boolean unlockInProgress;

    private String deviceName;
    private String deviceAddress;
    private ZkBtDeviceType deviceType;
    private boolean deviceMatched;
    // bio ble
    private DoorAccessNearbyDeviceAdapter nearbyDeviceAdapter;
    /**
     * initBleAndUnlock creates a new one for each door unlock and attaches the connection-lost
     * listener before any connect.
     */
    private BluetoothManagerBLE bleManager;
    private List<ScanFilter> scanFilters;
    private BluetoothLeScanner bleScanner;
    /**
     * Set by the cancel button of a searching dialog and cleared when a search starts. The scan
     * callbacks and the connect timer check it, so a late result neither binds the service nor
     * starts a retry.
     */
    private boolean searchCancelled = false;

    //ble lift gate
    private BluetoothManager systemBluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private boolean isScanning;
    /**
     * Created again by each startGateSearch. It runs the scan timeout, the connect retries and the
     * delayed failure path of sendUnlockCommand, so all three need a gate search to have run
     * first.
     */
    private Handler handler;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * Set by gattReceiver on connect. The searching-gate cancel button disconnects the service
     * only when it is true.
     */
    private boolean gattConnected = false;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;
    /**
     * The two flags mirror whether gattReceiver is registered and the service is bound. Every
     * release path checks and clears them, so none unregisters or unbinds twice, and the checkout
     * button refuses to start while both are true.
     */
    private boolean gattReceiverRegistered = false;
    /**
     * True once the five-second connect timer has ticked, and false again when it finishes.
     * gattReceiver reads it to choose how to handle a disconnect.
     */
    private boolean gattTimerTicked = false;
    private BLELiftService bleLiftService;
    private boolean serviceBound = false;
    private BleEncryptUtils bleEncryptUtils;
    /**
     * Address of the current gate. The scan filter and scan callbacks compare against it, and
     * bleLiftService.connect uses it.
     */
    private String gateAddress;

    public VisitorCheckedInNewFragment() {
        ImageLoader.getInstance();
        isSearching = false;
    }

    /**
     * Holds the fragment weakly so queued messages, including the five-second delayed one, do not
     * keep a closed fragment in memory. Messages that arrive after it is gone are dropped.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<VisitorCheckedInNewFragment> fragmentRef;

        ControlFrgHandler(VisitorCheckedInNewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VisitorCheckedInNewFragment frg = fragmentRef.get();
            if (frg != null) {
                switch (msg.what) {
                    // Sent by onGateWriteResult when the door does not open.
                    case -6688:
                        frg.onOpenDoorFailed();
                        break;
                    // Sent five seconds after a successful door open. It drops the connection if a
                    // device is still selected and connected.
                    case 8787:
                        if (selectedDevice != null && frg.bleManager.isConnected()) {
                            frg.bleManager.disconnect(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private ControlFrgHandler controlHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPrefs = getActivity()
                .getApplicationContext()
                .getSharedPreferences("iNeighbourAppPref", 0);

        settingsPrefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0);
        new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager.checkLogin();
        // userType must be non-null: the switch below and those in the adapter and back button
        // throw NullPointerException on a null String.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        switch (userType) {
            case "SECGUARD":
                break;

            case "SECADMIN":
                break;

            case "SECGUARDHS":
                break;
        }

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        bleEncryptUtils = new BleEncryptUtils();
        // Read only once here, so hardware changes made while the fragment lives are not seen
        // until it is created again.
        interlinkList = accountSettings.getInterlinkHardware(getActivity());

        controlHandler = new ControlFrgHandler(this);

        // Registered here and unregistered in onDestroy, so write results are received for the
        // fragment's whole life. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        IntentFilter writeIntentFilter = new IntentFilter("com.ralnedex.vms.i_neighbour.WRITE_STATUS");
        ContextCompat.registerReceiver(getActivity(), writeSuccessReceiver, writeIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Setup layout
        View view = inflater.inflate(2131493329, container, false);

        ((AppCompatActivity) getActivity()).h().i();

        // Debug: Check sink memory
        Runtime info = Runtime.getRuntime();
        this.maxMemory = info.maxMemory();
        // Used heap is total minus free, and available is max minus used. With a max of 256 MB, a
        // total of 64 MB and 16 MB free, used is 48 MB and available is 208 MB.
        this.usedMemory = info.totalMemory() - info.freeMemory();
        this.availableMemory = this.maxMemory - this.usedMemory;
        String formattedMemorySize = Formatter.formatShortFileSize(getActivity(), this.availableMemory);

        Log.d(TAG, "sink maxMemory: " + this.maxMemory);
        Log.d(TAG, "sink usedMemory: " + this.usedMemory);
        Log.d(TAG, "sink availableMemory: " + this.availableMemory);
        Log.d(TAG, "sink formattedMemorySize: " + formattedMemorySize);

        // Set keyboard's input mode
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Define all view objects
        bindViews(view);

        // Setup all view objects
        setupClickListeners();

        // Load data
        loadVisitors(visitorListAction, token, "CHECKED_IN", "", visitorOffset, 20, "first");

        // Return view
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(writeSuccessReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Both permission request paths in this class use request code 0x78.
            case 0x78:
                // An empty result array, as happens when the request is interrupted, counts as
                // refused. Otherwise every entry must be granted for the unlock to go ahead.
                boolean isGranted = grantResults.length > 0;

                // Check if user allowed all the permissions
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        break;
                    }
                }

                // If permission granted
                if (isGranted) {
                    unlockDoor();
                } else {
                    // While the system still allows a rationale, the user can ask again for fine
                    // location only. Refusing puts the checkout dialog back so the checkout flow
                    // is not left hanging.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            "android.permission.ACCESS_FINE_LOCATION")) {
                        // Setup dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(2131755459));
                        title.setTextColor(getResources().getColor(2131099741));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(30 * 2, 25 * 2, 0, 0);

                        builder.setCustomTitle(title);
                        builder.setMessage("This lets you use your location inside of i-Neighbour");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 0x78);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if (pendingVisitorName != null)
                                    showCheckOutDialog(pendingVisitorName);
                                Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    } else {
                        // With no rationale allowed, the request cannot be shown again from here.
                        // The checkout dialog is restored together with a toast.
                        if (pendingVisitorName != null)
                            showCheckOutDialog(pendingVisitorName);
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs once per settings visit because the flag is cleared first. Only fine location is
        // checked here.
        if (awaitingPermissionReturn) {
            awaitingPermissionReturn = false;
            if (ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                unlockDoor();
            } else {
                if (pendingVisitorName != null) {
                    showCheckOutDialog(pendingVisitorName);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the gate receiver and the service binding when the fragment stops, so they do
        // not outlive the screen. Clearing the flags keeps later timer callbacks from releasing
        // them a second time.
        if (gattReceiverRegistered) {
            Log.d(TAG, "unregister gatt by on stop");
            getActivity().unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }
        if (serviceBound) {
            Log.d(TAG, "unbind service");
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Runs once the write characteristic is found. It stops the 24 s watchdog, writes the
     * encrypted "1" command and puts the checkout dialog back. One second later it checks
     * gateWritten, which only WriteSuccessBroadcastReceiver sets. Both outcomes end the attempt:
     * success releases the GATT receiver and service at once, failure does the same after 200 ms
     * with a toast, or at once after 6 connect retries.
     */
    private void sendUnlockCommand() {
        cancelHangTimer();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // connectToGate gave the encryption helper the gate address before this write. The write
        // result comes back as a WRITE_STATUS broadcast, which is why the timed check below is
        // needed.
        bleLiftService.writeCharacteristic(writeCharacteristic, bleEncryptUtils.encrypt("1"));
        showCheckOutDialog(pendingVisitorName);
        // Duration and interval are both 1000 ms, so onFinish runs once after one second and the
        // ticks do nothing.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (gateWritten) {
                    if (gattReceiverRegistered) {
                        Log.d(TAG, "unregister gatt from gate unlocked timer is written");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(TAG, "unbind service from gate unlocked timer is written");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    unlockInProgress = false;
                    resetRetryState();
                    // gateWritten is cleared so the next unlock starts from "not written"; the
                    // receiver sets it on a successful WRITE_STATUS broadcast.
                    gateWritten = false;
                } else {
                    if (connectRetryCount < 6) {
                        // The 200 ms delay runs on the handler created by the latest
                        // startGateSearch.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                                Toast.makeText(getActivity(), "Something went wrong, please try again 30 seconds", Toast.LENGTH_SHORT).show();
                                if (gattReceiverRegistered) {
                                    Log.d(TAG, "unregister gatt from gate unlocked timer not written");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattReceiverRegistered = false;
                                }
                                if (serviceBound) {
                                    Log.d(TAG, "unbind service from gate unlocked timer not written");
                                    getActivity().unbindService(serviceConnection);
                                    serviceBound = false;
                                }
                                resetRetryState();
                                unlockInProgress = false;
                                gateWritten = false;
                            }
                        }, 200);
                    } else {
                        Log.d(TAG, "not written, retry 6 times");
                        if (gattReceiverRegistered) {
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        resetRetryState();
                        unlockInProgress = false;
                        // The toast shows only if a dialog was still open at that moment.
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                            Toast.makeText(getActivity(), getResources().getString(2131756031), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Opens the door through BioBtBusiness using the connected device and reports the outcome to
     * onGateWriteResult. With Bluetooth off, the Bluetooth-off dialog is shown instead.
     */
    private void unlockBioDevice() {
        if (bleManager.isBluetoothEnabled())
            BioBtBusiness.openDoor(getActivity(), 5, bleManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean success) {
                    onGateWriteResult(success);
                }
            });
        else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Also serves as the failure dialog for onOpenDoorFailed and for a failed service start. It
     * replaces alertDialog and repoints statusTextView, so any later retry count is written into
     * this dialog.
     */
    private void showBluetoothOffDialog() {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogContent = dialogInflater.inflate(2131492965, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogContent);
        dialogBuilder.setCancelable(false);

        LinearLayout dialogContainer = (LinearLayout) dialogContent.findViewById(2131297740);
        ImageView statusIcon = (ImageView) dialogContent.findViewById(2131297308);
        Button actionButton = (Button) dialogContent.findViewById(2131296561);
        TextView dialogTitle = (TextView) dialogContent.findViewById(2131300264);
        statusTextView = (TextView) dialogContent.findViewById(2131299923);
        actionButton.setAllCaps(false);

        // The custom backgrounds are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            dialogContainer.setBackgroundResource(2131231051);
            actionButton.setBackgroundResource(2131231053);
        }

        // A failed resource lookup is logged, and the dialog still shows with whatever text was
        // already set.
        try {
            statusIcon.setImageResource(2131231786);
            dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
            dialogTitle.setText(getResources().getString(2131756032));
            statusTextView.setText(getResources().getString(2131756918));
            actionButton.setText(getResources().getString(2131758336));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // Its one button restores the checkout dialog so the user can start another attempt.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                showCheckOutDialog(pendingVisitorName);
            }
        });
    }

    /**
     * Does nothing before the first watchdog exists. The field keeps the cancelled timer, so a
     * second call just cancels it again.
     */
    private void cancelHangTimer() {
        Log.d(TAG, "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * Runs every item in order. Each CHECKOUT item overwrites unlockType and the pending fields
     * before its own permission check. With the items [BLE2 CHECKOUT, door CHECKIN], the first
     * starts a gate unlock; the second is last and not CHECKOUT, so it shows the success message
     * only if no dialog is showing.
     */
    private void checkOutInterlinkDevices() {

        for (int i = 0; i < interlinkList.size(); i++) {
            HashMap<String, Object> interlinkItem = interlinkList.get(i);
            String interlinkAction = (String) interlinkItem.get("action");
            String interlinkType = (String) interlinkItem.get("type");
            String interlinkHardware = (String) interlinkItem.get("macAddress");
            Log.d(TAG, "getInterlinkHardware: " + interlinkHardware);
            String interlinkModel = (String) interlinkItem.get("model");
            String interlinkName = (String) interlinkItem.get("name");
            String interlinkPairingCode = (String) interlinkItem.get("pairingCode");
            String interlinkPassword = (String) interlinkItem.get("password");
            String interlinkSerialNo = (String) interlinkItem.get("serialNo");

            // "BLE2" items take the gate path, and any other type takes the door lock path.
            if (interlinkType.equals("BLE2")) {
                // Gate
                if (interlinkAction.equals("CHECKOUT")) {
                    unlockType = "DOOR";
                    gateAddressPending = interlinkHardware;
                    requestLocationAndUnlock();
                } else {
                    // Only the last item may show the message, and only when no other dialog is
                    // up, so a checkout shows at most one message from here.
                    if (!alertDialog.isShowing() && i == interlinkList.size() - 1) {
                        message = getResources().getString(2131758540);
                        message = message.replace("[visitor_name]", pendingVisitorName);
                        showMessageDialog(message);
                    }
                }
            } else {
                // Door
                if (interlinkAction.equals("CHECKOUT")) {
                    unlockType = "LOCK";
                    serialNoPending = interlinkSerialNo;
                    doorNamePending = interlinkName;
                    pairingCodePending = interlinkPairingCode;
                    passwordPending = interlinkPassword;
                    requestLocationAndUnlock();
                } else {
                    if (!alertDialog.isShowing() && i == interlinkList.size() - 1) {
                        message = getResources().getString(2131758540);
                        message = message.replace("[visitor_name]", pendingVisitorName);
                        showMessageDialog(message);
                    }
                }
            }
        }
    }

    /**
     * The callbacks and the scanner are built before scanning because setScanning uses both. Only
     * the first attempt, with connectRetryCount at 0, opens the searching dialog; retries keep
     * that dialog and update its text. Each call starts a new watchdog, so a retry cancels the old
     * one first.
     */
    private void startGateSearch() {
        handler = new Handler();

        initScanCallback();
        initLeScanner();

        searchCancelled = false;
        isScanning = true;

        if (connectRetryCount == 0) {
            showStatusDialog("SEARCHING_GATE", gateAddress);
        }

        startHangTimer();
        setScanning(true);
    }

    /** IX8 device */
    private void connectIx8Device() {
        // The connect result goes to onConnectResult, which opens the door on success.
        new IX8ConnectAsyncTask(getActivity(), selectedDevice) {

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectResult(result);
            }
        }.execute();
    }

    /**
     * The four GATT actions that gattReceiver handles. Each bindGateService registers the receiver
     * again with a new filter from here.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    private void unlockDoor() {
        // unlockType must already be set, because a Java switch on a null String throws.
        switch (unlockType) {
            case "LOCK":
                Log.d(TAG, "unlock type: " + unlockType
                        + "\nserial no: " + serialNoPending
                        + "\ndoor name: " + doorNamePending);

                // Check if device detail available
                if (serialNoPending != null && doorNamePending != null &&
                        pairingCodePending != null && passwordPending != null) {
                    initBleAndUnlock(serialNoPending, doorNamePending, pairingCodePending, passwordPending);
                }
                break;
            case "DOOR":
                Log.d(TAG, "unlock type: " + unlockType + "\ngate address: " + gateAddressPending);

                // Check if gate address available
                if (gateAddressPending != null) {
                    connectToGate(gateAddressPending);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two checks come before the request, first isNetworkAvailable and then isOnline, each with
     * its own alert. The spinner is turned off as soon as the task starts because loadVisitors
     * returns at once, and the task shows its own progress dialog for mode "refresh".
     */
    private void refreshVisitors() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isOnline()) {
                swipeRefresh.setRefreshing(true);
                // Clearing the list and zeroing the offset makes the task's onPostExecute build a
                // new adapter and run any pending checkout retry.
                visitorList.clear();
                visitorOffset = 0;
                visitorTotal = 0;
                searchEditText.setText("");
                searchEditText.setHint(getResources().getString(2131757944));
                loadVisitors(visitorListAction, token, "CHECKED_IN", "", visitorOffset, 20, "refresh");
                CommonUtilities.requestPending = false;
                swipeRefresh.setRefreshing(false);
            } else {
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(2131755199);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
                swipeRefresh.setRefreshing(false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String message = getResources().getString(2131755205);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Returns the scan and connect counters and periods to their starting values. It is called
     * when a gate attempt ends or is cancelled, so the next attempt starts counting from zero.
     */
    private void resetRetryState() {
        connectRetryCount = 0;
        scanRetryCount = 0;
        scanPeriod = 5000;
        connectPeriod = 5000;
    }

    /**
     * On API 21 and above, the scanner is given a filter on gateAddress and low-latency mode.
     * Older devices use the legacy scan and filter in the callback. getBluetoothLeScanner may
     * return null, and setScanning checks for that.
     */
    private void initLeScanner() {
        if (Build.VERSION.SDK_INT >= 21) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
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
     * Both callbacks stop the scan on the first result carrying gateAddress, then bind the service
     * unless the search was cancelled.
     */
    private void initScanCallback() {
        if (Build.VERSION.SDK_INT < 21) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (device.getAddress().equals(gateAddress)) {
                        Log.d(TAG, "device " + gateAddress + " found");
                        setScanning(false);
                        if (!searchCancelled) {
                            bindGateService();
                        }
                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    Log.d(TAG, "Scan fail" + String.valueOf(errorCode));
                    isScanning = false;
                    if (searchCancelled) {
                        Log.d(TAG, "cancel searching");
                        return;
                    }
                    if (isAdded()) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        Log.d(TAG, "found not found: ");
                        showStatusDialog("GATE_NOT_FOUND", gateAddress);
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getDevice().getAddress().equals(gateAddress)) {
                        Log.d(TAG, "device " + gateAddress + " found");
                        setScanning(false);
                        if (!searchCancelled) {
                            bindGateService();
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }
            };
        }
    }

    /**
     * The 24 s limit is longer than the longest single search: scans of 5, 6 and 7 s give up after
     * 18 s and cancel this timer themselves. The watchdog therefore ends attempts that stall after
     * the scan, such as a discovery without the expected characteristic.
     */
    private void startHangTimer() {
        long connScanPeriod = 24000;
        Log.d(TAG, "hang period: " + connScanPeriod);
        hangTimer = new CountDownTimer(connScanPeriod, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Counters are reset before the isAdded check, so they clear even if the fragment
                // has left its activity.
                resetRetryState();
                if (!isAdded()) {
                    return;
                }
                if (gattReceiverRegistered) {
                    Log.d(TAG, "unregister gatt from bluetooth hang timer");
                    getActivity().unregisterReceiver(gattReceiver);
                    gattReceiverRegistered = false;
                }
                if (serviceBound) {
                    Log.d(TAG, "unbind service from bluetooth hang timer");
                    getActivity().unbindService(serviceConnection);
                    serviceBound = false;
                }
                Toast.makeText(getActivity(), getResources().getString(2131756031), Toast.LENGTH_SHORT).show();
            }
        }.start();
    }

    /**
     * Clears every per-connection field first. Both flags are set to false just above, so the two
     * checks always pass and each call registers the receiver and binds the service again.
     */
    private void bindGateService() {
        gateOpenTimer = null;
        gattConnected = false;
        gattTimerTicked = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        writeCharacteristic = null;
        gattCharacteristics = null;
        Log.d(TAG, "trying to connect");
        if (!gattReceiverRegistered) {
            Log.d(TAG, "register gatt");
            ContextCompat.registerReceiver(getActivity(), gattReceiver, createGattIntentFilter(),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            gattReceiverRegistered = true;
        }
        if (!serviceBound) {
            Log.d(TAG, "bind service");
            Intent serviceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE starts the service if needed, and onServiceConnected then connects
            // to the gate.
            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Turning scanning on posts the timeout check first and then starts the scan. Turning it off
     * stops the scan only if one is running and the adapter is still enabled.
     */
    private void setScanning(boolean enable) {
        if (enable) {
            Log.d(TAG, "scanning, scan period: " + scanPeriod);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A found device stops scanning first, so this check then does nothing.
                    // Otherwise up to two rescans run, each with a longer period, before the
                    // search gives up.
                    if (isScanning) {
                        if (scanRetryCount < 2) {
                            scanRetryCount++;
                            scanPeriod += 1000;
                            Log.d(TAG, "retry search count: " + scanRetryCount);
                            // The running scan is stopped before restarting, unless the search was
                            // cancelled.
                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            setScanning(true);
                        } else {
                            // On the third timeout, everything held by this attempt is released
                            // and the not-found dialog shown. The watchdog is cancelled so it does
                            // not add its own toast later.
                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            cancelHangTimer();
                            resetRetryState();
                            if (gattReceiverRegistered) {
                                Log.d(TAG, "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattReceiverRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d(TAG, "unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }
                            showStatusDialog("GATE_NOT_FOUND", gateAddress);
                        }
                    }
                }
            }, scanPeriod);

            isScanning = true;
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (bleScanner != null) {
                    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            if (isScanning) {
                Log.d(TAG, "stop scanning");
                isScanning = false;
                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < 21) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else {
                        if (bleScanner != null) {
                            bleScanner.stopScan(scanCallback);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries the cached devices first and scans only when the adapter holds none.
     */
    private void dispatchUnlock(String serialNo, final String name, String pairingCode, String password) {
        if (nearbyDeviceAdapter.getCount() != 0) {
            findDeviceAndUnlock(serialNo, name, pairingCode, password);
        } else {
            searchAndUnlock(serialNo, name, pairingCode, password);
        }
    }

    /** MA300 device */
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
     * Reached on the main thread through the handler's -6688 message.
     */
    public void onOpenDoorFailed() {
        Log.d(TAG, "open door failed");
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        showBluetoothOffDialog();
    }

    /**
     * Both location permissions are needed. If they are granted, the unlock runs now. Otherwise
     * the user gets a rationale dialog if the system allows one, a settings dialog if the
     * permissions were asked for before, or else the system prompt. On a fresh install the first
     * checkout gets the system prompt and marks both as asked; after a permanent refusal, the next
     * checkout gets the settings dialog.
     */
    public void requestLocationAndUnlock() {
        if (ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            unlockDoor();
            CommonUtilities.locationPermissionGranted = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), locationPermissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), locationPermissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(2131755461));
                title.setTextColor(getResources().getColor(2131099741));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(30 * 2, 25 * 2, 0, 0);
                builder.setCustomTitle(title);

                // The fixed text converts to non-empty text, so the HTML message is the one that
                // is set.
                builder.setMessage(Html.fromHtml("<b>Find nearby places</b><br/>i-Neighbour needs access to your location to search for " +
                        "nearbyplaces. You can always change this later from settings.").toString().isEmpty()
                        ? null
                        : Html.fromHtml("<b>Find nearby places</b><br/>i-Neighbour needs access to your location to search for nearbyplaces. You can always change this later from settings."));

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(locationPermissions, 0x78);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (pendingVisitorName != null) {
                            showCheckOutDialog(pendingVisitorName);
                        }
                        Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                if (permissionPrefs.getBoolean(locationPermissions[0], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(2131755461));
                    title.setTextColor(getResources().getColor(2131099741));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(30 * 2, 25 * 2, 0, 0);

                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Find nearby places</b><br/>i-Neighbour needs access to your location to search for" +
                            "nearby places. You can always change this later from settings." +
                            "<br/><br/>To enable this, click App Settings below and activate Location " +
                            "under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Lets onResume recheck the permission when the user comes back from
                            // settings.
                            awaitingPermissionReturn = true;
                            Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            appSettingsIntent.setData(uri);
                            startActivityForResult(appSettingsIntent, 0x79);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Location", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (pendingVisitorName != null) {
                                showCheckOutDialog(pendingVisitorName);
                            }
                            Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(locationPermissions, 0x78);
                }
            }
            // Written on every path that lacks the permission, so the next refusal without a
            // rationale is treated as already asked.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(locationPermissions[0], true);
            editor.putBoolean(locationPermissions[1], true);
            editor.commit();
        }
    }

    /**
     * Starts a new keyword search from offset 0. Mode "search" shows a progress dialog, and
     * isSearching switches the empty-state text to the search wording.
     */
    public void onSearchSubmitted() {
        isSearching = true;
        String keyword = searchEditText.getText().toString();
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isOnline()) {
                visitorList.clear();
                visitorOffset = 0;
                visitorTotal = 0;
                // Run asynctask
                new GetTodayPreVisitor(visitorListAction, token, "CHECKED_IN", keyword, visitorOffset, 20, "search").execute();
                CommonUtilities.requestPending = false;
            } else {
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(2131755199);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String message = getResources().getString(2131755205);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }
    }

    public void setupClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom entry of the back stack decides where back leads, but only for OWNER,
                // COMMITTEE and STAFF, and the stack must hold at least one entry. Other user
                // types keep whatever activeFragment already holds.
                FragmentManager.BackStackEntry f = getFragmentManager().getBackStackEntryAt(0);
                switch (userType) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        if (f.getName().equals(CommitteeHomeBottomMenuFragment.TAG))
                            activeFragment = new CommitteeHomeBottomMenuFragment();
                        else if (f.getName().equals(MoreUserMenuFragment.TAG) || f.getName().equals(VisitorProfileFragment.TAG))
                            activeFragment = new MoreUserMenuFragment();
                        break;
                    default:
                        break;
                }
                FragmentManager activeManager = getActivity().getSupportFragmentManager();
                // When no target fragment was chosen, nothing happens.
                if (activeFragment != null) {
                    getActivity().getSupportFragmentManager().e();
                    FragmentTransaction fragmentTransaction = activeManager.beginTransaction();
                    fragmentTransaction.b(2131297152, activeFragment);
                    fragmentTransaction.b();
                }

            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // The history screen goes on top with this fragment's TAG as FRAGMENT_FROM, and
                // the transaction is added to the back stack under TAG.
                activeFragment = new VisitorHistoryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", TAG);
                activeFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.a(2131297152, activeFragment);
                fragmentTransaction.a(TAG);
                fragmentTransaction.b();
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN runs one search per Enter press, and returning true
                // keeps the key from reaching the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    onSearchSubmitted();
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the list, so scrolling still works.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the first page and clears the search text.
                refreshVisitors();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state hides the keyboard.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Check if max visitor reach
                if (visitorTotal >= totalItemCount
                        && totalItemCount > visibleItemCount
                        && firstVisibleItem + visibleItemCount == totalItemCount
                        && totalItemCount != 0) {

                    boolean multiPage = (totalItemCount % 20 == 0);

                    // If items fill the current page
                    if (multiPage) {
                        // If it isn't current loading more...
                        if (!isLoadingMore) {

                            // Set loading more flag to true
                            isLoadingMore = true;

                            // Increase the visitor offset size
                            visitorOffset += 20;
                            // The current search text is sent along, so paging continues the same
                            // search.
                            loadVisitors(visitorListAction, token, "CHECKED_IN", searchEditText.getText().toString(),
                                    visitorOffset, 20, "scroll");
                        }
                    }
                }
            }
        });
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view only supplies the window token, and flag 0 hides the keyboard however it was
        // shown.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A null adapter means the device has no Bluetooth and gives a toast; disabled Bluetooth gives
     * the Bluetooth-off dialog. The address goes to the encryption helper before the search
     * because the later write depends on it.
     */
    private void connectToGate(String address) {
        systemBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = systemBluetoothManager.getAdapter();
        bluetoothAdapter = adapter;
        if (adapter == null) {
            Toast.makeText(getActivity(), getResources().getString(2131757269), Toast.LENGTH_SHORT).show();
        } else if (adapter.isEnabled()) {
            gateAddress = address;
            bleEncryptUtils.setAddress(address);
            startGateSearch();
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Runs one checkout request. position is kept so an invalid-token failure can resend the same
     * row after a refresh.
     */
    private class checkOutVisitor2task extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorToken;
        private final String visitorName;
        private int position;

        checkOutVisitor2task(String action, String token, String visitorId,
                             String visitorToken, String visitorName, int position) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.visitorName = visitorName;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Request web service data
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iVisitorId", visitorId);
            requestParams.put("sVisitorToken", visitorToken);

            // Send web service request
            responseMap = ws.makeRequest(requestParams);
            // Only the text "true", in any case, counts as success. A response without "success"
            // throws here.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(2131755196));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (requestSucceeded) {
                CommonUtilities.hideProgressDialog();
                retryCount = 0;
                // With no interlink hardware, the checkout ends with the success message.
                // Otherwise the name is kept for the dialogs of the unlock flow.
                if (interlinkList.size() == 0) {
                    message = getResources().getString(2131758540);
                    message = message.replace("[visitor_name]", visitorName);
                    showMessageDialog(message);
                } else {
                    pendingVisitorName = visitorName;
                    checkOutInterlinkDevices();
                }
            } else {
                try {
                    // A missing "error" key throws JSONException and gets the generic failure
                    // toast.
                    JSONObject jObject = new JSONObject(responseMap);
                    errorMessage = jObject.getString("error");
                    if (errorMessage.equals("Invalid visitor id/token.")) {
                        visitorList.clear();

                        // Invalid visitor token error
                        needsRetry = true;
                        retryCount++;
                        retryIndex = position;
                        if (retryCount == 1) {
                            refreshVisitors();
                        } else {
                            CommonUtilities.hideProgressDialog();
                            Toast.makeText(getActivity(), getResources().getString(2131758125), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        CommonUtilities.hideProgressDialog();
                        Toast.makeText(getActivity(), getResources().getString(2131758125), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CommonUtilities.hideProgressDialog();
                    Toast.makeText(getActivity(), getResources().getString(2131758125), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Scans for devices offering the door service UUID and unlocks the first one whose serial
     * equals serialNo. If the scan stops with nothing in the adapter, the door-not-found dialog
     * replaces the searching one, unless the user cancelled.
     */
    private void searchAndUnlock(String serialNo, final String name, String pairingCode, final String password) {
        if (bleManager.isBluetoothEnabled()) {
            searchCancelled = false;
            showStatusDialog("SEARCHING", name);
            // Emptied first so the count checked in onScanStop reflects this scan only.
            nearbyDeviceAdapter.clearDevices();
            bleManager.startScan(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
                @Override
                public void onDeviceFound(ZKBluetoothDevice device) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        device.setConnectionPriority(1);
                    }
                    // The matched device is added to the adapter before findDeviceAndUnlock runs,
                    // so that call finds it and does not start another scan.
                    if (device.getSerialNo().equals(serialNo)) {
                        deviceMatched = true;
                        selectedDevice = device;
                        deviceName = device.getName();
                        deviceAddress = selectedDevice.getSerialNo();
                        deviceType = selectedDevice.getType();
                        nearbyDeviceAdapter.addDevice(selectedDevice);
                        // Any existing connection is dropped first so the selected device can be
                        // connected.
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                            findDeviceAndUnlock(serialNo, name, pairingCode, password);
                        } else {
                            findDeviceAndUnlock(serialNo, name, pairingCode, password);
                        }
                        bleManager.stopScan();
                    }
                }

                @Override
                public void onScanStop() {
                    Log.d(TAG, "scan stop");
                    controlHandler.obtainMessage(-10).sendToTarget();
                    if (searchCancelled) {
                        Log.d(TAG, "cancel searching");
                        return;
                    }
                    if (isAdded() && nearbyDeviceAdapter.getCount() == 0) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        showStatusDialog("DOOR_NOT_FOUND", name);
                    }
                }
            });
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * Shows the checkout success text. Its button reloads the first page so the checked-out
     * visitor leaves the list.
     */
    public void showMessageDialog(String message) {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogContent = dialogInflater.inflate(2131492964, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogContent);
        dialogBuilder.setCancelable(false);

        LinearLayout dialogContainer = (LinearLayout) dialogContent.findViewById(2131297740);
        Button actionButton = (Button) dialogContent.findViewById(2131296561);
        TextView messageText = (TextView) dialogContent.findViewById(2131299923);
        ImageView dialogIcon = (ImageView) dialogContent.findViewById(2131297308);

        if (Build.VERSION.SDK_INT >= 21) {
            dialogContainer.setBackgroundResource(2131231051);
            actionButton.setBackgroundResource(2131231053);
        }

        try {
            dialogIcon.setImageResource(2131231117);
            messageText.setText(message);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                visitorList.clear();
                visitorOffset = 0;
                visitorTotal = 0;
                loadVisitors(visitorListAction, token, "CHECKED_IN", "", visitorOffset, 20, "refresh");
            }
        });
    }

    /**
     * Shown after each unlock outcome so the user can unlock again or reload the list. The
     * checkout button label depends on unlockType.
     */
    public void showCheckOutDialog(String visitorName) {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogContent = dialogInflater.inflate(2131492975, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogContent);
        dialogBuilder.setCancelable(false);
        LinearLayout dialogContainer = (LinearLayout) dialogContent.findViewById(2131297740);
        ImageView dialogIcon = (ImageView) dialogContent.findViewById(2131297308);
        Button refreshButton = (Button) dialogContent.findViewById(2131296552);
        Button checkoutButton = (Button) dialogContent.findViewById(2131296573);
        TextView messageText = (TextView) dialogContent.findViewById(2131299923);

        if (Build.VERSION.SDK_INT >= 21) {
            dialogContainer.setBackgroundResource(2131231051);
            checkoutButton.setBackgroundResource(2131231058);
            refreshButton.setBackgroundResource(2131231056);
        }

        try {
            dialogIcon.setImageResource(2131231117);
            if (unlockType.equals("DOOR")) {
                checkoutButton.setText(getActivity().getResources().getString(2131755345));
            } else {
                checkoutButton.setText(getActivity().getResources().getString(2131755346));
            }
            refreshButton.setText(getResources().getString(2131755949));
            messageText.setText(getResources().getString(2131758540).replace("[visitor_name]", visitorName));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        alertDialog.setCanceledOnTouchOutside(false);

        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a new attempt while a gate session still holds the receiver and the
                // service.
                if (gattReceiverRegistered && serviceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                    return;
                }
                alertDialog.dismiss();
                // Runs every interlink item again, not only the one that failed.
                checkOutInterlinkDevices();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                visitorList.clear();
                visitorOffset = 0;
                visitorTotal = 0;
                loadVisitors(visitorListAction, token, "CHECKED_IN", "", visitorOffset, 20, "refresh");
            }
        });
    }

    /**
     * Creates a new manager for each unlock. The listener is attached before any connect so that a
     * lost connection is reported.
     */
    private void initBleAndUnlock(String serialNo, String name, String pairingCode, String password) {
        bleManager = (BluetoothManagerBLE) ZKBluetoothFactory.generateBluetoothManager(getActivity(), 40);
        bleManager.setConnectionLostListener(connectionLostListener);
        nearbyDeviceAdapter = new DoorAccessNearbyDeviceAdapter(getActivity());

        if (bleManager.isBluetoothEnabled()) {
            dispatchUnlock(serialNo,  name, pairingCode, password);
        } else {
            showBluetoothOffDialog();
        }
    }

    /**
     * On success, the five-second delayed disconnect is queued and the checkout dialog replaces
     * the searching one. On failure, -6688 is posted, which runs onOpenDoorFailed.
     */
    private void onGateWriteResult(boolean state) {
        if (state) {
            controlHandler.obtainMessage(6688).sendToTarget();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(8787), 5000);
            alertDialog.dismiss();
            showCheckOutDialog(pendingVisitorName);
        } else {
            controlHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    /**
     * Every list load except the keyword search goes through here. The network check comes first,
     * then the online check, each with its own alert, and the task starts only when both pass.
     */
    public void loadVisitors(String action, String token, String filterType, String keyword,
                             int offset, int limit, String type) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isOnline()) {
                new GetTodayPreVisitor(action, token, filterType, keyword, offset, limit, type).execute();
                CommonUtilities.requestPending = false;
            } else {
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(2131755199);
                CommonUtilities.showAlertDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String message = getResources().getString(2131755205);
            CommonUtilities.showAlertDialog(getActivity(), message, false);
        }
    }

    private OperateCallBack operateCallback = new OperateCallBack() {
        @Override
        public void onResult(boolean state) {
            // Reports the BIO_SWITCH connect result through the same path as the other device
            // types.
            onConnectResult(state);
            if (state) {
                if (bleManager.getConnectedDevice() != null) {
                    switch (bleManager.getConnectedDevice().getType()) {
                        case BIO_SWITCH:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    private void connectBioDevice(String pairingCode, String password, ZKBluetoothDevice device) {
        new BIOConnectAsyncTask(getActivity(), device, pairingCode, password, false, false) {

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectResult(result);
            }

            @Override
            protected void onConnectFail(ZKBluetoothDevice device, int state, int bondState) {
                super.onConnectFail(device, state, bondState);
                // A state equal to bondState is treated as a pairing failure and only shows a
                // toast. Any other failure also restores the checkout dialog.
                if (state == bondState) {
                    // bond failed
                    Log.d(BIOConnectAsyncTask.TAG, "pairing fail");
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(2131757417), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(BIOConnectAsyncTask.TAG, "connect fail");
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(2131756032), Toast.LENGTH_SHORT).show();
                    showCheckOutDialog(pendingVisitorName);
                }
            }
        }.execute();

    }

    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {
        @Override
        public void onConnectionLost() {
            Log.d(TAG, " control fragment update !");
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };

    private void onConnectResult(boolean result) {
        // Clears the connecting flag set by unlockDeviceByType, whatever the result.
        bleManager.setConnecting(false);
        if (result) {
            unlockBioDevice();
        }
    }

    private void unlockDeviceByType(String pairingCode, String password) {
        // An existing connection ends this early. Callers disconnect first when the target device
        // differs.
        if (bleManager.getConnectedDevice() != null) {
            return;
        }
        // Marks a connect in progress until onConnectResult clears it.
        bleManager.setConnecting(true);
        // MA300 and IX8 devices use their own tasks, and BIO_SWITCH uses BtSwitchBusiness with the
        // password. Every other type goes through connectBioDevice with both the pairing code and
        // the password.
        switch (selectedDevice.getType()) {
            case MA300:
                connectMa300Device(password);
                break;
            case IX8:
                connectIx8Device();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(getActivity(), selectedDevice, password, operateCallback);
                break;
            default:
                connectBioDevice(pairingCode, password, selectedDevice);
                break;
        }
    }

    /**
     * Asks for confirmation before checking out. The confirm button starts checkOutVisitor2task,
     * checkoutButton only dismisses the dialog, and touching outside cancels it.
     */
    public void showCheckOutConfirm(final String visitToken, final String visitorId,
                                    final String visitorName, final int position) {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogView = dialogInflater.inflate(2131492975, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout dialogContainer = (LinearLayout) dialogView.findViewById(2131297740);
        Button checkoutButton = (Button) dialogView.findViewById(2131296552);
        Button confirmButton = (Button) dialogView.findViewById(2131296573);
        TextView messageText = (TextView) dialogView.findViewById(2131299923);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(2131297308);

        if (Build.VERSION.SDK_INT >= 21) {
            dialogContainer.setBackgroundResource(2131231051);
            confirmButton.setBackgroundResource(2131231058);
            checkoutButton.setBackgroundResource(2131231056);
        }

        try {
            confirmButton.setText(getResources().getString(2131755349));
            dialogIcon.setImageResource(2131232183);
            messageText.setText(getResources().getString(2131756223));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isOnline()) {
                        // Run asynctask
                        new checkOutVisitor2task(checkOutAction, token, visitorId,
                                visitToken, visitorName, position).execute();
                        CommonUtilities.requestPending = false;
                    } else {
                        CommonUtilities.hideProgressDialog();
                        String message = getResources().getString(2131755199);
                        CommonUtilities.showAlertDialog(getActivity(), message, false);
                    }
                } else {
                    CommonUtilities.hideProgressDialog();
                    String message = getResources().getString(2131755205);
                    CommonUtilities.showAlertDialog(getActivity(), message, false);
                }
                // The dialog closes whether or not the request started.
                alertDialog.dismiss();
            }
        });

        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Looks for a device by serial first, then compares the door name against each serial. If one
     * is found and a device with the same name is already connected, the door opens at once;
     * otherwise the old connection is dropped and the new device connected. If none is found, a
     * scan starts.
     */
    private void findDeviceAndUnlock(String serialNo, String name, String pairingCode, String password) {
        boolean deviceFound = false;
        for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
            if (device.getSerialNo().equals(serialNo)) {
                selectedDevice = device;
                deviceFound = true;
                break;
            }
        }

        if (!deviceFound) {
            for (ZKBluetoothDevice device : nearbyDeviceAdapter.getDevices()) {
                if (device.getSerialNo().equals(name)) {
                    selectedDevice = device;
                    deviceFound = true;
                    break;
                }
            }
        }

        if (deviceFound) {
            deviceName = selectedDevice.getName();
            selectedDevice.getSerialNo();
            selectedDevice.getType();
            if (bleManager.isConnected()) {
                if (deviceName.equals(bleManager.getConnectedDevice().getName())) {
                    unlockBioDevice();
                } else {
                    bleManager.disconnect(true);
                    unlockDeviceByType(pairingCode, password);
                }
            } else {
                unlockDeviceByType(pairingCode, password);
            }
        } else {
            searchAndUnlock(serialNo, name, pairingCode, password);
        }
    }

    /**
     * Builds the searching or not-found dialog for the given status; an unknown status keeps the
     * layout's default text. Every button press first stops whatever that status stands for, then
     * restores the checkout dialog.
     */
    private void showStatusDialog(String status, String deviceName) {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogContent = dialogInflater.inflate(2131492964, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogContent);
        dialogBuilder.setCancelable(false);

        LinearLayout dialogContainer = (LinearLayout) dialogContent.findViewById(2131297740);
        ImageView dialogIcon = (ImageView) dialogContent.findViewById(2131297308);
        Button actionButton = (Button) dialogContent.findViewById(2131296561);
        statusTextView = (TextView) dialogContent.findViewById(2131299923);
        actionButton.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= 21) {
            dialogContainer.setBackgroundResource(2131231051);
            actionButton.setBackgroundResource(2131231053);
        }

        try {
            if (status.equalsIgnoreCase("SEARCHING")) {
                dialogIcon.setImageResource(2131231899);
                statusTextView.setText(getResources().getString(2131757955));
                actionButton.setText(getResources().getString(2131755324));
            } else if (status.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                dialogIcon.setImageResource(2131232183);
                statusTextView.setText(getResources().getString(2131756234).replace("[door_name]", deviceName));
                actionButton.setText(getResources().getString(2131755340).toUpperCase());
            } else if (status.equalsIgnoreCase("DENIED")) {
                dialogIcon.setImageResource(2131232183);
                statusTextView.setText(getResources().getString(2131755293));
                actionButton.setText(getResources().getString(2131755322));
            }else if(status.equalsIgnoreCase("SEARCHING_GATE")){
                dialogIcon.setImageResource(2131231899);
                statusTextView.setText(getResources().getString(2131757953));
                actionButton.setText(getResources().getString(2131755324));
            } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")){
                dialogIcon.setImageResource(2131232183);
                statusTextView.setText(getResources().getString(2131755740).replace("[gate_name]", deviceName));
                actionButton.setText(getResources().getString(2131755340).toUpperCase());
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (status.equalsIgnoreCase("SEARCHING")) {
                    if (bleManager != null) {
                        Log.d(TAG, "stop scan");
                        // Set before stopScan so onScanStop returns without showing
                        // door-not-found.
                        searchCancelled = true;
                        bleManager.stopScan();
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                    }
                } else if(status.equalsIgnoreCase("SEARCHING_GATE")){
                    // close timer
                    Log.d(TAG, "stop scan");
                    // The gate cancel releases everything one attempt may hold: the watchdog, the
                    // connection, the receiver, the service and the connect timer. searchCancelled
                    // then stops a running timer's finish from starting a retry.
                    cancelHangTimer();
                    if (gattConnected) {
                        bleLiftService.disconnect();
                    }
                    if (gattReceiverRegistered) {
                        Log.d(TAG, "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(TAG, "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    if (gateOpenTimer != null) {
                        gateOpenTimer.cancel();
                    }
                    searchCancelled = true;
                    setScanning(false);
                    resetRetryState();
                } else if(status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // The watchdog may still be running when not-found came from onScanFailed,
                    // which does not cancel it.
                    cancelHangTimer();
                    resetRetryState();
                }
                showCheckOutDialog(pendingVisitorName);
            }
        });
    }

    /**
     * Binds the list screen's views and sets their fixed texts and icons.
     */
    public void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(2131299372);
        titleTextView = (TextView) view.findViewById(2131299385);
        historyButton = (ImageButton) view.findViewById(2131299379);
        listView = (ListView) view.findViewById(2131297936);
        searchEditText = (EditText) view.findViewById(2131296995);
        filterButton = (ImageButton) view.findViewById(2131297380);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(2131298858);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(2131298661);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(2131296844);
        emptyTextView = (TextView) view.findViewById(2131299979);
        emptyLayout = (LinearLayout) view.findViewById(2131298372);
        emptyImageView = (ImageView) view.findViewById(2131297659);

        emptyImageView.setImageResource(2131231976);
        swipeRefresh.setVisibility(View.VISIBLE);
        searchEditText.setHint(getResources().getString(2131757942));
        titleTextView.setText(getResources().getString(2131755898));
        historyButton.setVisibility(View.VISIBLE);
        historyButton.setBackgroundResource(2131231822);

        if (callerName.equalsIgnoreCase(MoreUserMenuFragment.TAG)) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /** Visitor list **/
    public class CustomVisitorAdapter extends SimpleAdapter implements Filterable {
        /**
         * The constructor keeps the same list object that is passed as data, which is visitorList,
         * so the adapter sees rows added later.
         */
        private ArrayList<HashMap<String, Object>> itemList = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;
        /**
         * One progress bar per position, added the first time that position is shown.
         */
        private ArrayList<ProgressBar> progressBars;

        private CustomVisitorAdapter(Context context,
                                     List<? extends Map<String, ?>> data,
                                     int resource,
                                     String[] from,
                                     int[] to) {
            super(context, data, resource, from, to);
            ImageLoader.getInstance();
            progressBars = new ArrayList<>();
            this.context = context;
            this.itemList = (ArrayList<HashMap<String, Object>>) data;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View innerView = convertView;
            try {
                if (convertView == null) {
                    // A new row gets a ViewHolder with the image options, and a recycled row
                    // reuses its holder through the view tag.
                    innerView = inflater.inflate(2131493376, null);

                    ViewHolder pd = new ViewHolder();
                    pd.photoView = (ImageView) innerView.findViewById(2131297440);
                    pd.nameText = (TextView) innerView.findViewById(2131299412);
                    pd.idText = (TextView) innerView.findViewById(2131299410);
                    pd.vehicleText = (TextView) innerView.findViewById(2131299406);
                    pd.checkInText = (TextView) innerView.findViewById(2131300346);
                    pd.statusIcon = (ImageView) innerView.findViewById(2131297700);
                    pd.defaultStatusIcon = pd.statusIcon.getDrawable();
                    pd.progressBar = (ProgressBar) innerView.findViewById(2131298825);
                    pd.optionsLayout = (LinearLayout) innerView.findViewById(2131297939);
                    pd.passText = (TextView) innerView.findViewById(2131299414);
                    pd.durationText = (TextView) innerView.findViewById(2131299573);
                    pd.checkOutButton = (ImageView) innerView.findViewById(2131297384);
                    pd.buttonsLayout = (LinearLayout) innerView.findViewById(2131298540);
                    innerView.findViewById(2131297713);
                    pd.imageLoader = ImageLoader.getInstance();
                    DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
                    displayOptionsBuilder.c(true);
                    displayOptionsBuilder.b(true);
                    displayOptionsBuilder.a(true);
                    pd.displayOptions = displayOptionsBuilder.build();

                    innerView.setTag(pd);

                    if (progressBars.size() < itemList.size()) {
                        pd.photoView.setTag(position);
                        progressBars.add(position, pd.progressBar);
                    }
                } else {
                    final ViewHolder pd = (ViewHolder) convertView.getTag();

                    if (progressBars.size() < itemList.size()) {
                        if (progressBars.size() == position)
                            progressBars.add(position, pd.progressBar);
                    }
                }

                final ViewHolder pd = (ViewHolder) innerView.getTag();
                pd.optionsLayout.setVisibility(View.VISIBLE);

                // Security users see the checkout button. OWNER, COMMITTEE and STAFF see the
                // buttons layout without it.
                switch (userType) {
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                        // Visible
                        pd.buttonsLayout.setVisibility(View.VISIBLE);
                        pd.checkOutButton.setVisibility(View.VISIBLE);
                        break;
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        // Visible
                        pd.buttonsLayout.setVisibility(View.VISIBLE);
                        pd.checkOutButton.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }

                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                final String photoUrl = (String) item.get("photo");
                final String visitorName = (String) item.get("name");
                String visitorId = (String) item.get("id");
                String vehicleNo = (String) item.get("vehicleNo");
                String visitTime = (String) item.get("checkIn");
                final String gender = (String) item.get("gender");
                String durationStayed = (String) item.get("checkedInDuration");
                String visitorPass = (String) item.get("visitorPass");
                final String visitToken = (String) item.get("visitToken");
                final String visitorID = (String) item.get("visitorID");
                final String identityPhotoUrl = (String) item.get("identityPhoto");
                final String addOffline = (String) item.get("addOffline");
                final String isWrongVisitor = (String) item.get("isWrongVisitor");
                Log.d(TAG, "photo: " + photoUrl);
                Log.d(TAG, "wrong visitor: " + isWrongVisitor);
                // An empty photo or the text "null" shows the gender placeholder. "F" gets its own
                // image, and every other value, "M" included, gets the other one.
                if (!TextUtils.isEmpty(photoUrl) && !photoUrl.equalsIgnoreCase("null")) {
                    pd.imageLoader.displayImage(photoUrl, pd.photoView, pd.displayOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            pd.photoView.setVisibility(View.GONE);
                            pd.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            pd.photoView.setVisibility(View.VISIBLE);
                            pd.progressBar.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("M")) {
                                pd.photoView.setImageResource(2131231105);
                            } else if (gender.equalsIgnoreCase("F")) {
                                pd.photoView.setImageResource(2131231103);
                            } else {
                                pd.photoView.setImageResource(2131231105);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            pd.photoView.setVisibility(View.VISIBLE);
                            pd.progressBar.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("M")) {
                                pd.photoView.setImageResource(2131231105);
                            } else if (gender.equalsIgnoreCase("F")) {
                                pd.photoView.setImageResource(2131231103);
                            } else {
                                pd.photoView.setImageResource(2131231105);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            pd.photoView.setVisibility(View.VISIBLE);
                            pd.progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    pd.photoView.setVisibility(View.VISIBLE);
                    pd.progressBar.setVisibility(View.GONE);
                    if (gender.equalsIgnoreCase("M")) {
                        pd.photoView.setImageResource(2131231105);
                    } else if (gender.equalsIgnoreCase("F")) {
                        pd.photoView.setImageResource(2131231103);
                    } else {
                        pd.photoView.setImageResource(2131231105);
                    }
                }

                // Set on every bind, so a recycled view opens the confirm dialog for the row it
                // now shows.
                pd.checkOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCheckOutConfirm(visitToken, visitorID, visitorName, position);
                    }
                });

                // The fragment field ends up holding the last bound row's value. The listener
                // below uses its own local copy instead.
                VisitorCheckedInNewFragment.this.identityPhotoUrl = identityPhotoUrl;

                // Only OWNER, COMMITTEE and STAFF can tap the photo. An identity photo opens the
                // viewer; without one, the status dialog answers according to addOffline.
                switch (userType) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        pd.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (!TextUtils.isEmpty(identityPhotoUrl) && !identityPhotoUrl.equals("null")) {
                                        Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                        intent.putExtra("url", identityPhotoUrl);
                                        intent.putExtra("from", "vstChckIn");
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(0, 0);
                                    } else {
                                        showGateStatusDialog(addOffline);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Error : " + e.getMessage());
                                }
                            }
                        });
                        break;
                }

                pd.nameText.setText(visitorName);

                if (TextUtils.isEmpty(visitorId)) {
                    pd.idText.setText("-");
                } else {
                    pd.idText.setText(visitorId);
                    Log.d(TAG, "getView1: " + visitorId);
                }

                // Other rows get the default icon back, because views are recycled.
                if (isWrongVisitor.equalsIgnoreCase("Y")) {
                    pd.statusIcon.setImageResource(2131231640);
                } else {
                    pd.statusIcon.setImageDrawable(pd.defaultStatusIcon);
                }

                if (TextUtils.isEmpty(vehicleNo)) {
                    pd.vehicleText.setText("-");
                } else {
                    pd.vehicleText.setText(vehicleNo);
                }

                if (TextUtils.isEmpty(visitTime)) {
                    pd.checkInText.setText("-");
                } else {
                    // The same check-in text is converted twice from the "dd MMM yyyy, hh:mm aa"
                    // pattern, once with the user's date format and once with the time format. The
                    // two results are joined with ", " and the time part is uppercased.
                    dateFormat = appPrefs.getString("dateFormat", "");
                    timeFormat = settingsPrefs.getString("timeFormat", "");

                    String timeISO = DateUtils.convertDate("dd MMM yyyy, hh:mm aa", dateFormat, visitTime);
                    String timeFormatted = DateUtils.convertDate("dd MMM yyyy, hh:mm aa", timeFormat, visitTime);
                    timeFormatted = timeISO + ", " + timeFormatted.toUpperCase();

                    pd.checkInText.setText(timeFormatted);
                }

                if (TextUtils.isEmpty(durationStayed)) {
                    pd.durationText.setText("-");
                } else {
                    pd.durationText.setText(durationStayed);
                    Log.d(TAG, "getView1: " + durationStayed);
                }

                if (TextUtils.isEmpty(visitorPass)) {
                    pd.passText.setText("-");
                } else {
                    pd.passText.setText(visitorPass);
                    Log.d(TAG, "getView2: " + visitorPass);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error :" + e.getMessage());
            }

            return innerView;
        }

        /**
         * Cached child views and image settings for one row.
         */
        private class ViewHolder {
            DisplayImageOptions displayOptions;
            ImageLoader imageLoader;
            ProgressBar progressBar;
            ImageView photoView, statusIcon;
            Drawable defaultStatusIcon;
            TextView nameText, idText, vehicleText, checkInText, passText, durationText;
            LinearLayout optionsLayout, buttonsLayout;
            ImageView checkOutButton;
        }
    }


    /**
     * A status of "Y" picks one message, and any other value or null picks the other.
     */
    public void showGateStatusDialog(String status) {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View dialogContent = dialogInflater.inflate(2131492964, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogContent);
        dialogBuilder.setCancelable(false);

        LinearLayout dialogContainer = (LinearLayout) dialogContent.findViewById(2131297740);
        Button actionButton = (Button) dialogContent.findViewById(2131296561);
        TextView messageText = (TextView) dialogContent.findViewById(2131299923);
        ImageView dialogIcon = (ImageView) dialogContent.findViewById(2131297308);

        if (Build.VERSION.SDK_INT >= 21) {
            dialogContainer.setBackgroundResource(2131231051);
            actionButton.setBackgroundResource(2131231053);
        }

        try {
            dialogIcon.setImageResource(2131232183);
            if (status != null) {
                if (status.equalsIgnoreCase("Y")) {
                    messageText.setText(getResources().getString(2131757210));
                } else {
                    messageText.setText(getResources().getString(2131757227));
                }
            } else {
                messageText.setText(getResources().getString(2131757227));
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Fetches one page. mode is "first", "refresh", "search" or "scroll" and only decides which
     * loading UI shows. Rows are built in pageRows on the worker thread and appended to
     * visitorList on the main thread, so the adapter's data never changes from the background.
     */
    private class GetTodayPreVisitor extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService();
        private final String action;
        private final String token;
        private final String type;
        private final int offset, limit;
        private final String keyword;
        private final String mode;
        private final ArrayList<HashMap<String, Object>> pageRows = new ArrayList<>();

        GetTodayPreVisitor(String action, String token, String type, String keyword,
                           int offset, int limit, String mode) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.offset = offset;
            this.limit = limit;
            this.mode = mode;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Request web service data
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            requestParams.put("sKeyword", keyword);
            // The offset is sent as iLastId.
            requestParams.put("iLastId", offset);
            requestParams.put("iLimit", limit);

            // Send web service request
            responseMap = ws.makeRequest(requestParams);
            // Only the text "true", in any case, marks success, and a response without "success"
            // throws here.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {
                try {
                    visitorJsonArray = new JSONArray(responseMap.get("data").toString());
                    // Counted before parsing, so a later parse failure still adds the whole page
                    // to the total.
                    visitorTotal += visitorJsonArray.length();
                    // getString throws on a missing key and ends the loop. Rows parsed before that
                    // stay in pageRows and are shown.
                    for (int i = 0; i < visitorJsonArray.length(); i++) {
                        JSONObject jObject = visitorJsonArray.getJSONObject(i);

                        visitorId = jObject.getString("id");
                        visitorName = jObject.getString("name");
                        gender = jObject.getString("gender");
                        photoUrl = jObject.getString("photo");
                        identityPhotoUrl = jObject.getString("identityPhoto");
                        visitorState = jObject.getString("status");
                        identityType = jObject.getString("identityType");
                        identityNo = jObject.getString("identityNo");
                        vehicleType = jObject.getString("vehicleType");
                        vehicleNo = jObject.getString("vehicleNo");
                        visitTime = jObject.getString("visitTime");
                        checkInTime = jObject.getString("checkIn");
                        checkOutTime = jObject.getString("checkOut");
                        checkedInDuration = jObject.getString("checkedInDuration");
                        visitorPass = jObject.getString("visitorPass");
                        visitToken = jObject.getString("visitToken");
                        addOffline = jObject.getString("addOffline");
                        isWrongVisitor = jObject.getString("isWrongVisitor");
                        Log.d(TAG, "doInBackground1: " + visitorName);
                        Log.d(TAG, "doInBackground2: " + visitorPass);
                        Log.d(TAG, "doInBackground3: " + checkedInDuration);
                        Log.d(TAG, "doInBackground4: " + visitToken);

                        HashMap<String, Object> listItemMap = new HashMap<>();
                        listItemMap.put("visitorID", visitorId);
                        // "id" holds the identity number shown in the row, while "visitorID" holds
                        // the server id used for checkout and the profile screen.
                        listItemMap.put("id", identityNo);
                        listItemMap.put("name", visitorName);
                        listItemMap.put("status", visitorStatus);
                        listItemMap.put("checkIn", checkInTime);
                        listItemMap.put("gender", gender);
                        listItemMap.put("photo", photoUrl);
                        listItemMap.put("vehicleNo", vehicleNo);
                        listItemMap.put("visitorPass", visitorPass);
                        listItemMap.put("checkedInDuration", checkedInDuration);
                        listItemMap.put("visitToken", visitToken);
                        listItemMap.put("identityPhoto", identityPhotoUrl);
                        listItemMap.put("addOffline", addOffline);
                        listItemMap.put("isWrongVisitor", isWrongVisitor);
                        pageRows.add(listItemMap);
                    }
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
        protected void onPreExecute() {
            super.onPreExecute();
            // No loading UI is shown during a checkout retry, because the checkout progress dialog
            // is still up.
            if (!needsRetry) {
                // "first" uses the inline indicator. Other modes show a dialog, and only while the
                // fragment is attached, since getResources needs it.
                if (mode.equalsIgnoreCase("first")) {
                    CommonUtilities.showLoading(loadingIndicator);
                } else {
                    if (isAdded()) {
                        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(2131755196));
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Appended even on failure; pageRows is empty in that case.
            visitorList.addAll(pageRows);
            if (mode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoading(loadingIndicator);
            } else {
                CommonUtilities.hideProgressDialog();
            }

            if (isAdded()) {
                if (requestSucceeded) {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    // Offset 0 means a new list, so it gets a new adapter, the click listener and
                    // any pending retry. Later pages only notify the existing adapter.
                    if (offset == 0) {
                        try {
                            if (getActivity() != null) {
                                visitorAdapter = new CustomVisitorAdapter(getActivity(),
                                        visitorList, 2131493376,
                                        new String[]{}, new int[]{});
                                listView.setAdapter(visitorAdapter);
                                listView.setTextFilterEnabled(true);

                                visitorAdapter.notifyDataSetChanged();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        hideKeyboard(view);

                                        // Blocks double taps. An exception restores the flag so
                                        // later taps still work.
                                        if (CommonUtilities.clickEnabled) {
                                            CommonUtilities.clickEnabled = false;

                                            try {
                                                CommonUtilities.resetClickFlag(getActivity(), userType);
                                                String visitorId = (String) ((HashMap<String, Object>) visitorAdapter.getItem(position)).get("visitorID");

                                                activeFragment = new VisitorProfileFragment();

                                                FragmentManager activeManager = getActivity().getSupportFragmentManager();

                                                Bundle bundle = new Bundle();
                                                bundle.putString("ID", visitorId);
                                                bundle.putString("caller", TAG);
                                                activeFragment.setArguments(bundle);

                                                FragmentTransaction fragmentTransaction = activeManager.beginTransaction();
                                                fragmentTransaction.a(2131297152, activeFragment);
                                                fragmentTransaction.a(TAG);
                                                fragmentTransaction.b();
                                            } catch (Exception e) {
                                                CommonUtilities.clickEnabled = true;
                                                Log.d(TAG, String.valueOf(e.getMessage()));
                                            }
                                        } else {
                                            Log.d("Robin", "flag disable");
                                        }

                                    }

                                });

                                // Retry
                                if (needsRetry) {
                                    String visitToken = (String) ((HashMap<String, Object>) visitorList.get(retryIndex)).get("visitToken");
                                    String visitorId = (String) ((HashMap<String, Object>) visitorList.get(retryIndex)).get("visitorID");
                                    String visitorName = (String) ((HashMap<String, Object>) visitorList.get(retryIndex)).get("name");

                                    new checkOutVisitor2task(checkOutAction, token, visitorId, visitToken,
                                            visitorName, retryIndex).execute();

                                    needsRetry = false;
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error :" + e.getMessage());
                        }
                    } else {
                        visitorAdapter.notifyDataSetChanged();
                    }
                    isLoadingMore = false;
                } else {
                    CommonUtilities.hideProgressDialog();
                    // A failure with no rows loaded shows the empty view, with the search wording
                    // after a search.
                    if (visitorTotal == 0) {
                        swipeRefresh.setVisibility(View.GONE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        if (isSearching) {
                            emptyTextView.setText(getResources().getString(2131757111));
                        } else {
                            emptyTextView.setText(getResources().getString(2131757110));
                        }
                    } else {
                        // Auto load prevention
                        if (limit == 1) {
                            swipeRefresh.setVisibility(View.VISIBLE);
                            coordinatorLayout.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }


    /**
     * On bind, a failed initialize shows the Bluetooth-off dialog and releases everything.
     * Otherwise the service connects to gateAddress and the five-second timer starts, which
     * service discovery cancels. If the timer finishes first, the attempt is released and, unless
     * cancelled, a new search starts after 500 ms, up to 6 times. For example, connectRetryCount 5
     * becomes 6 and retries; the next timeout shows the failure toast and resets.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleLiftService = ((BLELiftService.LocalBinder) iBinder).getService();
            if (!bleLiftService.initialize()) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                showBluetoothOffDialog();
                cancelHangTimer();
                resetRetryState();
                if (gattReceiverRegistered) {
                    getActivity().unregisterReceiver(gattReceiver);
                    gattReceiverRegistered = false;
                }
                if (serviceBound) {
                    getActivity().unbindService(serviceConnection);
                    serviceBound = false;
                }
                return;
            }

            bleLiftService.connect(gateAddress);
            gateOpenTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // gattReceiver handles a disconnect during the countdown differently from one
                    // outside it.
                    gattTimerTicked = true;
                }

                @Override
                public void onFinish() {
                    gattTimerTicked = false;
                    if (!searchCancelled) {
                        if (connectRetryCount < 6) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectRetryCount += 1;
                                    connectPeriod = connectPeriod + 500;
                                    // Writes the count into the status text of the latest dialog
                                    // in place of "[count]", for example 3 on the third retry.
                                    statusTextView.setText(getResources().getString(2131757956).replace("[count]", String.valueOf(connectRetryCount)));
                                    // A retry starts a new scan from the first period.
                                    scanRetryCount = 0;
                                    scanPeriod = 5000;
                                    cancelHangTimer();
                                    startGateSearch();
                                    Log.d(TAG, "Retry count: " + connectRetryCount);
                                }
                            }, 500);
                        } else {
                            cancelHangTimer();
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                                Toast.makeText(getActivity(), getResources().getString(2131756031), Toast.LENGTH_SHORT).show();
                            }
                            resetRetryState();
                        }
                    }
                    // Runs whether or not a retry was queued, so the next search registers and
                    // binds again.
                    if (gattReceiverRegistered) {
                        Log.d(TAG, "unregister gatt from service connection timeout timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(TAG, "unbind service from service connection timeout timer");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            };
            gateOpenTimer.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference so gattReceiver skips releasing through a service that is gone.
            bleLiftService = null;
        }
    };

    /**
     * Receives the GATT broadcasts while one gate attempt is registered.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d(TAG, "connected");
                gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // Outside the countdown, a disconnect cancels the connect timer and records the
                // state. During the countdown, the receiver and the service are released at once
                // if the service is still set.
                if (!gattTimerTicked) {
                    if (gateOpenTimer != null) {
                        gateOpenTimer.cancel();
                    }
                    gattConnected = false;
                } else {
                    if (bleLiftService != null) {
                        Log.d(TAG, "disconnected");
                        if (gattReceiverRegistered) {
                            Log.d(TAG, "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d(TAG, "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Cancels the connect timer so no retry starts. It then looks for the expected
                // service and characteristic by fixed UUID and writes to the first match. If the
                // characteristic is absent, nothing is written and the 24 s watchdog ends the
                // attempt.
                gateOpenTimer.cancel();
                List<BluetoothGattService> supportedGattServices = bleLiftService.getSupportedGattServices();
                for (BluetoothGattService supportedGattService : supportedGattServices) {
                    if (supportedGattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = supportedGattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d(TAG, "gatt discovered");
                                writeCharacteristic = gattCharacteristic;
                                sendUnlockCommand();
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
     * Only a WRITE_STATUS broadcast whose extra is "Write Success" sets gateWritten, so the 1 s
     * check in sendUnlockCommand treats only a successful write as done.
     */
    public class WriteSuccessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the app's WRITE_STATUS action is handled; anything else is logged.
            if ("com.ralnedex.vms.i_neighbour.WRITE_STATUS".equals(intent.getAction())) {
                String writeResult = intent.getStringExtra("com.ralnedex.vms.i_neighbour.WRITE_TEXT");
                // The comparison is exact and case-sensitive. Any other text leaves gateWritten as
                // it was.
                if (writeResult.equals("Write Success")) {
                    gateWritten = true;
                    Log.d(TAG, "intent and string extra success");
                } else {
                    Log.d(TAG, " intent but string extra fail: " + writeResult);
                }
            } else {
                Log.d(TAG, "failed intent");
            }
        }
    }
}

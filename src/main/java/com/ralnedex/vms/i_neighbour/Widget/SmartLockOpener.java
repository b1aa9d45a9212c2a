/*
 * Drives one unlock attempt for a caller and reports progress through SmartLockOpenerCallback
 * instead of notifications. start reports onStarting and then checks Bluetooth and GPS. The first
 * start that passes builds a manager and runs the same match-or-scan, connect-by-type and verify
 * chain as the service; because started is never reset, later calls never begin a second attempt.
 * Verification reports onSucceeded or onFailed and then drops the link, while connect failures
 * report onFailed from each type's own callback. The callback may be null, and every report checks
 * for that.
 */
package com.ralnedex.vms.i_neighbour.Widget;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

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
import com.zkteco.android.bluetooth.ZKBluetoothFactory;

import java.util.List;

public class SmartLockOpener {

    private BluetoothManagerBLE bluetoothManager;
    private DoorAccessNearbyDeviceAdapter deviceAdapter;
    /**
     * Set true when a scan matches the target.
     */
    private boolean deviceConnected;
    private String deviceAddress;
    private String deviceName;
    private ZkBtDeviceType deviceType;
    private SmartLockOpenerCallback callback;

    /**
     * Static and public, so it is shared across instances; it holds the device chosen by a scan or
     * adapter lookup, and connectByType reads its type.
     */
    public static ZKBluetoothDevice connectedDevice;


    private Context context;
    private BLEDeviceModel unlockModel;
    /**
     * Reset to false at each scan; while it is true, onScanStop reports no failure.
     */
    private boolean searchCancelled = false;
    private boolean connecting;
    /**
     * Limits each instance to one attempt; set in start and never cleared.
     */
    private boolean started;

    /**
     * Only stores its arguments; no Bluetooth work happens until start.
     */
    SmartLockOpener(Context context, BLEDeviceModel unlockModel, SmartLockOpenerCallback callback) {
        this.context = context;
        this.unlockModel = unlockModel;
        this.callback = callback;
        started = false;
    }

    /**
     * Only logs when the link drops; the caller is not told.
     */
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = () -> Log.d(SmartLockOpener.class.getSimpleName(), " control fragment update !");

    /**
     * Used by the BIO_SWITCH path; false is reported as onFailed, and true goes through
     * onConnectResult to verification.
     */
    private OperateCallBack operateCallback = new OperateCallBack() {
        @Override
        public void onResult(boolean result) {
            onConnectResult(result);
            if (!result && SmartLockOpener.this.callback!=null)callback.onFailed();
            if (result) {
                if (bluetoothManager.getConnectedDevice() != null) {
                    ZkBtDeviceType type = bluetoothManager.getConnectedDevice().getType();
                    switch (type) {
                        case MA300:
                            break;
                        case BIO_WITHOUT_PIN:
                            break;
                        case BIO_WITH_PIN:
                            break;
                        case IX8:
                            break;
                        case BIO_SWITCH:
                            break;
                        case UMBIO_SMARTLOCK:
                            break;
                        case UNKNOWN:
                            break;
                    }
                }
            }
        }
    };

    /**
     * onStarting fires on every call, even one that does nothing further because started is
     * already true. With Bluetooth or GPS off, onUnavailable follows.
     */
    public void start() {

        if (this.callback!=null)callback.onStarting();
        if (isBluetoothAndLocationOn()){
            if (!started) {
                started = true;
                initAndConnect(unlockModel.getAddress(), unlockModel.getName(), unlockModel.getPin(), unlockModel.getPassword());
            }
        } else {
            if (this.callback!=null)callback.onUnavailable();
        }
    }



    /**
     * onUnavailable means Bluetooth or GPS is off. onSucceeded follows a true result from the
     * verification operation, and onFailed follows any scan, connect or operation failure.
     */
    public interface SmartLockOpenerCallback {
        void onUnavailable();

        void onStarting();

        void onFailed();

        void onSucceeded();
    }

    /**
     * Checks again after building the manager. If either check fails, it empties the adapter and
     * reports onUnavailable.
     */
    private void initAndConnect(String address, String name, String pin, String password) {
        bluetoothManager = (BluetoothManagerBLE) ZKBluetoothFactory.generateBluetoothManager(context, 40);
        bluetoothManager.setConnectionLostListener(connectionLostListener);
        deviceAdapter = new DoorAccessNearbyDeviceAdapter(context);

        if (bluetoothManager.isBluetoothEnabled() && isBluetoothAndLocationOn()) {
            connectOrScan(address, name, pin, password);
        } else {
            deviceAdapter.clearDevices();
            if (this.callback!=null)callback.onUnavailable();
        }
    }

    private void connectOrScan(String Address, String Name , String Pin, String Password) {
        if (deviceAdapter.getCount() != 0) {
            connectToDevice(Address, Name, Pin, Password);
        } else {
            scanForDevice(Address, Name, Pin, Password);
        }
    }

    /**
     * Runs operation code 5 on the connected device and reports its result. It always disconnects
     * afterwards, so the next attempt must reconnect. With Bluetooth disabled, it reports
     * onUnavailable instead.
     */
    private void verifyConnectedDevice() {
        if (bluetoothManager.isBluetoothEnabled()) {
            BioBtBusiness.operate(context, 5, bluetoothManager.getConnectedDevice(), new OperateCallBack() {
                @Override
                public void onResult(boolean result) {

                    if (result) {
                        if (SmartLockOpener.this.callback!=null)callback.onSucceeded();
                    } else {
                        if (SmartLockOpener.this.callback!=null)callback.onFailed();
                    }
                    disconnectBluetooth();
                }
            });
        }else{
            if (SmartLockOpener.this.callback!=null)callback.onUnavailable();
        }
    }

    /**
     * Unlike the service, it sets mode 1 on every found device and stops the scan before
     * connecting.
     */
    private void scanForDevice(String Address , String Name, String Pin, String Password) {
        // scan for the target device
        if (bluetoothManager.isBluetoothEnabled()) {
            searchCancelled  = false;
            deviceAdapter.clearDevices();
            bluetoothManager.startScan(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
                @Override
public void onDeviceFound(ZKBluetoothDevice device) {

                        Log.d("SmartLockOpener", "device Found");
                        device.setMode(1);

                        if (device.getName().equals(Address)) {
                            deviceConnected = true;

                            connectedDevice = device;
                            deviceAddress = connectedDevice.getAddress();
                            deviceName = connectedDevice.getName();
                            deviceType = connectedDevice.getType();

                            deviceAdapter.addDevice(connectedDevice);
                            bluetoothManager.stopScan();
                            if (bluetoothManager.isConnected()) {
                                bluetoothManager.disconnect(true);
                                connectToDevice(Address, Name, Pin, Password);

                            }else {
                                connectToDevice(Address, Name, Pin, Password);
                            }

                    }
                }

                @Override
                public void onScanStop() {
Log.d("OpenSmartLockService", "scan stop");

                        if (searchCancelled) {
                            Log.d("OpenSmartLockService", "cancel searching");
                        }else if (deviceAdapter.getCount()==0){
                            if (SmartLockOpener.this.callback!=null)callback.onFailed();
                        }

                }
            });


        }else {
            // Bluetooth disabled at scan time is reported as onFailed here, not onUnavailable.
            if (SmartLockOpener.this.callback!=null)callback.onFailed();
        }
    }

    /**
     * True only when the Bluetooth adapter is enabled and the GPS provider is on; a missing system
     * service counts as off.
     */
    private boolean isBluetoothAndLocationOn() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        boolean isBluetoothOn = bluetoothManager != null && bluetoothManager.getAdapter().isEnabled();

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gps_enabled && isBluetoothOn) {
            return true;
        }

        return false;

    }

    /**
     * First pass matches the device name against Address, the second against Name; no match in the
     * adapter starts a scan, which calls back here after adding its match.
     */
    private void connectToDevice(String Address, String Name, String Pin, String Password) {

        boolean alreadyFound = false;
        List<ZKBluetoothDevice> devices = deviceAdapter.getDevices();

        for (ZKBluetoothDevice d : devices) {
                if (d.getName().equals(Address)) {
                    alreadyFound = true;
                    connectedDevice = d;
                    break;
            }
        }

        if (!alreadyFound) {
            for (ZKBluetoothDevice d : deviceAdapter.getDevices()) {
                if (d.getName().equals(Name)) {
                    alreadyFound = true;
                    connectedDevice = d;
                    break;
                }
            }
        }
        if (alreadyFound) {
            deviceAddress = connectedDevice.getAddress();
            deviceName = connectedDevice.getName();
            deviceType = connectedDevice.getType();

            //connect

            if (bluetoothManager.isConnected()) {
                // Same address as the live link, so connecting is skipped and verification runs at
                // once.
                if (deviceAddress.equals(bluetoothManager.getConnectedDevice().getAddress())) {
                    // yes the connected one is also the one we're opening
                    // so skip connection
                    verifyConnectedDevice();
                } else {
                    // open another device other than what we're connected to
                    bluetoothManager.disconnect(true);
                    connectByType(Pin, Password);
                }
            } else {
                // no device connected yet
                connectByType(Pin, Password);
            }

        }else{
            scanForDevice(Address, Name, Pin, Password);
        }
    }

    /**
     * Drops the link only if one is up; called after every verification result.
     */
    private void disconnectBluetooth() {
        if (bluetoothManager.isConnected()) {
            bluetoothManager.disconnect(true);
        }
    }


    /**
     * While the manager still reports a connected device, it returns without starting a task or
     * firing any callback.
     */
    private void connectByType(String Pin, String password) {
        if (bluetoothManager.getConnectedDevice() != null) {
            return;
        }

        bluetoothManager.setConnecting(true);
        ZkBtDeviceType type = connectedDevice.getType();
        switch (type) {
            case MA300:
                connectMa300Device(password);
                break;
            case IX8:
                connectIx8Device();
                break;
            case BIO_SWITCH:
                BtSwitchBusiness.connect(context, connectedDevice, password, operateCallback);
                break;
            default:
// BIO_WITH_PIN, BIO_WITHOUT_PIN, UMBIO_SMARTLOCK and UNKNOWN all use the bio routine.
connectBioDevice(Pin, password, connectedDevice);
                break;
            }
    }

    /**
     * On false, onConnectResult clears the connecting flag and onFailed is reported; true goes on
     * to verification.
     */
    private void connectMa300Device(String password) {
        new MA300ConnectAsyncTask(context, connectedDevice, password) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    onConnectResult(true);
                } else {
                    onConnectResult(false);
                    if (SmartLockOpener.this.callback!=null)callback.onFailed();
                }
            }
        }.execute();
    }

    /**
     * Failures reach the caller through onConnectFailed, which clears connecting and reports
     * onFailed. onPostExecute only forwards the result, so false reports nothing there.
     */
    private void connectBioDevice(String Pin, String password, ZKBluetoothDevice connectedDevice) {
        new BIOConnectAsyncTask(context, connectedDevice, Pin, password, false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int state, int errorCode) {
                super.onConnectFailed(device, state, errorCode);
                connecting = false;
                // Equal state and errorCode is logged as a pairing failure, anything else as a
                // connect failure; the caller sees onFailed either way.
                if (state == errorCode) {
                    Log.d(BIOConnectAsyncTask.TAG, "pairing fail");

                } else {
                    Log.d(BIOConnectAsyncTask.TAG, "connect fail");

                }
                if (SmartLockOpener.this.callback!=null)callback.onFailed();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectResult(result);
            }
        }.execute();
    }

    /**
     * False is reported as onFailed after onConnectResult clears the connecting flag.
     */
    private void connectIx8Device() {
        new IX8ConnectAsyncTask(context, connectedDevice) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onConnectResult(result);
                if (!result && SmartLockOpener.this.callback!=null)callback.onFailed();
            }
        }.execute();
    }

    /**
     * Clears the flag that connectByType set; only a true result continues to verification.
     */
    private void onConnectResult(boolean result) {
        bluetoothManager.setConnecting(false);
        if (result) {
            verifyConnectedDevice();
        }
    }

}

/*
 * Runs a service that finds a Bluetooth door lock, connects to it and runs an operation on it,
 * with an ongoing "Unlocking Door" notification while this happens. onStartCommand reads a
 * BLEDeviceModel from the intent and passes its address, name, pin and password to initAndConnect.
 * initAndConnect builds a fresh BluetoothManagerBLE, then either matches a device already held in
 * the adapter or scans for one. On a match, connectByType picks a connect routine by device type,
 * and its result goes through onConnectResult to verifyConnectedDevice. A verified operation and
 * every failure notification end in stopUnlocking, which stops any scan, removes the ongoing
 * notification and stops the service. The scanning flag, shared by the scan callback,
 * onStartCommand and stopUnlocking, keeps a repeated start from launching a second attempt while a
 * scan runs.
 */
package com.ralnedex.vms.i_neighbour.Widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ralnedex.vms.i_neighbour.R;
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
import java.util.Timer;
import java.util.TimerTask;

public class OpenSmartLockService extends Service {



    /**
     * Created anew in initAndConnect on every attempt and null before that, so stopUnlocking only
     * touches it when scanning is true, which happens after it exists.
     */
    private BluetoothManagerBLE bluetoothManager;
    /**
     * Holds the devices matched during a scan; connectToDevice2 searches it before falling back to
     * scanning.
     */
    private DoorAccessNearbyDeviceAdapter deviceAdapter;
    private boolean deviceFound;
    /**
     * Copied from the matched device; deviceAddress is compared with the manager's connected
     * device to decide whether an existing link can be reused.
     */
    private String deviceAddress;
    private String deviceName;
    private ZkBtDeviceType deviceType;
    /**
     * Static and public, so it is shared across instances and visible to other classes; it holds
     * the device last matched by a scan or adapter lookup, and connectByType reads its type.
     */
    public static ZKBluetoothDevice connectedDevice;
    /**
     * Set true when a scan starts and false in onScanStop and onCreate; onStartCommand ignores new
     * unlock requests while it is true.
     */
    private boolean scanning;
    private Timer mTimer = new Timer();
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            stopUnlocking();
        }
    };

    /**
     * Only started, never bound, so no binder is offered.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only logs when the link drops; it neither posts a failure nor stops the service.
     */
    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = () -> Log.d("OpenSmartLockService", " control fragment update !");
    /**
     * Used only by the BIO_SWITCH connect path; onConnectResult runs first, so a true result goes
     * on to verifyConnectedDevice.
     */
    private OperateCallBack operateCallback = new OperateCallBack() {
        @Override
        public void onResult(boolean result) {
            onConnectResult(result);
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
     * Channels are created before any notification, because on Android O and later both builders
     * name a channel id that must already exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();

        // Posted at once so the service is in the foreground on Android O and later before any
        // Bluetooth work starts.
        showUnlockingNotification();

        // With Bluetooth or GPS off, showUnlockFailure posts the failure and then calls
        // stopUnlocking, so the service asks to stop itself from inside onCreate.
        if (!isBluetoothAndLocationOn()) {
            showUnlockFailure("Please make sure that Bluetooth and GPS/Location is ON");
        }

        scanning = false;
    }




    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A new attempt starts only when no scan is running and both Bluetooth and the GPS
        // provider are on.
        if (!scanning && isBluetoothAndLocationOn()) {
            // The intent must carry a BLEDeviceModel under this key, because its getters are
            // called straight away.
            BLEDeviceModel mOpeningDevice = intent.getParcelableExtra("com.ralnedex.vms.i-neighbour.EXTRA_DEVICE");

            String Address = mOpeningDevice.getAddress();
            String Name = mOpeningDevice.getName();
            String Pin = mOpeningDevice.getPin();
            String Password = mOpeningDevice.getPassword();

            // Posted again for each new attempt; on Android O and later this repeats
            // startForeground with the same id 107.
            showUnlockingNotification();

            initAndConnect(Address, Name, Pin, Password);

        } else {
            // Only the STOP_SERVICE action, sent by the notification's cancel button, is acted on;
            // any other start that arrives while scanning, or with Bluetooth or GPS off, is
            // ignored.
            if (intent.getAction() != null && intent.getAction().equals("com.ralnedex.vms.i_neighbour.STOP_SERVICE")) {
                stopUnlocking();
            }
        }

        // If the process is killed, the system does not recreate the service until a new start
        // intent arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Both branches use notification id 107: Android O and later go through startForeground, older
     * versions use a plain notify. stopUnlocking mirrors this with stopForeground or cancel(107).
     */
    private void showUnlockingNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(getApplicationContext(), "com.ralnedex.vms.i-neighbour.GATE_UNLOCK_NOTI_CHANNEL")
                    .setOngoing(true)
                    .setContentTitle("Unlocking Door")
                    .setContentText("Door is being unlocked, please wait for a moment")
                    .setTicker("i-Neighbour is unlocking door")
                    .addAction(buildCancelAction())
                    .setSmallIcon(R.drawable.icon_neighbour)
                    .build();

            startForeground(107, notification);

        } else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "com.ralnedex.vms.i-neighbour.GATE_UNLOCK_NOTI_CHANNEL");
            builder.c(true);
            builder.b("Unlocking Door");
            builder.a("Door is being unlocked, please wait for a moment");
            builder.c("i-Neighbour is unlocking door");
            // Below Android O, vibration is set on each notification; on O and later the channel's
            // pattern is used instead.
            builder.setVibrate(new long[]{0, 200});
            builder.addAction(buildLegacyCancelAction());
            builder.e(R.drawable.icon_neighbour);

            Notification notification = builder.a();
            NotificationManagerCompat.from(OpenSmartLockService.this)
                    .notify(107, notification);
        }
    }

    /**
     * Returns null below Android O, but it is only called from the O branch of
     * showUnlockingNotification.
     */
    private Notification.Action buildCancelAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent cancelIntent = new Intent(this, OpenSmartLockService.class);
            cancelIntent.setAction("com.ralnedex.vms.i_neighbour.STOP_SERVICE");

            // A foreground-service PendingIntent is used so the stop request can start this
            // service on Android O and later. FLAG_CANCEL_CURRENT with request code 0 replaces the
            // pending intent that the previous notification posted.
            PendingIntent pendingIntent = PendingIntent.getForegroundService(getApplicationContext(), 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification.Action action = new Notification.Action.Builder(
                    Icon.createWithResource(getApplicationContext(), R.drawable.ic_cancel_noti_24dp),
                    "Cancel Unlock",
                    pendingIntent)
                    .build();

            return action;
        }

        return null;
    }

    /**
     * Pre-O counterpart of buildCancelAction; getService is enough there, and it sends the same
     * STOP_SERVICE action to this service.
     */
    private NotificationCompat.Action buildLegacyCancelAction() {
        Intent cancelIntent = new Intent(this, OpenSmartLockService.class);
        cancelIntent.setAction("com.ralnedex.vms.i_neighbour.STOP_SERVICE");

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_cancel_noti_24dp, "Cancel Unlock", pendingIntent);

        return action;
    }

    /**
     * Each call replaces the manager and starts an empty adapter. If the manager reports Bluetooth
     * disabled, no connect or scan begins.
     */
    private void initAndConnect(String address, String name, String pin, String password) {
        bluetoothManager = (BluetoothManagerBLE) ZKBluetoothFactory.generateBluetoothManager(this, 40);
        bluetoothManager.setConnectionLostListener(connectionLostListener);
        deviceAdapter = new DoorAccessNearbyDeviceAdapter(OpenSmartLockService.this);

        if (bluetoothManager.isBluetoothEnabled()) {
            connectOrScan(address, name, pin, password);

        }
    }

    /**
     * Uses the adapter when it holds any device; connectToDevice2 still falls back to scanning
     * when no entry matches.
     */
    private void connectOrScan(String Address, String Name , String Pin, String Password) {
        if (deviceAdapter.getCount() != 0) {
            connectToDevice2(Address, Name, Pin, Password);
        } else {
            scanForDevice(Address, Name, Pin, Password);
        }
    }

    /**
     * Runs BioBtBusiness.operate with code 5 on the connected device. True ends the service
     * quietly through stopUnlocking; false posts a failure, which also stops it. With Bluetooth
     * disabled, nothing happens here.
     */
    private void verifyConnectedDevice() {
        if (bluetoothManager.isBluetoothEnabled()) {
            BioBtBusiness.operate(this, 5, bluetoothManager.getConnectedDevice(), result -> {
                if (result) {
                   stopUnlocking();
                } else {
                    showUnlockFailure("Please make sure that Bluetooth and GPS/Location is ON");
                }
            });
        }
    }

    /**
     * The scan is stopped first, so no scan callback runs against a service that has asked to
     * stop. The scanning flag is not cleared here.
     */
    private void stopUnlocking() {
        if (scanning) {
            bluetoothManager.stopScan();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            NotificationManagerCompat.from(OpenSmartLockService.this)
                    .cancel(107);
        }

        stopSelf();
    }

    /**
     * Uses id 108, separate from the ongoing id 107, so this dismissible failure survives the
     * removal of the unlocking notification in stopUnlocking.
     */
    private void showUnlockFailure(String subtitle) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(getApplicationContext(), "com.ralnedex.vms.i-neighbour.GATE_UNLOCK_FAIL_NOTI_CHANNEL")
                    .setOngoing(false)
                    .setContentTitle("Failed to Unlock Door")
                    .setContentText(subtitle)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(subtitle))
                    .setSmallIcon(R.drawable.icon_neighbour)
                    .build();

        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "com.ralnedex.vms.i-neighbour.GATE_UNLOCK_FAIL_NOTI_CHANNEL");
            builder.c(false);
            builder.b("Failed to Unlock Door");
            builder.a(subtitle);

            // BigTextStyle lets a long subtitle show in full when expanded.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.a(subtitle);

            builder.setStyle(style);
            builder.setVibrate(new long[]{0, 1000});
            builder.e(R.drawable.icon_neighbour);

            notification = builder.a();
        }

        NotificationManagerCompat.from(OpenSmartLockService.this)
                .notify(108, notification);

        stopUnlocking();

    }

    /**
     * Marks scanning, empties the adapter and scans only for devices advertising
     * BioBTGattAttributes.SERVICE_UUID. With Bluetooth disabled it only logs.
     */
    private void scanForDevice(String Address, String Name, String Pin, String Password) {
        // scan for the target device
        if (bluetoothManager.isBluetoothEnabled()) {
            scanning = true;
            deviceAdapter.clearDevices();
            bluetoothManager.startScan(true, BioBTGattAttributes.SERVICE_UUID, new BluetoothManagerBLE.ConnScanCallback() {
                @Override
                public void onDeviceFound(ZKBluetoothDevice device) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Mode 1 is applied only on Lollipop and later.
                        device.setMode(1);
                    }

                    // The advertised name is compared with the Address argument, and the first
                    // device that matches is taken.
                    if (device.getName().equals(Address)) {
                        deviceFound = true;
                        connectedDevice = device;
                        deviceAddress = connectedDevice.getAddress();
                        deviceName = connectedDevice.getName();
                        deviceType = connectedDevice.getType();

                        // Added so that the lookup in connectToDevice2 finds this device instead
                        // of starting another scan.
                        deviceAdapter.addDevice(connectedDevice);

                        // An existing link is dropped first; both branches then call
                        // connectToDevice2.
                        if (bluetoothManager.isConnected()) {
                            bluetoothManager.disconnect(true);
                            connectToDevice2(Address, Name, Pin, Password);

                        }else {
                            connectToDevice2(Address, Name, Pin, Password);
                        }
                        bluetoothManager.stopScan();
                    }
                }

                @Override
                public void onScanStop() {
                    scanning = false;
                    Log.d("OpenSmartLockService", "scan stop");

                    showUnlockFailure("Unable to locate door");

                }
            });

        }else {
            Log.d("OpenSmartLockService", "Connection Failed!");
        }
    }

    /**
     * Returns true only when the Bluetooth adapter is enabled and the GPS provider is on; a
     * missing system service counts as off.
     */
    private boolean isBluetoothAndLocationOn() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        boolean isBluetoothOn = bluetoothManager != null && bluetoothManager.getAdapter().isEnabled();

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gps_enabled && isBluetoothOn) {
            return true;
        }

        return false;

    }

    /**
     * Looks in the adapter in two passes: first for a device name equal to Address, then for one
     * equal to Name; the first hit wins. A hit either reuses a matching live link or connects
     * anew; no hit starts a scan, whose match adds the device and calls back here.
     */
    private void connectToDevice2(String Address, String Name, String Pin, String Password) {
        Log.d("OpenSmartLockService", "connectToDevice() called");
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
                // Same address as the current link, so verifyConnectedDevice runs on it directly
                // without reconnecting.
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
     * Returns early without any callback while the manager still reports a connected device. The
     * connecting flag set below is cleared in onConnectResult.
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
                BtSwitchBusiness.connect(this, connectedDevice, password, operateCallback);
                break;
            default:
// BIO_WITH_PIN, BIO_WITHOUT_PIN, UMBIO_SMARTLOCK and UNKNOWN all come here.
connectBioDevice(Pin, password, connectedDevice);
                break;
            }
    }

    /**
     * Only the password is passed for MA300; the task's Boolean result is forwarded to
     * onConnectResult.
     */
    private void connectMa300Device(String password) {
        new MA300ConnectAsyncTask(OpenSmartLockService.this, connectedDevice, password) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    onConnectResult(true);
                } else {
                    onConnectResult(false);
                }
            }
        }.execute();
    }

    /**
     * Passes both Pin and password. A failure reported through onConnectFailed posts the same
     * failure notification whether it counts as pairing or connection, and so stops the service.
     */
    private void connectBioDevice(String Pin, String password, ZKBluetoothDevice connectedDevice) {
        new BIOConnectAsyncTask(OpenSmartLockService.this, connectedDevice, Pin, password, false, false) {
            @Override
            protected void onConnectFailed(ZKBluetoothDevice device, int state, int errorCode) {
                super.onConnectFailed(device, state, errorCode);
                // Equal state and errorCode is logged as a pairing failure; any other pair is
                // logged as a connect failure.
                if (state == errorCode) {
                    Log.d(BIOConnectAsyncTask.TAG, "pairing fail");
                    showUnlockFailure("Failed to connect device");
                } else {
                    Log.d(BIOConnectAsyncTask.TAG, "connect fail");
                    showUnlockFailure("Failed to connect device");
                }
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    onConnectResult(true);
                } else {
                    onConnectResult(false);
                }
            }
        }.execute();
    }

    /**
     * The IX8 task gets no credentials; its result is forwarded as is.
     */
    private void connectIx8Device() {
        new IX8ConnectAsyncTask(OpenSmartLockService.this, connectedDevice) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    onConnectResult(true);
                } else {
                    onConnectResult(false);
                }
            }
        }.execute();
    }

    /**
     * Clears the connecting flag that connectByType set. Only a true result moves on to
     * verification; false posts nothing from here.
     */
    private void onConnectResult(boolean result) {
        bluetoothManager.setConnecting(false);
        if (result) {
            verifyConnectedDevice();
        }
    }

    /**
     * Only on Android O and later. Both channels use high importance, bypass Do Not Disturb and
     * have no sound; they differ only in vibration, 200 ms for unlocking and 1000 ms for failure.
     * An existing channel keeps the user's settings, so calling this on every onCreate does not
     * reset them.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);

            // The id of the channel.
            String unlockdoor_channel_id = "com.ralnedex.vms.i-neighbour.GATE_UNLOCK_NOTI_CHANNEL";
            // The user-visible name of the channel.
            CharSequence unlockdoor_channel_name = "i-Neighbour Unlock Door";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            if (mNotificationManager != null) {
                NotificationChannel mChannel = new NotificationChannel(unlockdoor_channel_id, unlockdoor_channel_name, importance);
                mChannel.setBypassDnd(true);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{0, 200});
                mChannel.setSound(null, null);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            if (mNotificationManager != null) {
                NotificationChannel unlockfailChannel = new NotificationChannel("com.ralnedex.vms.i-neighbour.GATE_UNLOCK_FAIL_NOTI_CHANNEL",
                        "i-Neighbour Unlock Door Failed", importance);
                unlockfailChannel.setBypassDnd(true);
                unlockfailChannel.enableVibration(true);
                unlockfailChannel.setVibrationPattern(new long[]{0, 1000});
                unlockfailChannel.setSound(null, null);
                mNotificationManager.createNotificationChannel(unlockfailChannel);
            }
        }
    }

}

package com.ralnedex.vms.i_neighbour.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralnedex.vms.i_neighbour.DrawerNew.NavDrawerItemChildNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.NavDrawerItemNew;
import com.ralnedex.vms.i_neighbour.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Values and helpers shared by every screen: the server addresses, the drawer lists of the home
 * activities, the device fields sent when registering for push, progress and alert dialogs, the
 * connection checks made before each request, and the date, text and hex conversions.
 */
public final class CommonUtilities {

    private static final String TAG = "CommonUtilities";

    /** Base address of the server; the "ineighbour.host" setting points it at this machine. */
    public static String HOST = System.getProperty("ineighbour.host", "http://127.0.0.1:8080");
    /** Base of the visit approval links sent to visitors. */
    public static String WEBSITE = HOST;
    /** URL shortener used for the shared invitation links. */
    public static String SHORTEN_URL_API = HOST + "/shorten";

    /** Server formats (api.md section 3) and the formats the screens show. */
    private static final String SERVER_DATE = "yyyy-MM-dd";
    private static final String SERVER_TIME = "HH:mm:ss";
    private static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DISPLAY_DATE = "dd-MMM-yyyy";
    private static final String DISPLAY_TIME = "hh:mm a";
    private static final String DISPLAY_SCHEDULE_DATE = "dd MMM yyyy";

    // Fields sent by gcm.ServerUtilities.register for push registration.
    public static String sDeviceType, sChannel, sEnable, sDeviceModel, sDeviceId;

    // Drawer items of the home activity on screen; each home activity rebuilds them.
    public static List<NavDrawerItemNew> listDrawerParent = new ArrayList<NavDrawerItemNew>();
    public static HashMap<String, List<NavDrawerItemChildNew>> listDrawerChild = new HashMap<String, List<NavDrawerItemChildNew>>();
    public static BaseExpandableListAdapter customDrawerAdapter;

    /** Cleared when a request task starts. */
    public static boolean stoprunning = true;
    /** Single-tap gate of list rows and buttons: a tap clears it, the next screen sets it again. */
    public static boolean flagEnable = true;

    private static ProgressDialog progressDialog;

    private CommonUtilities() {
    }

    /** Runs the task on the thread pool, so it does not wait behind other tasks. */
    public static void SimultaneousAsyncTask(AsyncTask<Void, Void, Boolean> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Lets the screen turn with the device only when the user has auto-rotate on. */
    public static void toggleRotationAdvance(Activity activity) {
        int autoRotate = Settings.System.getInt(activity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        activity.setRequestedOrientation(autoRotate == 1
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells whether the server answers at HOST. The probe runs on its own thread, since callers
     * check before starting their task on the main thread.
     */
    public static boolean pingHost() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Boolean> answer = executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    HttpURLConnection connection = (HttpURLConnection) new URL(HOST + "/").openConnection();
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    try {
                        return connection.getResponseCode() > 0;
                    } finally {
                        connection.disconnect();
                    }
                }
            });
            return answer.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "Host " + HOST + " unreachable: " + e);
            return false;
        } finally {
            executor.shutdownNow();
        }
    }

    public static void showProgress(Context context, String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // the window of the dialog is already gone with its activity
            Log.e(TAG, "dismissProgress: " + e);
        }
        progressDialog = null;
    }

    /** Shows a message with an OK button; status true marks it as information, false as a problem. */
    public static void showAlertDialog(Context context, String message, boolean status) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** Makes a ListView inside a scrolling page as tall as all its rows. */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /** "5 minutes ago"-style text for a server time (yyyy-MM-dd HH:mm:ss). */
    public static CharSequence getRelativeDateTimeByMinute(Context context, String time) {
        try {
            Date date = new SimpleDateFormat(SERVER_DATE_TIME).parse(time);
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS);
        } catch (ParseException | NullPointerException e) {
            return time;
        }
    }

    /** yyyy-MM-dd (a time after it is ignored) to dd-MMM-yyyy. */
    public static String ChangeDateFormat(String date) {
        return reformat(date, SERVER_DATE, DISPLAY_DATE);
    }

    /** HH:mm:ss to hh:mm a. */
    public static String ChangeTimeFormat(String time) {
        return reformat(time, SERVER_TIME, DISPLAY_TIME);
    }

    /** yyyy-MM-dd HH:mm:ss to dd-MMM-yyyy hh:mm a. */
    public static String ChangeDateTimeFormat(String dateTime) {
        return reformat(dateTime, SERVER_DATE_TIME, DISPLAY_DATE + " " + DISPLAY_TIME);
    }

    /** The date part of a server date or date-time as dd MMM yyyy, for the visit schedule. */
    public static String ChangeDateWithoutTimeFormat(String date) {
        return reformat(date, SERVER_DATE, DISPLAY_SCHEDULE_DATE);
    }

    /** A value that does not parse (empty, "null", already shown form) is returned unchanged. */
    private static String reformat(String value, String from, String to) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        try {
            return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(value));
        } catch (ParseException e) {
            return value;
        }
    }

    public static String FirstCharUpper(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * The file path of an image picked from the gallery, read from the MediaStore DATA column. The
     * cursor is closed even when reading fails.
     */
    public static String galleryImagePath(Context context, Uri image) {
        String[] filePath = {MediaStore.Images.Media.DATA};
        Cursor c = context.getContentResolver().query(image, filePath, null, null, null);
        try {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(filePath[0]));
        } finally {
            c.close();
        }
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A password must hold at least one letter and one digit (the length is checked by the caller). */
    public static boolean isLegalPassword(String password) {
        return password != null && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    /** Lower-case hex MD5 of the text, as the server stores passwords. */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Left-pads a number with zeros to the given width, e.g. ("42", 10) gives "0000000042". */
    public static String pad_with_zeroes(String number, int length) {
        StringBuilder padded = new StringBuilder(number);
        while (padded.length() < length) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    // MyKad card reader (APDU) conversions.

    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        if (hexString.length() % 2 != 0) {
            hexString = hexString.substring(0, hexString.length() - 1) + "0"
                    + hexString.substring(hexString.length() - 1);
        }
        hexString = hexString.toUpperCase();
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String byte2HexStr(byte[] b, int iLen) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < iLen; n++) {
            String stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append(stmp.length() == 1 ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase().trim();
    }

    public static String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }
}

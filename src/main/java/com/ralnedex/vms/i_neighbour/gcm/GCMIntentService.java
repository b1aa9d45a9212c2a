/*
 * Handles push-service intents on the IntentService worker thread, one at a time, and picks the
 * work by action. A registration intent goes to onRegistered, which reports the id to the server
 * only when a session is signed in. A receive intent is shown through notify first and then
 * broadcast. Intents that are null or carry another action are dropped. The server call in
 * onRegistered blocks, which is acceptable here because this method runs off the main thread.
 */
package com.ralnedex.vms.i_neighbour.gcm;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralnedex.vms.i_neighbour.utils.SessionManager;

import java.util.HashMap;

/**
 * Handles what the push service delivers to the app. A new registration id is sent to the server
 * for the signed-in user, as the home activities do with a stored one. A push message (title, message) is shown as a
 * notification that opens the app, and is broadcast as com.ralnedex.vms.i_neighbour.DISPLAY_MESSAGE
 * (extra "message"), which the open home screen receives to wake the device.
 */
public class GCMIntentService extends IntentService {

    private static final String TAG = "GCMIntentService";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String DISPLAY_MESSAGE = "com.ralnedex.vms.i_neighbour.DISPLAY_MESSAGE";
    /**
     * Creating a channel whose id already exists changes nothing but its name, so each message can
     * safely create it again.
     */
    private static final String CHANNEL_ID = "i_neighbour_push";

    public GCMIntentService() {
        // The name is given to the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Registration is checked first and returns, so a registration intent is never shown as a
        // notification.
        if (intent != null && ACTION_REGISTRATION.equals(intent.getAction())) {
            onRegistered(intent.getStringExtra("registration_id"));
            return;
        }
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        Log.i(TAG, "Received message: " + message);
        notify(title, message);
        sendBroadcast(new Intent(DISPLAY_MESSAGE).putExtra("message", message));
    }

    private void onRegistered(String regId) {
        SessionManager session = new SessionManager(this);
        // Without a signed-in user there is no token to send, so the id is dropped.
        if (!session.isLoggedIn()) {
            return;
        }
        HashMap<String, String> user = session.getUserDetails();
        // The channel is "EPIC_" plus the user id, so user id 42 gives "EPIC_42". "Y" enables the
        // device, and ANDROID_ID identifies the device itself.
        ServerUtilities.register(this, user.get(SessionManager.KEY_TOKEN), "android", "EPIC_" + user.get(SessionManager.KEY_USERID),
                "Y", Build.MODEL, regId, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private void notify(String title, String message) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // API 26 and above require a channel before posting.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title != null ? title : getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        // getLaunchIntentForPackage returns null when the app has no launcher activity. The
        // notification is still posted, but tapping it only dismisses it.
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Using the current time in milliseconds, cast to int, gives each message its own id, so a
        // new one does not replace an earlier one unless both arrive in the same millisecond.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}

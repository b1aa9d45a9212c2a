package com.ralnedex.vms.i_neighbour.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * Asks the server to push a notification to one device (action sendACSPushNotification). The
 * request runs in its own task, so it may be called from the main thread.
 */
public class SendPushNotification {

    private static final String TAG = "SendPushNotification";

    public void sendPushNotification(String deviceToken, String deviceType, String title, String message,
                                     String messageType, String receiverId, String senderId) {
        final RequestParams parameters = new RequestParams();
        parameters.put("sAction", "sendACSPushNotification");
        parameters.put("sDeviceToken", deviceToken);
        parameters.put("sDeviceType", deviceType);
        parameters.put("title", title);
        parameters.put("message", message);
        parameters.put("sMessageType", messageType);
        parameters.put("iReceiverId", receiverId);
        parameters.put("iSenderId", senderId);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, Object> result = new WebService().invokeWS(parameters);
                Log.d(TAG, "sendACSPushNotification: " + result);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

package com.ralnedex.vms.i_neighbour.gcm;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.utils.WebService;

import java.util.HashMap;

/** Registers a signed-in user's device with the server, so the server can push to it. */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";

    private ServerUtilities() {
    }

    /**
     * Sends the device's push registration id with the user's session token (sAction
     * registerDevice). Runs synchronously, so it is called from a background task.
     */
    public static void register(Context context, String token, String deviceType, String channel,
                                String enable, String deviceModel, String regId, String deviceId) {
        RequestParams parameters = new RequestParams();
        parameters.put("sAction", "registerDevice");
        parameters.put("sToken", token);
        parameters.put("sDeviceType", deviceType);
        parameters.put("sChannel", channel);
        parameters.put("sEnable", enable);
        parameters.put("sModel", deviceModel);
        parameters.put("sDeviceToken", regId);
        parameters.put("sDeviceId", deviceId);
        HashMap<String, Object> result = new WebService().invokeWS(parameters);
        if (Boolean.parseBoolean(result.get("success").toString())) {
            Log.i(TAG, "Device registered on server for " + channel);
        } else {
            Log.e(TAG, "Device registration failed: " + result.get("error"));
        }
    }
}

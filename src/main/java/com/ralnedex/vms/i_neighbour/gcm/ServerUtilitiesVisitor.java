package com.ralnedex.vms.i_neighbour.gcm;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.utils.WebService;

import java.util.HashMap;

/** Registers a visitor's device with the server, so the server can push to the visitor. */
public final class ServerUtilitiesVisitor {

    private static final String TAG = "ServerUtilitiesVisitor";

    private ServerUtilitiesVisitor() {
    }

    /**
     * Sends the device's push registration id for the visitor of a neighbourhood (sAction
     * registerDeviceVisitor). Runs synchronously, so it is called from a background task.
     */
    public static void register(Context context, String visitorId, String companyId, String deviceType,
                                String channel, String enable, String deviceModel, String regId,
                                String deviceId) {
        RequestParams parameters = new RequestParams();
        parameters.put("sAction", "registerDeviceVisitor");
        parameters.put("iVisitorId", visitorId);
        parameters.put("iCompanyId", companyId);
        parameters.put("sDeviceType", deviceType);
        parameters.put("sChannel", channel);
        parameters.put("sEnable", enable);
        parameters.put("sModel", deviceModel);
        parameters.put("sDeviceToken", regId);
        parameters.put("sDeviceId", deviceId);
        HashMap<String, Object> result = new WebService().invokeWS(parameters);
        if (Boolean.parseBoolean(result.get("success").toString())) {
            Log.i(TAG, "Visitor device registered on server for " + channel);
        } else {
            Log.e(TAG, "Visitor device registration failed: " + result.get("error"));
        }
    }
}

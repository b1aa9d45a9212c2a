/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of the legacy Google Cloud Messaging client
 * (gcm.jar), which no package registry serves. Push registration is an outside service, so this
 * keeps the registration on the device: getRegistrationId returns "" until register() has been
 * called, which stores a generated id in the app's preferences and hands it to the app's push
 * intent service as the push service would (REGISTRATION intent). Only the members the app calls.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The stand-in needs no push framework on the device, so every device qualifies. */
    public static void checkDevice(Context context) {
        Log.v(TAG, "Push registration is kept on the device; no push framework needed");
    }

    /**
     * Checks that the app declares the permission that guards its push messages,
     * {@code <package>.permission.C2D_MESSAGE}.
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /** The stored registration id, or "" when the device has not registered yet. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers the device: a new id is generated and stored for the sender ids given, then handed
     * to the app's intent service for com.google.android.c2dm.intent.REGISTRATION.
     */
    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString().replace("-", "");
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
        Log.v(TAG, "Registered for " + senderIds.length + " sender(s): " + regId);
        context.startService(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(context.getPackageName()).putExtra("registration_id", regId));
    }

    /** Nothing is held between calls, so there is nothing to release when the caller goes. */
    public static void onDestroy(Context context) {
        Log.v(TAG, "onDestroy");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

package com.ralnedex.vms.i_neighbour.gcm;

import android.content.Context;
import android.os.PowerManager;

/** Wakes the device when a push message arrives: acquire() turns the screen on, release() lets it sleep. */
public final class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    private WakeLocker() {
    }

    @SuppressWarnings("deprecation")
    public static void acquire(Context context) {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "i_neighbour:WakeLock");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}

/*
 * Holds permission name constants: the app's C2D_MESSAGE permission and the status bar service
 * permission.
 */
package com.ralnedex.vms.i_neighbour;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralnedex.vms.i_neighbour.permission.C2D_MESSAGE";
        public static final String STATUS_BAR_SERVICE="android.permission.STATUS_BAR_SERVICE";
    }
}

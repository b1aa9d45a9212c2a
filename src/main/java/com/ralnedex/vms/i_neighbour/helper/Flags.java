package com.ralnedex.vms.i_neighbour.helper;

/** Reads the yes/no flags of server records ("Y"/"N", also "1"/"0" and "true"/"false"). */
final class Flags {

    private Flags() {
    }

    static boolean isSet(String value) {
        return "Y".equalsIgnoreCase(value) || "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}

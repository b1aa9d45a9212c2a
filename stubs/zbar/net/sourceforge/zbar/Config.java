/*
 * Replacement for net.sourceforge.zbar.Config of the ZBar Android library (a JNI build that no
 * package registry serves). Only the settings the scanner screen sets.
 */
package net.sourceforge.zbar;

public final class Config {

    /** Scan density across the image: every n-th column is scanned. */
    public static final int X_DENSITY = 256;
    /** Scan density down the image: every n-th row is scanned. */
    public static final int Y_DENSITY = 257;

    private Config() {
    }
}

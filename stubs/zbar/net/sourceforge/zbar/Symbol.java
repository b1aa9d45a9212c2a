/*
 * Replacement for net.sourceforge.zbar.Symbol of the ZBar Android library (a JNI build that no
 * package registry serves): one code found in an image. Only the members the scanner screen calls.
 */
package net.sourceforge.zbar;

public class Symbol {

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** The decoded text of the code. */
    public String getData() {
        return data;
    }
}

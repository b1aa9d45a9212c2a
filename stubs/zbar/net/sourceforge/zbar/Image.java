/*
 * Replacement for net.sourceforge.zbar.Image of the ZBar Android library (a JNI build that no
 * package registry serves): a camera frame handed to ImageScanner. Only the members the scanner
 * screen calls.
 */
package net.sourceforge.zbar;

public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    /**
     * @param format the pixel format: "Y800" (or "GREY"), 8-bit luminance, one byte per pixel, row
     *               by row. An NV21 camera frame starts with such a plane, so it can be passed as is.
     */
    public Image(int width, int height, String format) {
        if (!"Y800".equals(format) && !"GREY".equals(format)) {
            throw new IllegalArgumentException("Unsupported image format " + format);
        }
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return format + " " + width + "x" + height;
    }
}

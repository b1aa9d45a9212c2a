/*
 * Replacement for net.sourceforge.zbar.ImageScanner of the ZBar Android library (a JNI build that
 * no package registry serves). It looks for QR codes in a luminance frame and hands the decoding
 * on to zxing. Only the members the scanner screen calls.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private List<Symbol> results = Collections.emptyList();

    public ImageScanner() {
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    /**
     * Accepts a scanner setting. zxing's detector samples the frame on its own, so the scan
     * densities (Config.X_DENSITY, Config.Y_DENSITY) change nothing here.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /**
     * Scans the first width*height bytes of the image (the luminance plane) for a QR code.
     *
     * @return the number of codes found, 0 when there is none
     */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            found.add(new Symbol(result.getText()));
        } catch (ReaderException e) {
            // No readable code in this frame.
        } finally {
            reader.reset();
        }
        results = found;
        return found.size();
    }

    /** The codes found by the last scanImage call. */
    public SymbolSet getResults() {
        return new SymbolSet(results);
    }
}

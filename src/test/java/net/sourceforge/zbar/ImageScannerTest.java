package net.sourceforge.zbar;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;

/**
 * The scanner screen's core: a camera frame (NV21, handed over as Y800) that shows a visitor's QR
 * code gives the code's text.
 */
public class ImageScannerTest {

    @Test
    public void findsTheTextOfAQrCodeInACameraFrame() throws Exception {
        int width = 640;
        int height = 480;
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 200);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        BitMatrix code = new QRCodeWriter().encode("TRK20260001", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                frame[(y + 90) * width + x + 170] = (byte) (code.get(x, y) ? 30 : 200);
            }
        }

        ImageScanner scanner = new ImageScanner();
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        Image barcode = new Image(width, height, "Y800");
        barcode.setData(frame);

        assertEquals(1, scanner.scanImage(barcode));
        assertEquals("TRK20260001", scanner.getResults().iterator().next().getData());
    }
}

/*
 * Checks that the QR screen encodes the TrackingNo extra. The code is found in the activity's
 * latest dialog, its bitmap is read out as ARGB pixels, and ZXing must decode it back to the same
 * text. findImageView walks the dialog's view tree to reach the image.
 */
package com.ralnedex.vms.i_neighbour.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The job "show my visit's QR code": the code shown decodes to the visit's tracking number. */
@RunWith(RobolectricTestRunner.class)
public class ShowQRActivityTest {

    @Test
    public void showsTheTrackingNumberAsAQrCode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowQRActivity.class)
                .putExtra("TrackingNo", "TRK20260001");

        Robolectric.buildActivity(ShowQRActivity.class, intent).setup();

        // The code is taken from the latest dialog the activity showed, not from the activity's
        // content view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = findImageView(dialog.getWindow().getDecorView());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        // Pixels are copied row by row with a stride equal to the width, the packed ARGB layout
        // that RGBLuminanceSource reads.
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        // HybridBinarizer turns the luminance into black and white. If decode finds no QR code it
        // throws, and the test fails.
        BinaryBitmap picture = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)));
        assertEquals("TRK20260001", new QRCodeReader().decode(picture).getText());
    }

    /**
     * Searches depth-first, checking a view before its children and the children left to right. It
     * returns the first ImageView met, or null if the tree has none.
     */
    private static ImageView findImageView(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = findImageView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Checks that the image screen decodes PNG bytes passed in the "byteArray" extra and shows them at
 * their own size in its ImageView. A 7×5 red bitmap is compressed, handed over in the intent and
 * read back from the view's drawable.
 */
package com.ralnedex.vms.i_neighbour.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ralnedex.vms.i_neighbour.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The job "view an image": a PNG handed over as bytes is the bitmap the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest {

    @Test
    public void showsTheBitmapOfTheByteArrayExtra() {
        Bitmap png = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so a shown pixel can be compared exactly with Color.RED; the quality
        // value of 100 has no effect for PNG.
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImageActivity.class)
                .putExtra("byteArray", bytes.toByteArray());

        ShowImageActivity activity = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();

        ImageView image = activity.findViewById(R.id.imageview);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Matching width and height show the picture was not scaled.
        assertEquals(7, shown.getWidth());
        assertEquals(5, shown.getHeight());
        // The point (3,2) lies inside the 7×5 picture.
        assertEquals(Color.RED, shown.getPixel(3, 2));
    }
}

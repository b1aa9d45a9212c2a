/*
 * Shows an image passed in the "byteArray" intent extra by decoding it with BitmapFactory into the
 * layout's image view. showQRImage can instead present a bitmap in a title-less dialog with a
 * transparent background that closes the activity when dismissed. onPause turns off the transition
 * animation.
 */
package com.ralnedex.vms.i_neighbour.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnedex.vms.i_neighbour.R;

public class ShowImageActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_qrcode);
        getIntent().getExtras();

        // The extra must be present, since its length is read directly. BitmapFactory returns null
        // for bytes it cannot decode, which leaves the image view empty.
        Bitmap b = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("byteArray"),0,getIntent().getByteArrayExtra("byteArray").length);
        ImageView imageView = findViewById(R.id.imageview);
        imageView.setImageBitmap(b);
    }

    public void showQRImage(Bitmap bitmap) {
        final Dialog builder = new Dialog(this);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Dismissing the dialog finishes the activity, so closing the image also closes the
        // screen.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        builder.addContentView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        builder.show();
    }

    @Override
    public void onPause(){
        super.onPause();
        // overridePendingTransition(0, 0) in onPause means no animation plays when this screen
        // goes away.
        overridePendingTransition(0, 0);
    }
}

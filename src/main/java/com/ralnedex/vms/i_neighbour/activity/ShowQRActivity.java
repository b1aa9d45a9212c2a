/*
 * Renders the "TrackingNo" intent extra as a QR code through QRCodeEncoder and shows the bitmap in
 * a full-size dialog. The dialog has no title and a transparent background, and dismissing it
 * finishes the activity. If encoding throws WriterException, only the stack trace is printed and
 * no dialog is shown.
 */
package com.ralnedex.vms.i_neighbour.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.qrcode.QRCodeEncoder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class ShowQRActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_qrcode);
        Bundle extra = getIntent().getExtras();

        // The intent must carry extras; the tracking number string is used unchanged as the QR
        // content.
        String trackingNo = extra.getString("TrackingNo");
        String qrCodeData = trackingNo;

        // Passed to QRCodeEncoder as its dimension together with the QR_CODE format name and the
        // "TEXT_TYPE" type string.
        int qrCodeDimention = 500;

        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrCodeData, null,
                "TEXT_TYPE",  BarcodeFormat.QR_CODE.toString(), qrCodeDimention);

        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            showQRImage(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public void showQRImage(Bitmap bitmap) {
        final Dialog builder = new Dialog(this);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent background leaves only the QR image visible over the activity.
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        // MATCH_PARENT in both directions lets the image view fill the dialog's content area.
        builder.addContentView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        builder.show();
    }
}

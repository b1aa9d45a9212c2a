package com.ralnedex.vms.i_neighbour.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;

/**
 * Shows the image at the URL passed in the "url" extra (a visitor's ID photo), downloaded with
 * DownloadImageTask. Back closes it.
 */
public class ShowImageByUrlActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_qrcode);

        ImageView imageView = (ImageView) findViewById(R.id.imageview);
        new DownloadImageTask(imageView).execute(getIntent().getStringExtra("url"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // No exit animation, as the caller starts this activity without one.
        overridePendingTransition(0, 0);
    }
}

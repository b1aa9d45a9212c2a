package com.ralnedex.vms.i_neighbour.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralnedex.vms.i_neighbour.R;

/**
 * Loads a person's photo from its URL into an ImageView, showing the ProgressBar meanwhile. When
 * there is no photo, or it cannot be fetched, the default picture for the gender ("F" female, any
 * other code male) is shown, of a user or, with the kind "visitor", of a visitor. A second view
 * (the upload icon over the photo) is hidden and shown with it.
 */
public class DownloadProfilePhoto extends AsyncTask<Void, Void, Bitmap> {

    private final String photoUrl, gender, kind;
    private final ProgressBar progressBar;
    private final ImageView imageView, secondView;

    public DownloadProfilePhoto(String photoUrl, String gender, ProgressBar progressBar, ImageView imageView) {
        this(photoUrl, gender, progressBar, imageView, null, "user");
    }

    public DownloadProfilePhoto(String photoUrl, String gender, ProgressBar progressBar, ImageView imageView,
                                String kind) {
        this(photoUrl, gender, progressBar, imageView, null, kind);
    }

    public DownloadProfilePhoto(String photoUrl, String gender, ProgressBar progressBar, ImageView imageView,
                                ImageView secondView) {
        this(photoUrl, gender, progressBar, imageView, secondView, "user");
    }

    private DownloadProfilePhoto(String photoUrl, String gender, ProgressBar progressBar, ImageView imageView,
                                 ImageView secondView, String kind) {
        this.photoUrl = photoUrl;
        this.gender = gender;
        this.progressBar = progressBar;
        this.imageView = imageView;
        this.secondView = secondView;
        this.kind = kind;
    }

    @Override
    protected void onPreExecute() {
        show(false);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return DownloadImageTask.download(photoUrl);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            boolean female = "F".equalsIgnoreCase(gender);
            if ("visitor".equals(kind)) {
                imageView.setImageResource(female ? R.drawable.default_photo_female_visitor : R.drawable.default_photo_male_visitor);
            } else {
                imageView.setImageResource(female ? R.drawable.default_photo_female_user : R.drawable.default_photo_male_user);
            }
        }
        show(true);
    }

    private void show(boolean photo) {
        if (progressBar != null) {
            progressBar.setVisibility(photo ? View.GONE : View.VISIBLE);
        }
        imageView.setVisibility(photo ? View.VISIBLE : View.GONE);
        if (secondView != null) {
            secondView.setVisibility(photo ? View.VISIBLE : View.GONE);
        }
    }
}

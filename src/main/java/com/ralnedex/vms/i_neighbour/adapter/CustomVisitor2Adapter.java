/*
 * Binds visit rows through a ViewHolder stored in the row's tag, and exposes two package-level
 * static helpers, showStatus and showPhoto, that CustomResidenceVisitorAdapter also calls. getView
 * picks which time to show from the keys present in the row map. It then maps the status code to a
 * label and colour, and hands the photo URL to the shared ImageLoader with a listener that swaps a
 * progress bar in and out. Because rows are recycled, each helper sets visibility in every branch
 * rather than only when it changes.
 */
package com.ralnedex.vms.i_neighbour.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Visitor grid of the guard and committee screens (checked in, checked out, blacklisted,
 * pre-registered). Each row shows the photo, the name, the time and the status of one visit.
 * getView binds every field itself, so the from/to mapping passed to SimpleAdapter is not used.
 */
public class CustomVisitor2Adapter extends SimpleAdapter {
    private final int resource;
    private final LayoutInflater inflater;

    public CustomVisitor2Adapter(Context context,
                                 List<? extends Map<String, ?>> data, int resource, String[] from,
                                 int[] to) {
        super(context, data, resource, from, to);
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Lookups run once per inflated row; recycled rows reuse the holder from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.imgPhoto = (ImageView) convertView.findViewById(R.id.img_photo);
            holder.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pb_photo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

        holder.tvName.setText((String) item.get("VisitorName"));

        // The checked-out grid shows when the visitor left, the checked-in grid when the visitor
        // came in, the other grids the expected visit time.
        if (item.containsKey("CheckOut")) {
            // Key presence, not value, decides the branch: CheckOut wins when both keys exist, and
            // a CheckOut key holding null still lands here and passes null to the formatter.
            holder.tvTime.setText(CommonUtilities.ChangeDateTimeFormat((String) item.get("CheckOut")));
        } else if (item.containsKey("CheckIn")) {
            holder.tvTime.setText(CommonUtilities.ChangeDateTimeFormat((String) item.get("CheckIn")));
        } else {
            holder.tvTime.setText(CommonUtilities.ChangeTimeFormat((String) item.get("VisitTime")));
        }

        showStatus(holder.tvStatus, (String) item.get("Status"));

        String sex = (String) item.get("Sex");
        // Only "F" selects the female default; null or any other code gets the male one.
        showPhoto(holder.imgPhoto, holder.pbPhoto, (String) item.get("Photo"),
                "F".equals(sex) ? R.drawable.default_photo_female_visitor : R.drawable.default_photo_male_visitor);

        return convertView;
    }

    private static class ViewHolder {
        ImageView imgPhoto;
        ProgressBar pbPhoto;
        TextView tvName;
        TextView tvTime;
        TextView tvStatus;
    }

    /**
     * Shows the visit status code as a coloured label: A approved, P pending, R rejected,
     * I checked in, O checked out, B blacklisted, PB pending blacklist. Any other code hides it.
     */
    static void showStatus(TextView tvStatus, String status) {
        int text;
        int color;
        // A null status becomes an empty string first, because switching on a null String throws
        // NullPointerException; the empty string then reaches default.
        switch (status == null ? "" : status) {
            case "A":
                text = R.string.txt_status_accept;
                color = R.color.status_approve_color;
                break;
            case "P":
                text = R.string.txt_status_pending;
                color = R.color.status_pending_color;
                break;
            case "R":
                text = R.string.txt_status_reject;
                color = R.color.status_reject_color;
                break;
            case "I":
                text = R.string.txt_checked_in;
                color = R.color.status_checked_in_color;
                break;
            case "O":
                text = R.string.txt_checked_out;
                color = R.color.status_checked_out_color;
                break;
            case "B":
                text = R.string.txt_status_blacklist;
                color = R.color.status_blacklist_color;
                break;
            // Codes match exactly and case-sensitively; "PB" is its own two-letter code, so "pb"
            // or "Pb" falls to default.
            case "PB":
                text = R.string.txt_status_pending_blacklist;
                color = R.color.status_pending_blacklist_color;
                break;
            default:
                // Returning here skips the text and colour, so a hidden label keeps its last
                // values until a later known code makes it visible again.
                tvStatus.setVisibility(View.GONE);
                return;
        }
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(text);
        // getColor resolves the colour resource id to an ARGB value; setBackgroundColor expects
        // the value, not the id.
        tvStatus.setBackgroundColor(tvStatus.getResources().getColor(color));
    }

    /**
     * Loads the photo at url into imgPhoto, with the progress bar in its place while loading. An
     * empty or "null" url, or a failed load, shows defaultPhoto.
     */
    static void showPhoto(final ImageView imgPhoto, final ProgressBar pbPhoto, String url, final int defaultPhoto) {
        if (url == null || url.equals("") || url.equalsIgnoreCase("null")) {
            // Cancelling first stops a load still running for this recycled view's previous row
            // from later overwriting the default photo.
            ImageLoader.getInstance().cancelDisplayTask(imgPhoto);
            pbPhoto.setVisibility(View.GONE);
            imgPhoto.setVisibility(View.VISIBLE);
            imgPhoto.setImageResource(defaultPhoto);
            return;
        }
        // For this one request, the photo stays hidden behind the progress bar from the start
        // until the load completes, fails or is cancelled.
        ImageLoader.getInstance().displayImage(url, imgPhoto, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                imgPhoto.setVisibility(View.GONE);
                pbPhoto.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                pbPhoto.setVisibility(View.GONE);
                imgPhoto.setVisibility(View.VISIBLE);
                // No display options are passed, so the fallback image is set by hand in this
                // callback.
                imgPhoto.setImageResource(defaultPhoto);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                pbPhoto.setVisibility(View.GONE);
                imgPhoto.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Without this, a cancelled load would leave the image hidden and the progress bar
                // showing.
                pbPhoto.setVisibility(View.GONE);
                imgPhoto.setVisibility(View.VISIBLE);
            }
        });
    }
}

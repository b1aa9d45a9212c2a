/*
 * Builds each row of one day's invited visitors from one map in the adapter's data, reusing
 * recycled rows through a ViewHolder kept in the row's tag. The visit time is reformatted by
 * CommonUtilities, the status display is handed to CustomVisitor2Adapter.showStatus, and the photo
 * falls back to a default chosen by gender when no Bitmap was loaded.
 */
package com.ralnedex.vms.i_neighbour.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Visitors invited for one calendar day: photo, name, visit time, purpose and status. The caller
 * has already loaded each photo, so "Photo" holds a Bitmap (null when it could not be loaded).
 * getView binds every field itself, so the from/to mapping passed to SimpleAdapter is not used.
 */
public class CustomVisitorDailyAdapter extends SimpleAdapter {
    /**
     * Layout id inflated for every new row in getView.
     */
    private final int resource;
    private final LayoutInflater inflater;

    public CustomVisitorDailyAdapter(Context context,
                                     List<? extends Map<String, ?>> data, int resource, String[] from,
                                     int[] to) {
        super(context, data, resource, from, to);
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its views
        // are looked up once. A recycled row returns the holder stored by setTag.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.imgPhoto = (ImageView) convertView.findViewById(R.id.img_photo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvPurpose = (TextView) convertView.findViewById(R.id.tv_purpose);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem returns the map at this position of the list given to the constructor. The cast
        // needs every entry to be a HashMap, and each value is cast by its key, so a key holding
        // another type throws ClassCastException here.
        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

        holder.tvName.setText((String) item.get("VisitorName"));
        holder.tvTime.setText(CommonUtilities.ChangeTimeFormat((String) item.get("VisitTime")));
        holder.tvPurpose.setText((String) item.get("VisitPurpose"));
        CustomVisitor2Adapter.showStatus(holder.tvStatus, (String) item.get("Status"));

        // Each branch sets an image, so a recycled row never keeps the previous visitor's photo.
        // Any Sex other than "F", including a missing one, gets the male default.
        Bitmap photo = (Bitmap) item.get("Photo");
        if (photo != null) {
            holder.imgPhoto.setImageBitmap(photo);
        } else if ("F".equals(item.get("Sex"))) {
            holder.imgPhoto.setImageResource(R.drawable.default_photo_female_visitor);
        } else {
            holder.imgPhoto.setImageResource(R.drawable.default_photo_male_visitor);
        }

        return convertView;
    }

    private static class ViewHolder {
        ImageView imgPhoto;
        TextView tvName;
        TextView tvTime;
        TextView tvPurpose;
        TextView tvStatus;
    }
}

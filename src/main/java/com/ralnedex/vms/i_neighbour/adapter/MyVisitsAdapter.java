/*
 * Fills each row of the user's own visits from one data map, recycling rows through a ViewHolder
 * stored in the row's tag. The date-and-time line is built with two CommonUtilities formatters.
 * Status and the host photo go to the static helpers of CustomVisitor2Adapter, which also receive
 * the row's progress bar and a default picture chosen by the host's gender.
 */
package com.ralnedex.vms.i_neighbour.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's own visits to other residents: the host's photo and name, the visit date and time,
 * the tracking number and the visit status. getView binds every field itself, so the from/to
 * mapping passed to SimpleAdapter is not used.
 */
public class MyVisitsAdapter extends SimpleAdapter {
    private final int resource;
    private final LayoutInflater inflater;

    public MyVisitsAdapter(Context context,
                           List<? extends Map<String, ?>> data, int resource, String[] from,
                           int[] to) {
        super(context, data, resource, from, to);
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and searched with findViewById. A recycled row gives back its
        // holder from getTag.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.imgPhoto = (ImageView) convertView.findViewById(R.id.img_photo);
            holder.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pb_photo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

        holder.tvName.setText((String) item.get("OwnerName"));
        // A recurring visit has no single visit date.
        String date = (String) item.get("VisitDate");
        // Null and "" both give a blank line. Otherwise the two formatted parts are joined with ",
        // ", so date text D and time text T become "D, T". VisitTime is only formatted in that
        // branch.
        holder.tvDate.setText(date == null || date.isEmpty() ? "" : CommonUtilities.ChangeDateFormat(date) + ", "
                + CommonUtilities.ChangeTimeFormat((String) item.get("VisitTime")));
        // Set on every bind, because a recycled row keeps whatever visibility it had before.
        holder.tvDetail.setVisibility(View.VISIBLE);
        holder.tvDetail.setText((String) item.get("TrackingNo"));

        CustomVisitor2Adapter.showStatus(holder.tvStatus, (String) item.get("Status"));

        String sex = (String) item.get("OwnerGender");
        // Photo here is read as a String, not a Bitmap as in the daily adapter. Any OwnerGender
        // other than "F", null included, picks the male user default.
        CustomVisitor2Adapter.showPhoto(holder.imgPhoto, holder.pbPhoto, (String) item.get("Photo"),
                "F".equals(sex) ? R.drawable.default_photo_female_user : R.drawable.default_photo_male_user);

        return convertView;
    }

    private static class ViewHolder {
        ImageView imgPhoto;
        ProgressBar pbPhoto;
        TextView tvName;
        TextView tvDate;
        TextView tvDetail;
        TextView tvStatus;
    }
}

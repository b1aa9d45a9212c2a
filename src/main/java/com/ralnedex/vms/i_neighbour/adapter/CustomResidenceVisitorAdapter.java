/*
 * Binds one visitor search result per row through a ViewHolder kept in the row's tag, so the field
 * lookups happen only when a row is first inflated. Status and photo binding are delegated to the
 * static helpers of CustomVisitor2Adapter, so both visitor lists share the same labels, colours
 * and default photos. Every field is set on each call because rows are recycled.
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
 * A resident's visitors found by the advanced search: photo, visitor name, visit date and time,
 * the resident's personal note and the visit status. getView binds every field itself, so the
 * from/to mapping passed to SimpleAdapter is not used.
 */
public class CustomResidenceVisitorAdapter extends SimpleAdapter {
    private final int resource;
    private final LayoutInflater inflater;

    public CustomResidenceVisitorAdapter(Context context,
                                         List<? extends Map<String, ?>> data, int resource, String[] from,
                                         int[] to) {
        super(context, data, resource, from, to);
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row gets a new holder; a recycled row brings back the one stored
        // in its tag.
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

        holder.tvName.setText((String) item.get("VisitorName"));
        // A recurring visit has no single visit date.
        String date = (String) item.get("VisitDate");
        // VisitDate and VisitTime are each reformatted and joined by a comma; a null or empty
        // VisitDate writes an empty string rather than leaving a recycled row's old date in place.
        holder.tvDate.setText(date == null || date.isEmpty() ? "" : CommonUtilities.ChangeDateFormat(date) + ", "
                + CommonUtilities.ChangeTimeFormat((String) item.get("VisitTime")));

        // The personal note line shows only when the resident wrote one.
        String note = (String) item.get("PersonalNote");
        if (note == null || note.equals("") || note.equalsIgnoreCase("null")) {
            holder.tvDetail.setVisibility(View.GONE);
        } else {
            // Visibility is restored explicitly since the recycled row may have hidden this line
            // for a visitor with no note.
            holder.tvDetail.setVisibility(View.VISIBLE);
            holder.tvDetail.setText(note);
        }

        CustomVisitor2Adapter.showStatus(holder.tvStatus, (String) item.get("Status"));

        String sex = (String) item.get("Sex");
        // Only Sex "F" picks the female default photo; any other value, null included, gets the
        // male one.
        CustomVisitor2Adapter.showPhoto(holder.imgPhoto, holder.pbPhoto, (String) item.get("Photo"),
                "F".equals(sex) ? R.drawable.default_photo_female_visitor : R.drawable.default_photo_male_visitor);

        return convertView;
    }

    /**
     * Holds the row's child views so that getView skips findViewById when a row is reused.
     */
    private static class ViewHolder {
        ImageView imgPhoto;
        ProgressBar pbPhoto;
        TextView tvName;
        TextView tvDate;
        TextView tvDetail;
        TextView tvStatus;
    }
}

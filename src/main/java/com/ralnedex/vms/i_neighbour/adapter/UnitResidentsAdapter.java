/*
 * Fills each row of a unit's residents list from one data map, reusing rows through a ViewHolder
 * held in the row's tag. Name and relationship are set directly. The photo goes through
 * CustomVisitor2Adapter.showPhoto, together with the row's progress bar and a default picture
 * chosen by Sex.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Residents of one unit, seen by the committee: photo, name and relationship to the unit. getView
 * binds every field itself, so the from/to mapping passed to SimpleAdapter is not used.
 */
public class UnitResidentsAdapter extends SimpleAdapter {
    private final int resource;
    private final LayoutInflater inflater;

    public UnitResidentsAdapter(Context context,
                                List<? extends Map<String, ?>> data, int resource, String[] from,
                                int[] to) {
        super(context, data, resource, from, to);
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up only when a row is inflated. Later binds of a recycled row read the
        // holder back from getTag.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.imgPhoto = (ImageView) convertView.findViewById(R.id.img_photo);
            holder.pbPhoto = (ProgressBar) convertView.findViewById(R.id.pb_photo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvRelationship = (TextView) convertView.findViewById(R.id.tv_relationship);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The cast needs every entry of the data list to be a HashMap. Its values are then read by
        // key and cast to String.
        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

        holder.tvName.setText((String) item.get("Name"));
        holder.tvRelationship.setText((String) item.get("UnitRelationship"));

        // "F" selects the female user default; any other value, null included, selects the male
        // one.
        String sex = (String) item.get("Sex");
        CustomVisitor2Adapter.showPhoto(holder.imgPhoto, holder.pbPhoto, (String) item.get("Photo"),
                "F".equals(sex) ? R.drawable.default_photo_female_user : R.drawable.default_photo_male_user);

        return convertView;
    }

    private static class ViewHolder {
        ImageView imgPhoto;
        ProgressBar pbPhoto;
        TextView tvName;
        TextView tvRelationship;
    }
}

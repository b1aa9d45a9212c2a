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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Neighbourhoods found by the pre-registration search: logo, name and area. The caller has
 * already loaded each logo, so "CompanyLogo" holds a Bitmap (null when it could not be loaded).
 * getView binds every field itself, so the from/to mapping passed to SimpleAdapter is not used.
 */
public class CustomNeighbourhoodAdapter extends SimpleAdapter {
    private final int resource;
    private final LayoutInflater inflater;

    public CustomNeighbourhoodAdapter(Context context,
                                      List<? extends Map<String, ?>> data, int resource, String[] from,
                                      int[] to) {
        super(context, data, resource, from, to);
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }
        ImageView imgLogo = (ImageView) convertView.findViewById(R.id.img_logo);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        TextView tvArea = (TextView) convertView.findViewById(R.id.tv_area);

        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

        tvName.setText((String) item.get("CompanyName"));
        tvArea.setText((String) item.get("CompanyArea"));

        Bitmap logo = (Bitmap) item.get("CompanyLogo");
        if (logo != null) {
            imgLogo.setImageBitmap(logo);
        } else {
            imgLogo.setImageResource(R.drawable.default_logo);
        }
        return convertView;
    }
}

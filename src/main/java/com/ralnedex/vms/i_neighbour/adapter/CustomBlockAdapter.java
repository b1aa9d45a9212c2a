package com.ralnedex.vms.i_neighbour.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;

import java.util.List;
import java.util.Map;

/**
 * Blocks or streets of the neighbourhood, one "BlockStreet" name a row. getView binds the name
 * itself, so the from/to mapping passed to SimpleAdapter is not used.
 */
public class CustomBlockAdapter extends SimpleAdapter {
    private final int resource;
    private final LayoutInflater inflater;

    public CustomBlockAdapter(Context context,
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
        TextView tvBlockStreet = (TextView) convertView.findViewById(R.id.tv_block_street);
        tvBlockStreet.setText((String) ((Map<String, ?>) getItem(position)).get("BlockStreet"));
        return convertView;
    }
}

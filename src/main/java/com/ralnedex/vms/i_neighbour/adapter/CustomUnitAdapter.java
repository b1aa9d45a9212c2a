/*
 * Binds one unit per row from string maps, looking up its three text views on every getView call
 * rather than caching them in a holder. The one-letter status code is mapped to a localized string
 * resource, and unknown codes blank the label.
 */
package com.ralnedex.vms.i_neighbour.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Units of a block or street, seen by the committee: unit number, owner's name and the unit
 * status (O owner-occupied, R rental, V vacant). getView binds every field itself, so the from/to
 * mapping passed to SimpleAdapter is not used.
 */
public class CustomUnitAdapter extends SimpleAdapter {
    private final int resource;
    private final LayoutInflater inflater;

    public CustomUnitAdapter(Context context,
                             List<? extends Map<String, ?>> data, int resource, String[] from,
                             int[] to) {
        super(context, data, resource, from, to);
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row passed back by the list is reused; each field is set on every call so nothing from
        // the previous unit survives.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }
        TextView tvUnitNo = (TextView) convertView.findViewById(R.id.tv_unit_no);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        TextView tvUnitStatus = (TextView) convertView.findViewById(R.id.tv_unit_status);

        // Each item must be a HashMap, not just any Map, or this cast fails.
        HashMap<String, String> item = (HashMap<String, String>) getItem(position);

        tvUnitNo.setText(item.get("UnitNo"));
        tvName.setText(item.get("Name"));

        String status = item.get("UnitStatus");
        // Codes match in any case, so "o" and "O" both show the owner text; a null status fails
        // all three tests and reaches the blank branch.
        if ("O".equalsIgnoreCase(status)) {
            tvUnitStatus.setText(R.string.txt_unit_owner);
        } else if ("R".equalsIgnoreCase(status)) {
            tvUnitStatus.setText(R.string.txt_unit_rental);
        } else if ("V".equalsIgnoreCase(status)) {
            tvUnitStatus.setText(R.string.txt_unit_vacant);
        } else {
            // Clearing the text matters on a recycled row, which would otherwise keep the previous
            // unit's status.
            tvUnitStatus.setText("");
        }
        return convertView;
    }
}

/*
 * Backs a two-level expandable list built from two caller-supplied structures: a list of group
 * rows and a map from company name to child rows. isFolder decides for each group whether the map
 * is consulted at all. getChildrenCount, getChild and getGroupView then look up the children by
 * the group's ImpContactCompanyName. Group and child views both go through bindContact, which
 * inflates or reuses one shared row layout, so folder rows and contact rows can recycle each
 * other's views. Logos load through the shared ImageLoader, which the launcher initialises before
 * any screen shows.
 */
package com.ralnedex.vms.i_neighbour.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The neighbourhood's important contacts. A group row of type "folder" holds the contacts listed
 * under its ImpContactCompanyName in the child map and shows how many there are; any other group
 * row is a single contact with no children. Contact rows show the logo, the name, where the
 * contact is from and the telephone number.
 */
public class CustomContactExpandAdapter extends BaseExpandableListAdapter {
    /**
     * Group rows in display order; a group position indexes straight into this list.
     */
    private final ArrayList<HashMap<String, String>> listTier1;
    /**
     * Children keyed by a folder row's ImpContactCompanyName; a folder with no entry here has no
     * children.
     */
    private final HashMap<String, ArrayList<HashMap<String, String>>> listTier2;
    private final LayoutInflater inflater;
    /**
     * Both an empty URI and a failed load fall back to the default logo.
     */
    private final DisplayImageOptions logoOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_logo)
            .showImageOnFail(R.drawable.default_logo)
            .build();

    /**
     * The list and map are kept by reference, so later changes the caller makes to them show after
     * notifyDataSetChanged.
     */
    public CustomContactExpandAdapter(Context context,
                                      ArrayList<HashMap<String, String>> listTier1,
                                      HashMap<String, ArrayList<HashMap<String, String>>> listTier2) {
        this.listTier1 = listTier1;
        this.listTier2 = listTier2;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A group is a folder only when its ImpContactType is exactly "folder", case-sensitive; a
     * missing type counts as a single contact.
     */
    private boolean isFolder(int groupPosition) {
        return "folder".equals(getGroup(groupPosition).get("ImpContactType"));
    }

    @Override
    public int getGroupCount() {
        return listTier1.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (!isFolder(groupPosition)) return 0;
        // Example: a folder named Clinic with three entries under "Clinic" in the child map
        // reports 3; with no entry under that name it reports 0.
        ArrayList<HashMap<String, String>> children = listTier2.get(getGroup(groupPosition).get("ImpContactCompanyName"));
        return children == null ? 0 : children.size();
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        return listTier1.get(groupPosition);
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this does no null check, so it relies on being asked only for
        // children that getChildrenCount reported.
        return listTier2.get(getGroup(groupPosition).get("ImpContactCompanyName")).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HashMap<String, String> contact = getGroup(groupPosition);
        if (isFolder(groupPosition)) {
            // Folder rows reuse the contact layout but hide the phone, and the name bindContact
            // set is then replaced; example: folder "Clinic" with 3 children shows "Clinic (3)".
            convertView = bindContact(convertView, parent, contact, false);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(
                    contact.get("ImpContactCompanyName") + " (" + getChildrenCount(groupPosition) + ")");
            return convertView;
        }
        return bindContact(convertView, parent, contact, true);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return bindContact(convertView, parent, getChild(groupPosition, childPosition), true);
    }

    /**
     * Sets every field, including visibility, on each call, because a recycled view may come from
     * a row of the other kind.
     */
    private View bindContact(View convertView, ViewGroup parent, HashMap<String, String> contact, boolean showPhone) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_single_contact, parent, false);
        }
        ImageView imgLogo = (ImageView) convertView.findViewById(R.id.img_logo);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
        TextView tvPhone = (TextView) convertView.findViewById(R.id.tv_phone);

        tvName.setText(contact.get("ImpContactCompanyName"));
        setTextOrHide(tvDescription, contact.get("ImpContactCompanyFrom"));
        setTextOrHide(tvPhone, showPhone ? contact.get("ImpContactTelephone") : null);

        String logo = contact.get("ImpContactLogo");
        // A literal "null" logo string becomes an empty URI, so logoOptions shows the default logo
        // instead of attempting a load.
        ImageLoader.getInstance().displayImage("null".equalsIgnoreCase(logo) ? "" : logo, imgLogo, logoOptions);
        return convertView;
    }

    /**
     * Treats null, empty and the string "null" in any case alike and hides the view; otherwise it
     * makes the view visible again, which a recycled row that had hidden it needs.
     */
    private static void setTextOrHide(TextView textView, String text) {
        if (text == null || text.equals("") || text.equalsIgnoreCase("null")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}

/*
 * Feeds an ExpandableListView from a list of group items and a map from group title to child
 * items. A group's children are found by looking its title up in the map, so getChildrenCount and
 * getChild both go through getGroup first. Row views are inflated only when no recycled view is
 * passed in and are then refilled, and showCount sets both text and visibility on every call so a
 * recycled row never keeps another item's badge.
 */
package com.ralnedex.vms.i_neighbour.DrawerNew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;

import java.util.List;
import java.util.Map;

/**
 * The navigation drawer of the home activities. Group rows show an icon, a title and a badge with
 * the item's count; child rows, listed in the child map under their group's title, show a title
 * and a badge. A badge shows only while its count is above zero.
 */
public class CustomExpandAdapter extends BaseExpandableListAdapter {
    private final List<NavDrawerItemNew> listParent;
    /**
     * Keyed by group title, so two groups with the same title share one child list.
     */
    private final Map<String, List<NavDrawerItemChildNew>> listChild;
    private final LayoutInflater inflater;

    public CustomExpandAdapter(Context context, List<NavDrawerItemNew> listParent,
                               Map<String, List<NavDrawerItemChildNew>> listChild) {
        this.listParent = listParent;
        this.listChild = listChild;
        // The inflater is fetched once here and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return listParent.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose title has no entry in the map reports zero children instead of failing.
        List<NavDrawerItemChildNew> children = listChild.get(getGroup(groupPosition).getTitle());
        return children == null ? 0 : children.size();
    }

    @Override
    public NavDrawerItemNew getGroup(int groupPosition) {
        return listParent.get(groupPosition);
    }

    @Override
    public NavDrawerItemChildNew getChild(int groupPosition, int childPosition) {
        // Expects a child list under the group's title; it is asked only for positions below
        // getChildrenCount, which is zero when that list is missing.
        return listChild.get(getGroup(groupPosition).getTitle()).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves, so a child id is unique only within its group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Position-based ids change whenever the lists change, so they are not stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view already holds the group layout, so only a null convertView is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_list_group, parent, false);
        }
        NavDrawerItemNew item = getGroup(groupPosition);
        ((ImageView) convertView.findViewById(R.id.img_icon)).setImageResource(item.getIcon());
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(item.getTitle());
        // The badge is always rewritten here, since a recycled row may still show an earlier
        // item's count.
        showCount((TextView) convertView.findViewById(R.id.tv_count), item.getCount());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_list_child, parent, false);
        }
        NavDrawerItemChildNew item = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(item.getTitle());
        showCount((TextView) convertView.findViewById(R.id.tv_count), item.getCount());
        return convertView;
    }

    /**
     * A count of 3 shows "3"; zero or a negative count hides the view with GONE so it takes no
     * space in the row.
     */
    private static void showCount(TextView tvCount, int count) {
        if (count > 0) {
            tvCount.setText(String.valueOf(count));
            tvCount.setVisibility(View.VISIBLE);
        } else {
            tvCount.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on child rows reach the list's child click handling.
        return true;
    }
}

package com.ralnedex.vms.i_neighbour.DrawerNew;

/**
 * A group row of the home activities' navigation drawer: its title, icon and the badge count
 * (unread notifications, reports) shown beside it.
 */
public class NavDrawerItemNew {

    private final String title;
    private final int icon;
    private int count;

    public NavDrawerItemNew(String title, int icon) {
        this(title, icon, 0);
    }

    public NavDrawerItemNew(String title, int icon, int count) {
        this.title = title;
        this.icon = icon;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

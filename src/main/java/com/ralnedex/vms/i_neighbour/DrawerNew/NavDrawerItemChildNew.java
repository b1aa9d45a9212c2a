package com.ralnedex.vms.i_neighbour.DrawerNew;

/**
 * A child row under a group of the home activities' navigation drawer: its title and the badge
 * count (unread announcements) shown beside it.
 */
public class NavDrawerItemChildNew {

    private final String title;
    private int count;

    public NavDrawerItemChildNew(String title) {
        this(title, 0);
    }

    public NavDrawerItemChildNew(String title, int count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

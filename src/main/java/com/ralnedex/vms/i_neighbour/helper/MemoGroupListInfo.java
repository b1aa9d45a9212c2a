package com.ralnedex.vms.i_neighbour.helper;

/** One receiver group of the announcement form's group list, with its check state. */
public class MemoGroupListInfo {

    /** The group's code sent to the server, e.g. "RESIDENT". */
    public String group;
    /** The group's name shown in the list, e.g. "Resident". */
    public String groupname;
    public boolean groupselected;

    public MemoGroupListInfo(String group, String groupname, boolean groupselected) {
        this.group = group;
        this.groupname = groupname;
        this.groupselected = groupselected;
    }

    public void setSelected(boolean selected) {
        groupselected = selected;
    }

    public void toggleChecked() {
        groupselected = !groupselected;
    }
}

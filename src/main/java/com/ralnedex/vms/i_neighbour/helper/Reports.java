package com.ralnedex.vms.i_neighbour.helper;

/**
 * One row of the incident report list, built from a getReports record. Flags arrive as "Y"/"N".
 */
public class Reports {

    private final String id;
    private final String readId;
    private final String photo;
    private final String gender;
    private final String title;
    private final String time;
    private final String priority;
    private final boolean shared;
    private final boolean resolved;
    private boolean read;
    private boolean selected;
    private boolean swiped;
    private boolean expanded;

    /**
     * @param values id, readid, userphoto, gender, title, createdtime, priority, sharepublic,
     *               resolved, read, in this order
     * @param selected whether the row starts selected
     * @param swiped   whether the row starts swiped open
     * @param expanded whether the row starts expanded
     */
    public Reports(String[] values, boolean selected, boolean swiped, boolean expanded) {
        id = values[0];
        readId = values[1];
        photo = values[2];
        gender = values[3];
        title = values[4];
        time = values[5];
        priority = values[6];
        shared = Flags.isSet(values[7]);
        resolved = Flags.isSet(values[8]);
        read = Flags.isSet(values[9]);
        this.selected = selected;
        this.swiped = swiped;
        this.expanded = expanded;
    }

    public String getId() {
        return id;
    }

    public String getPhoto() {
        return photo;
    }

    public String getGender() {
        return gender;
    }

    public String getTitle() {
        return title;
    }

    /** The creation time as the server sent it. */
    public String getTime() {
        return time;
    }

    /** "HIGH" for a high-priority report. */
    public String getPriority() {
        return priority;
    }

    /** Whether the report is shared with the public. */
    public boolean isShared() {
        return shared;
    }

    public boolean isResolved() {
        return resolved;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSwiped() {
        return swiped;
    }

    public void setSwiped(boolean swiped) {
        this.swiped = swiped;
    }
}

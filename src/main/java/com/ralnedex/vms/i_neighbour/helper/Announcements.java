package com.ralnedex.vms.i_neighbour.helper;

/**
 * One row of the announcement list, built from a getAnnouncements record. Flags arrive as "Y"/"N".
 */
public class Announcements {

    private final String id;
    private final int senderId;
    private final String photo;
    private final String gender;
    private final String title;
    private final String time;
    private final String content;
    private final boolean sharemanagement;
    private final boolean shareresident;
    private final boolean sharecommittee;
    private final boolean sharesecurity;
    private boolean read;
    private boolean selected;
    private boolean swiped;
    private boolean expanded;

    /**
     * @param values id, senderid, userphoto, gender, title, createdtime, content, sharemanagement,
     *               shareresident, sharecommittee, sharesecurity, read, in this order
     * @param selected whether the row starts selected
     * @param swiped   whether the row starts swiped open
     * @param expanded whether the row starts expanded
     */
    public Announcements(String[] values, boolean selected, boolean swiped, boolean expanded) {
        id = values[0];
        senderId = Integer.parseInt(values[1]);
        photo = values[2];
        gender = values[3];
        title = values[4];
        time = values[5];
        content = values[6];
        sharemanagement = Flags.isSet(values[7]);
        shareresident = Flags.isSet(values[8]);
        sharecommittee = Flags.isSet(values[9]);
        sharesecurity = Flags.isSet(values[10]);
        read = Flags.isSet(values[11]);
        this.selected = selected;
        this.swiped = swiped;
        this.expanded = expanded;
    }

    public String getId() {
        return id;
    }

    public int getSenderId() {
        return senderId;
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

    public String getContent() {
        return content;
    }

    /** The creation time as the server sent it. */
    public String getTime() {
        return time;
    }

    public boolean isSharemanagement() {
        return sharemanagement;
    }

    public boolean isShareresident() {
        return shareresident;
    }

    public boolean isSharecommittee() {
        return sharecommittee;
    }

    public boolean isSharesecurity() {
        return sharesecurity;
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

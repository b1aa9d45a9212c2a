package com.ralnedex.vms.i_neighbour.helper;

/** One emergency contact of the panic-event contact list, built from its server record. */
public class EmergencyContacts {

    private final String id;
    private final String userId;
    private final String type;
    private final String mobile;
    private final String status;
    private final String name;
    private final String gender;
    private final String photo;
    private final String linkToken;
    private boolean selected;
    private boolean swiped;
    private boolean expanded;

    /**
     * @param values id, userid, type, mobile, status, name, gender, userphoto, linktoken, in this
     *               order
     * @param selected whether the contact is selected
     * @param swiped   whether the row starts swiped open
     * @param expanded whether the row starts expanded
     */
    public EmergencyContacts(String[] values, boolean selected, boolean swiped, boolean expanded) {
        id = values[0];
        userId = values[1];
        type = values[2];
        mobile = values[3];
        status = values[4];
        name = values[5];
        gender = values[6];
        photo = values[7];
        linkToken = values[8];
        this.selected = selected;
        this.swiped = swiped;
        this.expanded = expanded;
    }

    public String getMobile() {
        return mobile;
    }

    /** "P" while the contact has not accepted yet. */
    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getPhoto() {
        return photo;
    }
}

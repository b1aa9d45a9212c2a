/*
 * Holds one visitor's record as plain fields: a numeric id plus strings for the visitor's
 * identity, contact details, vehicle, visit purpose, the unit and owner visited, and the date and
 * time. Each constructor fills a different subset and leaves the rest at Java defaults. Every
 * field has a get and set pair that reads or writes it directly with no checks. The fields have
 * package access, so code in the same package can read and write them without the accessors.
 */
package com.ralnedex.vms.i_neighbour.bean;

public class Visitor {
    /**
     * Numeric id, kept apart from the string _visitorid; only the two-argument constructor and
     * setID assign it, otherwise it stays 0.
     */
    int _id;
    String _visitorid;
    String _companyname;
    String _name;
    String _nationality;
    String _email;
    String _mobile;
    String _gender;
    String _identity;
    String _vehicleno;
    String _vehicletype;
    String _purpose;
    String _trackno;
    String _unitno;
    String _owner;
    /**
     * Date and time are stored as the strings given; no format is parsed or checked, so any text,
     * an empty string or null is kept as is.
     */
    String _date;
    String _time;

    public Visitor() {
    }

    /**
     * Sets only the id and name; every other string field stays null until its setter is called.
     */
    public Visitor(int id, String name) {
        this._id = id;
        this._name = name;
    }

    public Visitor(String name) {
        this._name = name;
    }

    /**
     * Copies all sixteen strings in parameter order but never sets _id, so a visitor built this
     * way has id 0 until setID is called. Swapping two arguments still compiles because they are
     * all strings, so callers must match this order exactly.
     */
    public Visitor(String visitorid, String companyname, String name, String nationality, String email, String mobile, String gender, String identity, String vehicleno, String vehicletype, String purpose, String trackno, String unitno, String owner, String date, String time) {
        this._visitorid = visitorid;
        this._companyname = companyname;
        this._name = name;
        this._nationality = nationality;
        this._email = email;
        this._mobile = mobile;
        this._gender = gender;
        this._identity = identity;
        this._vehicleno = vehicleno;
        this._vehicletype = vehicletype;
        this._purpose = purpose;
        this._trackno = trackno;
        this._unitno = unitno;
        this._owner = owner;
        this._date = date;
        this._time = time;
    }

    public int getID() {
        return this._id;
    }

    // setting id
    public void setID(int id) {
        this._id = id;
    }

    public String getVisitorID() {
        return this._visitorid;
    }

    public void setVisitorID(String visitorid) {
        this._visitorid = visitorid;
    }

    public String getCompanyName() {
        return this._companyname;
    }

    public void setCompanyName(String companyname) {
        this._companyname = companyname;
    }

    public String getName() {
        return this._name;
    }

    // setting name
    public void setName(String name) {
        this._name = name;
    }

    public String getNationality() {
        return this._nationality;
    }

    public void setNationality(String nationality) {
        this._nationality = nationality;
    }

    public String getEmail() {
        return this._email;
    }

    public void setEmail(String email) {
        this._email = email;
    }

    public String getMobile() {
        return this._mobile;
    }

    public void setMobile(String mobile) {
        this._mobile = mobile;
    }

    public String getGender() {
        return this._gender;
    }

    public void setGender(String gender) {
        this._gender = gender;
    }

    /**
     * Returns the value written by setIdentity; the getter and setter are spelled differently, so
     * callers must use this exact name.
     */
    public String getIndentity() {
        return this._identity;
    }

    public void setIdentity(String identity) {
        this._identity = identity;
    }

    public String getVehicleno() {
        return this._vehicleno;
    }

    public void setVehicleno(String vehicleno) {
        this._vehicleno = vehicleno;
    }

    public String getVehicleType() {
        return this._vehicletype;
    }

    public void setVehicleType(String vehicletype) {
        this._vehicletype = vehicletype;
    }

    public String getPurpose() {
        return this._purpose;
    }

    public void setPurpose(String purpose) {
        this._purpose = purpose;
    }

    public String getTrackNo() {
        return this._trackno;
    }

    public void setTrackNo(String trackno) {
        this._trackno = trackno;
    }

    public String getUnitno() {
        return this._unitno;
    }

    public void setUnitno(String unitno) {
        this._unitno = unitno;
    }

    public String getOwner() {
        return this._owner;
    }

    public void setOwner(String owner) {
        this._owner = owner;
    }

    public String getDate() {
        return this._date;
    }

    public void setDate(String date) {
        this._date = date;
    }

    public String getTime() {
        return this._time;
    }

    public void setTime(String time) {
        this._time = time;
    }
}

package com.ralnedex.vms.i_neighbour.bean;

/**
 * One country of the list that the nationality, country and phone country-code pickers show,
 * as read by helper.DatabaseHandler.
 */
public class Country {

    private final String isoCode;
    private final String name;
    private final String dialCode;

    public Country(String isoCode, String name, String dialCode) {
        this.isoCode = isoCode;
        this.name = name;
        this.dialCode = dialCode;
    }

    /** Two-letter ISO 3166 code, e.g. "MY". */
    public String getIsoCode() {
        return isoCode;
    }

    /** English name, e.g. "Malaysia". */
    public String getName() {
        return name;
    }

    /**
     * The value a person of this country is recorded under as nationality. The server keeps
     * nationality as the country name (sNationality), so it is the name.
     */
    public String getNationality() {
        return name;
    }

    /** International dialing code with its plus, e.g. "+60". */
    public String getDialCode() {
        return dialCode;
    }
}

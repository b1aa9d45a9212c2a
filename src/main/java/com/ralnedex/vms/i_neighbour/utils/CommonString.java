package com.ralnedex.vms.i_neighbour.utils;

import java.text.DateFormatSymbols;

/**
 * Display texts for codes the server sends: the resident's relationship to the unit and the visit
 * type, and the month names of the date fields (which are parsed back with the MMM pattern).
 */
public final class CommonString {

    private CommonString() {
    }

    /** Short month name for a month number 1-12, as SimpleDateFormat's MMM reads it. */
    public static String setMonth(int month) {
        return new DateFormatSymbols().getShortMonths()[month - 1];
    }

    /** A relationship code (OWNER, TENANT, MASTER_TENANT, ...) as words: "Owner", "Master tenant". */
    public static String ResidentUnitRelationship(String relationship) {
        if (relationship == null) {
            return "";
        }
        return CommonUtilities.FirstCharUpper(relationship.replace('_', ' '));
    }

    public static String VisitTypeName(String visitType) {
        if (visitType == null) {
            return "";
        }
        switch (visitType) {
            case "ONE":
                return "One Time Visit";
            case "MULTIPLE":
                return "Multiple Visit";
            case "REGULAR":
                return "Recurring Visit";
            case "DROPOFF":
                return "Drop Off";
            default:
                return visitType;
        }
    }
}

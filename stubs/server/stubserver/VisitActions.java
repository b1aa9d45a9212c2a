/*
 * Stub server (stand-in for the app's back-end server): visit actions. A visit ("Visitor" record) moves
 * through the statuses P pending, A approved, R rejected, I checked in, O checked out, T expired,
 * PB pending blacklist and B blacklisted:
 *   check-in only of an approved visit or a pending invitation (or re-entry of a checked-out MULTIPLE
 *   visit before its departure), check-out only of a checked-in one; A/R only of a pending visit;
 *   guards request a blacklist (PB), the security admin blacklists (B), approves (SB) or rejects (T) a
 *   request; the committee whitelists (BT); pending and approved visits expire after their last day.
 */
package stubserver;

import stubserver.StubServer.Action;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

class VisitActions {

    static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    static void register(Map<String, Action> a) {
        a.put("getVisitor", r -> {
            if (!r.t("sTrackingNo").isEmpty()) {
                return Reply.rows(r.db().q(DETAIL + " WHERE v.tracking_no = ? AND (? IS NULL OR v.company_id = ?)",
                        r.t("sTrackingNo").trim(), r.n("iCompanyId"), r.n("iCompanyId")), "No Record");
            }
            return Reply.rows(r.db().q(DETAIL + " WHERE v.id = ?", r.need("iVisitorId")), "No Record");
        });
        a.put("getMyVisit", r -> Reply.rows(r.db().q(DETAIL + " WHERE v.id = ?", r.need("iVisitorId")), "No Record"));
        a.put("getMyVisitInfo", r -> {
            List<Map<String, Object>> rows = r.db().q(DETAIL + " WHERE v.id = ?", r.need("iVisitorId"));
            for (Map<String, Object> row : rows) {
                row.put("Photo", row.get("ResidentPhoto")); // this screen shows the host
            }
            return Reply.rows(rows, "No Record");
        });
        a.put("getMyLatestVisit", r -> {
            List<Map<String, Object>> rows = r.db().q(DETAIL + " WHERE v.visitor_member_id = ? AND v.status = 'A' "
                    + "ORDER BY COALESCE(v.visit_date, v.start_date), v.visit_time LIMIT 1", r.myId());
            for (Map<String, Object> row : rows) {
                row.put("Photo", row.get("ResidentPhoto"));
            }
            return Reply.rows(rows, "No Record");
        });
        a.put("getInvitedVisitors", r -> {
            String date = r.t("sVisitDate").isEmpty() ? Db.today() : r.t("sVisitDate");
            return Reply.rows(r.db().q(LIST + " WHERE v.host_id = ? AND " + onDate(date) + " ORDER BY v.visit_time, v.id",
                    r.userOrMe(), date, date, date, date, date), "No Record");
        });
        a.put("searchVisitors", r -> search(r, "v.host_id"));
        a.put("searchMyVisits", r -> search(r, "v.visitor_member_id"));
        a.put("getVisitors", r -> Reply.rows(r.db().q(LIST + " WHERE v.host_id = ? ORDER BY v.id DESC LIMIT ? OFFSET ?",
                r.userOrMe(), r.limit(), r.offset()), "No Record"));
        a.put("getMyVisits", r -> Reply.rows(hostPhoto(r.db().q(LIST + " WHERE v.visitor_member_id = ? ORDER BY v.id DESC LIMIT ? OFFSET ?",
                r.userOrMe(), r.limit(), r.offset())), "No Record"));

        // The guard and committee grids of a neighbourhood (the Search* twins filter by name).
        grid(a, "getCheckedInVisitor", "SearchCheckedInVisitor", () -> "v.status = 'I'", " ORDER BY v.check_in DESC");
        grid(a, "getTodayCheckedOutVisitor", "SearchTodayCheckedOutVisitor", () -> "v.status = 'O' AND SUBSTRING(v.check_out, 1, 10) = ?",
                " ORDER BY v.check_out DESC");
        grid(a, "getBlacklistedVisitors", "SearchBlacklistedVisitors", () -> "v.status IN ('B', 'PB')", " ORDER BY v.id DESC");
        grid(a, "getTodayPreVisitors", "SearchTodayPreVisitors", () -> "v.status IN ('A', 'P') AND " + onDate(Db.today()),
                " ORDER BY v.visit_time");

        a.put("addPreVisitor", r -> addVisit(r, "PRE-REG", "P"));
        a.put("addWalkInVisitor", r -> addVisit(r, "WALKIN", "I"));
        a.put("addDropOffVisitor", r -> addVisit(r, "DROPOFF", "I"));
        a.put("sendInvitationtoVisitor", VisitActions::invite);
        a.put("addVisitorPhoto", r -> setFile(r, "photo", "Visitor"));
        a.put("addVisitorIdentification", r -> setFile(r, "identity_photo", "Identity"));
        a.put("addExtraField", r -> {
            r.db().u("INSERT INTO extra_value VALUES (?, ?, ?)", r.need("iFieldId"), r.need("iVisitorId"), r.t("sValue"));
            return Reply.ok();
        });
        a.put("addRegularSchedule", VisitActions::schedule);
        a.put("createRegularVisitLog", VisitActions::regularLog);
        a.put("updtVisitorStatus", VisitActions::updateStatus);
        a.put("checkinVisitor", r -> {
            Map<String, Object> v = visit(r);
            if (!r.t("sIdentityPhoto").isEmpty()) {
                r.db().u("UPDATE visit SET identity_photo = ? WHERE id = ?", "uploads/Identity/" + r.s("sIdentityPhoto"), v.get("id"));
            }
            return checkIn(r, v);
        });
        a.put("updtAndCheckinVisitor", VisitActions::updateAndCheckIn);
        a.put("updtPersonalNotes", r -> {
            r.db().u("UPDATE visit SET personal_note = ? WHERE id = ?", r.t("sNotes"), visit(r).get("id"));
            return Reply.ok();
        });
    }

    /** Every field any visit screen reads; host fields under Owner* and Resident*, the place under Company*. */
    static final String DETAIL = "SELECT v.id AS VisitorId, v.name AS VisitorName, v.reg_form_type AS RegFormType, v.sex AS Sex, "
            + "v.nationality AS Nationality, v.contact_no AS ContactNo, v.email AS VisitorEmail, v.identity_no AS IdentityNo, "
            + "v.passport_no AS PassportNo, v.vehicle_type AS VehicleType, v.vehicle_no AS VehicleNo, v.with_vehicle AS WithVehicle, "
            + "c.name AS CompanyName, c.name AS NeighbourhoodName, c.address AS CompanyAddress, c.area AS CompanyArea, "
            + "c.state AS CompanyState, c.postcode AS CompanyPostcode, c.country AS CompanyCountry, c.latitude AS CompanyLatitude, "
            + "c.longitude AS CompanyLongitude, c.property_type AS PropertyType, v.status AS Status, v.tracking_no AS TrackingNo, "
            + "v.reference_no AS ReferenceNo, v.host_id AS UserId, h.name AS OwnerName, h.email AS OwnerEmail, h.sex AS OwnerGender, "
            + "h.name AS ResidentName, h.email AS ResidentEmail, h.mobile AS ResidentMobile, h.photo AS ResidentPhoto, "
            + "h.sex AS ResidentGender, h.mobile AS Mobile, h.email AS Email, v.unit_no AS UnitNo, v.street_name AS Street, "
            + "v.visit_type AS VisitType, v.visit_purpose AS VisitPurpose, v.checkin_type AS CheckinType, v.photo AS Photo, "
            + "v.identity_photo AS IdentificationPhoto, v.remark AS Remark, v.visit_date AS VisitDate, v.visit_time AS VisitTime, "
            + "v.depart_date AS DepartDate, v.depart_time AS DepartTime, v.check_in AS CheckIn, v.check_out AS CheckOut, "
            + "v.total_visitor AS TotalVisitor, v.other1 AS OtherVisitorName1, v.other2 AS OtherVisitorName2, "
            + "v.other3 AS OtherVisitorName3, v.other4 AS OtherVisitorName4, v.other5 AS OtherVisitorName5, "
            + "v.visitor_token AS VisitorToken, v.personal_note AS PersonalNote, v.start_date AS StartDate, v.end_date AS EndDate, "
            + "v.sunday AS Sunday, v.monday AS Monday, v.tuesday AS Tuesday, v.wednesday AS Wednesday, v.thursday AS Thursday, "
            + "v.friday AS Friday, v.saturday AS Saturday, v.sunday_time AS SundayTime, v.monday_time AS MondayTime, "
            + "v.tuesday_time AS TuesdayTime, v.wednesday_time AS WednesdayTime, v.thursday_time AS ThursdayTime, "
            + "v.friday_time AS FridayTime, v.saturday_time AS SaturdayTime "
            + "FROM visit v LEFT JOIN company c ON c.id = v.company_id LEFT JOIN users h ON h.id = v.host_id";

    /** The fields of the visit lists (visitor's photo in Photo, host's in OwnerPhoto). */
    static final String LIST = "SELECT v.id AS VisitorId, v.name AS VisitorName, v.visit_date AS VisitDate, "
            + "v.visit_time AS VisitTime, v.visit_purpose AS VisitPurpose, v.visit_type AS VisitType, v.status AS Status, "
            + "v.sex AS Sex, v.personal_note AS PersonalNote, v.photo AS Photo, v.check_in AS CheckIn, v.check_out AS CheckOut, "
            + "v.tracking_no AS TrackingNo, h.name AS OwnerName, h.sex AS OwnerGender, h.photo AS OwnerPhoto, c.name AS CompanyName "
            + "FROM visit v LEFT JOIN company c ON c.id = v.company_id LEFT JOIN users h ON h.id = v.host_id";

    /** SQL for "the visit falls on this date": five parameters, each the date. */
    static String onDate(String date) {
        return "(v.visit_date = ? OR (v.visit_type = 'MULTIPLE' AND v.visit_date <= ? AND v.depart_date >= ?) "
                + "OR (v.visit_type = 'REGULAR' AND v.start_date <= ? AND v.end_date >= ? AND v." + DAYS[dayOfWeek(date)] + " = 'Y'))";
    }

    static int dayOfWeek(String date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        } catch (Exception e) {
            throw new Reply.Fail("Invalid date.");
        }
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** A neighbourhood grid and its search twin (by sName); each "?" of the condition takes today's date. */
    private static void grid(Map<String, Action> a, String all, String byName, Supplier<String> where, String order) {
        for (String action : new String[] {all, byName}) {
            a.put(action, r -> {
                List<Object> args = new ArrayList<>();
                args.add(r.need("iCompanyId"));
                String cond = where.get();
                for (char ch : cond.toCharArray()) {
                    if (ch == '?') {
                        args.add(Db.today());
                    }
                }
                String sql = LIST + " WHERE v.company_id = ? AND " + cond;
                if (action.equals(byName)) {
                    sql += " AND LOWER(v.name) LIKE ?";
                    args.add(CompanyActions.like(r.t("sName")));
                }
                return Reply.ok(r.db().q(sql + order, args.toArray()));
            });
        }
    }

    private static Reply search(Req r, String who) throws Exception {
        List<Object> args = new ArrayList<>();
        args.add(r.myId());
        String sql = LIST + " WHERE " + who + " = ? AND LOWER(v.name || ' ' || COALESCE(h.name, '')) LIKE ?";
        args.add(CompanyActions.like(r.t("sName")));
        if (!r.t("sStartDate").isEmpty()) {
            sql += " AND COALESCE(v.visit_date, v.end_date) >= ?";
            args.add(r.t("sStartDate"));
        }
        if (!r.t("sEndDate").isEmpty()) {
            sql += " AND COALESCE(v.visit_date, v.start_date) <= ?";
            args.add(r.t("sEndDate"));
        }
        args.add(r.limit());
        args.add(r.offset());
        List<Map<String, Object>> rows = r.db().q(sql + " ORDER BY COALESCE(v.visit_date, v.start_date) DESC, v.id DESC LIMIT ? OFFSET ?",
                args.toArray());
        return Reply.rows(who.equals("v.host_id") ? rows : hostPhoto(rows), "No Record");
    }

    /** A visitor's own lists show the host's photo. */
    static List<Map<String, Object>> hostPhoto(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            row.put("Photo", row.get("OwnerPhoto"));
        }
        return rows;
    }

    /** The visit of iVisitorId; a given sVisitorToken must match it. */
    static Map<String, Object> visit(Req r) throws Exception {
        Map<String, Object> v = r.db().need("No Record", "SELECT * FROM visit WHERE id = ?", r.need("iVisitorId"));
        if (!r.t("sVisitorToken").isEmpty() && !r.t("sVisitorToken").equals(v.get("visitor_token"))) {
            throw new Reply.Fail("Invalid visitor id/token.");
        }
        return v;
    }

    // ---------------------------------------------------------------------------------------------

    private static Reply addVisit(Req r, String form, String status) throws Exception {
        Db db = r.db();
        long company = r.need("iCompanyId");
        Map<String, Object> c = db.need("No Record", "SELECT name FROM company WHERE id = ?", company);
        Long member = r.n("iVisitorMemberId");
        if (member == null && form.equals("PRE-REG") && r.s("sToken") != null && db.session(r.s("sToken")) != null) {
            member = r.myId();
        }
        String name = form.equals("DROPOFF") && r.t("sVisitorName").isEmpty() ? "Drop-off " + r.t("sVehicleNo") : r.t("sVisitorName");
        if (name.trim().isEmpty() || r.n("iHostId") == null) {
            return Reply.fail("Visitor name and host are required.");
        }
        if (!r.t("sIdentityNo").isEmpty() && db.one("SELECT id FROM visit WHERE company_id = ? AND identity_no = ? AND status = 'B'",
                company, r.t("sIdentityNo")) != null) {
            return Reply.fail("This visitor is blacklisted.");
        }
        boolean in = status.equals("I");
        String now = Db.now();
        long id = db.insert("INSERT INTO visit (tracking_no, visitor_token, company_id, host_id, property_id, visitor_member_id, "
                        + "created_by, reg_form_type, name, email, contact_no, sex, nationality, identity_no, with_vehicle, vehicle_type, "
                        + "vehicle_no, visit_type, visit_purpose, checkin_type, total_visitor, other1, other2, other3, other4, other5, "
                        + "visit_date, visit_time, depart_date, depart_time, status, reference_no, check_in, unit_no, block_name, "
                        + "level_no, street_name, owner_name, created) VALUES "
                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                "", Db.token().substring(0, 16), company, r.n("iHostId"), r.n("iPropertyId"), member,
                r.n("iCompanyUserId") != null ? r.n("iCompanyUserId") : member, form, name.trim(), r.s("sVisitorEmail"),
                r.s("sVisitorContactNo"), r.s("sSex"), r.s("sNationality"), r.s("sIdentityNo"),
                r.t("sWithVehicle").isEmpty() ? (r.t("sVehicleNo").isEmpty() ? "N" : "Y") : r.t("sWithVehicle"),
                r.s("sVehicleType"), r.s("sVehicleNo"), r.t("sVisitType").isEmpty() ? "ONE" : r.t("sVisitType"),
                r.s("sVisitPurpose"), r.t("sCheckinType").isEmpty() ? "INDIVIDUAL" : r.t("sCheckinType"),
                r.n("sTotalVisitor") == null ? 0 : r.n("sTotalVisitor").intValue(),
                r.s("sVisitor1"), r.s("sVisitor2"), r.s("sVisitor3"), r.s("sVisitor4"), r.s("sVisitor5"),
                in ? Db.today() : r.s("sVisitDate"), in ? now.substring(11) : r.s("sVisitTime"),
                r.s("sDepartDate"), r.s("sDepartTime"), status, r.s("sReference"), in ? now : null,
                r.s("sUnitNo"), r.s("sBlockName"), r.s("sLevelNo"), r.s("sStreetName"), r.s("sOwnerName"), now);
        String tracking = String.format("TRK%06d", id);
        db.u("UPDATE visit SET tracking_no = ? WHERE id = ?", tracking, id);
        Map<String, Object> v = db.one("SELECT visitor_token FROM visit WHERE id = ?", id);
        return Reply.one("VisitorId", String.valueOf(id), "TrackingNo", tracking, "VisitorToken", v.get("visitor_token"),
                "CompanyName", c.get("name"), "VisitorName", name.trim());
    }

    /** A host invites up to five visitors (sVisitorName1..5); each gets a pending INVITE visit and a mail. */
    private static Reply invite(Req r) throws Exception {
        Db db = r.db();
        long host = r.n("iHostId") != null ? r.n("iHostId") : r.myId();
        long company = r.n("iCompanyId") != null ? r.n("iCompanyId") : SessionActions.companyOrMine(r);
        Map<String, Object> h = db.need("No Record", "SELECT name FROM users WHERE id = ?", host);
        Map<String, Object> unit = db.one("SELECT p.* FROM residency rs JOIN property p ON p.id = rs.property_id "
                + "WHERE rs.user_id = ? AND p.company_id = ? ORDER BY rs.id", host, company);
        if (r.t("sVisitDate").isEmpty()) {
            return Reply.fail("Visit date is required.");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            String name = r.t("sVisitorName" + i).trim();
            if (name.isEmpty()) {
                continue;
            }
            long id = db.insert("INSERT INTO visit (tracking_no, visitor_token, company_id, host_id, property_id, created_by, "
                            + "reg_form_type, name, email, visit_type, visit_purpose, visit_date, visit_time, depart_date, depart_time, "
                            + "status, unit_no, block_name, level_no, street_name, owner_name, created) "
                            + "VALUES ('', ?, ?, ?, ?, ?, 'INVITE', ?, ?, ?, ?, ?, ?, ?, ?, 'P', ?, ?, ?, ?, ?, ?)",
                    Db.token().substring(0, 16), company, host, unit == null ? null : unit.get("id"), host, name,
                    r.s("sVisitorEmail" + i), r.t("sVisitType").isEmpty() ? "ONE" : r.t("sVisitType"), r.s("sVisitPurpose"),
                    r.s("sVisitDate"), r.s("sVisitTime"), blank(r.s("sDepartDate")), blank(r.s("sDepartTime")),
                    unit == null ? null : unit.get("unit_no"), unit == null ? null : unit.get("unit_block"),
                    unit == null ? null : unit.get("unit_level"), unit == null ? null : unit.get("street"), h.get("name"), Db.now());
            String tracking = String.format("TRK%06d", id);
            db.u("UPDATE visit SET tracking_no = ? WHERE id = ?", tracking, id);
            Map<String, Object> v = db.one("SELECT id AS VisitorId, tracking_no AS TrackingNo, visitor_token AS VisitorToken, "
                    + "name AS VisitorName FROM visit WHERE id = ?", id);
            if (!r.t("sVisitorEmail" + i).trim().isEmpty()) {
                MessageActions.mail(r, "sendInvitationtoVisitor", "INVITATION", r.t("sVisitorEmail" + i).trim(), name,
                        h.get("name") + " invites you on " + r.s("sVisitDate") + " " + r.t("sVisitTime") + ". Accept: " + r.base
                                + "/visit_approval_process.php?iTrackNo=" + tracking + "&sStatus=A&token=" + v.get("VisitorToken"));
            }
            out.add(v);
        }
        return Reply.rows(out, "No Record");
    }

    static String blank(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static Reply setFile(Req r, String column, String folder) throws Exception {
        if (r.t("sPhoto").isEmpty()) {
            return Reply.fail("No photo.");
        }
        int n = r.db().u("UPDATE visit SET " + column + " = ? WHERE id = ?", "uploads/" + folder + "/" + r.s("sPhoto"), r.need("iVisitorId"));
        return n == 0 ? Reply.fail("No Record") : Reply.ok();
    }

    private static Reply schedule(Req r) throws Exception {
        long id = r.need("iVisitorId");
        for (String day : DAYS) {
            String cap = Character.toUpperCase(day.charAt(0)) + day.substring(1);
            String time = r.t("s" + cap + "Time");
            r.db().u("UPDATE visit SET " + day + " = ?, " + day + "_time = ? WHERE id = ?",
                    r.t("s" + cap).equals("Y") ? "Y" : "N", time.isEmpty() ? "00:00:00" : time, id);
        }
        r.db().u("UPDATE visit SET visit_type = 'REGULAR', start_date = ?, end_date = ?, visit_date = NULL WHERE id = ?",
                blank(r.s("sStartDate")), blank(r.s("sEndDate")), id);
        return Reply.ok();
    }

    /** Writes one log row for each scheduled day of an approved REGULAR visit. */
    private static Reply regularLog(Req r) throws Exception {
        Map<String, Object> v = visit(r);
        if (!"REGULAR".equals(v.get("visit_type")) || !"A".equals(v.get("status")) || v.get("start_date") == null || v.get("end_date") == null) {
            return Reply.fail("Not an approved regular visit.");
        }
        r.db().u("DELETE FROM regular_visit_log WHERE visit_id = ?", v.get("id"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(f.parse((String) v.get("start_date")));
        int n = 0;
        while (!f.format(cal.getTime()).equals(v.get("end_date")) && n < 400) {
            String date = f.format(cal.getTime());
            if ("Y".equals(v.get(DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]))) {
                r.db().u("INSERT INTO regular_visit_log VALUES (?, ?, ?)", v.get("id"), date, r.n("iCompanyUserId"));
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
            n++;
        }
        return Reply.ok();
    }

    // ---------------------------------------------------------------------------------------------

    private static Reply updateStatus(Req r) throws Exception {
        Db db = r.db();
        Map<String, Object> v = visit(r);
        long actor = r.userOrMe();
        String to = r.t("sStatus");
        String from = (String) v.get("status");
        Object id = v.get("id");
        switch (to) {
            case "A":
            case "R":
                if (!"P".equals(from)) {
                    break;
                }
                if (((Number) v.get("host_id")).longValue() != actor && !db.hasRole(actor, "OWNER", "STAFF", "COMMITTEE")
                        && db.one("SELECT id FROM residency WHERE property_id = ? AND user_id = ?", v.get("property_id"), actor) == null) {
                    return Reply.fail("Only the host can answer this visit.");
                }
                db.u("UPDATE visit SET status = ?, remark = COALESCE(?, remark) WHERE id = ?", to, r.s("sRemark"), id);
                return Reply.ok();
            case "I":
                return checkIn(r, v);
            case "O":
                if (!"I".equals(from)) {
                    break;
                }
                db.u("UPDATE visit SET status = 'O', check_out = ? WHERE id = ?", Db.now(), id);
                return Reply.ok();
            case "PB":
            case "B":
                if ("B".equals(from) || ("PB".equals(from) && to.equals("PB"))) {
                    break;
                }
                if (!db.hasRole(actor, to.equals("B") ? new String[] {"SECADMIN"} : new String[] {"SECGUARD", "SECGUARDHS"})) {
                    return Reply.fail("Not allowed for this user.");
                }
                db.u("UPDATE visit SET prev_status = CASE WHEN status = 'PB' THEN prev_status ELSE status END, status = ?, "
                        + "remark = COALESCE(?, remark) WHERE id = ?", to, r.s("sRemark"), id);
                return Reply.ok();
            case "SB":
            case "T":
                if (!"PB".equals(from)) {
                    break;
                }
                if (!db.hasRole(actor, "SECADMIN")) {
                    return Reply.fail("Not allowed for this user.");
                }
                db.u(to.equals("SB") ? "UPDATE visit SET status = 'B' WHERE id = ?"
                        : "UPDATE visit SET status = COALESCE(prev_status, 'O'), prev_status = NULL WHERE id = ?", id);
                return Reply.ok();
            case "BT":
                if (!"B".equals(from)) {
                    break;
                }
                if (!db.hasRole(actor, "OWNER", "STAFF", "COMMITTEE")) {
                    return Reply.fail("Not allowed for this user.");
                }
                db.u("UPDATE visit SET status = COALESCE(prev_status, 'O'), prev_status = NULL WHERE id = ?", id);
                return Reply.ok();
            default:
                return Reply.fail("Unknown status.");
        }
        return Reply.fail("Visit status cannot be changed from " + from + " to " + to + ".");
    }

    /** Checks in an approved visit, a pending invitation, or a checked-out MULTIPLE visit before departure. */
    private static Reply checkIn(Req r, Map<String, Object> v) throws Exception {
        String status = (String) v.get("status");
        boolean reentry = "O".equals(status) && "MULTIPLE".equals(v.get("visit_type")) && v.get("depart_date") != null
                && (v.get("depart_date") + " " + (v.get("depart_time") == null ? "23:59:59" : v.get("depart_time"))).compareTo(Db.now()) > 0;
        if (!"A".equals(status) && !("P".equals(status) && "INVITE".equals(v.get("reg_form_type"))) && !reentry) {
            return Reply.fail("Visit status " + status + " cannot be checked in.");
        }
        if ("REGULAR".equals(v.get("visit_type")) && v.get("start_date") != null && Db.today().compareTo((String) v.get("start_date")) < 0) {
            return Reply.fail("The visit has not started.");
        }
        r.db().u("UPDATE visit SET status = 'I', check_in = ?, check_out = NULL, reference_no = COALESCE(?, reference_no) WHERE id = ?",
                Db.now(), blank(r.s("sReference")), v.get("id"));
        return Reply.ok();
    }

    private static Reply updateAndCheckIn(Req r) throws Exception {
        Map<String, Object> v = visit(r);
        String[][] fields = {{"sName", "name"}, {"sNationality", "nationality"}, {"sSex", "sex"}, {"sIdentityNo", "identity_no"},
                {"sPassportNo", "passport_no"}, {"sMobile", "contact_no"}, {"sWithVehicle", "with_vehicle"},
                {"sVehicleNo", "vehicle_no"}, {"sVehicleType", "vehicle_type"}};
        for (String[] f : fields) {
            if (r.s(f[0]) != null) {
                r.db().u("UPDATE visit SET " + f[1] + " = ? WHERE id = ?", r.s(f[0]), v.get("id"));
            }
        }
        if (!r.t("sPhoto").isEmpty()) {
            r.db().u("UPDATE visit SET photo = ? WHERE id = ?", "uploads/Visitor/" + r.s("sPhoto"), v.get("id"));
        }
        if (!r.t("sIdentityPhoto").isEmpty()) {
            r.db().u("UPDATE visit SET identity_photo = ? WHERE id = ?", "uploads/Identity/" + r.s("sIdentityPhoto"), v.get("id"));
        }
        return checkIn(r, v);
    }

    // ---------------------------------------------------------------------------------------------

    /** The page an invitee opens from the shared link: accepts (sStatus=A) or declines (R) a pending invitation. */
    static String approvalPage(StubServer s, Req r) throws Exception {
        synchronized (s.db) {
            s.db.expireVisits();
            Map<String, Object> v = s.db.one(DETAIL + " WHERE v.tracking_no = ? AND v.visitor_token = ?", r.t("iTrackNo"), r.t("token"));
            String body;
            if (v == null) {
                body = "<p>Invitation not found.</p>";
            } else {
                String want = r.t("sStatus");
                if ("P".equals(v.get("Status")) && (want.equals("A") || want.equals("R"))) {
                    s.db.u("UPDATE visit SET status = ? WHERE tracking_no = ?", want, r.t("iTrackNo"));
                    v.put("Status", want);
                }
                String status = (String) v.get("Status");
                body = "<p>" + esc(v.get("VisitorName")) + ", your visit to " + esc(v.get("OwnerName")) + " at "
                        + esc(v.get("CompanyName")) + " (" + esc(v.get("UnitNo")) + ") on " + esc(v.get("VisitDate")) + " "
                        + esc(v.get("VisitTime")) + "</p><p>Status: " + (status.equals("A") ? "Accepted" : status.equals("R")
                        ? "Declined" : status) + "</p><p>Tracking no: " + esc(v.get("TrackingNo")) + "</p>";
            }
            return "<!DOCTYPE html><html><head><title>Visit approval</title></head><body><h1>Visit approval</h1>" + body + "</body></html>";
        }
    }

    private static String esc(Object o) {
        return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

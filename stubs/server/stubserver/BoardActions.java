/*
 * Stub server (stand-in for the app's back-end server): announcements, incident reports, panic events
 * and the notification list.
 */
package stubserver;

import stubserver.StubServer.Action;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class BoardActions {

    /** The announcement group of a role. */
    static final String GROUP = "CASE WHEN ur.role IN ('RESIDENT', 'RESIDENTOWNER') THEN 'RESIDENT' WHEN ur.role = 'COMMITTEE' "
            + "THEN 'COMMITTEE' WHEN ur.role IN ('OWNER', 'STAFF') THEN 'ADMIN' WHEN ur.role LIKE 'SEC%' THEN 'SECURITY' ELSE '-' END";

    static void register(Map<String, Action> a) {
        a.put("getAnnouncements", r -> {
            boolean admin = r.t("sRetrievalType").equals("ADMIN");
            long user = r.userOrMe();
            return Reply.rows(r.db().q(ANNOUNCEMENTS + (admin ? ADMIN_SEES : USER_SEES)
                            + " ORDER BY a.created DESC, a.id DESC LIMIT ? OFFSET ?", user, user, user, r.limit(), r.offset()),
                    "No Record");
        });
        a.put("getAnnouncementCount", r -> {
            long user = r.userOrMe();
            return count(r, "SELECT COUNT(*) AS n FROM (" + ANNOUNCEMENTS + USER_SEES + ") x WHERE x.read = 'N'", user, user, user);
        });
        a.put("addAnnouncement", BoardActions::addAnnouncement);
        a.put("editAnnouncement", r -> {
            Map<String, Object> an = r.db().need("No Record", "SELECT * FROM announcement WHERE id = ?", r.need("iAnnouncementId"));
            if (((Number) an.get("sender_id")).longValue() != r.myId() && !r.db().hasRole(r.myId(), "OWNER", "STAFF")) {
                return Reply.fail("Only the sender can edit this announcement.");
            }
            r.db().u("UPDATE announcement SET title = COALESCE(?, title), content = COALESCE(?, content) WHERE id = ?",
                    r.s("sSubject"), r.s("sMessage"), an.get("id"));
            return Reply.ok();
        });
        a.put("updtAnnouncementStatus", r -> state(r, "announcement_state", "announcement_id", r.need("iAnnouncementId"),
                r.t("sStatusType").equals("DELETE") ? "deleted" : "is_read"));

        a.put("getReports", r -> {
            long user = r.userOrMe();
            return Reply.rows(r.db().q(REPORTS + " ORDER BY rp.created DESC, rp.id DESC LIMIT ? OFFSET ?",
                    user, user, user, user, r.limit(), r.offset()), "No Record");
        });
        a.put("getReportDetails", r -> Reply.rows(r.db().q(
                "SELECT rp.id AS id, rp.reporter_id AS reporterid, u.name AS reportername, rp.title AS title, "
                        + "rp.location_remark AS locationremark, rp.location AS location, rp.remark AS remark, rp.photo AS incidentphoto, "
                        + "rp.created AS createdtime, rp.allow_share AS allowshare, rp.allow_share AS sharepublic, "
                        + "rp.priority AS prioritystatus, CONCAT(UPPER(LEFT(rp.priority, 1)), LOWER(SUBSTRING(rp.priority, 2))) AS prioritytext, "
                        + "rp.resolved AS resolved, u.sex AS gender, u.photo AS userphoto FROM report rp JOIN users u ON u.id = rp.reporter_id "
                        + "WHERE rp.id = ?", r.need("iReportId")), "No Record"));
        a.put("addReport", BoardActions::addReport);
        a.put("editReport", r -> {
            Map<String, Object> rp = r.db().need("No Record", "SELECT * FROM report WHERE id = ?", r.need("iReportId"));
            if (((Number) rp.get("reporter_id")).longValue() != r.myId()) {
                return Reply.fail("Only the reporter can edit this report.");
            }
            r.db().u("UPDATE report SET location_remark = COALESCE(?, location_remark), location = COALESCE(?, location), "
                            + "allow_share = COALESCE(?, allow_share), remark = COALESCE(?, remark), photo = COALESCE(?, photo) WHERE id = ?",
                    r.s("sLocationRemark"), r.s("sLocation"), r.s("sAllowShare"), r.s("sRemark"), r.files.get("reportPhoto1"), rp.get("id"));
            return Reply.ok();
        });
        a.put("updtReportStatus", r -> state(r, "report_state", "report_id", r.need("iReportId"),
                r.t("sStatusType").equals("DELETE") ? "deleted" : "is_read"));
        a.put("getIncidents", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            Map<String, Object> choose = new LinkedHashMap<>();
            choose.put("id", "");
            choose.put("name", "Please select");
            choose.put("priority", "");
            rows.add(choose);
            rows.addAll(r.db().q("SELECT id, name, priority FROM incident WHERE company_id = ? ORDER BY id", companyOf(r)));
            return Reply.ok(rows);
        });

        a.put("addPanicEvent", BoardActions::addPanicEvent);
        a.put("endPanicEvent", r -> {
            r.db().u("UPDATE panic_event SET ended = ? WHERE user_id = ? AND ended = ''", Db.now(), r.userOrMe());
            return Reply.ok();
        });
        a.put("getPanicEventDetail", r -> Reply.rows(r.db().q(
                "SELECT pe.id AS PanicId, c.name AS CompanyName, c.property_type AS PropertyType, p.unit_no AS UnitNo, "
                        + "COALESCE(p.street, p.block_street) AS Street, u.name AS Name, u.mobile AS Mobile, u.sex AS Sex, u.photo AS Photo, "
                        + "pe.started AS PanicStart, pe.ended AS PanicEnd, pe.latitude AS Latitude, pe.longitude AS Longitude, "
                        + "pe.location AS Location, pe.photo1 AS Photo1, pe.photo2 AS Photo2, pe.photo3 AS Photo3, pe.photo4 AS Photo4 "
                        + "FROM panic_event pe JOIN users u ON u.id = pe.user_id LEFT JOIN company c ON c.id = pe.company_id "
                        + "LEFT JOIN property p ON p.id = pe.property_id WHERE pe.id = ?", r.need("iPanicId")), "No Record"));

        a.put("getNotifications", r -> {
            long user = r.userOrMe();
            List<Map<String, Object>> rows = r.db().q("SELECT id AS NotificationId, title AS Title, message AS Message, "
                    + "note_type AS Type, ref_id AS RefId, created AS CreatedDate, is_read AS IsRead FROM notification "
                    + "WHERE receiver_id = ? ORDER BY id DESC LIMIT ? OFFSET ?", user, r.limit(), r.offset());
            for (Map<String, Object> row : rows) {
                r.db().u("UPDATE notification SET is_read = 'Y' WHERE id = ?", row.get("NotificationId"));
            }
            return Reply.rows(rows, "No Record");
        });
        a.put("getNotificationCount", r -> count(r, "SELECT COUNT(*) AS n FROM notification WHERE receiver_id = ? AND is_read = 'N'",
                r.userOrMe()));
    }

    /** Announcements of the user's neighbourhoods with the user's read/deleted state (three user parameters). */
    static final String ANNOUNCEMENTS = "SELECT a.id AS id, a.sender_id AS senderid, s.photo AS userphoto, s.sex AS gender, "
            + "a.title AS title, a.created AS createdtime, a.content AS content, "
            + "CASE WHEN LOCATE('ADMIN', a.group_list) > 0 THEN 'Y' ELSE 'N' END AS sharemanagement, "
            + "CASE WHEN LOCATE('RESIDENT', a.group_list) > 0 THEN 'Y' ELSE 'N' END AS shareresident, "
            + "CASE WHEN LOCATE('COMMITTEE', a.group_list) > 0 THEN 'Y' ELSE 'N' END AS sharecommittee, "
            + "CASE WHEN LOCATE('SECURITY', a.group_list) > 0 THEN 'Y' ELSE 'N' END AS sharesecurity, "
            + "CASE WHEN st.is_read = 'Y' OR a.sender_id = ? THEN 'Y' ELSE 'N' END AS read "
            + "FROM announcement a JOIN users s ON s.id = a.sender_id "
            + "LEFT JOIN announcement_state st ON st.announcement_id = a.id AND st.user_id = ? "
            + "WHERE COALESCE(st.deleted, 'N') = 'N' AND EXISTS (SELECT 1 FROM user_role ur WHERE ur.user_id = ? "
            + "AND ur.condo_id = a.company_id";

    /** The announcements shared with one of the user's groups, or sent by the user. */
    static final String USER_SEES = " AND (a.sender_id = ur.user_id OR LOCATE(" + GROUP + ", a.group_list) > 0))";

    /** The announcements an admin (OWNER, STAFF) manages: all of the neighbourhood. */
    static final String ADMIN_SEES = " AND ur.role IN ('OWNER', 'STAFF'))";

    /** Reports the user may see: own, shared, or any of a neighbourhood the user manages or guards (four user parameters). */
    static final String REPORTS = "SELECT rp.id AS id, rp.id AS readid, u.photo AS userphoto, u.sex AS gender, rp.title AS title, "
            + "rp.created AS createdtime, rp.priority AS priority, rp.allow_share AS sharepublic, rp.resolved AS resolved, "
            + "CASE WHEN st.is_read = 'Y' OR rp.reporter_id = ? THEN 'Y' ELSE 'N' END AS read "
            + "FROM report rp JOIN users u ON u.id = rp.reporter_id "
            + "LEFT JOIN report_state st ON st.report_id = rp.id AND st.user_id = ? "
            + "WHERE COALESCE(st.deleted, 'N') = 'N' AND EXISTS (SELECT 1 FROM user_role ur WHERE ur.user_id = ? "
            + "AND ur.condo_id = rp.company_id AND (rp.reporter_id = ? OR rp.allow_share = 'Y' "
            + "OR ur.role IN ('OWNER', 'STAFF', 'COMMITTEE', 'SECGUARD', 'SECGUARDHS', 'SECADMIN')))";

    private static Reply count(Req r, String sql, Object... args) throws SQLException {
        Number n = (Number) r.db().one(sql, args).get("n");
        return Reply.one("count", n.intValue());
    }

    /** The neighbourhood of the request: iCompanyId, else the token's, else iCompanyUserId's. */
    static long companyOf(Req r) throws SQLException {
        if (r.n("iCompanyId") != null) {
            return r.n("iCompanyId");
        }
        if (r.s("sToken") != null && r.db().session(r.s("sToken")) != null && r.me().get("condo_id") != null) {
            return ((Number) r.me().get("condo_id")).longValue();
        }
        Long c = r.n("iCompanyUserId") == null ? null : r.db().neighbourhoodOf(r.n("iCompanyUserId"));
        if (c == null) {
            throw new Reply.Fail("No neighbourhood.");
        }
        return c;
    }

    /** Sets the user's read (or deleted) flag of an announcement or report. */
    private static Reply state(Req r, String table, String key, long id, String column) throws SQLException {
        long user = r.myId();
        if (r.db().one("SELECT 1 FROM " + table + " WHERE " + key + " = ? AND user_id = ?", id, user) == null) {
            r.db().u("INSERT INTO " + table + " VALUES (?, ?, 'N', 'N')", id, user);
        }
        r.db().u("UPDATE " + table + " SET " + column + " = 'Y' WHERE " + key + " = ? AND user_id = ?", id, user);
        return Reply.ok();
    }

    /** Stores a notification (a push the server would send) for a user. */
    static void notify(Db db, Object receiver, Object sender, String title, String message, String type, Object ref, String token)
            throws SQLException {
        db.u("INSERT INTO notification (receiver_id, sender_id, device_token, title, message, note_type, ref_id, created) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", receiver, sender, token, title, message, type, ref == null ? null : String.valueOf(ref), Db.now());
    }

    /** Notifies every user other than the sender who holds one of the roles in the neighbourhood. */
    private static void notifyRoles(Db db, long company, long sender, String title, String message, String type, Object ref,
            String roleCondition, Object... extra) throws SQLException {
        List<Object> args = new ArrayList<>();
        args.add(company);
        args.add(sender);
        for (Object x : extra) {
            args.add(x);
        }
        for (Map<String, Object> u : db.q("SELECT DISTINCT ur.user_id FROM user_role ur WHERE ur.condo_id = ? AND ur.user_id <> ? AND "
                + roleCondition, args.toArray())) {
            notify(db, u.get("user_id"), sender, title, message, type, ref, null);
        }
    }

    private static Reply addAnnouncement(Req r) throws Exception {
        Db db = r.db();
        long me = r.myId();
        Long id = r.n("iAnnouncementId");
        if (id != null) {
            // A later chunk of a long message.
            db.need("No Record", "SELECT id FROM announcement WHERE id = ? AND sender_id = ?", id, me);
            db.u("UPDATE announcement SET content = content || ? WHERE id = ?", r.t("sMessage"), id);
            return Reply.one("iAnnouncementId", String.valueOf(id));
        }
        if (r.t("sSubject").trim().isEmpty()) {
            return Reply.fail("Subject is required.");
        }
        // The app's "All" receiver sends an empty group list.
        String groups = r.t("sGroupList").trim().isEmpty() ? "ADMIN, RESIDENT, COMMITTEE, SECURITY" : r.t("sGroupList");
        long company = companyOf(r);
        id = db.insert("INSERT INTO announcement (company_id, sender_id, title, content, group_list, created) VALUES (?, ?, ?, ?, ?, ?)",
                company, me, r.t("sSubject"), r.t("sMessage"), groups, Db.now());
        notifyRoles(db, company, me, "New announcement", r.t("sSubject"), "ANNOUNCEMENT", id, "LOCATE(" + GROUP + ", ?) > 0",
                groups);
        return Reply.one("iAnnouncementId", String.valueOf(id));
    }

    private static Reply addReport(Req r) throws Exception {
        Db db = r.db();
        long me = r.myId();
        if (r.t("sIncident").trim().isEmpty() || r.t("sLocation").trim().isEmpty()) {
            return Reply.fail("Incident and location are required.");
        }
        long company = companyOf(r);
        long id = db.insert("INSERT INTO report (company_id, reporter_id, incident_id, title, priority, location_remark, location, remark, "
                        + "photo, allow_share, created) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", company, me, r.n("iIncidentId"),
                r.t("sIncident").trim(), r.t("sPriority").isEmpty() ? "LOW" : r.t("sPriority"), r.s("sLocationRemark"),
                r.t("sLocation"), r.s("sRemark"), r.files.get("reportPhoto1"), r.t("sAllowShare").equals("Y") ? "Y" : "N", Db.now());
        notifyRoles(db, company, me, "New report", r.t("sIncident").trim() + " at " + r.t("sLocation"), "REPORT", id,
                "ur.role IN ('OWNER', 'STAFF', 'COMMITTEE')");
        return Reply.one("id", String.valueOf(id));
    }

    /** Stores a panic event at the user's unit and notifies emergency contacts, committee and guards. */
    private static Reply addPanicEvent(Req r) throws Exception {
        Db db = r.db();
        long user = r.userOrMe();
        Map<String, Object> u = db.need("No Record", "SELECT name FROM users WHERE id = ?", user);
        Map<String, Object> unit = db.one("SELECT p.* FROM residency rs JOIN property p ON p.id = rs.property_id "
                + "WHERE rs.user_id = ? ORDER BY rs.id", user);
        Long company = unit != null ? ((Number) unit.get("company_id")).longValue() : db.neighbourhoodOf(user);
        if (company == null) {
            return Reply.fail("No neighbourhood.");
        }
        String place = unit == null ? r.t("sLatitude") + ", " + r.t("sLongitude")
                : (unit.get("street") != null ? unit.get("unit_no") + ", " + unit.get("street") : unit.get("block_street") + ", " + unit.get("unit_no"));
        long id = db.insert("INSERT INTO panic_event (company_id, user_id, property_id, started, ended, latitude, longitude, location) "
                + "VALUES (?, ?, ?, ?, '', ?, ?, ?)", company, user, unit == null ? null : unit.get("id"), Db.now(),
                r.s("sLatitude"), r.s("sLongitude"), place);
        String message = u.get("name") + " raised a panic alarm at " + place + ".";
        for (Map<String, Object> c : db.q("SELECT contact_user_id FROM emergency_contact WHERE owner_id = ? AND status = 'A'", user)) {
            notify(db, c.get("contact_user_id"), user, "Panic alarm", message, "PANIC", id, null);
        }
        notifyRoles(db, company, user, "Panic alarm", message, "PANIC", id,
                "ur.role IN ('OWNER', 'STAFF', 'COMMITTEE', 'SECGUARD', 'SECGUARDHS', 'SECADMIN') AND ur.user_id NOT IN "
                        + "(SELECT contact_user_id FROM emergency_contact WHERE owner_id = ? AND status = 'A')", user);
        return Reply.one("PanicId", String.valueOf(id));
    }
}

/*
 * Stub server (stand-in for the app's back-end server): session, user and role actions.
 */
package stubserver;

import stubserver.StubServer.Action;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SessionActions {

    static void register(Map<String, Action> a) {
        a.put("Login", SessionActions::login);
        a.put("checkSession", r -> {
            r.me();
            return Reply.ok();
        });
        a.put("Logout", r -> {
            r.db().u("UPDATE login_session SET active = FALSE WHERE token = ?", r.t("sToken"));
            return Reply.ok();
        });
        a.put("forgotPassword", SessionActions::forgotPassword);
        a.put("getLoginProfileRoles", r -> Reply.rows(r.db().q(
                "SELECT r.role AS UserRole, c.name AS CompanyName, c.logo AS Logo FROM user_role r "
                        + "LEFT JOIN company c ON c.id = r.company_id WHERE r.user_id = ? ORDER BY r.id", r.userOrMe()), "No Record"));
        a.put("getUser", r -> Reply.rows(r.db().q(
                "SELECT u.name AS Name, u.mobile AS Mobile, u.telephone AS Telephone, u.email AS Email, u.sex AS Sex, "
                        + "u.nationality AS Nationality, u.identity_no AS IdentityNo, u.photo AS Photo, p.unit_no AS UnitNo, "
                        + "rs.relationship AS UnitRelationship FROM users u LEFT JOIN residency rs ON rs.user_id = u.id "
                        + "LEFT JOIN property p ON p.id = rs.property_id WHERE u.id = ?", r.userOrMe()), "No Record"));
        a.put("updtUserPhoto", SessionActions::updtUserPhoto);
        a.put("updtUser", r -> {
            r.db().u("UPDATE users SET name = ?, email = ?, mobile = ?, sex = ?, nationality = ?, identity_no = ? WHERE id = ?",
                    r.t("sName"), r.t("sEmail"), r.s("sMobile"), r.s("sSex"), r.s("sNationality"), r.s("sIdentityNo"),
                    r.userOrMe());
            return Reply.ok();
        });
        a.put("updtUserPassword", r -> {
            long user = r.userOrMe();
            int n = r.db().u("UPDATE users SET password_md5 = ? WHERE id = ? AND password_md5 = ?",
                    r.t("sNewPassword").toLowerCase(), user, r.t("sPassword").toLowerCase());
            return n == 0 ? Reply.fail("Current password is incorrect.") : Reply.ok();
        });
        a.put("getCommitteeMember", r -> Reply.rows(r.db().q(COMMITTEE + " AND u.id = ?", r.need("iCompanyUserId")), "No Record"));
        a.put("getCommitteeMembers", r -> Reply.rows(r.db().q(COMMITTEE + " AND ro.company_id = ? ORDER BY ro.id",
                companyOrMine(r)), "No Record"));
        a.put("getSecurityEmyContactPerson", r -> Reply.rows(r.db().q(GUARDS + " ORDER BY u.id",
                securityCompanyOf(r, r.n("iSecurityCompanyId"), r.n("iCompanyId"))), "No Record"));
        a.put("getSecurityGuards", r -> Reply.rows(r.db().q(GUARDS + " ORDER BY u.id",
                securityCompanyOf(r, r.n("iCompanyId"), null)), "No Record"));
        a.put("getApprovedEmergencyContacts", r -> Reply.rows(r.db().q(CONTACTS + " LIMIT ? OFFSET ?",
                r.myId(), r.limit(), r.offset()), "No Record"));
        a.put("getEmergencyContacts", r -> Reply.rows(r.db().q(CONTACTS, r.userOrMe()), "No Record"));
    }

    static final String COMMITTEE = "SELECT u.id AS UserId, u.name AS Name, ro.committee_position AS CommitteePosition, "
            + "u.sex AS Sex, (SELECT p.unit_no FROM residency rs JOIN property p ON p.id = rs.property_id WHERE rs.user_id = u.id "
            + "FETCH FIRST 1 ROWS ONLY) AS UnitNo, u.email AS Email, u.mobile AS Mobile, u.telephone AS Telephone, "
            + "ro.committee_start AS CommiteeStartDate, ro.committee_end AS CommitteeEndDate, ro.committee_status AS CommitteeStatus, "
            + "u.photo AS Photo, c.property_type AS PropertyType, (SELECT p.street FROM residency rs JOIN property p "
            + "ON p.id = rs.property_id WHERE rs.user_id = u.id FETCH FIRST 1 ROWS ONLY) AS Street "
            + "FROM user_role ro JOIN users u ON u.id = ro.user_id JOIN company c ON c.id = ro.company_id "
            + "WHERE ro.committee_position IS NOT NULL";

    static final String GUARDS = "SELECT u.id AS UserId, u.name AS Name, u.mobile AS Mobile, ro.job_position AS Position, "
            + "ro.role AS UserRole, u.sex AS Sex, u.email AS Email, u.photo AS Photo FROM user_role ro JOIN users u ON u.id = ro.user_id "
            + "WHERE ro.role IN ('SECGUARD', 'SECGUARDHS', 'SECADMIN') AND ro.company_id = ?";

    static final String CONTACTS = "SELECT e.id AS id, e.contact_user_id AS userid, e.contact_type AS type, u.mobile AS mobile, "
            + "e.status AS status, u.name AS name, u.sex AS gender, u.photo AS userphoto, e.link_token AS linktoken, "
            + "e.selected AS selected FROM emergency_contact e JOIN users u ON u.id = e.contact_user_id WHERE e.owner_id = ? ORDER BY e.id";

    /** iCompanyId, else the company of the session's role. */
    static long companyOrMine(Req r) {
        Long c = r.n("iCompanyId");
        if (c != null) {
            return c;
        }
        Object mine = r.me().get("company_id");
        if (mine == null) {
            throw new Reply.Fail("No company.");
        }
        return ((Number) mine).longValue();
    }

    /** The security company: the given one if it is one, else the one guarding the given neighbourhood. */
    static long securityCompanyOf(Req r, Long id, Long other) throws Exception {
        for (Long c : new Long[] {id, other}) {
            if (c == null) {
                continue;
            }
            if (r.db().one("SELECT id FROM company WHERE id = ? AND company_type = 'SECURITY'", c) != null) {
                return c;
            }
            Map<String, Object> s = r.db().one("SELECT security_company_id FROM security_assignment WHERE company_id = ?", c);
            if (s != null) {
                return ((Number) s.get("security_company_id")).longValue();
            }
        }
        throw new Reply.Fail("No Record");
    }

    private static Reply login(Req r) throws Exception {
        Db db = r.db();
        Map<String, Object> u = db.one("SELECT * FROM users WHERE LOWER(email) = LOWER(?) AND password_md5 = ?",
                r.t("sUserName").trim(), r.t("sPassword").toLowerCase());
        if (u == null) {
            return Reply.fail("Invalid username or password.");
        }
        long userId = ((Number) u.get("id")).longValue();
        List<Map<String, Object>> roles = db.q("SELECT r.*, c.name AS company_name, c.company_type, c.logo, c.language AS clang "
                + "FROM user_role r LEFT JOIN company c ON c.id = r.company_id WHERE r.user_id = ? ORDER BY r.id", userId);
        if (roles.isEmpty()) {
            return Reply.fail("This account has no active role.");
        }
        Map<String, Object> role = roles.get(0);
        String token = Db.token();
        db.u("INSERT INTO login_session VALUES (?, ?, ?, TRUE, ?)", token, userId, role.get("id"), Db.now());
        Map<String, Object> unit = db.one("SELECT p.id, p.unit_no FROM residency rs JOIN property p ON p.id = rs.property_id "
                + "WHERE rs.user_id = ? AND p.company_id = ? ORDER BY rs.id", userId, role.get("company_id"));
        boolean resident = db.hasRole(userId, "RESIDENT", "RESIDENTOWNER");
        boolean committee = db.hasRole(userId, "OWNER", "STAFF", "COMMITTEE");
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("token", token);
        d.put("userid", String.valueOf(userId));
        d.put("companyid", str(role.get("company_id")));
        d.put("companytype", str(role.get("company_type")));
        d.put("usertype", role.get("role"));
        d.put("username", u.get("name"));
        d.put("companyname", str(role.get("company_name")));
        d.put("condoid", str(role.get("condo_id")));
        d.put("companylogo", str(role.get("logo")));
        d.put("userphoto", str(u.get("photo")));
        d.put("language", u.get("language"));
        d.put("unitid", unit == null ? "" : str(unit.get("id")));
        d.put("unitno", unit == null ? "" : str(unit.get("unit_no")));
        d.put("multirole", resident && committee ? "Y" : "N");
        return Reply.ok(d);
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static Reply updtUserPhoto(Req r) throws Exception {
        long user = r.userOrMe();
        String role = (String) r.db().need("No Record", "SELECT role FROM user_role WHERE user_id = ? ORDER BY id", user).get("role");
        if (r.s("sToken") != null && r.db().session(r.s("sToken")) != null) {
            role = (String) r.me().get("role");
        }
        // The folder the app builds the photo's URL with, by user type.
        String folder = role.startsWith("SEC") ? "Security"
                : role.equals("RESIDENT") || role.equals("RESIDENTOWNER") || role.equals("COMMITTEE") ? "Residence" : "User";
        r.db().u("UPDATE users SET photo = ? WHERE id = ?", "uploads/" + folder + "/" + r.t("sPhoto"), user);
        return Reply.ok();
    }

    private static Reply forgotPassword(Req r) throws Exception {
        Map<String, Object> u = r.db().one("SELECT id, name, email FROM users WHERE LOWER(email) = LOWER(?)", r.t("sEmail").trim());
        if (u == null) {
            return Reply.fail("No account uses this e-mail address.");
        }
        // A new password is set and mailed (the mail is stored, not sent).
        String password = Db.token().substring(0, 8);
        r.db().u("UPDATE users SET password_md5 = ? WHERE id = ?", Db.md5(password), u.get("id"));
        MessageActions.mail(r, "forgotPassword", "FORGOT_PASSWORD", (String) u.get("email"), (String) u.get("name"),
                "Your new password is " + password);
        return Reply.ok();
    }
}

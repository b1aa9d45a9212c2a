/*
 * Stub server (stand-in for the app's back-end server): neighbourhood / security company, property,
 * unit, resident, important-contact and document actions.
 */
package stubserver;

import stubserver.StubServer.Action;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class CompanyActions {

    static void register(Map<String, Action> a) {
        a.put("getCompany", r -> Reply.rows(r.db().q(COMPANY, r.need("iCompanyId")), "No Record"));
        a.put("getSecurityCompany", r -> Reply.rows(r.db().q(COMPANY,
                SessionActions.securityCompanyOf(r, r.n("iCompanyId"), null)), "No Record"));
        a.put("updtCompany", r -> updateCompany(r, r.need("iCompanyId")));
        a.put("updtSecurityCompany", r -> updateCompany(r, SessionActions.securityCompanyOf(r, r.n("iCompanyId"), null)));
        a.put("getCompanysByName", r -> Reply.ok(r.db().q(
                "SELECT id AS CompanyId, name AS CompanyName, area AS CompanyArea, property_type AS PropertyType, logo AS CompanyLogo "
                        + "FROM company WHERE company_type = 'NEIGHBOURHOOD' AND LOWER(name) LIKE ? ORDER BY name", like(r.t("sCompanyName")))));
        a.put("getCompanys", r -> Reply.ok(r.db().q(
                "SELECT id AS CompanyId, name AS CompanyName, area AS CompanyArea, logo AS CompanyLogo "
                        + "FROM company WHERE company_type = 'NEIGHBOURHOOD' ORDER BY name")));
        a.put("getCompanySetting", r -> Reply.rows(r.db().q(
                "SELECT set_vehicle_no AS VehicleNo, set_vehicle_type AS VehicleType, set_photo AS Photo FROM company WHERE id = ?",
                r.need("iCompanyId")), "No Record"));
        a.put("getExtraField", r -> Reply.ok(r.db().q(
                "SELECT id AS FieldId, name AS FieldName FROM extra_field WHERE company_id = ? ORDER BY id", r.need("iCompanyId"))));
        a.put("getSecurityAssignedCompanys", r -> Reply.ok(r.db().q(
                "SELECT c.id AS CompanyId, c.name AS CompanyName, c.logo AS Logo FROM security_assignment s "
                        + "JOIN company c ON c.id = s.company_id WHERE s.security_company_id = ? ORDER BY c.name",
                r.n("iSecurityCompanyId") != null ? r.n("iSecurityCompanyId") : SessionActions.companyOrMine(r))));
        a.put("getCompanyImportantContacts", CompanyActions::importantContacts);
        a.put("getDocuments", r -> Reply.rows(r.db().q(
                "SELECT id AS DocumentId, title AS Title, description AS Description, 'uploads/Document/' || file_name AS Url, "
                        + "created AS CreatedDate FROM document WHERE company_id = ? ORDER BY id", SessionActions.companyOrMine(r)), "No Record"));

        a.put("getBlockStreet", r -> Reply.rows(r.db().q(
                "SELECT DISTINCT block_street AS BlockStreet FROM property WHERE company_id = ? ORDER BY block_street",
                r.need("iCompanyId")), "No Record"));
        a.put("getUnitsByBlockStreet", r -> Reply.rows(r.db().q(
                "SELECT id AS PropertyId, unit_no AS UnitNo FROM property WHERE company_id = ? AND block_street = ? ORDER BY unit_no",
                r.need("iCompanyId"), r.t("sBlockStreet")), "No Record"));
        a.put("getUnitResidents", r -> Reply.rows(r.db().q(
                "SELECT u.name AS Name, u.email AS Email, u.id AS UserId, u.mobile AS Mobile, p.unit_no AS UnitNo, "
                        + "p.unit_block AS UnitBlock, p.unit_level AS UnitLevel, p.street AS Street FROM residency rs "
                        + "JOIN users u ON u.id = rs.user_id JOIN property p ON p.id = rs.property_id "
                        + "WHERE rs.property_id = ? AND rs.status = 'A' ORDER BY rs.id", r.need("iUnitId")), "No Record"));
        a.put("getSearchUnit", r -> Reply.rows(r.db().q(
                "SELECT u.id AS UserId, u.name AS Name, u.email AS Email, p.id AS PropertyId, p.unit_block AS UnitBlock, "
                        + "p.unit_level AS UnitLevel, p.street AS Street FROM residency rs JOIN users u ON u.id = rs.user_id "
                        + "JOIN property p ON p.id = rs.property_id WHERE p.company_id = ? AND rs.status = 'A' "
                        + "AND (? = '' OR p.block_street = ?) AND LOWER(p.unit_no) = LOWER(?) AND LOWER(u.name) LIKE ?",
                r.need("iCompanyId"), r.t("sBlockStreet"), r.t("sBlockStreet"), r.t("sUnitNo").trim(), like(r.t("sOwnerName"))), "No Record"));
        a.put("getProperties", r -> Reply.rows(r.db().q(PROPERTIES + " AND p.block_street = ? ORDER BY p.unit_no",
                r.need("iCompanyId"), r.t("sBlockStreet")), "No Record"));
        a.put("getSearchProperties", r -> Reply.rows(r.db().q(PROPERTIES
                        + " AND (LOWER(p.unit_no) LIKE ? OR LOWER(p.block_street) LIKE ? OR LOWER(COALESCE(o.name, '')) LIKE ?) ORDER BY p.unit_no",
                r.need("iCompanyId"), like(r.t("sSearchString")), like(r.t("sSearchString")), like(r.t("sSearchString"))), "No Record"));
        a.put("getResidentsInUnit", r -> Reply.rows(r.db().q(RESIDENTS + " WHERE rs.property_id = ? ORDER BY rs.id",
                r.need("iPropertyId")), "No Record"));
        a.put("getMyUnitResidents", r -> Reply.rows(r.db().q(RESIDENTS + " WHERE rs.property_id IN "
                + "(SELECT property_id FROM residency WHERE user_id = ?) ORDER BY rs.id", r.userOrMe()), "No Record"));
        a.put("getUnit", r -> Reply.rows(r.db().q(
                "SELECT p.id AS PropertyId, p.unit_no AS UnitNo, p.unit_status AS UnitStatus, "
                        + "CASE WHEN EXISTS (SELECT 1 FROM residency m WHERE m.property_id = p.id AND m.relationship = 'MASTER_TENANT') "
                        + "THEN 'Y' ELSE 'N' END AS MasterTenantExist, rs.relationship AS UnitRelationship, c.property_type AS PropertyType, "
                        + "COALESCE(p.street, p.block_street) AS Street FROM residency rs JOIN property p ON p.id = rs.property_id "
                        + "JOIN company c ON c.id = p.company_id WHERE rs.user_id = ? AND (? IS NULL OR p.company_id = ?) ORDER BY rs.id",
                r.userOrMe(), r.n("iCompanyId"), r.n("iCompanyId")), "No Record"));
        a.put("updtUnitStatus", r -> {
            String status = r.t("sUnitStatus");
            if (!status.matches("[ORV]")) {
                return Reply.fail("Unknown unit status.");
            }
            return r.db().u("UPDATE property SET unit_status = ?, occupancy_status = ? WHERE id = ?", status,
                    status.equals("V") ? "VACANT" : "OCCUPIED", r.need("iPropertyId")) == 0 ? Reply.fail("No Record") : Reply.ok();
        });
        a.put("getMyUnitInformation", r -> Reply.rows(r.db().q(
                "SELECT p.unit_no AS UnitNo, COALESCE(p.street, p.block_street) AS Street FROM residency rs "
                        + "JOIN property p ON p.id = rs.property_id WHERE rs.user_id = ? ORDER BY rs.id", r.userOrMe()), "No Record"));
        a.put("addResident", CompanyActions::addResident);
    }

    static String like(String s) {
        return "%" + s.trim().toLowerCase() + "%";
    }

    static final String COMPANY = "SELECT id AS CompanyId, company_type AS CompanyType, name AS CompanyName, "
            + "property_type AS PropertyType, telephone AS CompanyTelephone, email AS CompanyEmail, address AS CompanyAddress, "
            + "area AS CompanyArea, state AS CompanyState, postcode AS CompanyPostcode, country AS CompanyCountry, logo AS Logo, logo AS CompanyLogo, "
            + "latitude AS CompanyLatitude, longitude AS CompanyLongitude, google_map AS CompanyGoogleMap, total_units AS CompanyTotalUnits, "
            + "facebook AS CompanyFacebook, twitter AS CompanyTwitter, url AS CompanyUrl, mgmt_name AS ManagementName, "
            + "mgmt_email AS ManagementEmail, mgmt_telephone AS ManagementTelephone, mgmt_reg_no AS ManagementRegNo, "
            + "mgmt_address AS ManagementAddress, mgmt_area AS ManagementArea, mgmt_postcode AS ManagementPostcode, "
            + "mgmt_state AS ManagementState, mgmt_country AS ManagementCountry FROM company WHERE id = ?";

    static final String PROPERTIES = "SELECT p.id AS PropertyId, p.unit_no AS UnitNo, p.unit_status AS UnitStatus, "
            + "p.occupancy_status AS UnitOccupancyStatus, o.id AS UserId, o.name AS Name, o.email AS Email FROM property p "
            + "LEFT JOIN residency ors ON ors.property_id = p.id AND ors.relationship = 'OWNER' "
            + "LEFT JOIN users o ON o.id = ors.user_id WHERE p.company_id = ?";

    static final String RESIDENTS = "SELECT u.id AS UserId, u.name AS Name, rs.relationship AS UnitRelationship, u.sex AS Sex, "
            + "rs.status AS Status, rs.activation_code AS ActivationCode, u.photo AS Photo FROM residency rs JOIN users u ON u.id = rs.user_id";

    /** Company fields: request parameter -> column. */
    private static final String[][] COMPANY_FIELDS = {
            {"sCompanyName", "name"}, {"sCompanyUrl", "url"}, {"sCompanyEmail", "email"}, {"sCompanyAddress", "address"},
            {"sCompanyArea", "area"}, {"sCompanyState", "state"}, {"sCompanyPostcode", "postcode"},
            {"sCompanyCountry", "country"}, {"sCompanyTelephone", "telephone"}, {"sManagementName", "mgmt_name"},
            {"sManagementRegNo", "mgmt_reg_no"}, {"sManagementEmail", "mgmt_email"}, {"sManagementTelephone", "mgmt_telephone"},
            {"sManagementAddress", "mgmt_address"}, {"sManagementArea", "mgmt_area"}, {"sManagementPostcode", "mgmt_postcode"},
            {"sManageState", "mgmt_state"}, {"sManagementState", "mgmt_state"}, {"sManagementCountry", "mgmt_country"}};

    /** Sets the company fields that the request carries (column names are fixed, values are parameters). */
    private static Reply updateCompany(Req r, long id) throws Exception {
        r.me();
        Db db = r.db();
        db.need("No Record", "SELECT id FROM company WHERE id = ?", id);
        for (String[] f : COMPANY_FIELDS) {
            if (r.s(f[0]) != null) {
                db.u("UPDATE company SET " + f[1] + " = ? WHERE id = ?", r.s(f[0]), id);
            }
        }
        if (!r.t("sCompanyLogo").isEmpty()) {
            db.u("UPDATE company SET logo = ? WHERE id = ?", "uploads/Logo/" + r.s("sCompanyLogo"), id);
        }
        return Reply.ok();
    }

    private static Reply importantContacts(Req r) throws Exception {
        String sql = "SELECT contact_type AS ImpContactType, id AS ImpContactId, name AS ImpContactCompanyName, "
                + "from_text AS ImpContactCompanyFrom, telephone AS ImpContactTelephone, email AS ImpContactEmail, "
                + "logo AS ImpContactLogo FROM important_contact WHERE ";
        List<Map<String, Object>> rows = r.db().q(sql + "company_id = ? AND parent_id IS NULL ORDER BY id", r.need("iCompanyId"));
        for (Map<String, Object> row : rows) {
            List<Map<String, Object>> children = new ArrayList<>();
            for (Map<String, Object> child : r.db().q(sql + "parent_id = ? ORDER BY id", row.get("ImpContactId"))) {
                child.remove("ImpContactType");
                children.add(child);
            }
            row.put("ImpContactChild", children);
        }
        return Reply.rows(rows, "No Record");
    }

    /** Adds a resident to a unit, pending until activated with the mailed activation code. */
    private static Reply addResident(Req r) throws Exception {
        Db db = r.db();
        long me = r.myId();
        long propertyId = r.need("iPropertyId");
        Map<String, Object> p = db.need("No Record", "SELECT company_id FROM property WHERE id = ?", propertyId);
        String email = r.t("sEmail").trim();
        String name = r.t("sName").trim();
        if (name.isEmpty() || email.isEmpty()) {
            return Reply.fail("Name and e-mail are required.");
        }
        Map<String, Object> u = db.one("SELECT id FROM users WHERE LOWER(email) = LOWER(?)", email);
        long userId = u != null ? ((Number) u.get("id")).longValue()
                : db.insert("INSERT INTO users (email, name, mobile, sex, nationality, identity_no) VALUES (?, ?, ?, ?, ?, ?)",
                email, name, r.s("sMobile"), r.s("sSex"), r.s("sNationality"), r.s("sIdentityNo"));
        if (db.one("SELECT id FROM residency WHERE property_id = ? AND user_id = ?", propertyId, userId) != null) {
            return Reply.fail("This resident is already in the unit.");
        }
        String code = Db.token().substring(0, 8).toUpperCase();
        String relationship = r.t("sRelationship").isEmpty() ? r.t("sUnitRelationship") : r.t("sRelationship");
        db.insert("INSERT INTO residency (property_id, user_id, relationship, status, activation_code) VALUES (?, ?, ?, 'P', ?)",
                propertyId, userId, relationship.isEmpty() ? "FAMILY" : relationship, code);
        if (!db.hasRole(userId, "RESIDENT", "RESIDENTOWNER")) {
            db.insert("INSERT INTO user_role (user_id, company_id, condo_id, role) VALUES (?, ?, ?, 'RESIDENT')",
                    userId, p.get("company_id"), p.get("company_id"));
        }
        MessageActions.mail(r, "addResident", "RESIDENT_ACTIVATION", email, name,
                "You were added to a unit by user " + me + ". Activation code: " + code);
        return Reply.one("UserId", String.valueOf(userId), "ActivationCode", code);
    }
}

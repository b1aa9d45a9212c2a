/*
 * Stub server (stand-in for the app's back-end server): mail, push, device registration and the URL
 * shortener. Mail and push are only stored (email_outbox, notification); GET /outbox shows them.
 */
package stubserver;

import stubserver.StubServer.Action;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MessageActions {

    static final String[] MAILS = {"sendEmailWalkInReg", "sendEmailPreRegOneTime", "sendEmailPreRegMultiple",
            "sendEmailPreRegRegular", "sendEmailCheckInOut", "sendEmailVisitorOneTime", "sendEmailVisitorMultiple",
            "sendEmailVisitorRegular"};

    static void register(Map<String, Action> a) {
        for (String name : MAILS) {
            a.put(name, r -> {
                if (r.t("sEmail").trim().isEmpty()) {
                    return Reply.fail("No recipient.");
                }
                StringBuilder payload = new StringBuilder();
                for (Map.Entry<String, String> e : new TreeMap<>(r.params).entrySet()) {
                    if (!e.getKey().equals("sAction") && !e.getKey().equals("sToken")) {
                        payload.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                    }
                }
                mail(r, name, r.t("sEmailType"), r.t("sEmail").trim(), r.s("sName"), payload.toString());
                return Reply.ok();
            });
        }
        a.put("sendACSPushNotification", MessageActions::push);
        a.put("registerDevice", r -> register(r, "USER", r.myId(), r.me().get("condo_id")));
        a.put("registerDeviceVisitor", r -> register(r, "VISIT", r.need("iVisitorId"), r.n("iCompanyId")));
        a.put("getDeviceToken", r -> Reply.ok(r.db().q("SELECT device_token AS DeviceToken, device_type AS DeviceType FROM device "
                + "WHERE owner_kind = 'USER' AND owner_id = ? AND enable = 'Y' ORDER BY id", r.need("iCompanyUserId"))));
        a.put("getDeviceTokenVisitor", r -> Reply.rows(r.db().q("SELECT d.device_token AS DeviceToken, d.device_type AS DeviceType "
                + "FROM device d JOIN visit v ON v.id = ? WHERE d.enable = 'Y' AND ((d.owner_kind = 'VISIT' AND d.owner_id = v.id) "
                + "OR (d.owner_kind = 'USER' AND d.owner_id = v.visitor_member_id)) ORDER BY d.id DESC", r.need("iVisitorId")), "No Record"));
    }

    /** Stores a mail the server would send. */
    static void mail(Req r, String action, String template, String to, String name, String payload) throws Exception {
        r.db().u("INSERT INTO email_outbox (action, template, recipient, recipient_name, payload, created) VALUES (?, ?, ?, ?, ?, ?)",
                action, template, to, name, payload, Db.now());
    }

    /** Stores a push for the owner of the device token (a user, or the visitor member of a visit). */
    private static Reply push(Req r) throws Exception {
        Db db = r.db();
        Object receiver = r.n("iReceiverId");
        Map<String, Object> d = db.one("SELECT owner_kind, owner_id FROM device WHERE device_token = ? ORDER BY id DESC", r.t("sDeviceToken"));
        if (d != null && d.get("owner_kind").equals("USER")) {
            receiver = d.get("owner_id");
        } else if (d != null) {
            Map<String, Object> v = db.one("SELECT visitor_member_id FROM visit WHERE id = ?", d.get("owner_id"));
            receiver = v == null ? null : v.get("visitor_member_id");
        }
        BoardActions.notify(db, receiver, r.n("iSenderId"), r.t("title"), r.t("message"), "VISITOR", r.s("iSenderId"), r.s("sDeviceToken"));
        return Reply.ok();
    }

    private static Reply register(Req r, String kind, long owner, Object company) throws Exception {
        Db db = r.db();
        if (r.t("sDeviceToken").isEmpty()) {
            return Reply.fail("No device token.");
        }
        db.u("DELETE FROM device WHERE owner_kind = ? AND owner_id = ? AND (device_id = ? OR device_token = ?)",
                kind, owner, r.t("sDeviceId"), r.t("sDeviceToken"));
        db.insert("INSERT INTO device (owner_kind, owner_id, company_id, device_token, device_type, channel, enable, model, device_id) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", kind, owner, company, r.t("sDeviceToken"), r.t("sDeviceType"),
                r.s("sChannel"), r.t("sEnable").isEmpty() ? "Y" : r.t("sEnable"), r.s("sModel"), r.s("sDeviceId"));
        return Reply.ok();
    }

    // ---------------------------------------------------------------------------------------------

    private static final Pattern LONG_URL = Pattern.compile("\"longUrl\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** POST /shorten with longUrl (form, query or JSON): {"id": short URL}. */
    static Map<String, Object> shorten(StubServer s, Req r) throws Exception {
        String url = r.s("longUrl");
        if (url == null && r.s("__json") != null) {
            Matcher m = LONG_URL.matcher(r.s("__json"));
            if (m.find()) {
                url = m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (url == null || url.isEmpty()) {
            out.put("error", "No longUrl.");
            return out;
        }
        long id;
        synchronized (s.db) {
            id = s.db.insert("INSERT INTO short_url (long_url) VALUES (?)", url);
        }
        out.put("kind", "urlshortener#url");
        out.put("id", r.base + "/s/" + Long.toString(id, 36));
        out.put("longUrl", url);
        return out;
    }

    /** The long URL of a short code, or null. */
    static String expand(StubServer s, String code) throws Exception {
        if (!code.matches("[0-9a-z]{1,12}")) {
            return null;
        }
        synchronized (s.db) {
            Map<String, Object> row = s.db.one("SELECT long_url FROM short_url WHERE id = ?", Long.parseLong(code, 36));
            return row == null ? null : (String) row.get("long_url");
        }
    }

    /** GET /outbox: the stored mail and pushes, newest first. */
    static Map<String, Object> outbox(StubServer s) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (s.db) {
            List<Map<String, Object>> mail = s.db.q("SELECT * FROM email_outbox ORDER BY id DESC");
            List<Map<String, Object>> push = s.db.q("SELECT * FROM notification ORDER BY id DESC");
            out.put("mail", mail);
            out.put("push", push);
        }
        return out;
    }
}

/*
 * Stub server (stand-in for the app's back-end server): the in-memory H2 database, filled from seed.sql
 * at start, with small query helpers. Every value goes into SQL as a parameter.
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

class Db {
    private final Connection c;

    Db(Path uploads) throws Exception {
        Class.forName("org.h2.Driver");
        c = DriverManager.getConnection("jdbc:h2:mem:stub-" + UUID.randomUUID()
                + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        String seed;
        try (InputStream in = Db.class.getResourceAsStream("/stubserver/seed.sql")) {
            if (in == null) {
                throw new IOException("stubserver/seed.sql is not on the class path");
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                o.write(buf, 0, n);
            }
            seed = new String(o.toByteArray(), StandardCharsets.UTF_8);
        }
        StringBuilder sql = new StringBuilder();
        try (Statement st = c.createStatement()) {
            for (String line : seed.split("\n")) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sql.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    st.execute(sql.toString());
                    sql.setLength(0);
                }
            }
        }
        writeSeedFiles(uploads);
    }

    /** Writes the seeded documents, and a plain coloured square for each seeded logo, into uploads/. */
    private void writeSeedFiles(Path uploads) throws Exception {
        for (Map<String, Object> d : q("SELECT file_name, body FROM document")) {
            Path dir = uploads.resolve("Document");
            Files.createDirectories(dir);
            Files.write(dir.resolve((String) d.get("file_name")), ((String) d.get("body")).getBytes(StandardCharsets.UTF_8));
        }
        Color[] colours = {new Color(0x2E7D32), new Color(0xEF6C00), new Color(0x1565C0)};
        int i = 0;
        for (Map<String, Object> l : q("SELECT logo FROM company WHERE logo IS NOT NULL ORDER BY id")) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(colours[i++ % colours.length]);
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            Path p = uploads.resolve(((String) l.get("logo")).substring("uploads/".length()));
            Files.createDirectories(p.getParent());
            ImageIO.write(img, "png", p.toFile());
        }
    }

    void close() {
        try {
            c.close();
        } catch (SQLException ignored) {
            // closing an in-memory database
        }
    }

    // ---------------------------------------------------------------------------------------------

    private PreparedStatement prepare(String sql, Object[] args, boolean keys) throws SQLException {
        PreparedStatement ps = keys ? c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    /** The rows of a query, each a map from column label to value. */
    List<Map<String, Object>> q(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args, false); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /** The first row of a query, or null. */
    Map<String, Object> one(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = q(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first row of a query; fails the request with the given error when there is none. */
    Map<String, Object> need(String error, String sql, Object... args) throws SQLException {
        Map<String, Object> row = one(sql, args);
        if (row == null) {
            throw new StubServer.Reply.Fail(error);
        }
        return row;
    }

    int u(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args, false)) {
            return ps.executeUpdate();
        }
    }

    /** Runs an INSERT and returns the generated id. */
    long insert(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args, true)) {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The active session of a token joined with its role, or null. */
    Map<String, Object> session(String token) {
        if (token == null) {
            return null;
        }
        try {
            return one("SELECT s.token, s.user_id, s.role_id, r.role, r.company_id, r.condo_id FROM login_session s "
                    + "JOIN user_role r ON r.id = s.role_id WHERE s.token = ? AND s.active", token);
        } catch (SQLException e) {
            return null;
        }
    }

    /** True when the user holds one of the roles. */
    boolean hasRole(long userId, String... roles) throws SQLException {
        for (String role : roles) {
            if (one("SELECT id FROM user_role WHERE user_id = ? AND role = ?", userId, role) != null) {
                return true;
            }
        }
        return false;
    }

    /** The neighbourhood a user belongs to or works in (first role that has one), or null. */
    Long neighbourhoodOf(long userId) throws SQLException {
        Map<String, Object> r = one("SELECT condo_id FROM user_role WHERE user_id = ? AND condo_id IS NOT NULL ORDER BY id", userId);
        return r == null ? null : ((Number) r.get("condo_id")).longValue();
    }

    /** Visits whose last day has passed while still pending or approved become expired (T). */
    void expireVisits() throws SQLException {
        u("UPDATE visit SET prev_status = status, status = 'T' WHERE status IN ('P', 'A') AND "
                + "COALESCE(NULLIF(end_date, ''), NULLIF(depart_date, ''), NULLIF(visit_date, ''), '9999-12-31') < ?", today());
    }
}

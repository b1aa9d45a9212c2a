/*
 * Stub server: a small stand-in for the app's back-end server, which cannot be had. It keeps its data in
 * an in-memory H2 database filled from seed.sql and answers from it; nothing is sent anywhere (mail and
 * push are stored as records). It listens on 127.0.0.1 only.
 *
 * Paths: /webservice.php (every sAction, GET, form or multipart), /upload_file.php (multipart, the part
 * name picks the folder), /uploads/<folder>/<file>, /shorten (URL shortener) and /s/<code>,
 * /visit_approval_process.php (the invitee's approval page), /outbox (the stored mail and pushes), /.
 *
 * Start: mvn -o -q compile exec:java -Dexec.mainClass=stubserver.StubServer -Dstub.port=8080
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One sAction handler. */
    public interface Action {
        Reply handle(Req r) throws Exception;
    }

    /** upload_file.php part name -> folder under uploads/. */
    static final Map<String, String> FOLDERS = new HashMap<>();
    static {
        FOLDERS.put("myUser", "User");
        FOLDERS.put("myResident", "Residence");
        FOLDERS.put("mySecurity", "Security");
        FOLDERS.put("myVisitor", "Visitor");
        FOLDERS.put("visitorIdLicense", "Identity");
        FOLDERS.put("myQRCode", "QRCode");
        FOLDERS.put("myLogo", "Logo");
        FOLDERS.put("reportPhoto1", "Report");
    }

    private final HttpServer http;
    private final ExecutorService pool;
    final Db db;
    final Path uploads;
    private final Map<String, Action> actions = new HashMap<>();

    private StubServer(int port) throws Exception {
        uploads = Files.createTempDirectory("stub-uploads");
        db = new Db(uploads);
        SessionActions.register(actions);
        CompanyActions.register(actions);
        VisitActions.register(actions);
        BoardActions.register(actions);
        MessageActions.register(actions);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server with fresh seed data on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Stops the server and deletes its uploads folder. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        db.close();
        try (java.util.stream.Stream<Path> files = Files.walk(uploads)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // a temp folder left behind
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("stub.port", "8080"));
        StubServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stub server listening on http://127.0.0.1:" + s.port() + " (uploads in " + s.uploads + ")");
    }

    // ---------------------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = Req.read(ex, this);
            if (path.equals("/webservice.php")) {
                send(ex, 200, "application/json", Json.write(dispatch(r).toMap(), r.base));
            } else if (path.equals("/upload_file.php")) {
                send(ex, 200, "application/json", Json.write(upload(r).toMap(), r.base));
            } else if (path.startsWith("/uploads/")) {
                download(ex, path.substring("/uploads/".length()));
            } else if (path.equals("/shorten")) {
                send(ex, 200, "application/json", Json.write(MessageActions.shorten(this, r), r.base));
            } else if (path.startsWith("/s/")) {
                String target = MessageActions.expand(this, path.substring(3));
                if (target == null) {
                    send(ex, 404, "text/plain", "Unknown link");
                } else {
                    ex.getResponseHeaders().set("Location", target);
                    send(ex, 302, "text/plain", target);
                }
            } else if (path.equals("/visit_approval_process.php")) {
                send(ex, 200, "text/html; charset=utf-8", VisitActions.approvalPage(this, r));
            } else if (path.equals("/outbox")) {
                send(ex, 200, "application/json", Json.write(MessageActions.outbox(this), r.base));
            } else if (path.equals("/") || path.isEmpty()) {
                send(ex, 200, "text/plain", "i-Neighbour stub server");
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    Reply dispatch(Req r) {
        String name = r.s("sAction");
        Action a = name == null ? null : actions.get(name);
        if (a == null) {
            return Reply.fail("Unknown action: " + name);
        }
        synchronized (db) {
            try {
                db.expireVisits();
                return a.handle(r);
            } catch (Reply.Fail f) {
                return Reply.fail(f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                return Reply.fail("Server error: " + e);
            }
        }
    }

    private Reply upload(Req r) throws IOException {
        if (r.files.isEmpty()) {
            return Reply.fail("No file.");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, String> f : r.files.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Url", f.getValue());
            out.add(row);
        }
        return Reply.ok(out);
    }

    /** Saves an uploaded part under uploads/<folder for the part name>/ and returns "uploads/F/name". */
    String save(String partName, String fileName, byte[] body) throws IOException {
        String folder = FOLDERS.getOrDefault(partName, "Other");
        String name = fileName.replaceAll(".*[/\\\\]", "");
        if (name.isEmpty() || name.startsWith(".")) {
            name = "file" + System.nanoTime();
        }
        Path dir = uploads.resolve(folder);
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), body);
        return "uploads/" + folder + "/" + name;
    }

    private void download(HttpExchange ex, String rel) throws IOException {
        Path p = uploads.resolve(rel).normalize();
        if (!p.startsWith(uploads) || !Files.isRegularFile(p)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String type = Files.probeContentType(p);
        if (type == null) {
            type = rel.endsWith(".png") ? "image/png" : rel.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        }
        byte[] b = Files.readAllBytes(p);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** The envelope of every answer: success, error and data. */
    public static class Reply {
        final boolean success;
        final String error;
        final Object data;

        Reply(boolean success, String error, Object data) {
            this.success = success;
            this.error = error;
            this.data = data;
        }

        static Reply ok(Object data) {
            return new Reply(true, "", data);
        }

        static Reply ok() {
            return ok(Collections.emptyList());
        }

        static Reply fail(String error) {
            return new Reply(false, error, Collections.emptyList());
        }

        /** The rows, or a failure with the given error when there are none. */
        static Reply rows(List<Map<String, Object>> rows, String emptyError) {
            return rows.isEmpty() ? fail(emptyError) : ok(rows);
        }

        /** A one-element data array holding the given key/value pairs. */
        static Reply one(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) {
                m.put((String) kv[i], kv[i + 1]);
            }
            List<Map<String, Object>> l = new ArrayList<>();
            l.add(m);
            return ok(l);
        }

        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", success);
            m.put("error", error);
            m.put("data", data);
            return m;
        }

        /** Thrown by a handler to answer success false with this error. */
        static class Fail extends RuntimeException {
            Fail(String message) {
                super(message);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** A request: its parameters (query, form or multipart fields), saved file parts and base URL. */
    public static class Req {
        final Map<String, String> params = new HashMap<>();
        /** part name -> "uploads/<folder>/<file>" of each file part. */
        final Map<String, String> files = new LinkedHashMap<>();
        String base;
        StubServer server;
        private Map<String, Object> me;

        static Req read(HttpExchange ex, StubServer server) throws IOException {
            Req r = new Req();
            r.server = server;
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + server.port());
            parseQuery(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0) {
                if (type != null && type.toLowerCase().startsWith("multipart/")) {
                    r.parseMultipart(type, body);
                } else if (type != null && type.toLowerCase().contains("json")) {
                    r.params.put("__json", new String(body, StandardCharsets.UTF_8));
                } else {
                    parseQuery(new String(body, StandardCharsets.UTF_8), r.params);
                }
            }
            return r;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                o.write(buf, 0, n);
            }
            return o.toByteArray();
        }

        private static void parseQuery(String q, Map<String, String> into) throws IOException {
            if (q == null || q.isEmpty()) {
                return;
            }
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            }
        }

        private static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
        private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

        private void parseMultipart(String type, byte[] body) throws IOException {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!bm.find()) {
                return;
            }
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF after the boundary
                int next = indexOf(body, delim, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int dataStart = headerEnd + 4;
                int dataEnd = next - 2; // CRLF before the next boundary
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                Matcher n = NAME.matcher(headers);
                Matcher f = FILENAME.matcher(headers);
                if (n.find()) {
                    if (f.find()) {
                        String saved = server.save(n.group(1), f.group(1), data);
                        files.put(n.group(1), saved);
                        params.put(n.group(1), saved.substring(saved.lastIndexOf('/') + 1));
                    } else {
                        params.put(n.group(1), new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] a, byte[] p, int from) {
            outer:
            for (int i = from; i <= a.length - p.length; i++) {
                for (int j = 0; j < p.length; j++) {
                    if (a[i + j] != p[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        /** The parameter, or null when absent. */
        String s(String key) {
            return params.get(key);
        }

        /** The parameter, or "" when absent. */
        String t(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        /** The parameter as a number, or null when absent or not a number. */
        Long n(String key) {
            String v = params.get(key);
            try {
                return v == null || v.trim().isEmpty() ? null : Long.valueOf(v.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** The parameter as a number; fails the request when it is missing. */
        long need(String key) {
            Long v = n(key);
            if (v == null) {
                throw new Reply.Fail("Missing " + key + ".");
            }
            return v;
        }

        int offset() {
            Long v = n("iLastId");
            return v == null ? 0 : v.intValue();
        }

        int limit() {
            Long v = n("iLimit");
            return v == null || v <= 0 ? 20 : v.intValue();
        }

        /** The session of sToken (user_id, role_id, role, company_id, condo_id); fails when unknown. */
        Map<String, Object> me() {
            if (me == null) {
                me = server.db.session(s("sToken"));
                if (me == null) {
                    throw new Reply.Fail("Invalid token.");
                }
            }
            return me;
        }

        long myId() {
            return ((Number) me().get("user_id")).longValue();
        }

        /** The user id from iCompanyUserId, else from the token. */
        long userOrMe() {
            Long v = n("iCompanyUserId");
            return v != null ? v : myId();
        }

        Db db() {
            return server.db;
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** A small JSON writer for maps, lists, strings, numbers and booleans. */
    static class Json {
        /**
         * Record keys whose missing value is sent as JSON null: screens test these for the text "null" only.
         * Other missing values, photos and logos among them, are sent as "".
         */
        private static final Pattern NULLABLE = Pattern.compile("Photo[1-4]|ContactNo|(?!ImpContact)(?i:.*(mobile|email|latitude|longitude|googlemap).*)");

        static String write(Object o, String base) {
            StringBuilder b = new StringBuilder();
            write(b, o, false, false, base);
            return b.toString();
        }

        /**
         * row: o is an element of an array (a record). nullable: o is a record field that the app tests
         * for the text "null", so a missing value is sent as JSON null; other missing fields are "".
         */
        @SuppressWarnings("unchecked")
        private static void write(StringBuilder b, Object o, boolean row, boolean nullable, String base) {
            if (o == null || (nullable && "".equals(o))) {
                b.append(nullable || row ? "null" : "\"\"");
            } else if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    quote(b, e.getKey());
                    b.append(':');
                    write(b, e.getValue(), false, row && NULLABLE.matcher(e.getKey()).matches(), base);
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object e : (List<Object>) o) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    write(b, e, true, false, base);
                }
                b.append(']');
            } else if (o instanceof Boolean || o instanceof Integer) {
                b.append(o);
            } else {
                String s = String.valueOf(o);
                quote(b, s.startsWith("uploads/") ? base + "/" + s : s);
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            b.append(String.format("\\u%04x", (int) c));
                        } else {
                            b.append(c);
                        }
                }
            }
            b.append('"');
        }
    }
}

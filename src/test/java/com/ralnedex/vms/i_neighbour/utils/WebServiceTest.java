/*
 * Each test starts a JDK HttpServer on a port the OS picks, points the static CommonUtilities.HOST
 * at it, and sends RequestParams through WebService.invokeWS, checking the map that comes back.
 * The server splits the request body into a form map and chooses a canned JSON answer by sAction.
 * The tests then pin down how invokeWS shapes each answer: Login data as a string map, other data
 * as JSON array text, a refusal's error, a fixed error when nothing answers, and CheckSession
 * logging out on refusal.
 */
package com.ralnedex.vms.i_neighbour.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * invokeWS against a small endpoint on 127.0.0.1 that answers by sAction: Login's data object,
 * another action's data array, a refusal with its error, and the session check.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, so repeated runs do not clash; the chosen port is
        // read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/webservice.php", exchange -> {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // would throw NoSuchElementException.
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            HashMap<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                // The limit of 2 keeps any '=' that sits inside a value; every pair is expected to
                // hold at least one '='.
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            String answer;
            // A request without sAction gives null here, and a switch on a null String throws
            // NullPointerException.
            switch (form.get("sAction")) {
                case "Login":
                    // The token echoes sUserName so the test can tell the answer was built from
                    // its own request; condoid is sent as JSON null.
                    answer = "{\"success\":true,\"error\":\"\",\"data\":{\"token\":\"tok-" + form.get("sUserName")
                            + "\",\"usertype\":\"RESIDENT\",\"condoid\":null}}";
                    break;
                case "getIncidents":
                    answer = "{\"success\":true,\"error\":\"\",\"data\":[{\"IncidentId\":\"1\"},{\"IncidentId\":\"2\"}]}";
                    break;
                default:
                    answer = "{\"success\":false,\"error\":\"No Record\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length given is the UTF-8 byte count, not the character count, which differs
            // once the body holds multi-byte characters.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Every call in these tests reaches this server only through this static field, so it must
        // be set before any call.
        CommonUtilities.HOST = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Takes alternating keys and values, so an odd count would index past the end; each call uses
     * a new WebService.
     */
    private static HashMap<String, Object> call(String... keyValues) {
        RequestParams params = new RequestParams();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new WebService().invokeWS(params);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginDataIsAMapOfStrings() {
        HashMap<String, Object> result = call("sAction", "Login", "sUserName", "ann@example.com",
                "sPassword", CommonUtilities.MD5("secret1"));

        assertEquals(true, result.get("success"));
        HashMap<String, String> data = (HashMap<String, String>) result.get("data");
        assertEquals("tok-ann@example.com", data.get("token"));
        assertEquals("RESIDENT", data.get("usertype"));
        // A JSON null comes back as the text "null", because Login's data object is turned into a
        // map of strings.
        assertEquals("null", data.get("condoid"));
    }

    @Test
    public void otherDataIsAJsonArray() throws Exception {
        HashMap<String, Object> result = call("sAction", "getIncidents", "sToken", "t");

        assertTrue(Boolean.parseBoolean(result.get("success").toString()));
        // The array is re-parsed from its text form rather than cast to a particular type.
        JSONArray data = new JSONArray(result.get("data").toString());
        assertEquals(2, data.length());
        assertEquals("2", data.getJSONObject(1).getString("IncidentId"));
    }

    @Test
    public void refusalCarriesTheServersError() {
        // getReports has no branch of its own, so the server answers with its refusal, success
        // false and error "No Record".
        HashMap<String, Object> result = call("sAction", "getReports", "sToken", "t");

        assertFalse(Boolean.parseBoolean(result.get("success").toString()));
        assertEquals("No Record", result.get("error"));
    }

    @Test
    public void noServerGivesAFailureNotANullMap() {
        // Stopping first leaves HOST on a port nothing listens on, so the request cannot connect;
        // the later stop in stopServer is harmless.
        server.stop(0);

        HashMap<String, Object> result = call("sAction", "getReports");

        assertEquals(false, result.get("success"));
        assertEquals(WebService.NO_ANSWER, result.get("error"));
    }

    @Test
    public void checkSessionLogsOutWhenTheServerRefusesTheToken() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.createLoginSession("old-token", "7", "1", "NEIGHBOURHOOD", "RESIDENT", "Ann", "Green Park",
                "1", "", "");

        CheckSession check = new CheckSession(RuntimeEnvironment.getApplication());
        // Both steps run straight on the test thread, so the check and its handling of the answer
        // finish before the asserts. The server refuses every action other than Login and
        // getIncidents, and that refusal must clear the stored session.
        check.onPostExecute(check.doInBackground());

        assertFalse(session.isLoggedIn());
        assertNull(session.getUserDetails().get("token"));
    }
}

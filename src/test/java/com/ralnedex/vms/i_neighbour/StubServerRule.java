package com.ralnedex.vms.i_neighbour;

import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * Starts the stub server (stubs/server) in-process on a free port with fresh seed data before each
 * test, and points CommonUtilities.HOST, WEBSITE and SHORTEN_URL_API at it; stops it afterwards.
 * Use it as a @Rule (not a @ClassRule), so it runs inside Robolectric's sandbox.
 */
public class StubServerRule extends ExternalResource {

    private StubServer server;
    private String host;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start(0);
        host = "http://127.0.0.1:" + server.port();
        CommonUtilities.HOST = host;
        CommonUtilities.WEBSITE = host;
        CommonUtilities.SHORTEN_URL_API = host + "/shorten";
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** What the server answers to a GET of the path, e.g. "/outbox" (the stored mail and pushes). */
    public String get(String path) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(host + path).openStream()) {
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The server's base URL, http://127.0.0.1:PORT. */
    public String host() {
        return host;
    }
}

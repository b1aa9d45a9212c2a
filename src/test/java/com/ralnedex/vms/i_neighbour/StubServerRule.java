package com.ralnedex.vms.i_neighbour;

import android.os.AsyncTask;

import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;

import org.junit.rules.ExternalResource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    /**
     * Lets the app's queued background tasks finish against this server before it stops: the
     * one-at-a-time AsyncTask queue is shared by all tests, so a request cut off here would hold
     * up the next test until its time-out.
     */
    @Override
    protected void after() {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        try {
            drained.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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

/*
 * Runs on Robolectric's application, so separate SessionManager objects built on it share whatever
 * the session stores, and the activity that logout starts is recorded by the application's shadow
 * instead of being shown.
 */
package com.ralnedex.vms.i_neighbour.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A login session is written and read back by its keys; logging out clears it and opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginSessionIsReadBackAndLogoutClearsIt() {
        // Robolectric gives each test a fresh application with nothing stored, which is why
        // isLoggedIn must be false before any login.
        SessionManager session = new SessionManager(app);
        assertFalse(session.isLoggedIn());

        // The ten values are read back below under the keys token, userid, companyid, companytype,
        // usertype, username, companyname, condoid, companylogo and userphoto, in that order.
        session.createLoginSession("tok", "12", "3", "NEIGHBOURHOOD", "SECGUARD", "Bob", "Green Park",
                "5", "http://h/logo.png", "http://h/bob.jpg");

        // Fresh instances are used here to prove the session is kept through the application, not
        // only in the fields of the object that wrote it.
        HashMap<String, String> user = new SessionManager(app).getUserDetails();
        assertTrue(new SessionManager(app).isLoggedIn());
        assertEquals("tok", user.get("token"));
        assertEquals("12", user.get("userid"));
        assertEquals("3", user.get("companyid"));
        assertEquals("NEIGHBOURHOOD", user.get("companytype"));
        assertEquals("SECGUARD", user.get("usertype"));
        assertEquals("Bob", user.get("username"));
        assertEquals("Green Park", user.get("companyname"));
        assertEquals("5", user.get("condoid"));
        assertEquals("http://h/logo.png", user.get("companylogo"));
        assertEquals("http://h/bob.jpg", user.get("userphoto"));

        session.logoutUser();

        assertFalse(session.isLoggedIn());
        // The token itself is gone after logout, not just the logged-in answer.
        assertNull(session.getUserDetails().get("token"));
        // getNextStartedActivity hands back the oldest intent not yet taken; if logout started
        // nothing it would be null and getComponent would throw.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ralnedex.vms.i_neighbour.activity.LoginActivity", next.getComponent().getClassName());
    }
}

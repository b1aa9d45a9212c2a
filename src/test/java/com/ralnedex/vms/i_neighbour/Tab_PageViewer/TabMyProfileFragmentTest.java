/*
 * Signs in as the unit owner and opens the profile screen from the drawer header, then tests two
 * pages of its ViewPager. On the profile page, a photo is chosen through the gallery, and
 * GalleryStandIn answers with a new JPEG. The test checks that the session, the server's user
 * record and a direct download all agree on the uploaded photo. On the unit page, the occupancy
 * spinner is changed and polled on the server through ResidentScreens.ask, then a resident row is
 * opened to show that person's details.
 */
package com.ralnedex.vms.i_neighbour.Tab_PageViewer;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.idle;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.pick;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitUntil;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.GalleryStandIn;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/** The resident's drawer header: my profile and my unit. */
@RunWith(RobolectricTestRunner.class)
public class TabMyProfileFragmentTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Tapping the drawer header swaps My Profile into the main container. idle runs that
     * transaction before the check.
     */
    private static Activity myProfile(String email, String password) {
        Activity home = logIn(email, password);
        home.findViewById(R.id.drawer_header).performClick();
        idle();
        assertTrue(((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof TabMyProfileFragment);
        return home;
    }

    @Test
    public void photoChosenOnMyProfileComesBackFromTheServer() throws Exception {
        Activity home = myProfile("unitowner@ineighbour.test", "unitowner123");
        // Waiting for the account's email means the profile data has loaded before the photo is
        // tapped.
        waitForText(home, "unitowner@ineighbour.test");
        home.findViewById(R.id.viewpager).findViewById(R.id.img_photo).performClick();
        // Item 1 of the photo dialog is the gallery option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Choose from gallery
        Intent gallery = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Answers the gallery intent with a new picture and serves its file path to the screen's
        // media query.
        GalleryStandIn.pick(home, gallery);

        // The home starts again on My Profile, with the photo the server now serves.
        Activity again = AppFlow.next(home);
        assertTrue(((FragmentActivity) again).getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof TabMyProfileFragment);
        String photo = new SessionManager(again).getUserDetails().get("userphoto");
        // The 2 in the upload path matches the iCompanyUserId queried on the next line.
        assertTrue(photo, photo.startsWith(server.host() + "/uploads/Residence/2"));
        assertEquals(photo,
                new JSONArray(ask("getUser", "iCompanyUserId", "2").get("data").toString()).getJSONObject(0).getString("Photo"));
        // Fetching the URL proves the server really stores and serves the upload as a JPEG.
        HttpURLConnection get = (HttpURLConnection) new URL(photo).openConnection();
        assertEquals(200, get.getResponseCode());
        assertEquals("image/jpeg", get.getContentType());
    }

    @Test
    public void unitOwnerSetsOccupancyAndOpensTheTenant() throws Exception {
        final Activity home = myProfile("unitowner@ineighbour.test", "unitowner123");
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1); // My Unit
        idle();
        waitForText(home, "A-01-01");
        waitForText(home, "Bernard Lim");

        // Choosing "Owner" should store UnitStatus "O". The save is asynchronous, so the server is
        // polled.
        pick(home, R.id.spin_occupancy, "Owner");
        waitUntil("the unit is owner-occupied", () -> "O".equals(unitStatus()));

        tapRow(home, R.id.listview_resident, "Alice Tan");
        waitForText(home, "resident@ineighbour.test");
        waitForText(home, "+60121000001");
    }

    /**
     * Reads UnitStatus from the first getUnit row for company 1 and user 2. A JSON error is
     * rethrown as an AssertionError so that callers do not have to handle a checked exception.
     */
    private static String unitStatus() {
        try {
            return new JSONArray(ask("getUnit", "iCompanyId", "1", "iCompanyUserId", "2").get("data").toString())
                    .getJSONObject(0).getString("UnitStatus");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}

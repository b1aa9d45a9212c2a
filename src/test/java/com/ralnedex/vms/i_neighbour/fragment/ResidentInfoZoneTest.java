/*
 * Posts an announcement to residents on the stub server as the owner account, then logs a resident
 * in and works the drawer's announcement list. It checks the unread badge on that drawer row in
 * the UI, and the server's own count through getAnnouncementCount. The badge helper rebuilds the
 * drawer row from the shared drawer adapter on each read.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.serverLogin;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.WebService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Info Zone ▸ Announcements for a resident: reading one marks it read and lowers the drawer badge. */
@RunWith(RobolectricTestRunner.class)
public class ResidentInfoZoneTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /** The badge a user sees on the resident drawer's Info Zone ▸ Announcements. */
    private static String badge(Activity home) {
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.nav_left_drawer);
        // getChildView is given no recycled view, so it builds a fresh row for group 4, child 0,
        // and each call reads the adapter's current count.
        View row = CommonUtilities.customDrawerAdapter.getChildView(4, 0, false, null, list);
        TextView count = (TextView) row.findViewById(R.id.tv_count);
        // A hidden count reads as "", so text left in an invisible badge counts as no badge.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    @Test
    public void readingAnAnnouncementMarksItReadAndLowersTheBadge() {
        // The chairman posts a second announcement to the residents.
        String token = ((HashMap<?, ?>) serverLogin("owner@ineighbour.test", "owner123").get("data")).get("token").toString();
        RequestParams post = new RequestParams();
        post.put("sAction", "addAnnouncement");
        post.put("sToken", token);
        post.put("sSubject", "Lift maintenance");
        post.put("sMessage", "Lift B is serviced on Monday morning.");
        post.put("sGroupList", "RESIDENT");
        // Checking success here stops the test at the post, rather than at a badge wait that would
        // never reach 2.
        assertEquals(Boolean.TRUE, new WebService().invokeWS(post).get("success"));

        Activity home = logIn("unitowner@ineighbour.test", "unitowner123");
        // The count arrives asynchronously, so it is polled; "2" is the listed seeded announcement
        // plus the one just posted.
        waitUntil("the badge counts both", () -> "2".equals(badge(home)));
        drawer(home, 4, 0); // Info Zone ▸ Announcements
        waitForText(home, "Water supply interruption");
        tapRow(home, R.id.lv_announcement, "Lift maintenance");
        waitForText(home, "Lift B is serviced on Monday morning.");
        // Opening one announcement lowers the badge from 2 to 1 at once, with no further wait.
        assertEquals("1", badge(home));
        // Non-digits are stripped from the answer's text form, so for example "[1]" becomes "1";
        // the check polls until the server's count agrees with the badge.
        waitUntil("the server has it read", () -> "1".equals(String.valueOf(
                ResidentScreens.ask("getAnnouncementCount").get("data")).replaceAll("\\D", "")));
    }
}

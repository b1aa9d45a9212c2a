/*
 * Drives a resident from the notification list into a panic event, then checks each of the event's
 * three pager pages and the way back. The test logs in, polls the notification list until a PANIC
 * row arrives, clicks that row and expects the panic event screen. It then checks the reporter's
 * name on page 0, the coordinates and the geo: map intent on page 1, and a contact list of exactly
 * three rows on page 2. Pressing the screen's back image must return to the notification list with
 * the action bar showing.
 */
package com.ralnedex.vms.i_neighbour.Tab_PageViewer;

import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.idle;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.login;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.openDrawerItem;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.shown;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitFor;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.fragment.NotificationFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TabPanicEventFragmentTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void panicNotificationOpensTheEventWithItsPlaceAndContacts() throws Exception {
        final ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");

        openDrawerItem(home, 3); // Notifications
        final ListView notifications = (ListView) home.findViewById(R.id.lvNotification);
        // This is a one-element array because the anonymous Callable can only read final locals.
        // The callable writes the found row here, and -1 means no PANIC row yet.
        final int[] panicRow = {-1};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is checked for null on every pass because the list may have none
                // until the server answers. Each pass scans all rows, so with several PANIC rows
                // the last one wins.
                for (int i = 0; notifications.getAdapter() != null && i < notifications.getAdapter().getCount(); i++) {
                    if ("PANIC".equals(((Map<?, ?>) notifications.getAdapter().getItem(i)).get("Type"))) {
                        panicRow[0] = i;
                    }
                }
                // The poll ends once any PANIC row has been recorded.
                return panicRow[0] >= 0;
            }
        });
        // The row index is passed as both position and id, and no row view is given.
        notifications.performItemClick(null, panicRow[0], panicRow[0]);
        idle();
        assertTrue(shown(home) instanceof TabPanicEventFragment);

        // Detail: who raised it (the seed's event 1, Bernard Lim at Block A).
        waitForText(home.findViewById(R.id.tv_name), "Bernard Lim");

        // Map: the stored position, handed to the map app as a geo: URI.
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        waitForText(home.findViewById(R.id.tv_latitude), "3.1479");
        home.findViewById(R.id.btn_open_map).performClick();
        // The click hands a URI to another app, so the test reads the intent Robolectric recorded
        // instead of following it.
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The check uses startsWith, so it pins only the latitude and longitude and lets anything
        // follow them.
        assertTrue(map.getDataString().startsWith("geo:3.1479,101.6951"));

        // Contacts: the three contacts Alice selected.
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is looked up again on each poll rather than once, because page 2's view
                // may not exist until the pager builds it.
                ListView contacts = (ListView) home.findViewById(R.id.lv_emergency_contact);
                return contacts.getAdapter() != null && contacts.getAdapter().getCount() == 3;
            }
        });

        home.findViewById(R.id.img_navigate_back).performClick();
        idle();
        assertTrue(shown(home) instanceof NotificationFragment);
        // Back must restore both the notification fragment and a visible action bar.
        assertTrue(home.getSupportActionBar().isShowing());
    }
}

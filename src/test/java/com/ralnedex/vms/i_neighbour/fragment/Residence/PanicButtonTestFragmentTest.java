/*
 * Checks that the panic testing mode runs through the alarm screen without storing an event. The
 * screen is opened through the drawer, the test message is checked, a volume key is pressed, and
 * the absent server record is checked before closing back to Home.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.ask;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.idle;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.login;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.openDrawerChild;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.shown;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric with the ResidentScreens helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class PanicButtonTestFragmentTest {

    /**
     * Each test gets its own stub server rule instance.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void testingModeGoesThroughTheAlarmWithoutAlertingAnyone() throws Exception {
        ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");

        // Drawer group 6 is expanded first, then child 0 is clicked.
        openDrawerChild(home, 6, 0); // Panic Button ▸ Testing mode
        assertTrue(shown(home) instanceof PanicButtonTestFragment);
        // Here it is the second line of the test message that is expected in the panic layout.
        waitForText(home.findViewById(R.id.ll_panic), home.getString(R.string.txt_panic_test_sent).split("\n")[1]);
        // onKeyDown must return true, so the volume key is handled by the screen.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // No event was stored, so no one was notified; End test leads back home.
        assertEquals("No Record", ask("getPanicEventDetail", "iPanicId", "100").get("error"));
        // Close ends the test mode and must land on the Home fragment.
        home.findViewById(R.id.btn_close).performClick();
        idle();
        assertTrue(shown(home) instanceof HomeFragment);
    }
}

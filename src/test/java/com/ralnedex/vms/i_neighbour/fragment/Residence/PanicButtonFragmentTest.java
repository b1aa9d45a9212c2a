/*
 * Checks that a long press on Home's panic button raises an alarm that the back key cannot leave.
 * A known GPS position is set up before login, so the alarm is stored with those coordinates. The
 * server event is read back through ResidentScreens.ask. Pressing close ends the alarm, which is
 * seen as PanicEnd turning non-empty.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.idle;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.login;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.shown;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitFor;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitForText;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric, which provides the location manager shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class PanicButtonFragmentTest {

    /**
     * Each test gets its own stub server rule instance.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void longPressOnHomePanicRaisesTheAlarmAndBackCannotLeave() throws Exception {
        // The user has allowed location before, and the phone knows where it is.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is set before login, so the panic screen already has a location when it sends
        // the event.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.1479);
        here.setLongitude(101.6951);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");
        assertTrue(shown(home) instanceof HomeFragment);

        // A normal click is not used here. The alarm is started with a long press.
        home.findViewById(R.id.btn_panic).performLongClick();
        idle();
        assertTrue(shown(home) instanceof PanicButtonFragment);
        // Only the first line of the multi-line sent message is looked for inside the panic
        // layout.
        waitForText(home.findViewById(R.id.ll_panic), home.getString(R.string.txt_panic_sent).split("\n")[0]);

        // Back must leave the panic screen in place.
        home.onBackPressed();
        idle();
        assertTrue(shown(home) instanceof PanicButtonFragment);

        // The server holds the new event (the seed's ids restart at 100) with the phone's position.
        JSONObject event = new JSONArray(ask("getPanicEventDetail", "iPanicId", "100").get("data").toString()).getJSONObject(0);
        assertEquals("Alice Tan", event.getString("Name"));
        // The coordinates come back as strings, so they are compared as doubles within 1e-6.
        assertEquals(3.1479, Double.parseDouble(event.getString("Latitude")), 1e-6);
        assertEquals(101.6951, Double.parseDouble(event.getString("Longitude")), 1e-6);
        // An empty end time shows that the alarm is still open.
        assertEquals("", event.getString("PanicEnd"));

        // "I am safe" goes home and ends the alarm on the server.
        home.findViewById(R.id.btn_close).performClick();
        idle();
        assertTrue(shown(home) instanceof HomeFragment);
        // The end is recorded in the background, so the server is polled every 50 ms for up to 15
        // s until PanicEnd is filled.
        waitFor(() -> !new JSONArray(ask("getPanicEventDetail", "iPanicId", "100").get("data").toString())
                .getJSONObject(0).getString("PanicEnd").isEmpty());
    }
}

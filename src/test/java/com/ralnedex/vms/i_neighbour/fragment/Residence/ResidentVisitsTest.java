/*
 * Tests a resident's own pre-registered visits to another neighbourhood: the Home QR dialog,
 * leaving Home while that lookup is still running, and the My Visits list with its detail, QR and
 * date search. Visits are created through visitJason, which calls ResidentScreens.ask with the
 * current session token. So each test logs in before creating its visits.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.idle;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.activity.ShowQRActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** A resident's own visits to another neighbourhood: the latest visit's QR on Home, and My Visits. */
@RunWith(RobolectricTestRunner.class)
public class ResidentVisitsTest {

    /**
     * Each test gets its own stub server rule instance.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /** Bernard pre-registers a visit to Jason at Sunrise Villas in some days; returns its tracking number. */
    private static String visitJason(int inDays, String time, boolean approved) {
        // The visit date is today plus inDays, written as yyyy-MM-dd for the request.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, inDays);
        // The request carries the host, company, property and owner ids needed to file the visit
        // under the other neighbourhood.
        HashMap<String, Object> visit = ask("addPreVisitor", "iCompanyId", "2", "iHostId", "10", "iPropertyId", "9",
                "sVisitorName", "Bernard Lim", "sVisitDate", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()),
                "sVisitTime", time, "sVisitType", "ONE", "sVisitPurpose", "FRIEND", "sUnitNo", "1",
                "sStreetName", "Jalan Mawar", "sOwnerName", "Jason Goh");
        // A failed filing stops the test here instead of at a later lookup.
        assertEquals(Boolean.TRUE, visit.get("success"));
        try {
            // The first row of the returned data describes the new visit and holds its ids.
            org.json.JSONObject row = new org.json.JSONArray(visit.get("data").toString()).getJSONObject(0);
            // Approval is sent as the host's company user, 10, using the VisitorId of the new row.
            if (approved) { // Jason answers it
                assertEquals(Boolean.TRUE, ask("updtVisitorStatus", "iVisitorId", row.getString("VisitorId"),
                        "sStatus", "A", "iCompanyUserId", "10").get("success"));
            }
            return row.getString("TrackingNo");
        } catch (org.json.JSONException e) {
            // JSONException is checked, so it is rethrown as an AssertionError, which fails the
            // test without a throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeQrIconShowsTheLatestApprovedVisit() {
        Activity home = logIn("unitowner@ineighbour.test", "unitowner123");
        // The approved visit is three days away, and the pending one below is only one day away.
        // The QR must belong to the approved visit even though the pending one is sooner.
        visitJason(3, "10:00:00", true);
        visitJason(1, "09:00:00", false); // still pending: no QR for it

        home.findViewById(R.id.toolbar_icon).performClick();
        waitForText(home, "Jason Goh");
        waitForText(home, "Sunrise Villas");
        // The QR image lives in the latest dialog, and a non-null drawable shows that it was
        // rendered.
        ImageView qr = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.img_qr_code);
        assertNotNull(qr.getDrawable());
    }

    @Test
    public void leavingHomeBeforeTheLatestVisitArrivesShowsNoQr() {
        Activity home = logIn("unitowner@ineighbour.test", "unitowner123");
        // A single approved visit is all this test needs.
        visitJason(3, "10:00:00", true);

        // the QR icon asks for the latest visit; Invitation leaves Home before the answer
        home.findViewById(R.id.toolbar_icon).performClick();
        // Invitation is pressed without idling first, so Home is replaced before the QR lookup
        // answers.
        AppFlow.shown(home, R.id.btn_invitation).performClick();
        FragmentManager fm = ((FragmentActivity) home).getSupportFragmentManager();
        // Pending transactions are run so that the container can be checked right away.
        fm.executePendingTransactions();
        assertTrue(fm.findFragmentById(R.id.frame_container) instanceof MyCalendarFragment);
        // After the background work ends, its late answer must not show the host's name anywhere.
        AppFlow.finishBackgroundTasks();
        assertNull(AppFlow.findText(home, "Jason Goh"));
    }

    @Test
    public void myVisitsListOpensAVisitItsQrAndTheSearch() {
        Activity home = logIn("unitowner@ineighbour.test", "unitowner123");
        String tracking = visitJason(3, "10:00:00", true);
        // The second visit is 20 days away, so it lies outside the 10-day search window used
        // below.
        visitJason(20, "16:00:00", false);

        drawer(home, 2, 1); // My Visits ▸ My visit
        ListView list = (ListView) AppFlow.shown(home, R.id.listview);
        // The list is polled until both visits are loaded, since the adapter may be missing at
        // first.
        AppFlow.waitUntil("both visits are listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The row is picked by its 10:00 time, which is the approved visit.
        tapRow(home, R.id.listview, "10:00");
        waitForText(home, "Sunrise Villas");
        click(home, R.id.img_show_qr);
        // The QR icon must start ShowQRActivity with that visit's tracking number.
        Intent show = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowQRActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(tracking, show.getStringExtra("TrackingNo"));

        // Search: only the visit within the dates.
        home.onBackPressed();
        // Idling after back lets the return to the list settle before the search is opened.
        idle();
        home.findViewById(R.id.toolbar_icon).performClick();
        idle();
        // The search fields take dates as "dd MMM yyyy". The window runs from today to today + 10,
        // so it covers the 3-day visit but not the 20-day one.
        SimpleDateFormat shown = new SimpleDateFormat("dd MMM yyyy");
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_MONTH, 10);
        type(home, R.id.edt_first_date, shown.format(Calendar.getInstance().getTime()));
        type(home, R.id.edt_last_date, shown.format(to.getTime()));
        type(home, R.id.edt_input_search, "jason");
        click(home, R.id.btn_search);
        ListView found = (ListView) AppFlow.shown(home, R.id.listview);
        // The wait ends once any rows have arrived. Then exactly one row, the approved visit, must
        // be there.
        AppFlow.waitUntil("the search answers", () -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(tracking, ((Map<?, ?>) found.getAdapter().getItem(0)).get("TrackingNo"));
    }
}

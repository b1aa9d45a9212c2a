/*
 * Checks the resident's calendar. A day in the month grid opens that day's invitation list, and a
 * row of that list opens the visit detail. The test first adds a second invitation through
 * ResidentScreens.ask, for the same past day as a seeded one. It then finds that day's grid cell
 * by arithmetic and walks the list down to the added visitor.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.idle;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.login;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.shown;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.ask;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/**
 * Runs under Robolectric with the ResidentScreens helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCalendarFragmentTest {

    /**
     * Each test gets its own stub server rule instance.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void aDayOfTheCalendarListsThatDaysInvitationsAndOpensOne() throws Exception {
        ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");
        // The seed invited "Old Friend" to Alice two days ago; she invited a cousin for that evening too.
        Calendar day = Calendar.getInstance();
        // Two days back is never more than one month back, so at most one previous-month step is
        // needed, even across a year boundary.
        day.add(Calendar.DAY_OF_MONTH, -2);
        // The invitation is sent through the logged-in resident's token, so it lands on the same
        // account that the calendar shows.
        assertEquals(Boolean.TRUE, ask("sendInvitationtoVisitor", "sVisitorName1", "Cousin Ray", "sVisitorEmail1", "ray@example.com",
                "sVisitDate", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), "sVisitTime", "21:00:00",
                "sVisitPurpose", "Family").get("success"));

        home.findViewById(R.id.btn_invitation).performClick();
        idle();
        assertTrue(shown(home) instanceof MyCalendarFragment);

        // Go to that day's month and tap the day.
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            home.findViewById(R.id.btn_previous_month).performClick();
        }
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Seven cells come before the first week. The day's column is its weekday counted from
        // Sunday. For example, if the 1st falls on a Wednesday, the offset is 4 − 1 = 3, and day
        // 15 sits at 7 + 3 + 14 = 24.
        int position = 7 + first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
        GridView grid = (GridView) home.findViewById(R.id.gv_calendar);
        // Checking the cell's label first means a wrong position fails clearly here, not later
        // with the wrong day's list.
        assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), grid.getAdapter().getItem(position));
        grid.performItemClick(null, position, position);
        idle();

        assertTrue(shown(home) instanceof VisitorListingDailyFragment);
        View list = shown(home).getView();
        waitForText(list, "Old Friend");
        waitForText(list, "Cousin Ray");
        // A past day takes no new invitation.
        assertEquals(View.GONE, list.findViewById(R.id.img_send_invitation).getVisibility());

        ListView rows = (ListView) list.findViewById(R.id.listView);
        int row = 0;
        // The loop walks the rows until the added visitor is found. It assumes that row exists,
        // since the wait above has already seen the name.
        while (!"Cousin Ray".equals(((Map<?, ?>) rows.getAdapter().getItem(row)).get("VisitorName"))) {
            row++;
        }
        rows.performItemClick(null, row, row);
        idle();
        assertTrue(shown(home) instanceof VisitDetailsDailyFragment);
        // The detail must show the email and the purpose that were sent with the invitation.
        waitForText(shown(home).getView(), "ray@example.com");
        waitForText(shown(home).getView(), "Family");
    }
}

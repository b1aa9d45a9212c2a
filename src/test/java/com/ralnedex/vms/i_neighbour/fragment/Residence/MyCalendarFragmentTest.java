package com.ralnedex.vms.i_neighbour.fragment.Residence;

import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.idle;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.login;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.shown;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MyCalendarFragmentTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void aDayOfTheCalendarListsThatDaysInvitations() throws Exception {
        ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");
        home.findViewById(R.id.btn_invitation).performClick();
        idle();
        assertTrue(shown(home) instanceof MyCalendarFragment);

        // The seed invited "Old Friend" to Alice two days ago: go to that month and tap the day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            home.findViewById(R.id.btn_previous_month).performClick();
        }
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int position = 7 + first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
        GridView grid = (GridView) home.findViewById(R.id.gv_calendar);
        assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), grid.getAdapter().getItem(position));
        grid.performItemClick(null, position, position);
        idle();

        assertTrue(shown(home) instanceof VisitorListingDailyFragment);
        View list = shown(home).getView();
        waitForText(list, "Old Friend");
        // A past day takes no new invitation.
        assertEquals(View.GONE, list.findViewById(R.id.img_send_invitation).getVisibility());
    }
}

package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.DrawerNew.VisitorMemberHomeActivityNew;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A visitor member's home and own visits. */
@RunWith(RobolectricTestRunner.class)
public class MyVisitsTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void upcomingVisitOpensTheApprovedVisitWithItsQrCode() {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        assertTrue(home instanceof VisitorMemberHomeActivityNew);
        waitForText(home, "Ivy Wong");
        click(home, R.id.btn_my_visit);
        waitForText(home, "Alice Tan");
        tapRow(home, R.id.listview, "Jason Goh");
        waitForText(home, "Sunrise Villas");
        assertEquals(View.VISIBLE, AppFlow.shown(home, R.id.img_show_qr).getVisibility());
    }
}

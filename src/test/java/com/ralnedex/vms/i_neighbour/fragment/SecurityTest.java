package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.fragment.UserFlow.click;
import static com.ralnedex.vms.i_neighbour.fragment.UserFlow.drawer;
import static com.ralnedex.vms.i_neighbour.fragment.UserFlow.logIn;
import static com.ralnedex.vms.i_neighbour.fragment.UserFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.fragment.UserFlow.type;
import static com.ralnedex.vms.i_neighbour.fragment.UserFlow.waitForText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityHomeActivityNew;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The security side's jobs: guards, company profile, visitor lists and visitor actions. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Activity guardHome() {
        Activity home = logIn("guard@ineighbour.test", "guard123");
        assertTrue(home instanceof SecurityHomeActivityNew);
        waitForText(home, "Green Park Residences");
        return home;
    }

    @Test
    public void guardListsTheCompanysGuardsAndOpensOnesProfile() {
        Activity home = guardHome();
        drawer(home, 2, 1);
        waitForText(home, "Head of Shift");
        tapRow(home, R.id.common_gridview, "Hassan Ali");
        waitForText(home, "+60121000008");
    }
}

package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.DrawerNew.VisitorMemberHomeActivityNew;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ralnedex.vms.i_neighbour.fragment.Visitor.VisitorMemberHomeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A visitor member's home and its two shortcuts (an approved visit's QR code is shown in
 * PreRegistrationTest, after the host approves it).
 */
@RunWith(RobolectricTestRunner.class)
public class MyVisitsTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private static Fragment shown(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void visitorHomeOpensTheUpcomingVisitsAndThePreRegistration() {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        assertTrue(home instanceof VisitorMemberHomeActivityNew);
        assertTrue(shown(home) instanceof VisitorMemberHomeFragment);
        waitForText(home, "Ivy Wong");

        click(home, R.id.btn_my_visit);
        assertTrue(shown(home) instanceof TabMyVisitsInfoFragment);
        waitForText(home, "Alice Tan");
        waitForText(home, "Jason Goh");

        drawer(home, "Home", null);
        click(home, R.id.btn_pre_registration);
        assertTrue(shown(home) instanceof SearchNeighbourhoodFragment);
    }
}

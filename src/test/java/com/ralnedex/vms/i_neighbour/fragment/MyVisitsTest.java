/*
 * Tests a visitor member's home screen and its two shortcuts against the stub server, and checks
 * that leaving a screen before its reply comes does not crash. The private shown and fragments
 * helpers read the fragment in the main frame container, which is how each step checks where the
 * app is. The leaving tests click without idling the main thread, run the pending fragment
 * transactions by hand to leave the screen, and then call finishBackgroundTasks so that the
 * replies reach detached fragments.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.finishBackgroundTasks;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.DrawerNew.VisitorMemberHomeActivityNew;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ralnedex.vms.i_neighbour.fragment.MyAccount.MyVisitDetail2;
import com.ralnedex.vms.i_neighbour.fragment.Visitor.VisitorMemberHomeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A visitor member's home and its two shortcuts (an approved visit's QR code is shown in
 * PreRegistrationTest, after the host approves it), and leaving a screen before its reply comes.
 */
@RunWith(RobolectricTestRunner.class)
public class MyVisitsTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * The fragment now in the main frame container, or null when none has been added.
     */
    private static Fragment shown(Activity home) {
        return fragments(home).findFragmentById(R.id.frame_container);
    }

    private static FragmentManager fragments(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager();
    }

    @Test
    public void visitorHomeOpensTheUpcomingVisitsAndThePreRegistration() {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        assertTrue(home instanceof VisitorMemberHomeActivityNew);
        assertTrue(shown(home) instanceof VisitorMemberHomeFragment);
        // Waiting for a known name confirms that the home's list has arrived from the server.
        waitForText(home, "Ivy Wong");

        click(home, R.id.btn_my_visit);
        // The my-visits shortcut replaces the home fragment with the tabbed visits screen, whose
        // rows come from the server.
        assertTrue(shown(home) instanceof TabMyVisitsInfoFragment);
        waitForText(home, "Alice Tan");
        waitForText(home, "Jason Goh");

        // Returns home through the drawer's Home item, which has no child, hence the null.
        drawer(home, "Home", null);
        click(home, R.id.btn_pre_registration);
        assertTrue(shown(home) instanceof SearchNeighbourhoodFragment);
    }

    // In the tests below the screen is left before the main thread is idled, so the reply then
    // reaches a detached screen.

    @Test
    public void leavingMyVisitsBeforeTheListLoadsDoesNotCrash() {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        // A plain performClick, with no idling, so the visits list's request is still unanswered.
        AppFlow.shown(home, R.id.btn_my_visit).performClick();
        // Running the transaction puts the visits fragment in place, so the back press that
        // follows really leaves it.
        fragments(home).executePendingTransactions();
        assertTrue(shown(home) instanceof TabMyVisitsInfoFragment);
        home.onBackPressed();
        fragments(home).executePendingTransactions();
        // The held replies are now delivered to the detached fragment, and any crash there fails
        // the test.
        finishBackgroundTasks();
        assertTrue(shown(home) instanceof VisitorMemberHomeFragment);
    }

    @Test
    public void leavingAVisitsDetailBeforeItLoadsDoesNotCrash() {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        click(home, R.id.btn_my_visit);
        // The list has to be loaded before a row can be clicked.
        waitForText(home, "Alice Tan");
        ((ListView) AppFlow.shown(home, R.id.listview)).performItemClick(null, 0, 0);
        fragments(home).executePendingTransactions();
        assertTrue(shown(home) instanceof MyVisitDetail2);
        // The detail's own back arrow leaves it, rather than the system back key.
        AppFlow.shown(home, R.id.img_navigate_back).performClick();
        fragments(home).executePendingTransactions();
        finishBackgroundTasks();
        assertTrue(shown(home) instanceof TabMyVisitsInfoFragment);
    }

    @Test
    public void leavingTheNeighbourhoodSearchWhileItRunsDoesNotCrash() {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        click(home, R.id.btn_pre_registration);
        assertTrue(shown(home) instanceof SearchNeighbourhoodFragment);
        // A search that finds nothing: its reply writes the empty-result message (a found list is
        // built inside a catch-all, which would hide the crash).
        EditText search = (EditText) AppFlow.shown(home, R.id.edt_input_search);
        search.setText("Nowhere");
        // Enter, sent as a key event with no idling, starts the search, so its reply is still
        // pending when back is pressed.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        home.onBackPressed();
        fragments(home).executePendingTransactions();
        finishBackgroundTasks();
        assertTrue(shown(home) instanceof VisitorMemberHomeFragment);
    }
}

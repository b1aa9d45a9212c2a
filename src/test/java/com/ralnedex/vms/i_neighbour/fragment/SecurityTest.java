package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityAdminHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityHomeActivityNew;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabVisitorFragment;
import com.ralnedex.vms.i_neighbour.activity.LoginActivity;
import com.ralnedex.vms.i_neighbour.activity.SplashScreenActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The security side's jobs: guards, company profile, visitor lists and visitor actions. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /** The app starts on its launcher, which sets up the shared image loader and opens the login. */
    @Before
    public void launch() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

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

    @Test
    public void adminPicksANeighbourhoodAndEditsTheCompanyProfile() {
        Activity home = logIn("secadmin@ineighbour.test", "secadmin123");
        assertTrue(home instanceof SecurityAdminHomeActivityNew);
        tapRow(home, R.id.common_gridview, "Green Park Residences");
        waitForText(home, "Green Park Residences");
        drawer(home, 2, 0);
        waitForText(home, "ops@shield.example");
        click(home, R.id.toolbar_icon);
        type(home, R.id.edt_company_telephone, "+60322229999");
        click(home, R.id.btn_save);
        waitForValue(home, R.id.tv_telephone, "+60322229999");
    }

    @Test
    public void guardChecksOutAVisitorWhoMovesToTheCheckedOutTab() {
        Activity home = guardHome();
        drawer(home, 1, -1);
        tapVisitor(home, VisitorCheckedInFragment.class, "Ravi Kumar");
        waitForText(home, "BKR 5521");
        click(home, R.id.btn_security_checkout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(home, "has just checked-out");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(home, R.id.img_navigate_back);
        tapVisitor(home, VisitorCheckedOutFragment.class, "Ravi Kumar");
        waitForText(home, "BKR 5521");
    }

    /** Taps the visitor's row in one tab of the visitor lists, once that tab has loaded it. */
    private static void tapVisitor(Activity home, Class<? extends Fragment> tab, String name) {
        for (int i = 0; i < 300; i++) {
            Fragment lists = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
            if (lists instanceof TabVisitorFragment) {
                for (Fragment f : lists.getChildFragmentManager().getFragments()) {
                    if (tab.isInstance(f) && f.getView() != null) {
                        GridView grid = (GridView) f.getView().findViewById(R.id.grid_visitor);
                        for (int p = 0; grid.getAdapter() != null && p < grid.getAdapter().getCount(); p++) {
                            View row = grid.getAdapter().getView(p, null, grid);
                            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                                grid.performItemClick(row, p, p);
                                AppFlow.idle();
                                return;
                            }
                        }
                    }
                }
            }
            AppFlow.idle();
        }
        fail("no visitor " + name + " in " + tab.getSimpleName());
    }

    /** Waits until the shown view with this id (not an input box) holds the text. */
    private static void waitForValue(Activity activity, int id, String text) {
        for (int i = 0; i < 300; i++) {
            TextView value = (TextView) activity.findViewById(id);
            if (value != null && value.isShown() && value.getText().toString().equals(text)) {
                return;
            }
            AppFlow.idle();
        }
        fail("never shown in " + activity.getResources().getResourceEntryName(id) + ": " + text
                + "; shown: " + AppFlow.shownTexts(activity));
    }
}

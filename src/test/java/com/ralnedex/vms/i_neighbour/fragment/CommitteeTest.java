package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.typeAndEnter;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.DrawerNew.CommitteHomeActivityNew;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The committee's jobs: home, manage units, neighbourhood profile, committee members, security. */
@RunWith(RobolectricTestRunner.class)
public class CommitteeTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Activity home() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        assertTrue(home instanceof CommitteHomeActivityNew);
        return home;
    }

    @Test
    public void manageUnitFromHomeReachesAResidentsProfile() {
        Activity home = home();
        waitForText(home, "Green Park Residences");
        click(home, R.id.btn_manage_unit);
        tapRow(home, R.id.listview, "Block A");
        tapRow(home, R.id.listview, "A-01-01");
        tapRow(home, R.id.gridview, "Bernard Lim");
        waitForText(home, "+60121000002");
    }

    @Test
    public void unitSearchFindsUnitsOfEveryBlock() {
        Activity home = home();
        drawer(home, 2, 1);
        waitForText(home, "Block B");
        typeAndEnter(home, R.id.edt_input_search, "-02-01");
        tapRow(home, R.id.listview, "B-02-01");
        waitForText(home, "Edward Ng");
    }

    @Test
    public void editedNeighbourhoodProfileIsShownAfterSaving() {
        Activity home = home();
        drawer(home, 2, 0);
        waitForText(home, "Green Park Management Sdn Bhd");
        home.findViewById(R.id.toolbar_icon).performClick();
        AppFlow.idle();
        type(home, R.id.edt_company_name, "Green Park Condominium");
        type(home, R.id.edt_company_telephone, "+60321119999");
        click(home, R.id.btn_save);
        waitForText(home, "Update Successful.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        waitForText(home, "Green Park Condominium");
        waitForText(home, "+60321119999");
    }

    @Test
    public void editingRefusesAnInvalidEmail() {
        Activity home = home();
        drawer(home, 2, 0);
        waitForText(home, "Green Park Management Sdn Bhd");
        home.findViewById(R.id.toolbar_icon).performClick();
        AppFlow.idle();
        type(home, R.id.edt_company_email, "not-an-address");
        click(home, R.id.btn_save);
        assertEquals(home.getString(R.string.error_invalid_email),
                ((android.widget.EditText) AppFlow.shown(home, R.id.edt_company_email)).getError().toString());
        assertNull(AppFlow.findText(home, "Update Successful."));
    }

    @Test
    public void committeeMemberOpensTheMembersProfile() {
        Activity home = home();
        drawer(home, 2, 2);
        tapRow(home, R.id.gridview, "Edward Ng");
        waitForText(home, "Treasurer");
        waitForText(home, "B-02-01");
    }

    @Test
    public void securityShowsTheCompanyGuardingTheNeighbourhood() {
        Activity home = home();
        drawer(home, 5, -1);
        waitForText(home, "Shield Security Sdn Bhd");
        click(home, R.id.img_call);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent call = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+60322220000", call.getDataString());
    }
}

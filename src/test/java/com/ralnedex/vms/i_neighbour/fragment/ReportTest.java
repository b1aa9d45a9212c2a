/*
 * Drives the incident report screens from a management login, through AppFlow helpers, against the
 * StubServerRule server. One test files a report and edits it, one opens a report by someone else,
 * and one submits a report with no location. Every test starts by opening the report list from the
 * drawer.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.idle;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.pick;
import static com.ralnedex.vms.i_neighbour.AppFlow.shown;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Incident reports: list, add, detail and edit, which returns to the detail. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * A fresh rule instance per test, so each test starts from the same seeded reports.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void reportAddedByTheManagementOpensAndCanBeEdited() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        // The same drawer call is used in all three tests to reach the report list.
        drawer(home, 4, -1);
        // The seeded row shows that the list has loaded before the toolbar icon is pressed to add
        // a report.
        waitForText(home, "Illegal parking");
        // Pressing the toolbar icon on the list opens the add form, and idle() lets that screen
        // change finish.
        home.findViewById(R.id.toolbar_icon).performClick();
        idle();
        pick(home, R.id.sp_incident, "Theft");
        type(home, R.id.edt_location, "Car park level 2");
        type(home, R.id.edt_remark, "A bicycle was taken.");
        click(home, R.id.btn_report);
        // The confirmation dialog is the sign that the report was accepted. Its OK button returns
        // to the list.
        waitForText(home, home.getString(R.string.txt_report_submitted_not_share_public));
        click(home, R.id.btn_ok);

        // The new "Theft" row opens the detail, which must show the location and remark that were
        // typed.
        tapRow(home, R.id.lvReport, "Theft");
        waitForText(home, "Car park level 2");
        waitForText(home, "A bicycle was taken.");
        click(home, R.id.btn_edit);
        // The edit form is ready once it shows the saved incident type. Only then is the location
        // overwritten.
        waitForText(home, "Theft");
        type(home, R.id.edt_location, "Car park level 3");
        click(home, R.id.btn_update);
        click(home, R.id.btn_ok);
        // After update and OK the screen is the detail again, now showing level 3 instead of level
        // 2.
        waitForText(home, "Car park level 3");
    }

    @Test
    public void anotherUsersReportHasNoEdit() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        drawer(home, 4, -1);
        // The seeded "Noise" report belongs to another user. Its detail is ready once its location
        // text appears.
        tapRow(home, R.id.lvReport, "Noise");
        waitForText(home, "Swimming pool");
        // Someone else's report must have its edit button hidden, not just disabled.
        assertEquals(View.GONE, home.findViewById(R.id.btn_edit).getVisibility());
    }

    @Test
    public void managementReportNeedsALocation() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        drawer(home, 4, -1);
        waitForText(home, "Illegal parking");
        home.findViewById(R.id.toolbar_icon).performClick();
        idle();
        // An incident type is picked but the location is left blank.
        pick(home, R.id.sp_incident, "Fire");
        click(home, R.id.btn_report);
        // The blank location field carries the standard required-field error.
        assertEquals(home.getString(R.string.error_field_required),
                ((android.widget.EditText) shown(home, R.id.edt_location)).getError().toString());
        // No confirmation text anywhere means the report was not sent.
        assertNull(AppFlow.findText(home, home.getString(R.string.txt_report_submitted_not_share_public)));
    }
}

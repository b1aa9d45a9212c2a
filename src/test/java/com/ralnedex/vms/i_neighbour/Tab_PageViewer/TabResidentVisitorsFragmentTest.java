/*
 * Exercises a resident answering visit requests and searching visitors, checking both what the
 * screens show and what the server stored. Requests are created directly on the server through
 * ask, and visit reads a record back, so each UI step can be matched against the stored status,
 * remark or note. The first test approves a seeded request, then rejects a new one; an empty
 * reason is refused before the rejection goes through. It then saves a personal note. The second
 * test makes two requests and searches a date window that holds only one of them.
 */
package com.ralnedex.vms.i_neighbour.Tab_PageViewer;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.idle;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitUntil;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.ask;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.login;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.openDrawerChild;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.fragment.Residence.AdvanceSearchVisitorFragment;
import com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentVisitorProfileFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/** Visitors ▸ Visitors: the resident's visitors, a visit request answered, a note kept, the search. */
@RunWith(RobolectricTestRunner.class)
public class TabResidentVisitorsFragmentTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /** Kim Lee pre-registers a visit to Alice's unit in some days; returns its id. */
    private static String kimAsksToVisit(int inDays) throws JSONException {
        // The visit day is today plus inDays on the local calendar. Calendar.add rolls the month
        // or year over when the sum passes the end of a month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, inDays);
        // The server's answer holds a "data" field whose text is a JSON array. The first element's
        // VisitorId is the id of the new request.
        return new JSONArray(ask("addPreVisitor", "iCompanyId", "1", "iHostId", "1", "iPropertyId", "1", "sVisitorName", "Kim Lee",
                "sVisitorEmail", "kim@example.com", "sVisitDate", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()),
                "sVisitTime", "14:00:00", "sVisitType", "ONE", "sVisitPurpose", "FRIEND", "sUnitNo", "A-01-01",
                "sOwnerName", "Alice Tan").get("data").toString()).getJSONObject(0).getString("VisitorId");
    }

    private static JSONObject visit(String id) {
        try {
            // A JSONException is rethrown as an AssertionError, so callers, lambdas included, need
            // not declare it, and a malformed answer fails the test.
            return new JSONArray(ask("getVisitor", "iVisitorId", id).get("data").toString()).getJSONObject(0);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the visitor's screen has the server's answer: its approve and reject buttons go. */
    private static void answered(ResidenceHomeActivityNew home) {
        // The button row is taken from whichever fragment is shown at call time, so this must run
        // while the visitor's screen is still in front.
        View actions = shown(home).getView().findViewById(R.id.linear_host_action);
        // Waiting for the buttons to disappear, rather than for a fixed time, ties the check to
        // the answer actually being applied.
        waitUntil("the answer is shown", () -> !actions.isShown());
    }

    @Test
    public void hostApprovesOneRequestRejectsAnotherWithAReasonAndKeepsANote() throws Exception {
        // The request is created before login, so the list loaded after login already holds it.
        String kim = kimAsksToVisit(5);
        ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");
        openDrawerChild(home, 1, 0); // Visitors ▸ Visitors
        assertTrue(shown(home) instanceof TabResidentVisitorsFragment);

        // The seed's pending pre-registration by Ivy Wong (visit 1): approved.
        tapRow(home, R.id.lv_visitor, "Ivy Wong");
        assertTrue(shown(home) instanceof ResidentVisitorProfileFragment);
        waitForText(home, "visitor@ineighbour.test");
        click(home, R.id.btn_host_approve);
        // Approving first asks for confirmation, and the confirmation's positive button sends the
        // answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answered(home);
        // These are the status codes the server stores: A after approval, P while pending, R after
        // rejection.
        assertEquals("A", visit("1").getString("Status"));

        // Back to the list, which is built again; Kim Lee's request: rejected, a reason required.
        click(home, R.id.img_navigate_back);
        tapRow(home, R.id.lv_visitor, "Kim Lee");
        waitForText(home, "kim@example.com");
        click(home, R.id.btn_host_reject);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button with an empty reason must keep the dialog, mark the field
        // as required and send nothing. The unchanged P status below shows nothing was sent.
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reason field belongs to the dialog's own layout, so it is looked up in the dialog,
        // not in the activity.
        EditText input = (EditText) reason.findViewById(R.id.editTextDialogUserInput);
        assertEquals(home.getString(R.string.error_field_required), input.getError().toString());
        assertEquals("P", visit(kim).getString("Status"));
        input.setText("We are away that week.");
        // The same dialog is used again, and this second press, now with text, sends the
        // rejection.
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answered(home);
        assertEquals("R", visit(kim).getString("Status"));
        assertEquals("We are away that week.", visit(kim).getString("Remark"));
        // The reason must also appear on the visitor's screen, not only on the server.
        assertEquals("We are away that week.", ((TextView) shown(home).getView().findViewById(R.id.tv_reject_reason)).getText().toString());

        // A personal note on the approved visitor.
        click(home, R.id.img_navigate_back);
        tapRow(home, R.id.lv_visitor, "Ivy Wong");
        // The note is edited on the approved visit 1, which was reopened from the rebuilt list.
        click(home, R.id.img_notes_edit);
        type(home, R.id.edt_personal_notes, "Ivy is Ben's sister.");
        click(home, R.id.btn_add_notes);
        waitForText(home, "Ivy is Ben's sister.");
        assertEquals("Ivy is Ben's sister.", visit("1").getString("PersonalNote"));
    }

    @Test
    public void searchFindsMyVisitorsBetweenTwoDatesByName() throws Exception {
        // One request is 5 days ahead and one is 40 days ahead, and only the first falls inside
        // the window searched below.
        String kim = kimAsksToVisit(5);
        kimAsksToVisit(40);
        ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");
        openDrawerChild(home, 1, 0); // Visitors ▸ Visitors
        home.findViewById(R.id.toolbar_icon).performClick();
        idle();
        assertTrue(shown(home) instanceof AdvanceSearchVisitorFragment);

        // Dates are typed in the display pattern dd MMM yyyy. This local variable does not hide
        // the imported shown method, because Java keeps variable and method names apart.
        SimpleDateFormat shown = new SimpleDateFormat("dd MMM yyyy");
        Calendar to = Calendar.getInstance();
        // The window runs from today to today plus 10 days, so the 5-day request is in and the
        // 40-day one is out.
        to.add(Calendar.DAY_OF_MONTH, 10);
        type(home, R.id.edt_first_date, shown.format(Calendar.getInstance().getTime()));
        type(home, R.id.edt_last_date, shown.format(to.getTime()));
        type(home, R.id.edt_input_search, "kim");
        click(home, R.id.btn_search);
        // AppFlow.shown is written out in full because the statically imported shown takes only
        // the activity.
        ListView found = (ListView) AppFlow.shown(home, R.id.listview);
        // The wait ends at the first non-empty result, and the next line then demands exactly one
        // hit.
        waitUntil("the search answers", () -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        assertEquals(1, found.getAdapter().getCount());
        // The single hit must be the 5-day request, matched by the id that kimAsksToVisit
        // returned.
        assertEquals(kim, ((Map<?, ?>) found.getAdapter().getItem(0)).get("VisitorId"));

        tapRow(home, R.id.listview, "Kim Lee");
        // A search hit opens the same profile screen as a row of the visitor list.
        assertTrue(shown(home) instanceof ResidentVisitorProfileFragment);
        waitForText(home, "kim@example.com");
    }
}

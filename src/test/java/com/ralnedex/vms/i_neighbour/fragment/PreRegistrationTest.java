/*
 * Runs pre-registration from start to end against the stub server: a visitor searches a
 * neighbourhood, picks a unit and a resident, fills the visit form through date and time pickers,
 * and submits with the neighbourhood's extra field filled. toVisitForm reaches the form, pickDate
 * and pickTime drive the latest dialog, submitVisitor finishes the form and dismisses the success
 * alert, and logOutAndIn switches users through the drawer. The server's outbox is read to see
 * which mails and pushes were sent. Tracking numbers parsed from the mails tie those records to
 * the rows the app shows.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.finishBackgroundTasks;
import static com.ralnedex.vms.i_neighbour.AppFlow.holdBackgroundTasks;
import static com.ralnedex.vms.i_neighbour.AppFlow.idle;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.next;
import static com.ralnedex.vms.i_neighbour.AppFlow.pick;
import static com.ralnedex.vms.i_neighbour.AppFlow.shown;
import static com.ralnedex.vms.i_neighbour.AppFlow.start;
import static com.ralnedex.vms.i_neighbour.AppFlow.submitLogin;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.typeAndEnter;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ralnedex.vms.i_neighbour.DrawerNew.VisitorMemberHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.activity.ShowQRActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A visitor member pre-registers visits to a resident of another neighbourhood. */
@RunWith(RobolectricTestRunner.class)
public class PreRegistrationTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /** From the neighbourhood search to the visit form for Jason Goh of Sunrise Villas. */
    private static void toVisitForm(Activity home) {
        // Typing and Enter runs the neighbourhood search, and the chosen grid row leads to two
        // spinners that must be set before the resident search.
        typeAndEnter(home, R.id.edt_input_search, "sunrise");
        tapRow(home, R.id.grid_neighbourhood, "Sunrise Villas");
        pick(home, R.id.spin_block_street, "Jalan Mawar");
        pick(home, R.id.spin_unit_no, "1");
        // The name is searched within the chosen unit. A name from another unit finds nobody, as
        // residentNameThatDoesNotMatchTheUnitFindsNobody shows.
        type(home, R.id.edt_residence_name, "Jason");
        click(home, R.id.btn_search);
        tapRow(home, R.id.listView, "Jason Goh");
    }

    private static Calendar inDays(int days) {
        // Days are counted from the current clock, so each visit lies ahead whatever day the test
        // runs. For example, inDays(2) on the 30th of a 31-day month rolls over to the 1st of the
        // next month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /** Taps a date field and sets the day in the date picker it opens. */
    private static void pickDate(Activity home, int field, Calendar day) {
        click(home, field);
        // The field's click opens a DatePickerDialog, and that dialog is the latest one shown.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as the picker's are, so the month passes straight
        // through.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's listener write the value into the field before the next step
        // reads the form.
        idle();
    }

    /** Taps a time field and sets the time in the time picker it opens. */
    private static void pickTime(Activity home, int field, int hour, int minute) {
        click(home, field);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is on a 24-hour clock, so 14 is shown later in the lists as 02:00 PM.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Next on the visit form, the neighbourhood's extra field on the visitor form, Submit, OK. */
    private static void submitVisitor(Activity home, String carColour) {
        click(home, R.id.btn_next);
        // The extra fields come from the neighbourhood after Next, so the test waits for their
        // label before filling anything.
        waitForText(home, "Car colour");
        ViewGroup extra = (ViewGroup) shown(home, R.id.linear_extra);
        // Every EditText in the extra section gets the same value, and other children such as
        // labels are skipped.
        for (int i = 0; i < extra.getChildCount(); i++) {
            if (extra.getChildAt(i) instanceof EditText) {
                ((EditText) extra.getChildAt(i)).setText(carColour);
            }
        }
        click(home, R.id.btn_submit);
        waitForText(home, home.getString(R.string.txt_pre_registration_success));
        // The success alert's positive button closes it, so the next form starts with no dialog on
        // top.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Activity logOutAndIn(Activity home, String email, String password) {
        // Logout asks for confirmation first. next returns the activity started after the given
        // one: first the login screen, then the home that the login opens.
        drawer(home, "Logout", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = next(home);
        submitLogin(login, email, password);
        return next(login);
    }

    /** The mail or push records of the server's outbox whose field has the value, newest first. */
    private List<JSONObject> outbox(String kind, String field, String value) {
        try {
            // The outbox is fetched again on each call, so polling with waitUntil sees new records
            // as they arrive.
            JSONArray records = new JSONObject(server.get("/outbox")).getJSONArray(kind);
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                if (value.equals(records.getJSONObject(i).optString(field))) {
                    found.add(records.getJSONObject(i));
                }
            }
            return found;
        } catch (Exception e) {
            // JSON or I/O failures become an AssertionError, so the test fails and the lambdas
            // that call this need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static String trackingNo(JSONObject mail) throws Exception {
        // The tracking number is the run of non-space characters after "sTrackingNo=" in the
        // mail's payload, and find fails the test when the mail has none.
        Matcher m = Pattern.compile("sTrackingNo=(\\S+)").matcher(mail.getString("payload"));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void oneTimeMultipleAndRecurringVisitsReachTheHostWhoseApprovalShowsTheQrCode() throws Exception {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        drawer(home, "My Visits", "Pre-Registration");

        toVisitForm(home);
        // The one-time visit's day is kept so that its row can be found later by its formatted
        // text.
        Calendar oneTime = inDays(2);
        pickDate(home, R.id.edt_visit_date, oneTime);
        pickTime(home, R.id.edt_visit_time, 14, 0);
        pick(home, R.id.spin_check_in_type, "Individual");
        pick(home, R.id.spin_purpose_of_visit, "Friend");
        submitVisitor(home, "Blue");

        toVisitForm(home);
        // Multiple In-Out brings departure date and time fields. Recurring instead uses start and
        // end dates and a weekday with its own time.
        pick(home, R.id.spin_visit_type, "Multiple In-Out");
        pickDate(home, R.id.edt_visit_date, inDays(1));
        pickTime(home, R.id.edt_visit_time, 10, 30);
        pickDate(home, R.id.edt_departure_date, inDays(3));
        pickTime(home, R.id.edt_departure_time, 18, 0);
        pick(home, R.id.spin_purpose_of_visit, "Friend");
        submitVisitor(home, "Red");

        toVisitForm(home);
        pick(home, R.id.spin_visit_type, "Recurring");
        pickDate(home, R.id.edt_start_date, inDays(1));
        pickDate(home, R.id.edt_end_date, inDays(30));
        // Ticking Monday is followed by picking a time in that day's own time field.
        click(home, R.id.chkMonday);
        pickTime(home, R.id.tvMonday, 9, 15);
        pick(home, R.id.spin_purpose_of_visit, "Family");
        submitVisitor(home, "Green");

        // the server mailed the host once for each kind of visit, and pushed to his phone
        waitUntil("three mails and three pushes to the host", () ->
                outbox("mail", "recipient", "sunrise.resident@ineighbour.test").size() == 3
                        && outbox("push", "receiver_id", "10").size() == 3);
        // The outbox lists newest first, so index 0 is the recurring visit sent last and index 2
        // is the one-time visit sent first.
        List<JSONObject> mails = outbox("mail", "recipient", "sunrise.resident@ineighbour.test");
        assertEquals("sendEmailPreRegRegular", mails.get(0).getString("action"));
        // The recurring mail's payload marks the ticked weekday as sMonday=Y.
        assertTrue(mails.get(0).getString("payload").contains("sMonday=Y"));
        assertEquals("sendEmailPreRegMultiple", mails.get(1).getString("action"));
        assertEquals("sendEmailPreRegOneTime", mails.get(2).getString("action"));
        // Every push to the host carries the same title and names the visitor.
        for (JSONObject push : outbox("push", "receiver_id", "10")) {
            assertEquals("New Pre-Registration", push.getString("title"));
            assertTrue(push.getString("message").contains("Ivy Wong"));
        }

        // the visitor's upcoming visits list the three, pending
        drawer(home, "My Visits", "Upcoming Visits");
        // The lists show dates as dd-MMM-yyyy with an English month, followed by a 12-hour time,
        // so 14:00 appears as 02:00 PM.
        String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(oneTime.getTime());
        waitForText(home, date + ", 02:00 PM");
        // Each mailed tracking number must appear in the visitor's list, which ties every mail to
        // a row.
        for (JSONObject mail : mails) {
            waitForText(home, trackingNo(mail));
        }

        // the host sees them pending and approves the one-time visit
        Activity host = logOutAndIn(home, "sunrise.resident@ineighbour.test", "sunrise123");
        drawer(host, "Visitors", "Visitors");
        ListView visitors = (ListView) shown(host, R.id.lv_visitor);
        // The adapter is null until the list reply is handled, so each pass checks it again. The
        // poll ends when the visitor's rows with status P number exactly three.
        waitUntil("the three visits are listed pending", () -> {
            int pending = 0;
            for (int i = 0; visitors.getAdapter() != null && i < visitors.getAdapter().getCount(); i++) {
                Map<?, ?> row = (Map<?, ?>) visitors.getAdapter().getItem(i);
                pending += "Ivy Wong".equals(row.get("VisitorName")) && "P".equals(row.get("Status")) ? 1 : 0;
            }
            return pending == 3;
        });
        // Only the one-time visit has this date and time, so tapping that text opens it.
        tapRow(host, R.id.lv_visitor, date + ", 02:00 PM");
        // (the visitor's stored number, its country code taken once)
        assertEquals("+60121000009", waitForText(host, "60121000009").getText().toString());
        click(host, R.id.btn_host_approve);
        // The approval is confirmed in one dialog, and the result alert is then closed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(host, "Visitation has been accepted.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the visitor now finds it approved, with its QR code
        Activity visitor = logOutAndIn(host, "visitor@ineighbour.test", "visitor123");
        click(visitor, R.id.btn_my_visit);
        tapRow(visitor, R.id.listview, date + ", 02:00 PM");
        waitForText(visitor, "Sunrise Villas");
        View qr = shown(visitor, R.id.img_show_qr);
        // The QR image must be visible now that the host has approved the visit.
        assertEquals(View.VISIBLE, qr.getVisibility());
        qr.performClick();
        Intent shows = shadowOf(visitor).getNextStartedActivity();
        assertEquals(ShowQRActivity.class.getName(), shows.getComponent().getClassName());
        // The QR screen receives the one-time visit's tracking number, which is mail index 2.
        assertEquals(trackingNo(mails.get(2)), shows.getStringExtra("TrackingNo"));
    }

    /**
     * No screen of the program opens the visit form logged out (the login screen offers no
     * pre-registration), so the test opens the form where PreRegistration2Fragment's own sign-in
     * reopens it, the home activity with caller VisitRegistrationFormFragment, before any login.
     */
    @Test
    public void signInOnTheVisitFormReturnsToTheFormLoggedIn() throws Exception {
        // The extras carry the neighbourhood, resident and unit that the form would otherwise get
        // from the search steps.
        Intent form = new Intent(RuntimeEnvironment.getApplication(), VisitorMemberHomeActivityNew.class)
                .putExtra("caller", "VisitRegistrationFormFragment").putExtra("VISIT_COMPANY_ID", "2")
                .putExtra("VISIT_COMPANY_NAME", "Sunrise Villas").putExtra("VISIT_PERSON_ID", "10")
                .putExtra("VISIT_PERSON_NAME", "Jason Goh").putExtra("VISIT_PERSON_EMAIL", "sunrise.resident@ineighbour.test")
                .putExtra("VISIT_UNIT_ID", "9").putExtra("VISIT_UNIT_NO", "1").putExtra("VISIT_STREET", "Jalan Mawar");
        Activity loggedOut = start(form);
        // Logged out, the form offers a sign-in button whose dialog takes the credentials.
        click(loggedOut, R.id.btn_sign_in);
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) signIn.findViewById(R.id.txt_email)).setText("visitor@ineighbour.test");
        ((EditText) signIn.findViewById(R.id.txt_password)).setText("visitor123");
        signIn.findViewById(R.id.btnLogin).performClick();

        // Signing in starts a new home activity and finishes the logged-out one.
        Activity home = next(loggedOut);
        assertTrue(loggedOut.isFinishing());
        assertTrue(home instanceof VisitorMemberHomeActivityNew);
        assertTrue(((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container)
                instanceof PreRegistration2Fragment);
        // Once logged in, the sign-in strip is gone.
        assertEquals(View.GONE, home.findViewById(R.id.linear_sign_in).getVisibility());

        // the form goes on for the same resident, with the signed-in visitor's details
        pickDate(home, R.id.edt_visit_date, inDays(1));
        pick(home, R.id.spin_check_in_type, "Individual");
        pick(home, R.id.spin_purpose_of_visit, "Friend");
        submitVisitor(home, "Silver");
        waitUntil("a mail to the host", () -> outbox("mail", "recipient", "sunrise.resident@ineighbour.test").size() == 1);
        JSONObject mail = outbox("mail", "recipient", "sunrise.resident@ineighbour.test").get(0);
        // The trailing newline makes the match end at the name, so the mail carries exactly the
        // signed-in visitor's name.
        assertTrue(mail.getString("payload").contains("sVisitorName=Ivy Wong\n"));
    }

    /** The committee's drawer: a pre-registered visit is then listed under My Visits. */
    @Test
    public void committeeMemberPreRegistersAVisitAndFindsItInMyVisits() {
        // A committee member goes through the same pre-registration steps, and the visit then
        // appears under My Visits.
        Activity home = logIn("owner@ineighbour.test", "owner123");
        drawer(home, "My Visits", "Pre-Registration");
        toVisitForm(home);
        pickDate(home, R.id.edt_visit_date, inDays(1));
        pick(home, R.id.spin_check_in_type, "Individual");
        pick(home, R.id.spin_purpose_of_visit, "Friend");
        submitVisitor(home, "White");
        drawer(home, "My Visits", "My Visits");
        tapRow(home, R.id.listview, "Jason Goh");
        waitForText(home, "Sunrise Villas");
    }

    @Test
    public void residentNameThatDoesNotMatchTheUnitFindsNobody() {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        drawer(home, "My Visits", "Pre-Registration");
        typeAndEnter(home, R.id.edt_input_search, "sunrise");
        tapRow(home, R.id.grid_neighbourhood, "Sunrise Villas");
        pick(home, R.id.spin_block_street, "Jalan Mawar");
        pick(home, R.id.spin_unit_no, "1");
        type(home, R.id.edt_residence_name, "Alice");
        click(home, R.id.btn_search);
        // Another resident's name for that unit brings up the app's no-result text.
        waitForText(home, home.getString(R.string.txt_no_result));
    }

    /** Enter pressed twice before the first answer: the neighbourhood found is listed once. */
    @Test
    public void searchSentTwiceListsTheNeighbourhoodOnce() throws Exception {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        drawer(home, "My Visits", "Pre-Registration");
        // a slow network: both searches are sent before the first is answered
        CountDownLatch slow = holdBackgroundTasks();
        typeAndEnter(home, R.id.edt_input_search, "sunrise");
        typeAndEnter(home, R.id.edt_input_search, "sunrise");
        // Releasing the latch and finishing the tasks delivers both replies, one after the other.
        slow.countDown();
        finishBackgroundTasks();

        waitForText(home, "Sunrise Villas");
        GridView grid = (GridView) home.findViewById(R.id.grid_neighbourhood);
        // The adapter and the grid both hold one item, so the second reply did not add a
        // duplicate.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, grid.getCount());
    }
}

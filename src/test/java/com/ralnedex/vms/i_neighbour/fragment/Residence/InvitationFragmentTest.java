/*
 * Tests the resident's visitor invitation flow, starting from the Invite visitor drawer entry. The
 * first test fills the send form for tomorrow, sends it, checks the share intent and the short
 * link it carries, returns with OK, and reads the saved invitation back from the server through
 * ResidentScreens.ask. The second test leaves the name and date empty and checks that the form
 * shows errors and that the server holds no new invitation. Dates are built from the current
 * clock, so both tests work on any day.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.ask;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.idle;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.login;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.openDrawerChild;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.shown;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * Runs under Robolectric, so the dialog and the started activities are inspected through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationFragmentTest {

    /**
     * Each test gets its own stub server rule instance.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void inviteVisitorSendsAndSharesTheInvitationAndOkReturnsToInvitation() throws Exception {
        final ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");

        // openDrawerChild expands drawer group 1 first, then clicks child 1 within it.
        openDrawerChild(home, 1, 1); // Visitors ▸ Invite visitor
        assertTrue(shown(home) instanceof InvitationFragment);
        home.findViewById(R.id.btn_send_invitation).performClick();
        idle();
        assertTrue(shown(home) instanceof sendInvitationFragment);

        // Tomorrow is used so that the visit date is in the future. For example, if today is 9 Mar
        // then the field gets "10-Mar-<year>".
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((Spinner) home.findViewById(R.id.spin_purpose_of_visit)).setSelection(3); // Friend
        ((EditText) home.findViewById(R.id.edt_visitor_name1)).setText("Ben Visitor");
        ((EditText) home.findViewById(R.id.edt_visitor_email1)).setText("ben@example.com");
        ((EditText) home.findViewById(R.id.edt_visit_date)).setText(new SimpleDateFormat("dd-MMM-yyyy").format(tomorrow.getTime()));
        ((EditText) home.findViewById(R.id.edt_visit_time)).setText("10:00 AM");
        // Idling lets the spinner selection and text changes settle before the send button is
        // pressed.
        idle();
        home.findViewById(R.id.btn_send).performClick();

        // The sent-invitation dialog is recognised by its share button, which rules out any
        // progress dialog shown while sending.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.btn_share) != null;
            }
        });
        // Share: a short link to the visit's approval page, handed to WhatsApp with the QR.
        final AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        sent.findViewById(R.id.btn_share).performClick();
        // A one-element array lets the anonymous Callable store the intent it finds.
        final Intent[] chooser = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent from the shadow's queue, so polling
                // keeps the first one that appears.
                chooser[0] = shadowOf(home).getNextStartedActivity();
                return chooser[0] != null;
            }
        });
        // The started intent is a chooser, and the real send intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The link runs from where the stub host first appears up to the next newline. So host()
        // must include the scheme, and the link must be followed by a newline.
        String shortUrl = text.substring(text.indexOf(stub.host()), text.indexOf('\n', text.indexOf(stub.host())));
        HttpURLConnection link = (HttpURLConnection) new URL(shortUrl).openConnection();
        // Redirects are not followed, so the short link's own Location header can be read and
        // checked.
        link.setInstanceFollowRedirects(false);
        assertTrue(link.getHeaderField("Location").contains("/visit_approval_process.php?iTrackNo=TRK"));

        sent.findViewById(R.id.btn_ok).performClick();
        idle();
        assertTrue(shown(home) instanceof InvitationFragment);
        // OK must return to the invitation screen without leaving any back stack entries behind.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());

        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        // The lookup uses the session token that login stored. It asks for company user 1's
        // invitations on tomorrow's date, written as yyyy-MM-dd.
        JSONArray invited = new JSONArray(ask("getInvitedVisitors", "iCompanyUserId", "1", "sVisitDate", day).get("data").toString());
        // If more than one row is named "Ben Visitor", the last one is kept.
        JSONObject ben = null;
        for (int i = 0; i < invited.length(); i++) {
            if (invited.getJSONObject(i).getString("VisitorName").equals("Ben Visitor")) {
                ben = invited.getJSONObject(i);
            }
        }
        // The "10:00 AM" typed in the form is stored as 24-hour time with seconds.
        assertEquals("10:00:00", ben.getString("VisitTime"));
        assertEquals("FRIEND", ben.getString("VisitPurpose")); // the purpose code, not the label
    }

    /**
     * Only the purpose and time are filled. The visitor name and the date are left empty on
     * purpose.
     */
    @Test
    public void anInvitationWithoutTheVisitorsNameOrDateIsNotSent() throws Exception {
        ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");
        openDrawerChild(home, 1, 1); // Visitors ▸ Invite visitor
        home.findViewById(R.id.btn_send_invitation).performClick();
        idle();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((Spinner) home.findViewById(R.id.spin_purpose_of_visit)).setSelection(3); // Friend
        ((EditText) home.findViewById(R.id.edt_visit_time)).setText("10:00 AM");
        idle();
        home.findViewById(R.id.btn_send).performClick();
        idle();

        // Both empty required fields carry the standard error, and the screen stays on the send
        // form.
        assertEquals(home.getString(R.string.error_field_required),
                ((EditText) home.findViewById(R.id.edt_visitor_name1)).getError().toString());
        assertEquals(home.getString(R.string.error_field_required),
                ((EditText) home.findViewById(R.id.edt_visit_date)).getError().toString());
        assertTrue(shown(home) instanceof sendInvitationFragment);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        // The day holds only the seed's pre-registered visit.
        JSONArray that = new JSONArray(ask("getInvitedVisitors", "iCompanyUserId", "1", "sVisitDate", day).get("data").toString());
        // Exactly one row on that day, the seeded one, shows that nothing new was stored.
        assertEquals(1, that.length());
        assertEquals("Ivy Wong", that.getJSONObject(0).getString("VisitorName"));
    }
}

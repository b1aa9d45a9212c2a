/*
 * Drives the committee's screens against the rule's server. The tests cover the unit list down to
 * a resident's call, message and mail actions, unit search, editing the neighbourhood profile with
 * a new logo, committee members, the security company, and whitelisting a blacklisted visitor.
 * Each test logs in through home, which also asserts that the committee home activity opened. It
 * then moves through the drawer and lists with the AppFlow helpers, waiting for text the server
 * supplies. Outgoing calls, messages and mail are checked on the intent wrapped in a chooser, and
 * are not run.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.typeAndEnter;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.DrawerNew.CommitteHomeActivityNew;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

/** The committee's jobs: home, manage units, neighbourhood profile, committee members, security, visitors. */
@RunWith(RobolectricTestRunner.class)
public class CommitteeTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Several tests use this account; tests that need another role pass their own credentials.
     */
    private Activity home() {
        return home("owner@ineighbour.test", "owner123");
    }

    private Activity home(String email, String password) {
        Activity home = logIn(email, password);
        // Any login that lands elsewhere fails here, before the test touches committee screens.
        assertTrue(home instanceof CommitteHomeActivityNew);
        return home;
    }

    /** A pixel of the red test picture (after the app's JPEG compression). */
    private static boolean isRed(int pixel) {
        // The app stores the logo as JPEG, so pure red is not kept exactly. The thresholds accept
        // a pixel such as (250, 10, 5) and reject one with notable green or blue.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    /** The intent the app hands to the chooser it starts. */
    private static Intent chosen(Activity home) {
        // The app wraps its intent in a chooser, so the real call, message or mail intent is the
        // chooser's EXTRA_INTENT.
        return shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void manageUnitFromHomeReachesAResidentsProfileAndContactsThem() {
        Activity home = home("committee@ineighbour.test", "committee123");
        waitForText(home, "Green Park Residences");
        click(home, R.id.btn_manage_unit);
        // The unit screen first lists blocks. A block's row lists its units, a unit's row lists
        // its occupants, and an occupant opens their profile.
        waitForText(home, "Block B");
        tapRow(home, R.id.listview, "Block A");
        waitForText(home, "A-02-02");
        tapRow(home, R.id.listview, "A-01-01");
        waitForText(home, "Bernard Lim");
        tapRow(home, R.id.gridview, "Alice Tan");
        waitForText(home, "Master tenant");

        // Each contact button is checked on the intent it builds from the resident's stored phone
        // number or e-mail address.
        click(home, R.id.img_call);
        Intent call = chosen(home);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+60121000001", call.getDataString());
        click(home, R.id.img_message);
        Intent sms = chosen(home);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+60121000001", sms.getDataString());
        click(home, R.id.img_email);
        Intent mail = chosen(home);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"resident@ineighbour.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void unitSearchFindsUnitsOfEveryBlock() {
        Activity home = home();
        drawer(home, 2, 1);
        waitForText(home, "Block B");
        // The query "-02-01" matches a unit in each block, so the search must cover every block,
        // not only one.
        typeAndEnter(home, R.id.edt_input_search, "-02-01");
        waitForText(home, "A-02-01");
        tapRow(home, R.id.listview, "B-02-01");
        waitForText(home, "Edward Ng");
    }

    @Test
    public void editedNeighbourhoodProfileWithANewLogoIsShownAfterSaving() throws Exception {
        Activity home = home("staff@ineighbour.test", "staff123");
        drawer(home, 2, 0);
        waitForText(home, "Green Park Management Sdn Bhd");
        home.findViewById(R.id.toolbar_icon).performClick();
        AppFlow.idle();
        type(home, R.id.edt_company_name, "Green Park Condominium");
        type(home, R.id.edt_company_telephone, "+60321119999");

        // a red picture chosen from the gallery
        click(home, R.id.img_set_logo);
        // Item 1 of the logo dialog picks from the gallery, which starts an activity for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The red picture is written to a real temporary file so the app can load it from a file
        // path.
        File picture = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri chosen = Uri.parse("content://gallery/images/7");
        // A query on the chosen URI gets this cursor: its first row always exists, every column
        // index is 0, and every string read is the temporary file's path.
        shadowOf(home.getContentResolver()).setCursor(chosen, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return 0;
            }

            @Override
            public String getString(int column) {
                return picture.getPath();
            }

            @Override
            public void close() {
            }
        });
        // Delivers the pick's result to the request recorded above, with the chosen URI as its
        // data.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));

        click(home, R.id.btn_save);
        waitForText(home, "Update Successful.");
        // The success dialog is closed before the profile is read for the saved values.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        waitForText(home, "Green Park Condominium");
        waitForText(home, "+60321119999");
        // the profile shows the logo that the server now serves
        ImageView logo = (ImageView) home.findViewById(R.id.img_logo);
        // The logo is checked only after it shows as a bitmap. A pixel well inside the 64×64
        // picture must still read as red after compression.
        AppFlow.waitUntil("the red logo shows", () -> logo.isShown() && logo.getDrawable() instanceof BitmapDrawable
                && isRed(((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(10, 10)));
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
        // The invalid address is refused on the field itself, with the app's invalid-email
        // message.
        assertEquals(home.getString(R.string.error_invalid_email),
                ((android.widget.EditText) AppFlow.shown(home, R.id.edt_company_email)).getError().toString());
        // No success message may appear, which shows nothing was saved.
        assertNull(AppFlow.findText(home, "Update Successful."));
    }

    @Test
    public void committeeMemberOpensTheMembersProfile() {
        Activity home = home();
        drawer(home, 2, 2);
        waitForText(home, "Chong Wei");
        tapRow(home, R.id.gridview, "Edward Ng");
        waitForText(home, "Treasurer");
        waitForText(home, "B-02-01");
    }

    @Test
    public void backFromAMembersProfileBeforeItLoadsLeavesTheMembersShown() {
        Activity home = home();
        drawer(home, 2, 2);
        waitForText(home, "Edward Ng");
        GridView grid = (GridView) AppFlow.shown(home, R.id.gridview);
        int p = 0;
        // Finds the member's grid position by the row's Name field. The loop has no bound, so the
        // member must be in the grid.
        while (!"Edward Ng".equals(((Map<?, ?>) grid.getAdapter().getItem(p)).get("Name"))) {
            p++;
        }
        // The click passes a real row view from the adapter, not null.
        grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
        // the profile is created and asks for the member; back leaves it before the answer
        FragmentManager fm = ((FragmentActivity) home).getSupportFragmentManager();
        // Commits the pending fragment change now, so the profile is in the container before back
        // is pressed.
        fm.executePendingTransactions();
        assertTrue(fm.findFragmentById(R.id.frame_container) instanceof CommitteeProfileFragment);
        home.onBackPressed();
        fm.executePendingTransactions();
        // Lets the profile's pending request finish after the profile has gone. The member grid
        // must still be shown once it has.
        AppFlow.finishBackgroundTasks();
        waitForText(home, "Chong Wei");
    }

    @Test
    public void securityShowsTheCompanyGuardingTheNeighbourhood() {
        Activity home = home();
        drawer(home, 5, -1);
        waitForText(home, "Shield Security Sdn Bhd");
        click(home, R.id.img_call);
        Intent call = chosen(home);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+60322220000", call.getDataString());
    }

    @Test
    public void committeeWhitelistsABlacklistedVisitor() {
        Activity home = home("committee@ineighbour.test", "committee123");
        drawer(home, "Manage Visitors", null);
        // today's four lists: registered, checked in, checked out, blacklisted
        waitForText(home, "Sam Wong");
        waitForText(home, "Ravi Kumar");
        waitForText(home, "Mei Ling");
        tapRow(home, R.id.grid_visitor, "Tony Chan");
        // Opening the blacklisted visitor shows the reason recorded for the blacklisting.
        waitForText(home, "Tried to enter without a host.");
        click(home, R.id.btn_whitelist);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // ProgressDialog extends AlertDialog, so while the request runs the latest alert dialog is
        // the progress one. The wait ends only at a new dialog that is showing and is not a
        // progress dialog.
        AppFlow.waitUntil("the server answers", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        waitForText(home, "The visitor has been removed from the blacklist.");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Once whitelisted, the visitor's status block and the whitelist button are both hidden.
        assertFalse(home.findViewById(R.id.linear_status).isShown());
        assertFalse(home.findViewById(R.id.btn_whitelist).isShown());
        // back after the action: the member's own visitors, where Tony Chan is no longer blacklisted
        click(home, R.id.img_navigate_back);
        waitForText(home, "Tony Chan");
        waitForText(home, "Checked Out");
        // The texts on screen serve as the failure message. No blacklist status label may remain
        // in the list.
        assertNull(AppFlow.shownTexts(home), AppFlow.findText(home, home.getString(R.string.txt_status_blacklist)));
    }
}

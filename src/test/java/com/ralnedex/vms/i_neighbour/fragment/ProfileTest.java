/*
 * Tests one's own profile, opened from the drawer header, against the stub server: editing the
 * details, changing the password and uploading a photo. openProfile and changePassword are shared
 * steps. serverTakes logs in straight against the server, so a test can check which password is
 * accepted without going through the screens. Saving the details or a photo starts the home
 * activity again, which next returns, so those tests check the new activity rather than the old
 * one.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.next;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityAdminHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.VisitorMemberHomeActivityNew;
import com.ralnedex.vms.i_neighbour.GalleryStandIn;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyProfileFragment;
import com.ralnedex.vms.i_neighbour.fragment.MyAccount.UserProfileFragmentNew;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** One's own profile from the drawer header: details, password, photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void savedProfileIsShownAgainOnTheTabbedProfileAndInTheHeader() {
        // The unit owner's account has a tabbed profile, unlike the security admin's plain one
        // further down.
        Activity home = logIn("unitowner@ineighbour.test", "unitowner123");
        openProfile(home, "unitowner@ineighbour.test");
        click(home, R.id.btn_edit_profile);
        // Inside the tabbed profile, the edit form has to cover the tab strip.
        assertFalse("the tab strip shows through the edit form", home.findViewById(R.id.tabs).isShown());
        type(home, R.id.edt_name, "Bernard Lim Wei");
        type(home, R.id.edt_mobile, "+60129998888");
        click(home, R.id.btn_save);
        // The saved message arrives in an alert, and pressing its positive button starts the home
        // again.
        waitForText(home, home.getString(R.string.txt_profile_updated));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity reopened = next(home);
        // The reopened home lands on the tabbed profile, with the tab strip visible and the new
        // number loaded.
        assertTrue(((FragmentActivity) reopened).getSupportFragmentManager().findFragmentById(R.id.frame_container)
                instanceof TabMyProfileFragment);
        waitForText(reopened, "+60129998888");
        assertTrue(reopened.findViewById(R.id.tabs).isShown());
        // The drawer header's name shows the saved name as well.
        assertEquals("Bernard Lim Wei", ((TextView) reopened.findViewById(R.id.tv_header_username)).getText().toString());
    }

    /** Opens the profile from the drawer header, once it shows the user's e-mail. */
    private static void openProfile(Activity home, String email) {
        // Clicking the header opens the profile. Idling places the fragment, and the e-mail
        // appearing shows that its data has loaded.
        home.findViewById(R.id.drawer_header).performClick();
        AppFlow.idle();
        waitForText(home, email);
    }

    /** The key icon's dialog, filled in and saved. */
    private static AlertDialog changePassword(Activity home, String current, String newPassword) {
        click(home, R.id.btn_change_password);
        // The key icon opens an AlertDialog whose fields are found in the dialog's own views, not
        // the activity's.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_cur_password)).setText(current);
        ((EditText) dialog.findViewById(R.id.edt_new_password)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.edt_retype_password)).setText(newPassword);
        dialog.findViewById(R.id.btn_save).performClick();
        // Idling runs the save click's handling, and the dialog is returned so the caller can read
        // its error text.
        AppFlow.idle();
        return dialog;
    }

    private static boolean serverTakes(String email, String password) {
        // parseBoolean is true only for the text "true", in any case, so any other value of the
        // success field counts as refused.
        return Boolean.parseBoolean(String.valueOf(AppFlow.serverLogin(email, password).get("success")));
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginTakes() {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        openProfile(home, "visitor@ineighbour.test");
        changePassword(home, "visitor123", "sunny2027");
        waitForText(home, home.getString(R.string.txt_password_changed_success));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Logging out and back in with the new password must reach the visitor home.
        AppFlow.drawer(home, "Logout", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = next(home);
        AppFlow.submitLogin(login, "visitor@ineighbour.test", "sunny2027");
        assertTrue(next(login) instanceof VisitorMemberHomeActivityNew);
        // The server must now refuse the old password.
        assertFalse(serverTakes("visitor@ineighbour.test", "visitor123"));
    }

    @Test
    public void aNewPasswordShorterThanSixCharactersIsRefused() {
        Activity home = logIn("visitor@ineighbour.test", "visitor123");
        openProfile(home, "visitor@ineighbour.test");
        // "sun27" has five characters, one short of the six the rule needs.
        AlertDialog dialog = changePassword(home, "visitor123", "sun27");

        TextView error = (TextView) dialog.findViewById(R.id.tv_error);
        // The dialog stays open with the requirement shown, and the server still takes the old
        // password.
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.txt_password_requirement), error.getText().toString());
        assertTrue(serverTakes("visitor@ineighbour.test", "visitor123"));
    }

    @Test
    public void photoFromTheGalleryIsUploadedAndTheHomeReopensOnTheProfile() throws Exception {
        Activity home = logIn("secadmin@ineighbour.test", "secadmin123");
        // A security admin first picks a neighbourhood from the grid, before the drawer header
        // leads to the profile.
        AppFlow.tapRow(home, R.id.common_gridview, "Green Park Residences");
        openProfile(home, "secadmin@ineighbour.test");
        View photo = home.findViewById(R.id.img_photo);
        // The photo is clicked only once it is shown, so waitUntil polls its isShown.
        AppFlow.waitUntil("the photo shows", photo::isShown);
        photo.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Choose from gallery
        Intent gallery = shadowOf(home).getNextStartedActivity();
        // The gallery is asked for with ACTION_PICK, and answering the recorded intent hands home
        // a picked image to upload.
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        GalleryStandIn.pick(home, gallery);

        Activity reopened = next(home);
        // After the upload, the security admin's home starts again on the plain profile fragment.
        assertTrue(reopened instanceof SecurityAdminHomeActivityNew);
        assertTrue(((FragmentActivity) reopened).getSupportFragmentManager().findFragmentById(R.id.frame_container)
                instanceof UserProfileFragmentNew);
        // the session and the server name the uploaded picture, and the server holds it
        String url = new SessionManager(reopened).getUserDetails().get("userphoto");
        assertTrue(url, url.startsWith(server.host() + "/uploads/Security/"));
        // The URL's path after the host is fetched until the server returns a non-empty body. An
        // IOException counts as the picture not being there yet.
        AppFlow.waitUntil("the server holds the picture", () -> {
            try {
                return server.get(url.substring(server.host().length())).length() > 0;
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }
}

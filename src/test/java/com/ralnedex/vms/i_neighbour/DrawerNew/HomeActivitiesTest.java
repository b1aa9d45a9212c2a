/*
 * Drives the app's first screens under Robolectric against the in-process server that
 * StubServerRule starts for each test. Most steps go through AppFlow helpers: logIn and next
 * follow the activity each screen starts, drawer picks a menu entry, and waitUntil or idle let
 * background requests and queued main-thread work finish before asserting. Some checks call the
 * server directly through WebService to confirm what the UI changed, such as a session ended by
 * logout. Other checks read shared static state: CommonUtilities.listDrawerParent for the
 * notification badge, and TabPanicEventFragment.panicId for the opened alarm.
 */
package com.ralnedex.vms.i_neighbour.DrawerNew;

import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.idle;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.next;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabPanicEventFragment;
import com.ralnedex.vms.i_neighbour.activity.ChooseLoginProfileActivity;
import com.ralnedex.vms.i_neighbour.activity.LoginActivity;
import com.ralnedex.vms.i_neighbour.fragment.Community.CommunityHomeFragment;
import com.ralnedex.vms.i_neighbour.fragment.NotificationFragment;
import com.ralnedex.vms.i_neighbour.fragment.Residence.HomeFragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.RegisterWalkInVisitor2;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityAssignedNeighbourhoodFragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityHomeFragment;
import com.ralnedex.vms.i_neighbour.fragment.SettingFragment;
import com.ralnedex.vms.i_neighbour.fragment.Visitor.VisitorMemberHomeFragment;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The start: login, the home of each user type, the role chooser, logout, settings, notifications. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivitiesTest {

    /**
     * Used as a per-test rule, so every test gets its own server. CommonUtilities' host fields
     * point at that server.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Returns the fragment currently in the home's main container. The cast means the activity
     * must be a support FragmentActivity.
     */
    private static Fragment shown(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Returns null when no alert has been shown yet. An assertion then reports a mismatch instead
     * of failing on a null pointer.
     */
    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void wrongPasswordShowsTheServersErrorOnTheLoginScreen() {
        LoginActivity login = AppFlow.loginScreen();
        AppFlow.submitLogin(login, "unitowner@ineighbour.test", "wrong");
        TextView error = (TextView) login.findViewById(R.id.tv_login_error);
        // The login request finishes in the background, so this polls until the error view is both
        // shown and non-empty.
        waitUntil("the error shows", () -> error.isShown() && error.getText().length() > 0);
        assertEquals("Invalid username or password.", error.getText().toString());
        // No next activity and a login screen that is not finishing together prove that the failed
        // login stays put.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // The e-mail is remembered for the next sign-in; the password is not kept on the device.
        SharedPreferences prefs = login.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        assertEquals("unitowner@ineighbour.test", prefs.getString("username", null));
        assertFalse(prefs.contains("password"));
    }

    @Test
    public void eachSeedAccountOpensTheHomeOfItsUserType() {
        // Each row holds the email, the password, the expected home activity class, the expected
        // first fragment, and the name expected in the drawer header.
        Object[][] accounts = {
                {"unitowner@ineighbour.test", "unitowner123", ResidenceHomeActivityNew.class, HomeFragment.class, "Bernard Lim"},
                {"sunrise.resident@ineighbour.test", "sunrise123", ResidenceHomeActivityNew.class, HomeFragment.class, "Jason Goh"},
                {"owner@ineighbour.test", "owner123", CommitteHomeActivityNew.class, CommunityHomeFragment.class, "Chong Wei"},
                {"staff@ineighbour.test", "staff123", CommitteHomeActivityNew.class, CommunityHomeFragment.class, "Diana Raj"},
                {"committee@ineighbour.test", "committee123", CommitteHomeActivityNew.class, CommunityHomeFragment.class, "Edward Ng"},
                {"guard@ineighbour.test", "guard123", SecurityHomeActivityNew.class, SecurityHomeFragment.class, "Farid Ahmad"},
                {"guardhs@ineighbour.test", "guardhs123", SecurityHomeActivityNew.class, SecurityHomeFragment.class, "Grace Lee"},
                {"visitor@ineighbour.test", "visitor123", VisitorMemberHomeActivityNew.class, VisitorMemberHomeFragment.class, "Ivy Wong"},
                // a security admin who has just logged in picks the neighbourhood first
                {"secadmin@ineighbour.test", "secadmin123", SecurityAdminHomeActivityNew.class,
                        SecurityAssignedNeighbourhoodFragment.class, "Hassan Ali"}};
        // A single login screen serves the whole loop. After each logout it is replaced by the
        // screen logout opens, so the next row signs in there.
        Activity login = AppFlow.loginScreen();
        for (Object[] account : accounts) {
            AppFlow.submitLogin(login, (String) account[0], (String) account[1]);
            Activity home = next(login);
            // The email is the failure message, so a failing row names its account.
            assertEquals((String) account[0], account[2], home.getClass());
            assertEquals((String) account[0], account[3], shown(home).getClass());
            assertEquals(account[4], ((TextView) home.findViewById(R.id.tv_header_username)).getText().toString());
            // The security admin row skips logout and does not replace login. That is why it sits
            // last in the table.
            if (!(home instanceof SecurityAdminHomeActivityNew)) {
                drawer(home, "Logout", null);
                // The positive button confirms the logout dialog that the drawer entry opens.
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                login = next(home);
            }
        }
    }

    @Test
    public void residentWithACommitteeRoleChoosesTheCommitteeHome() {
        // For an account with two roles, the first screen after login is the role chooser, not a
        // home.
        Activity chooser = logIn("resident@ineighbour.test", "resident123");
        assertTrue(chooser instanceof ChooseLoginProfileActivity);
        View committee = chooser.findViewById(R.id.linear_committee);
        // Waits until both role rows are visible before reading the committee label.
        waitUntil("both roles are offered", () -> committee.isShown() && chooser.findViewById(R.id.linear_resident).isShown());
        assertEquals("Admin", ((TextView) chooser.findViewById(R.id.tv_committee)).getText().toString());

        committee.performClick();
        Activity home = next(chooser);
        assertTrue(home instanceof CommitteHomeActivityNew);
    }

    @Test
    public void committeeMemberWhoBecameAResidentChoosesTheCommitteeHome() {
        // Signs in directly against the server as the unit owner to get a token for the
        // addResident call.
        Map<?, ?> owner = (Map<?, ?>) AppFlow.serverLogin("unitowner@ineighbour.test", "unitowner123").get("data");
        RequestParams add = new RequestParams();
        add.put("sAction", "addResident");
        add.put("sToken", String.valueOf(owner.get("token")));
        add.put("iPropertyId", "1");
        add.put("sName", "Edward Ng");
        add.put("sEmail", "committee@ineighbour.test");
        // Adds the committee account as a resident of property 1. Success is required here because
        // the chooser below only appears once the account holds both roles.
        assertEquals(true, new WebService().invokeWS(add).get("success"));

        Activity chooser = logIn("committee@ineighbour.test", "committee123");
        assertTrue(chooser instanceof ChooseLoginProfileActivity);
        View committee = chooser.findViewById(R.id.linear_committee);
        waitUntil("the committee role is offered", committee::isShown);
        committee.performClick();
        assertTrue(next(chooser) instanceof CommitteHomeActivityNew);
    }

    @Test
    public void logoutFromTheDrawerReturnsToTheLoginScreen() {
        Activity home = logIn("unitowner@ineighbour.test", "unitowner123");
        // The token is read before logout so it can be checked against the server afterwards.
        String token = new SessionManager(home).getUserDetails().get("token");
        drawer(home, "Logout", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(next(home) instanceof LoginActivity);

        // the server ended the session, and the next start asks for a login again
        RequestParams check = new RequestParams();
        check.put("sAction", "checkSession");
        check.put("sToken", token);
        // The old token must now fail checkSession, which proves that logout ended the session on
        // the server and not only on the device.
        assertEquals(false, new WebService().invokeWS(check).get("success"));
        // A fresh launcher must route to login, so nothing kept on the device still counts as
        // signed in.
        assertTrue(next(AppFlow.launcher()) instanceof LoginActivity);
    }

    @Test
    public void readerChosenInSettingsIsTheOneReadIdUses() {
        Activity guardHome = logIn("guard@ineighbour.test", "guard123");
        drawer(guardHome, "Settings", null);
        ((RadioButton) guardHome.findViewById(R.id.rb_reader_ft_bluetooth)).setChecked(true);
        // Saving restarts the home, so later steps use the activity returned by next, not
        // guardHome.
        guardHome.findViewById(R.id.btn_save).performClick();

        // the home restarts on the settings screen, which shows the saved choice
        Activity home = next(guardHome);
        assertTrue(shown(home) instanceof SettingFragment);
        assertTrue(((RadioButton) home.findViewById(R.id.rb_reader_ft_bluetooth)).isChecked());

        // Visitors > walk-in registration > Next > Read ID: the Bluetooth reader is asked for
        drawer(home, "Visitors", null);
        // The toolbar icon on the Visitors screen opens the walk-in registration form.
        home.findViewById(R.id.toolbar_icon).performClick();
        waitUntil("the walk-in form shows", () -> home.findViewById(R.id.btn_next) != null);
        home.findViewById(R.id.btn_next).performClick();
        // idle runs the queued fragment transaction so that the second walk-in step is in place
        // before it is checked.
        idle();
        assertTrue(shown(home) instanceof RegisterWalkInVisitor2);
        home.findViewById(R.id.btn_read_id).performClick();
        idle();
        // The connect-reader prompt is the alert the Bluetooth choice raises. Its text is compared
        // with the string resource, not a literal.
        assertEquals(home.getString(R.string.txt_connect_reader), alertMessage());
    }

    @Test
    public void notificationsListTheUsersAndAPanicAlarmOpensItsEvent() {
        Activity chooser = logIn("resident@ineighbour.test", "resident123");
        View resident = chooser.findViewById(R.id.linear_resident);
        waitUntil("the resident role is offered", resident::isShown);
        resident.performClick();
        Activity home = next(chooser);
        assertTrue(home instanceof ResidenceHomeActivityNew);
        // The count comes from the shared drawer list, which the home fills from the server.
        // Polling covers the delay of that request.
        waitUntil("the badge counts the two unread notifications", () -> notificationCount() == 2);

        drawer(home, "Notifications", null);
        assertTrue(shown(home) instanceof NotificationFragment);
        ListView list = (ListView) home.findViewById(R.id.lvNotification);
        // The list holds three entries while the badge counted two unread, so the list also
        // includes already-read notifications.
        waitUntil("the list loads", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Opening the list resets the badge to zero.
        assertEquals(0, notificationCount());

        // Scans for the first row whose Type is "PANIC". Each adapter item is a Map keyed by field
        // name.
        int panic = 0;
        while (!"PANIC".equals(((Map<?, ?>) list.getAdapter().getItem(panic)).get("Type"))) {
            panic++;
        }
        // A null view and id 0 are enough to fire the list's item listener for that position.
        list.performItemClick(null, panic, 0);
        idle();
        // The panic id is kept in a static field of the fragment, which the click sets before the
        // fragment opens.
        assertEquals("1", TabPanicEventFragment.panicId);
        // The panic event is looked up by tag, not through the main container that shown reads.
        assertTrue(((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag("fragment_panic_event") instanceof TabPanicEventFragment);
    }

    /**
     * Returns -1 when no Notifications parent exists, so a missing item is not mistaken for a zero
     * count.
     */
    private static int notificationCount() {
        for (NavDrawerItemNew item : CommonUtilities.listDrawerParent) {
            if (item.getTitle().equals("Notifications")) {
                return item.getCount();
            }
        }
        return -1;
    }
}

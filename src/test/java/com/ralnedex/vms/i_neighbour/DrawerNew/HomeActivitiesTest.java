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
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabPanicEventFragment;
import com.ralnedex.vms.i_neighbour.activity.ChooseLoginProfileActivity;
import com.ralnedex.vms.i_neighbour.activity.LoginActivity;
import com.ralnedex.vms.i_neighbour.fragment.NotificationFragment;
import com.ralnedex.vms.i_neighbour.fragment.Residence.HomeFragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.RegisterWalkInVisitor2;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityHomeFragment;
import com.ralnedex.vms.i_neighbour.fragment.SettingFragment;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start (issue 8): login, the home of each user type, the role chooser, logout, settings, notifications. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivitiesTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private static Fragment shown(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void wrongPasswordShowsTheServersErrorOnTheLoginScreen() {
        LoginActivity login = AppFlow.loginScreen();
        AppFlow.submitLogin(login, "unitowner@ineighbour.test", "wrong");
        TextView error = (TextView) login.findViewById(R.id.tv_login_error);
        waitUntil("the error shows", () -> error.isShown() && error.getText().length() > 0);
        assertEquals("Invalid username or password.", error.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void residentOpensTheResidenceHomeWithHomeFragment() {
        Activity home = logIn("unitowner@ineighbour.test", "unitowner123");
        assertTrue(home instanceof ResidenceHomeActivityNew);
        assertTrue(shown(home) instanceof HomeFragment);
        assertEquals("Bernard Lim", ((TextView) home.findViewById(R.id.tv_header_username)).getText().toString());
    }

    @Test
    public void guardOpensTheSecurityHomeWithSecurityHomeFragment() {
        Activity home = logIn("guard@ineighbour.test", "guard123");
        assertTrue(home instanceof SecurityHomeActivityNew);
        assertTrue(shown(home) instanceof SecurityHomeFragment);
    }

    @Test
    public void residentWithACommitteeRoleChoosesTheCommitteeHome() {
        Activity chooser = logIn("resident@ineighbour.test", "resident123");
        assertTrue(chooser instanceof ChooseLoginProfileActivity);
        View committee = chooser.findViewById(R.id.linear_committee);
        waitUntil("both roles are offered", () -> committee.isShown() && chooser.findViewById(R.id.linear_resident).isShown());
        assertEquals("Admin", ((TextView) chooser.findViewById(R.id.tv_committee)).getText().toString());

        committee.performClick();
        Activity home = next(chooser);
        assertTrue(home instanceof CommitteHomeActivityNew);
    }

    @Test
    public void logoutFromTheDrawerReturnsToTheLoginScreen() {
        Activity home = logIn("unitowner@ineighbour.test", "unitowner123");
        drawer(home, "Logout", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(next(home) instanceof LoginActivity);
    }

    @Test
    public void readerChosenInSettingsIsTheOneReadIdUses() {
        Activity guardHome = logIn("guard@ineighbour.test", "guard123");
        drawer(guardHome, "Settings", null);
        ((RadioButton) guardHome.findViewById(R.id.rb_reader_ft_bluetooth)).setChecked(true);
        guardHome.findViewById(R.id.btn_save).performClick();

        // the home restarts on the settings screen, which shows the saved choice
        Activity home = next(guardHome);
        assertTrue(shown(home) instanceof SettingFragment);
        assertTrue(((RadioButton) home.findViewById(R.id.rb_reader_ft_bluetooth)).isChecked());

        // Visitors > walk-in registration > Next > Read ID: the Bluetooth reader is asked for
        drawer(home, "Visitors", null);
        home.findViewById(R.id.toolbar_icon).performClick();
        waitUntil("the walk-in form shows", () -> home.findViewById(R.id.btn_next) != null);
        home.findViewById(R.id.btn_next).performClick();
        idle();
        assertTrue(shown(home) instanceof RegisterWalkInVisitor2);
        home.findViewById(R.id.btn_read_id).performClick();
        idle();
        assertEquals(home.getString(R.string.txt_connect_reader), alertMessage());
    }

    @Test
    public void notificationsListTheUsersAndAPanicAlarmOpensItsEvent() {
        Activity home = logIn("guard@ineighbour.test", "guard123");
        waitUntil("the badge counts the unread notification", () -> notificationCount() == 1);

        drawer(home, "Notifications", null);
        assertTrue(shown(home) instanceof NotificationFragment);
        ListView list = (ListView) home.findViewById(R.id.lvNotification);
        waitUntil("the list loads", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(0, notificationCount());

        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("1", TabPanicEventFragment.panicId);
        assertTrue(((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag("fragment_panic_event") instanceof TabPanicEventFragment);
    }

    private static int notificationCount() {
        for (NavDrawerItemNew item : CommonUtilities.listDrawerParent) {
            if (item.getTitle().equals("Notifications")) {
                return item.getCount();
            }
        }
        return -1;
    }
}

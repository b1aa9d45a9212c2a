/*
 * Exercises the security guard and security admin sides end to end against the stub server rule.
 * It covers the guards and company profile screens, the tabbed visitor lists, check-in and
 * check-out from a list, the walk-in form and a QR scan, blacklisting with admin approval or
 * rejection, and neighbourhood switching. Tests drive the UI through AppFlow and the latest
 * ShadowAlertDialog. They confirm outcomes by asking the stub server directly through rows and
 * visit, or by reading its outbox of mails and pushes. The visitor tab helpers find the tab
 * fragments inside the visitor lists fragment and read names from each grid row, and the local
 * waits poll with AppFlow.idle between tries.
 */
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityAdminHomeActivityNew;
import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityHomeActivityNew;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabVisitorFragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityAssignedNeighbourhoodFragment;
import com.ralnedex.vms.i_neighbour.gcm.GCMIntentService;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

/** The security side's jobs: guards, company profile, visitor lists and visitor actions. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Waiting for the neighbourhood name makes sure the guard home has loaded before a caller
     * opens the drawer.
     */
    private Activity guardHome() {
        Activity home = logIn("guard@ineighbour.test", "guard123");
        // The guard's login must land on the guard home, not the admin home.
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
    public void guardOpensAnEmergencyContactPersonOfTheCompanyProfile() {
        Activity home = guardHome();
        drawer(home, 2, 0);
        waitForText(home, "ops@shield.example");
        tapRow(home, R.id.common_gridview, "Grace Lee");
        waitForText(home, "+60121000007");
    }

    @Test
    public void adminPicksANeighbourhoodAndEditsTheCompanyProfile() {
        Activity home = logIn("secadmin@ineighbour.test", "secadmin123");
        assertTrue(home instanceof SecurityAdminHomeActivityNew);
        tapRow(home, R.id.common_gridview, "Green Park Residences");
        waitForText(home, "Green Park Residences");
        drawer(home, 2, 0);
        waitForText(home, "ops@shield.example");
        // The toolbar icon opens the editable profile; after saving, the new number must appear in
        // the read-only telephone field, which waitForValue polls.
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
        // Confirms the check-out prompt; the next dialog reports the result and is dismissed so
        // later clicks reach the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(home, "has just checked-out");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(home, R.id.img_navigate_back);
        // After going back, the same visitor must now be in the checked-out tab.
        tapVisitor(home, VisitorCheckedOutFragment.class, "Ravi Kumar");
        waitForText(home, "BKR 5521");
    }

    @Test
    public void guardsBlacklistRequestIsApprovedByTheAdminAndListed() {
        Activity guard = guardHome();
        drawer(guard, 1, -1);
        tapVisitor(guard, VisitorPreRegisterFragment.class, "Sam Wong");
        waitForText(guard, "870202-10-2002");
        // A guard's blacklist is only a request: the admin later finds the same visitor with the
        // guard's reason in the blacklisted tab and approves it.
        click(guard, R.id.btn_security_blacklist);
        type(guard, R.id.editTextDialogUserInput, "Threatened the guard.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(guard, "blacklisted successfully");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Drawer group 6 raises a dialog; its positive button is accepted and AppFlow.next moves
        // on from the guard's activity before the admin logs in.
        drawer(guard, 6, -1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.next(guard);

        Activity admin = logIn("secadmin@ineighbour.test", "secadmin123");
        tapRow(admin, R.id.common_gridview, "Green Park Residences");
        waitForText(admin, "Green Park Residences");
        drawer(admin, 1, -1);
        tapVisitor(admin, VisitorBlacklistedFragment.class, "Sam Wong");
        waitForText(admin, "Threatened the guard.");
        click(admin, R.id.btn_security_admin_blacklist_approve);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(admin, "blacklisted successfully");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // back from the acted-on visitor to the security visitor lists
        click(admin, R.id.img_navigate_back);
        // After approval the visitor is still in the blacklisted tab, with the same reason.
        tapVisitor(admin, VisitorBlacklistedFragment.class, "Sam Wong");
        waitForText(admin, "Threatened the guard.");
    }

    @Test
    public void backFromAVisitorsProfileBeforeItLoadsLeavesTheListShown() {
        Activity home = guardHome();
        drawer(home, 1, -1);
        // pressVisitor skips the idle, so the profile's request for the visitor is still
        // unanswered when its back arrow is pressed.
        pressVisitor(home, VisitorPreRegisterFragment.class, "Sam Wong");
        // the profile is created and asks for the visitor; its back arrow leaves it before the answer
        FragmentManager fm = ((FragmentActivity) home).getSupportFragmentManager();
        // Runs the pending transaction so the profile fragment is attached and can be found in the
        // frame container.
        fm.executePendingTransactions();
        Fragment profile = fm.findFragmentById(R.id.frame_container);
        assertTrue(profile instanceof VisitorProfileFragment);
        profile.getView().findViewById(R.id.img_navigate_back).performClick();
        fm.executePendingTransactions();
        // Lets the late answer arrive after the profile is gone; the list must still be shown and
        // still hold the visitor.
        AppFlow.finishBackgroundTasks();
        assertTrue(tabNames(home, VisitorPreRegisterFragment.class).contains("Sam Wong"));
    }

    @Test
    public void guardRegistersAWalkInVisitorWhoIsCheckedInAndTheHostNotified() throws Exception {
        // the host's phone registers for pushes when he logs in; the push service hands the id to the app's service
        Activity host = logIn("unitowner@ineighbour.test", "unitowner123");
        // The host's login started a registration service. Its intent is taken from the
        // application's shadow and run through GCMIntentService by hand, since Robolectric does
        // not run started services on its own.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().startCommand(0, 1);
        // rows returns an empty array on any error, so this polls until company user 2 has a
        // stored device token.
        AppFlow.waitUntil("the host's device is registered", () -> rows("sAction", "getDeviceToken", "iCompanyUserId", "2").length() > 0);
        drawer(host, "Logout", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.next(host);
        // the guard's phone is another phone, with a push id of its own
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().clear().commit();

        Activity home = guardHome();
        openWalkInForm(home, "Bernard Lim");
        type(home, R.id.edt_name, "Walter Lee");
        type(home, R.id.edt_id_license, "800101-14-5555");
        select(home, R.id.spin_check_in_type, "Individual");
        select(home, R.id.spin_purpose_of_visit, "Friend");
        click(home, R.id.btn_check_in);
        // Accepting the check-in prompt leads, after an idle, to a second dialog that takes the
        // reference number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        type(home, R.id.editTextDialogUserInput, "P-11");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(home, "Walter Lee has just checked-in");
        AppFlow.waitUntil("the host has a push", () -> outbox().contains("Your visitor, Walter Lee has just checked-in"));
        // The outbox body is a JSON object with a push array; its first push must go to user 2,
        // whose token was stored above.
        JSONObject push = new JSONObject(outbox()).getJSONArray("push").getJSONObject(0);
        assertEquals(2, push.getInt("receiver_id"));
        // Closes the result dialog so the visitor lists can be reached again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        // The visitor already checked in is still listed next to the new one.
        assertTrue(tabNames(home, VisitorCheckedInFragment.class).contains("Ravi Kumar"));
        tapVisitor(home, VisitorCheckedInFragment.class, "Walter Lee");
        waitForText(home, "800101-14-5555");
    }

    @Test
    public void guardRegistersADropOffByItsVehicle() throws Exception {
        Activity home = guardHome();
        openWalkInForm(home, "Alice Tan");
        // A drop-off is registered by its vehicle number alone; no name or ID is typed.
        select(home, R.id.spin_visit_type, "Drop Off");
        type(home, R.id.edt_vehicle_no, "WQX 8812");
        click(home, R.id.btn_dropoff);
        waitForText(home, "Visitor Drop-off WQX 8812 has just checked-in");
        // the host's check-in mail names the drop-off and the neighbourhood
        AppFlow.waitUntil("the host has a mail", () -> outbox().contains("sVisitorName=Drop-off WQX 8812")
                && outbox().contains("sCompanyName=Green Park Residences"));
        // If several DROPOFF rows exist, the loop keeps the last one.
        JSONObject dropOff = null;
        JSONArray checkedIn = rows("sAction", "getCheckedInVisitor", "iCompanyId", "1");
        for (int i = 0; i < checkedIn.length(); i++) {
            if (checkedIn.getJSONObject(i).getString("VisitType").equals("DROPOFF")) {
                dropOff = checkedIn.getJSONObject(i);
            }
        }
        // Fails with a message here, rather than with a NullPointerException on the next line.
        assertTrue("no drop-off checked in", dropOff != null);
        // The visit record is looked up by the row's VisitorId, to check the vehicle and the host
        // stored as OwnerName.
        JSONObject visit = rows("sAction", "getVisitor", "iVisitorId", dropOff.getString("VisitorId")).getJSONObject(0);
        assertEquals("WQX 8812", visit.getString("VehicleNo"));
        assertEquals("Alice Tan", visit.getString("OwnerName"));
    }

    @Test
    public void guardChecksAVisitorInAndOutByScanningHisQrCode() throws Exception {
        Activity home = guardHome();
        ScanQRcodeFragment scanner = openScanner(home);
        show(scanner, "TRK000002");
        waitForText(home, "Sam Wong");
        // The scan result asks for a reference number before check-in; afterwards the stored
        // status reads "I".
        type(home, R.id.editTextDialogUserInput, "P-21");
        click(home, R.id.btn_check_in);
        waitForText(home, "Sam Wong has been checked in.");
        assertEquals("I", visit("TRK000002").getString("Status"));
        click(home, R.id.btn_ok);

        // scanning the same code again offers the check-out
        show(scanner, "TRK000002");
        // The second scan shows the reference typed at check-in, and checking out sets the status
        // to "O".
        waitForText(home, "P-21");
        click(home, R.id.btn_check_out);
        waitForText(home, "Sam Wong has been checked out.");
        assertEquals("O", visit("TRK000002").getString("Status"));
    }

    @Test
    public void scannedCodesThatCannotCheckInGiveTheirMessage() throws Exception {
        Activity home = guardHome();
        ScanQRcodeFragment scanner = openScanner(home);
        show(scanner, "TRK000007");
        waitForText(home, "This QR code has expired.");
        // Each message is closed with btn_ok before the next code is shown to the same scanner.
        click(home, R.id.btn_ok);
        show(scanner, "TRK000004");
        waitForText(home, "This QR code has already been used.");
        click(home, R.id.btn_ok);
        show(scanner, "TRK999999");
        waitForText(home, "This QR code is not valid.");
    }

    @Test
    public void scanningAResidentsCodeShowsTheResident() throws Exception {
        Activity home = guardHome();
        // A resident's code shows that resident's name and unit instead of a visitor.
        show(openScanner(home), "R2");
        waitForText(home, "Bernard Lim");
        waitForText(home, "A-01-01");
    }

    @Test
    public void guardCorrectsAPendingVisitorsDetailsAndChecksHerIn() throws Exception {
        Activity home = guardHome();
        // the FT reader over USB is chosen, and a USB device that is no card reader is plugged in
        RuntimeEnvironment.getApplication().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("saveReader", true).putInt("readerType", 2).commit();
        // Shadow.newInstanceOf builds a UsbDevice without its constructor; mName is set by
        // reflection so the device has a name.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        shadowOf((UsbManager) home.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        show(openScanner(home), "TRK000010");
        waitForText(home, "Alice Tan");
        click(home, R.id.btn_ok);
        waitForText(home, "910110-10-1010");
        click(home, R.id.btn_read_id);
        // The plugged-in device is no card reader, so Read ID ends in this failure message, which
        // is dismissed before editing.
        waitForText(home, "Failed.Please try again.");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With the read failed, the name is corrected by hand, and the stored VisitorName must
        // take the new value.
        type(home, R.id.edt_name, "Lina Chong Mei");
        click(home, R.id.btn_next);
        click(home, R.id.btn_check_in);
        waitForText(home, "Lina Chong Mei has been checked in.");
        JSONObject visit = visit("TRK000010");
        assertEquals("I", visit.getString("Status"));
        assertEquals("Lina Chong Mei", visit.getString("VisitorName"));
    }

    @Test
    public void guardFindsAPreRegisteredVisitorAndChecksHimIn() throws Exception {
        Activity home = guardHome();
        drawer(home, 1, -1);
        // The seed's regular cleaner is listed too on her days (Monday, Wednesday and Friday).
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // For example, on a Wednesday 3 visitors are expected and on a Sunday 2; the day comes
        // from the JVM's default time zone.
        int expected = day == Calendar.MONDAY || day == Calendar.WEDNESDAY || day == Calendar.FRIDAY ? 3 : 2;
        AppFlow.waitUntil("today's visitors are listed", () -> tabNames(home, VisitorPreRegisterFragment.class).size() == expected);
        assertTrue(tabNames(home, VisitorPreRegisterFragment.class).contains("Lina Chong"));
        // The lower-case query must still match, leaving exactly one visitor.
        search(home, VisitorPreRegisterFragment.class, "sam");
        AppFlow.waitUntil("only the match is listed", () -> tabNames(home, VisitorPreRegisterFragment.class).size() == 1);
        tapVisitor(home, VisitorPreRegisterFragment.class, "Sam Wong");
        click(home, R.id.btn_security_checkin);
        type(home, R.id.editTextDialogUserInput, "P-31");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(home, "has just checked-in");
        JSONObject visit = visit("TRK000002");
        assertEquals("I", visit.getString("Status"));
        // The reference typed in the dialog is stored as ReferenceNo.
        assertEquals("P-31", visit.getString("ReferenceNo"));
    }

    @Test
    public void adminRejectsAPendingBlacklistAndBlacklistsAnotherVisitor() throws Exception {
        Activity admin = logIn("secadmin@ineighbour.test", "secadmin123");
        tapRow(admin, R.id.common_gridview, "Green Park Residences");
        waitForText(admin, "Green Park Residences");
        drawer(admin, 1, -1);
        // Both blacklist entries are waited for before the search, so a count of 1 afterwards can
        // only come from the filter.
        AppFlow.waitUntil("both blacklisted visitors are listed", () -> tabNames(admin, VisitorBlacklistedFragment.class).size() == 2);
        search(admin, VisitorBlacklistedFragment.class, "kenny");
        AppFlow.waitUntil("only the match is listed", () -> tabNames(admin, VisitorBlacklistedFragment.class).size() == 1);
        tapVisitor(admin, VisitorBlacklistedFragment.class, "Kenny Ho");
        waitForText(admin, "Loitering near the car park.");
        click(admin, R.id.btn_security_admin_blacklist_reject);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(admin, "Blacklist Rejected");
        // the visitor is back at his status before the request
        assertEquals("O", visit("TRK000009").getString("Status"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Back to the lists, where the admin blacklists a visitor directly; the stored status is
        // "B" at once, with no approval step.
        click(admin, R.id.img_navigate_back);
        tapVisitor(admin, VisitorPreRegisterFragment.class, "Sam Wong");
        click(admin, R.id.btn_security_blacklist);
        type(admin, R.id.editTextDialogUserInput, "Forged the invitation.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(admin, "blacklisted successfully");
        assertEquals("B", visit("TRK000002").getString("Status"));
    }

    @Test
    public void blacklistWithoutAReasonIsRefused() throws Exception {
        Activity home = guardHome();
        drawer(home, 1, -1);
        tapVisitor(home, VisitorPreRegisterFragment.class, "Sam Wong");
        click(home, R.id.btn_security_blacklist);
        // Confirming with an empty reason must keep the dialog open with the required-field error
        // and leave the stored status unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        // getError returns a CharSequence, so it is compared as text with the string resource.
        EditText reason = (EditText) AppFlow.shown(home, R.id.editTextDialogUserInput);
        assertEquals(home.getString(R.string.error_field_required), String.valueOf(reason.getError()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("A", visit("TRK000002").getString("Status"));
    }

    @Test
    public void adminSwitchesTheGuardedNeighbourhoodFromTheDrawer() {
        Activity admin = logIn("secadmin@ineighbour.test", "secadmin123");
        // Waiting for the second neighbourhood's name shows the admin's pick list has loaded
        // before one is tapped.
        waitForText(admin, "Sunrise Villas");
        tapRow(admin, R.id.common_gridview, "Green Park Residences");
        waitForValue(admin, R.id.toolbar_title, "Green Park Residences");
        drawer(admin, "Switch Neighbourhood", null);
        tapRow(admin, R.id.common_gridview, "Sunrise Villas");
        waitForValue(admin, R.id.toolbar_title, "Sunrise Villas");
        // The switch is also stored in the session, where condoid becomes "2".
        assertEquals("2", new SessionManager(admin).getUserDetails().get("condoid"));
    }

    @Test
    public void adminLeavingTheNeighbourhoodListBeforeItLoadsIsBackHome() {
        Activity admin = logIn("secadmin@ineighbour.test", "secadmin123");
        tapRow(admin, R.id.common_gridview, "Green Park Residences");
        waitForValue(admin, R.id.toolbar_title, "Green Park Residences");
        // Switch Neighbourhood, then the list's back arrow before the list arrives
        ExpandableListView drawerList = (ExpandableListView) admin.findViewById(R.id.nav_left_drawer);
        // The packed position of group 7 is converted to its flat list position, which depends on
        // which groups are expanded, and that row is clicked.
        drawerList.performItemClick(new View(admin), drawerList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(7)), 0);
        FragmentManager fm = ((FragmentActivity) admin).getSupportFragmentManager();
        fm.executePendingTransactions();
        assertTrue(fm.findFragmentById(R.id.frame_container) instanceof SecurityAssignedNeighbourhoodFragment);
        AppFlow.shown(admin, R.id.img_navigate_back).performClick();
        fm.executePendingTransactions();
        // After the late answer, the home title must again show the first neighbourhood.
        AppFlow.finishBackgroundTasks();
        waitForValue(admin, R.id.toolbar_title, "Green Park Residences");
    }

    @Test
    public void securityHomeShortcutsOpenTheirScreens() {
        Activity home = guardHome();
        // Each shortcut is checked by a text its screen loads; back and idle then return to the
        // home for the next one.
        click(home, R.id.btn_imp_resources);
        waitForText(home, "Water supply interruption");
        home.onBackPressed();
        AppFlow.idle();
        click(home, R.id.btn_security);
        waitForText(home, "Head of Shift");
        home.onBackPressed();
        AppFlow.idle();
        click(home, R.id.btn_visitor);
        AppFlow.waitUntil("today's visitors are listed", () -> tabNames(home, VisitorPreRegisterFragment.class).contains("Sam Wong"));
    }

    /** Visitors > register icon, then block, unit and host on the first form, and Next. */
    private static void openWalkInForm(Activity home, String host) {
        // Each select polls until its item is present, so spinners that fill later still work.
        drawer(home, 1, -1);
        click(home, R.id.toolbar_icon);
        select(home, R.id.spin_block_street, "Block A");
        select(home, R.id.spin_unit_no, "A-01-01");
        select(home, R.id.spin_resident_name, host);
        click(home, R.id.btn_next);
    }

    /** Opens the scanner from the security home. */
    private static ScanQRcodeFragment openScanner(Activity home) {
        click(home, R.id.btn_switch);
        Fragment scanner = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Fails here if btn_switch did not put the scanner into the frame container.
        assertTrue(scanner instanceof ScanQRcodeFragment);
        return (ScanQRcodeFragment) scanner;
    }

    /** The camera hands the scanner a frame showing the QR code. */
    private static void show(ScanQRcodeFragment scanner, String code) throws Exception {
        // mCamera is private, so it is read by reflection; the frame is sized from that camera's
        // preview size so the callback gets the dimensions it expects.
        Field field = ScanQRcodeFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview callback is called directly with the built frame; idle then runs whatever
        // the decode posts to the main looper.
        scanner.previewCb.onPreviewFrame(qrFrame(code, size.width, size.height), camera);
        AppFlow.idle();
    }

    /** What the stub server holds: the rows one action answers. */
    private static JSONArray rows(String... params) {
        RequestParams request = new RequestParams();
        // Arguments are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            request.put(params[i], params[i + 1]);
        }
        try {
            return new JSONArray(String.valueOf(new WebService().invokeWS(request).get("data")));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static JSONObject visit(String trackingNo) throws Exception {
        // Throws JSONException when the server has no visitor with this tracking number, since row
        // 0 is missing.
        return rows("sAction", "getVisitor", "sTrackingNo", trackingNo).getJSONObject(0);
    }

    /** The stub server's stored mail and pushes (GET /outbox). */
    private String outbox() {
        try (InputStream in = new URL(server.host() + "/outbox").openStream()) {
            // The \A delimiter makes the whole body one token; an empty body makes next() throw,
            // which becomes an AssertionError.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A camera frame (its luminance plane) showing the QR code of the text on a white ground. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code is a square as wide as the frame's shorter side; for a 640x480 preview that is
        // 480.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
        // The buffer has the YUV 4:2:0 size width * height * 3 / 2 (460800 bytes at 640x480); only
        // the first width * height luminance bytes are written, and the chroma part stays zero.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels past the matrix edge stay white, so the code sits in the top-left corner
                // with white to its right and below.
                boolean black = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }

    /** Picks the spinner item with this text once the spinner holds it; a user can pick only from an enabled one. */
    private static void select(Activity home, int id, String item) {
        // Up to 300 tries with an idle between them; the enabled check runs on every try, so a
        // disabled spinner fails at once rather than being waited on.
        for (int i = 0; i < 300; i++) {
            Spinner spinner = (Spinner) AppFlow.shown(home, id);
            assertTrue(home.getResources().getResourceEntryName(id) + " is disabled", spinner.isEnabled());
            for (int p = 0; spinner.getAdapter() != null && p < spinner.getAdapter().getCount(); p++) {
                // Items are compared by their String.valueOf text, so an item's toString must
                // equal the label.
                if (item.equals(String.valueOf(spinner.getAdapter().getItem(p)))) {
                    spinner.setSelection(p);
                    AppFlow.idle();
                    return;
                }
            }
            AppFlow.idle();
        }
        fail("no item " + item);
    }

    /** One tab of the visitor lists once its view is there, else null. */
    private static Fragment tab(Activity home, Class<? extends Fragment> tab) {
        Fragment lists = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (lists instanceof TabVisitorFragment) {
            for (Fragment f : lists.getChildFragmentManager().getFragments()) {
                // A tab whose view is not created yet is skipped, so callers get null until it is.
                if (tab.isInstance(f) && f.getView() != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The names of the visitors one tab lists. */
    private static List<String> tabNames(Activity home, Class<? extends Fragment> tab) {
        List<String> names = new ArrayList<>();
        Fragment f = tab(home, tab);
        GridView grid = f == null ? null : (GridView) f.getView().findViewById(R.id.grid_visitor);
        for (int p = 0; grid != null && grid.getAdapter() != null && p < grid.getAdapter().getCount(); p++) {
            // Each row is built fresh from the adapter with no recycled view, so names come from
            // the adapter's data, not from laid-out children.
            names.add(((TextView) grid.getAdapter().getView(p, null, grid).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    /** Taps the visitor's row in one tab of the visitor lists, once that tab has loaded it. */
    private static void tapVisitor(Activity home, Class<? extends Fragment> tab, String name) {
        pressVisitor(home, tab, name);
        AppFlow.idle();
    }

    /** The same tap, without letting the main looper run afterwards. */
    private static void pressVisitor(Activity home, Class<? extends Fragment> tab, String name) {
        AppFlow.waitUntil(name + " is listed in " + tab.getSimpleName(), () -> tabNames(home, tab).contains(name));
        // The index is read again after the wait; the position also serves as the row id in
        // performItemClick.
        int p = tabNames(home, tab).indexOf(name);
        GridView grid = (GridView) tab(home, tab).getView().findViewById(R.id.grid_visitor);
        grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
    }

    /** Types into one tab's search box and presses Enter. */
    private static void search(Activity home, Class<? extends Fragment> tab, String text) {
        EditText box = (EditText) tab(home, tab).getView().findViewById(R.id.edt_input_search);
        box.setText(text);
        // Both key down and key up are sent, so a listener acting on either sees Enter.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppFlow.idle();
    }

    /** Waits until the shown view with this id (not an input box) holds the text. */
    private static void waitForValue(Activity activity, int id, String text) {
        for (int i = 0; i < 300; i++) {
            TextView value = (TextView) activity.findViewById(id);
            // isShown needs the view and all its ancestors visible, so text in a hidden view does
            // not end the wait.
            if (value != null && value.isShown() && value.getText().toString().equals(text)) {
                return;
            }
            AppFlow.idle();
        }
        // The failure lists every text on screen, to show what was there instead.
        fail("never shown in " + activity.getResources().getResourceEntryName(id) + ": " + text
                + "; shown: " + AppFlow.shownTexts(activity));
    }
}

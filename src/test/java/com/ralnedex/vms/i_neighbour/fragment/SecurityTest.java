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

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The security side's jobs: guards, company profile, visitor lists and visitor actions. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Activity guardHome() {
        Activity home = logIn("guard@ineighbour.test", "guard123");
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
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(home, "has just checked-out");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(home, R.id.img_navigate_back);
        tapVisitor(home, VisitorCheckedOutFragment.class, "Ravi Kumar");
        waitForText(home, "BKR 5521");
    }

    @Test
    public void guardsBlacklistRequestIsApprovedByTheAdminAndListed() {
        Activity guard = guardHome();
        drawer(guard, 1, -1);
        tapVisitor(guard, VisitorPreRegisterFragment.class, "Sam Wong");
        waitForText(guard, "870202-10-2002");
        click(guard, R.id.btn_security_blacklist);
        type(guard, R.id.editTextDialogUserInput, "Threatened the guard.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(guard, "blacklisted successfully");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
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
        tapVisitor(admin, VisitorBlacklistedFragment.class, "Sam Wong");
        waitForText(admin, "Threatened the guard.");
    }

    @Test
    public void guardRegistersAWalkInVisitorWhoIsCheckedIn() {
        Activity home = guardHome();
        drawer(home, 1, -1);
        click(home, R.id.toolbar_icon);
        select(home, R.id.spin_block_street, "Block A");
        select(home, R.id.spin_unit_no, "A-01-01");
        select(home, R.id.spin_resident_name, "Alice Tan");
        click(home, R.id.btn_next);
        type(home, R.id.edt_name, "Walter Lee");
        type(home, R.id.edt_id_license, "800101-14-5555");
        select(home, R.id.spin_check_in_type, "Individual");
        select(home, R.id.spin_purpose_of_visit, "Friend");
        click(home, R.id.btn_check_in);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        type(home, R.id.editTextDialogUserInput, "P-11");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(home, "Walter Lee has just checked-in");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        tapVisitor(home, VisitorCheckedInFragment.class, "Walter Lee");
        waitForText(home, "800101-14-5555");
    }

    @Test
    public void guardScansAnInvitedVisitorsQrCodeAndChecksHimIn() throws Exception {
        Activity home = guardHome();
        scan(home, "TRK000002");
        waitForText(home, "Sam Wong");
        type(home, R.id.editTextDialogUserInput, "P-21");
        click(home, R.id.btn_check_in);
        waitForText(home, "Sam Wong has been checked in.");
    }

    @Test
    public void guardCorrectsAScannedVisitorsDetailsAndChecksHimIn() throws Exception {
        Activity home = guardHome();
        scan(home, "TRK000002");
        waitForText(home, "Sam Wong");
        click(home, R.id.btn_edit);
        waitForText(home, "870202-10-2002");
        type(home, R.id.edt_name, "Samuel Wong");
        click(home, R.id.btn_next);
        click(home, R.id.btn_check_in);
        waitForText(home, "Samuel Wong has been checked in.");
        click(home, R.id.btn_ok);
        tapVisitor(home, VisitorCheckedInFragment.class, "Samuel Wong");
        waitForText(home, "870202-10-2002");
    }

    /** Opens the scanner from the security home; the camera hands it a frame showing the QR code. */
    private static void scan(Activity home, String code) throws Exception {
        click(home, R.id.btn_switch);
        Fragment scanner = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(scanner instanceof ScanQRcodeFragment);
        Field field = ScanQRcodeFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        ((ScanQRcodeFragment) scanner).previewCb.onPreviewFrame(qrFrame(code, size.width, size.height), camera);
    }

    /** A camera frame (its luminance plane) showing the QR code of the text on a white ground. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }

    /** Picks the spinner item with this text once the spinner holds it. */
    private static void select(Activity home, int id, String item) {
        for (int i = 0; i < 300; i++) {
            Spinner spinner = (Spinner) AppFlow.shown(home, id);
            for (int p = 0; spinner.getAdapter() != null && p < spinner.getAdapter().getCount(); p++) {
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

    /** Taps the visitor's row in one tab of the visitor lists, once that tab has loaded it. */
    private static void tapVisitor(Activity home, Class<? extends Fragment> tab, String name) {
        for (int i = 0; i < 300; i++) {
            Fragment lists = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
            if (lists instanceof TabVisitorFragment) {
                for (Fragment f : lists.getChildFragmentManager().getFragments()) {
                    if (tab.isInstance(f) && f.getView() != null) {
                        GridView grid = (GridView) f.getView().findViewById(R.id.grid_visitor);
                        for (int p = 0; grid.getAdapter() != null && p < grid.getAdapter().getCount(); p++) {
                            View row = grid.getAdapter().getView(p, null, grid);
                            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                                grid.performItemClick(row, p, p);
                                AppFlow.idle();
                                return;
                            }
                        }
                    }
                }
            }
            AppFlow.idle();
        }
        fail("no visitor " + name + " in " + tab.getSimpleName());
    }

    /** Waits until the shown view with this id (not an input box) holds the text. */
    private static void waitForValue(Activity activity, int id, String text) {
        for (int i = 0; i < 300; i++) {
            TextView value = (TextView) activity.findViewById(id);
            if (value != null && value.isShown() && value.getText().toString().equals(text)) {
                return;
            }
            AppFlow.idle();
        }
        fail("never shown in " + activity.getResources().getResourceEntryName(id) + ": " + text
                + "; shown: " + AppFlow.shownTexts(activity));
    }
}

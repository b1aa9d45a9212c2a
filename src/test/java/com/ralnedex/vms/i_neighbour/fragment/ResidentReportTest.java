/*
 * Works the resident's Report screens against the stub server. It files a theft report at the
 * resident's own unit, with a gallery photo and sharing allowed, then checks the stored report
 * through getReportDetails and by fetching its photo URL. It then opens a report shared by another
 * resident and waits until the server marks it read. The report helper reads the server's list
 * directly, so the assertions do not depend on what the UI shows.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.idle;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.pick;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitUntil;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ralnedex.vms.i_neighbour.GalleryStandIn;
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

/** Reports as a resident files them: at my unit, with a photo, confirmed for sharing; reading a shared one. */
@RunWith(RobolectricTestRunner.class)
public class ResidentReportTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private static JSONObject report(String title) throws Exception {
        // Only the first page is searched (iLastId 0, iLimit 20), so a report past the twentieth
        // row counts as missing.
        JSONArray all = new JSONArray(ask("getReports", "iLastId", "0", "iLimit", "20").get("data").toString());
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("title").equals(title)) {
                return all.getJSONObject(i);
            }
        }
        // Throwing AssertionError makes a missing report fail the test with its title, rather than
        // return null.
        throw new AssertionError("no report " + title);
    }

    @Test
    public void residentReportsATheftAtHisUnitWithAPhotoAndReadsASharedReport() throws Exception {
        Activity home = logIn("unitowner@ineighbour.test", "unitowner123");
        drawer(home, 5, -1); // Report
        waitForText(home, "Illegal parking");
        waitForText(home, "Noise");
        // The shared report starts unread ("N"), which gives meaning to the later change to "Y".
        assertEquals("N", report("Noise").getString("read"));

        home.findViewById(R.id.toolbar_icon).performClick();
        idle();
        pick(home, R.id.sp_incident, "Theft");
        click(home, R.id.rb_location1); // My unit, filled in from the server
        // The unit is fetched from the server after the radio is chosen, so it is polled;
        // startsWith accepts any text after the unit number.
        waitUntil("my unit is filled in", () -> ((EditText) home.findViewById(R.id.edt_my_unit)).getText().toString().startsWith("A-01-01"));
        type(home, R.id.edt_remark, "My bicycle was taken from the corridor.");
        click(home, R.id.ib_add_photo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Choose from gallery
        // The gallery intent the app started is taken from the shadow, so GalleryStandIn can
        // answer that same request.
        Intent gallery = shadowOf(home).getNextStartedActivity();
        GalleryStandIn.pick(home, gallery);
        click(home, R.id.sw_allow_share);
        click(home, R.id.btn_report);
        // With sharing switched on, submitting first shows the allow-share prompt; only its Yes
        // leads to the submitted message.
        waitForText(home, home.getString(R.string.txt_report_allow_share));
        click(home, R.id.btn_yes);
        waitForText(home, home.getString(R.string.txt_report_submitted_allow_share));
        click(home, R.id.btn_ok);

        tapRow(home, R.id.lvReport, "Theft");
        waitForText(home, "My bicycle was taken from the corridor.");
        JSONObject theft = new JSONArray(ask("getReportDetails", "iReportId", report("Theft").getString("id")).get("data").toString())
                .getJSONObject(0);
        assertEquals("MYUNIT", theft.getString("locationremark"));
        assertEquals("Y", theft.getString("allowshare"));
        // A 200 with image/jpeg from the stored photo URL shows the picked image was uploaded, not
        // just attached in the form.
        HttpURLConnection photo = (HttpURLConnection) new URL(theft.getString("incidentphoto")).openConnection();
        assertEquals(200, photo.getResponseCode());
        assertEquals("image/jpeg", photo.getContentType());

        // Alice's shared report: opening it marks it read.
        home.onBackPressed();
        // Idle after back, so the report list is shown again before a row is tapped.
        idle();
        tapRow(home, R.id.lvReport, "Noise");
        waitForText(home, "Loud music after midnight.");
        waitUntil("the report is read", () -> {
            try {
                return "Y".equals(report("Noise").getString("read"));
            } catch (Exception e) {
                // The condition cannot throw checked exceptions, so JSON or server errors are
                // rethrown unchecked and fail the test.
                throw new AssertionError(e);
            }
        });
        // The edit button may be absent from the layout or present but hidden; either passes.
        assertTrue(home.findViewById(R.id.btn_edit) == null || !home.findViewById(R.id.btn_edit).isShown());
    }
}

package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Editing one's own profile from the drawer header. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void savedProfileIsShownAgain() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        home.findViewById(R.id.drawer_header).performClick();
        AppFlow.idle();
        waitForText(home, "owner@ineighbour.test");
        click(home, R.id.btn_edit_profile);
        type(home, R.id.edt_name, "Chong Wei Ming");
        type(home, R.id.edt_mobile, "+60129998888");
        click(home, R.id.btn_save);
        waitForText(home, home.getString(R.string.txt_profile_updated));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        waitForText(home, "Chong Wei Ming");
        waitForText(home, "+60129998888");
    }
}

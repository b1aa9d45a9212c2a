package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Info Zone: announcements, documents and contacts tabs, opened at the drawer child's tab. */
@RunWith(RobolectricTestRunner.class)
public class InfoZoneTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void documentsChildOpensTheDocumentsTabAndADocument() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        drawer(home, 3, 1);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        tapRow(home, R.id.lv_document, "House Rules");
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.host() + "/uploads/Document/house-rules.txt", view.getDataString());
    }

    @Test
    public void managementPostsAnAnnouncement() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        drawer(home, 3, 0);
        waitForText(home, "Water supply interruption");
        click(home, R.id.fab_add_announcement);
        click(home, R.id.rb_memo_grouplist_add);
        tapRow(home, R.id.lv_memo_grouplist_add, "Resident");
        click(home, R.id.btn_memo_select_add);
        type(home, R.id.et_memo_subject_add, "Lift maintenance");
        type(home, R.id.et_memo_message_add, "Lift B is serviced on Monday morning.");
        click(home, R.id.btn_memo_submit_add);
        waitForText(home, "Lift maintenance");
    }

    @Test
    public void contactsChildShowsTheNeighbourhoodsContacts() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        drawer(home, 3, 2);
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        waitForText(home, "Management Office");
    }
}

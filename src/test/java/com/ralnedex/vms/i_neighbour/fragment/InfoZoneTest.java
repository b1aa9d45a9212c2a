/*
 * Drives the Info Zone screens through the AppFlow helpers against the stub server. Children of
 * drawer group 3 open one tab pager at the matching tab: documents, announcements or contacts. The
 * announcement tests act as a staff user and then query the server directly through
 * announcementsOf, to see which users' lists received a post. holdBackgroundTasks and
 * finishBackgroundTasks decide when queued background work runs, so that a screen can be left
 * before its reply arrives.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.click;
import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.finishBackgroundTasks;
import static com.ralnedex.vms.i_neighbour.AppFlow.holdBackgroundTasks;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.tapRow;
import static com.ralnedex.vms.i_neighbour.AppFlow.type;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static com.ralnedex.vms.i_neighbour.AppFlow.findText;
import static com.ralnedex.vms.i_neighbour.AppFlow.shown;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.fragment.Community.CommunityHomeFragment;
import com.ralnedex.vms.i_neighbour.utils.WebService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

/** Info Zone: announcements, documents and contacts tabs, opened at the drawer child's tab. */
@RunWith(RobolectricTestRunner.class)
public class InfoZoneTest {

    /**
     * Each test gets its own stub server, and its host() is the base that document links are
     * checked against.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void documentsChildOpensTheDocumentsTabAndADocument() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        // Child 1 is the documents child, so the pager must start on tab 1 rather than on the
        // first tab.
        drawer(home, 3, 1);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        tapRow(home, R.id.lv_document, "House Rules");
        // Tapping a document starts an ACTION_VIEW intent instead of a screen in the app.
        // Robolectric records the intent without launching it, so the test reads it back here.
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is the stub server's host followed by the uploads path, so the app must build
        // it from the same host the stub serves.
        assertEquals(server.host() + "/uploads/Document/house-rules.txt", view.getDataString());
    }

    @Test
    public void leavingTheDocumentsTabBeforeItsListLoadsDoesNotCrash() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        // The tab is made at the pager's first layout, so its task is held until the screen is left.
        CountDownLatch hold = holdBackgroundTasks();
        drawer(home, 3, 1);
        // The list view exists as soon as the tab fragment is made, and that happens while its
        // load task is still held.
        waitUntil("the documents tab is made", () -> home.findViewById(R.id.lv_document) != null);
        FragmentManager fragments = ((FragmentActivity) home).getSupportFragmentManager();
        // Back is pressed while the load is still held, and the pending transaction is run at
        // once, so the tab is detached before its reply comes.
        home.onBackPressed();
        fragments.executePendingTransactions();
        // Releasing the latch lets the held task finish and deliver its reply to the already
        // detached tab. The test passes only if nothing throws there.
        hold.countDown();
        finishBackgroundTasks();
        // Back must have returned to the community home in the main frame.
        assertTrue(fragments.findFragmentById(R.id.frame_container) instanceof CommunityHomeFragment);
    }

    @Test
    public void managementPostsAnAnnouncementToChosenGroupsEditsAndDeletesIt() {
        Activity home = logIn("staff@ineighbour.test", "staff123");
        // Child 0 opens the announcements tab, and waiting for a seeded title confirms that the
        // list has loaded.
        drawer(home, 3, 0);
        waitForText(home, "Water supply interruption");
        click(home, R.id.fab_add_announcement);
        // This radio button switches the receivers to a chosen-group list, in which two rows are
        // then ticked.
        click(home, R.id.rb_memo_grouplist_add);
        tapRow(home, R.id.lv_memo_grouplist_add, "Resident");
        tapRow(home, R.id.lv_memo_grouplist_add, "Security");
        click(home, R.id.btn_memo_select_add);
        // The receiver line names the picked groups joined by "and".
        waitForText(home, "Receiver: Resident and Security");
        type(home, R.id.et_memo_subject_add, "Lift maintenance");
        type(home, R.id.et_memo_message_add, "Lift B is serviced on Monday morning.");
        click(home, R.id.btn_memo_submit_add);
        // The list must show the new post alongside an older one, so the list as a whole came back
        // after the submit.
        waitForText(home, "Lift maintenance");
        waitForText(home, "Committee meeting");
        // a resident's list holds it, a committee member's (not a chosen group) does not
        assertTrue(announcementsOf("2", "").contains("Lift maintenance"));
        assertFalse(announcementsOf("5", "").contains("Lift maintenance"));

        // Tapping the row opens the announcement, whose edit button leads to the edit form.
        tapRow(home, R.id.lv_announcement, "Lift maintenance");
        click(home, R.id.btn_edit_announcement);
        type(home, R.id.et_memo_subject_edit, "Lift maintenance moved to Tuesday");
        click(home, R.id.btn_memo_submit_edit);
        waitForText(home, "Lift maintenance moved to Tuesday");
        waitForText(home, "Committee meeting");
        assertTrue(announcementsOf("2", "").contains("Lift maintenance moved to Tuesday"));

        // The extra view id makes the tap land on the row's trash icon instead of on the row
        // itself.
        tapRow(home, R.id.lv_announcement, "moved to Tuesday", R.id.ivTrash);
        // The row must be gone from the screen at once, before the server's side is checked.
        assertNull(findText(home, "moved to Tuesday"));
        // The server's list for user 4 with retrieval type ADMIN is polled until the deleted title
        // no longer appears in it.
        waitUntil("the server holds the deletion", () -> !announcementsOf("4", "ADMIN").contains("moved to Tuesday"));
        // Reopening the tab reloads the list from the server, so the deleted post has to stay
        // absent there too.
        drawer(home, 3, 0);
        waitForText(home, "Water supply interruption");
        assertNull(findText(home, "moved to Tuesday"));
    }

    @Test
    public void announcementWithABlankTitleCannotBeSubmitted() {
        Activity home = logIn("staff@ineighbour.test", "staff123");
        drawer(home, 3, 0);
        waitForText(home, "Water supply interruption");
        click(home, R.id.fab_add_announcement);
        type(home, R.id.et_memo_message_add, "Lift B is serviced on Monday morning.");
        // A subject of only spaces counts as blank, so Submit stays disabled even with a message
        // typed.
        type(home, R.id.et_memo_subject_add, "   ");
        assertFalse(shown(home, R.id.btn_memo_submit_add).isEnabled());
        // Typing a real subject, with the message still in place, is enough to enable Submit.
        type(home, R.id.et_memo_subject_add, "Lift maintenance");
        assertTrue(shown(home, R.id.btn_memo_submit_add).isEnabled());
    }

    /** The announcements' JSON text that the server gives the user's list. */
    private static String announcementsOf(String userId, String retrievalType) {
        // Builds the same getAnnouncements request the app sends, starting from id 0 with a limit
        // of 20. The reply's "data" field comes back as text, so callers only check it with
        // contains.
        RequestParams params = new RequestParams();
        params.put("sAction", "getAnnouncements");
        params.put("sRetrievalType", retrievalType);
        params.put("iCompanyUserId", userId);
        params.put("iLastId", 0);
        params.put("iLimit", 20);
        return String.valueOf(new WebService().invokeWS(params).get("data"));
    }

    @Test
    public void contactsChildShowsTheNeighbourhoodsContacts() {
        Activity home = logIn("owner@ineighbour.test", "owner123");
        drawer(home, 3, 2);
        // Child 2 opens the contacts tab, which is pager index 2.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        waitForText(home, "Management Office");
    }
}

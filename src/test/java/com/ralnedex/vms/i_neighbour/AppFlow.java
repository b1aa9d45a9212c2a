package com.ralnedex.vms.i_neighbour;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.DrawerNew.NavDrawerItemChildNew;
import com.ralnedex.vms.i_neighbour.activity.LoginActivity;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.WebService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test steps shared by the job tests: start the app from its launcher, follow the activities it
 * starts, log in as a seed user, tap drawer items, and wait for the server's answers (AsyncTask
 * results arrive on the main looper).
 */
public final class AppFlow {

    private AppFlow() {
    }

    /** Starts the launcher activity that the manifest names. */
    public static Activity launcher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names no launcher activity", intent);
        return start(intent);
    }

    /** Starts the activity an Intent names, as Android would. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity starts another one, and starts that one. */
    public static Activity next(Activity from) {
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            idle();
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(from.getClass().getSimpleName() + " starts no activity; shown: " + visibleTexts(from), intent);
        return start(intent);
    }

    /** From the launcher to the login screen. */
    public static LoginActivity loginScreen() {
        Activity screen = next(launcher());
        assertTrue("the launcher opens " + screen.getClass().getSimpleName(), screen instanceof LoginActivity);
        return (LoginActivity) screen;
    }

    /** Types the e-mail and password on the login screen and presses Login. */
    public static void submitLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.txt_email)).setText(email);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        idle();
    }

    /** Starts the app from its launcher, logs in, and returns the screen the login opens. */
    public static Activity logIn(String email, String password) {
        LoginActivity login = loginScreen();
        submitLogin(login, email, password);
        return next(login);
    }

    /** Logs in on the server itself, as the login screen does, and returns the reply. */
    public static HashMap<String, Object> serverLogin(String email, String password) {
        RequestParams params = new RequestParams();
        params.put("sAction", "Login");
        params.put("sUserName", email);
        params.put("sPassword", CommonUtilities.MD5(password));
        return new WebService().invokeWS(params);
    }

    /** Opens the drawer and taps a group (child null) or one of its children, found by title. */
    public static void drawer(Activity home, String group, String child) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        int groupPosition = -1;
        for (int i = 0; i < CommonUtilities.listDrawerParent.size(); i++) {
            if (CommonUtilities.listDrawerParent.get(i).getTitle().equals(group)) {
                groupPosition = i;
            }
        }
        assertTrue("no drawer item " + group, groupPosition >= 0);
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.nav_left_drawer);
        long packed = ExpandableListView.getPackedPositionForGroup(groupPosition);
        if (child != null) {
            List<NavDrawerItemChildNew> children = CommonUtilities.listDrawerChild.get(group);
            int childPosition = -1;
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).getTitle().equals(child)) {
                    childPosition = i;
                }
            }
            assertTrue("no drawer item " + group + " > " + child, childPosition >= 0);
            list.expandGroup(groupPosition);
            packed = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
        }
        list.performItemClick(new View(home), list.getFlatListPosition(packed), 0);
        idle();
    }

    /** Taps a drawer group (child -1) or one of its children. */
    public static void drawer(Activity home, int group, int child) {
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.nav_left_drawer);
        long packed;
        if (child < 0) {
            packed = ExpandableListView.getPackedPositionForGroup(group);
        } else {
            list.expandGroup(group);
            packed = ExpandableListView.getPackedPositionForChild(group, child);
        }
        list.performItemClick(new View(home), list.getFlatListPosition(packed), 0);
        idle();
    }

    /** Lets background work go on a little, then runs what it posted to the main thread. */
    public static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Holds the background tasks queued after this call (they run one at a time) until the latch
     * is counted down, as a slow network would.
     */
    public static CountDownLatch holdBackgroundTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** Waits until the background tasks queued so far are done, then runs what they posted. */
    public static void finishBackgroundTasks() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            assertTrue(done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            fail("interrupted");
        }
        idle();
    }

    /** Waits, up to about 20 s, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle();
        }
        fail("waited in vain until " + what);
    }

    /** The texts a user sees on the activity's window (an empty field shows its hint). */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Waits until a shown TextView (of the activity or of an open dialog) holds the text. */
    public static TextView waitForText(Activity activity, String text) {
        for (int i = 0; i < 300; i++) {
            TextView found = findText(activity, text);
            if (found != null) {
                return found;
            }
            idle();
        }
        fail("never shown: " + text + "; shown: " + shownTexts(activity));
        return null;
    }

    public static TextView findText(Activity activity, String text) {
        for (View root : roots(activity)) {
            List<TextView> all = new ArrayList<>();
            collectShown(root, all);
            for (TextView tv : all) {
                if (tv.getText() != null && tv.getText().toString().contains(text)) {
                    return tv;
                }
            }
        }
        return null;
    }

    public static String shownTexts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        for (View root : roots(activity)) {
            List<TextView> all = new ArrayList<>();
            collectShown(root, all);
            for (TextView tv : all) {
                if (tv.getText() != null && tv.getText().length() > 0) {
                    sb.append('[').append(tv.getText()).append(']');
                }
            }
        }
        return sb.toString();
    }

    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static void collectShown(View view, List<TextView> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // rows of a list that has not been laid out yet
            if (list.getChildCount() == 0 && list.getAdapter() != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                    collectRow(row, out);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectShown(group.getChildAt(i), out);
            }
        }
    }

    private static void collectRow(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectRow(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the row of a shown list or grid whose text holds the given text. */
    public static void tapRow(Activity activity, int listId, String text) {
        tapRow(activity, listId, text, View.NO_ID);
    }

    /**
     * Taps, in the row of a shown list or grid (of any shown list with this id, such as the pages
     * of a tab screen) whose text holds the given text, the view with childId, or the row itself.
     */
    public static void tapRow(Activity activity, int listId, String text, int childId) {
        for (int i = 0; i < 300; i++) {
            List<View> lists = new ArrayList<>();
            findById(activity.getWindow().getDecorView(), listId, lists);
            for (View v : lists) {
                AdapterView<?> list = (AdapterView<?>) v;
                for (int p = 0; list.isShown() && list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
                    View row = list.getAdapter().getView(p, null, (ViewGroup) list);
                    List<TextView> texts = new ArrayList<>();
                    collectRow(row, texts);
                    for (TextView tv : texts) {
                        if (tv.getText().toString().contains(text)) {
                            if (childId != View.NO_ID) {
                                row.findViewById(childId).performClick();
                            } else if (row.hasOnClickListeners()) {
                                // rows that handle their own tap (swipe rows) get the tap itself
                                row.performClick();
                            } else {
                                list.performItemClick(row, p, list.getAdapter().getItemId(p));
                            }
                            idle();
                            return;
                        }
                    }
                }
            }
            idle();
        }
        fail("no row " + text + "; shown: " + shownTexts(activity));
    }

    /** The shown view with this id. */
    public static View shown(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        for (View root : roots(activity)) {
            findById(root, id, found);
        }
        for (View v : found) {
            if (v.isShown()) {
                return v;
            }
        }
        fail("no shown view " + activity.getResources().getResourceEntryName(id));
        return null;
    }

    private static void findById(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findById(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    public static void click(Activity activity, int id) {
        shown(activity, id).performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) shown(activity, id)).setText(text);
    }

    /** Picks the item of a shown spinner whose text is the given one, once the spinner has it. */
    public static void pick(Activity activity, int id, String text) {
        Spinner spinner = (Spinner) shown(activity, id);
        for (int i = 0; i < 300; i++) {
            SpinnerAdapter adapter = spinner.getAdapter();
            for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
                if (text.equals(String.valueOf(adapter.getItem(p)))) {
                    // (the two-argument form: the one-argument one under Robolectric also calls
                    // the listener at once, on top of the spinner's own notice)
                    spinner.setSelection(p, false);
                    idle();
                    return;
                }
            }
            idle();
        }
        fail("no item " + text + " in " + activity.getResources().getResourceEntryName(id));
    }

    /** Types into a search box and presses Enter, as the search screens expect. */
    public static void typeAndEnter(Activity activity, int id, String text) {
        EditText box = (EditText) shown(activity, id);
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }
}

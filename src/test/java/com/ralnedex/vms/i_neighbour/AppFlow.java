package com.ralnedex.vms.i_neighbour;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.DrawerNew.NavDrawerItemChildNew;
import com.ralnedex.vms.i_neighbour.activity.LoginActivity;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    /** Lets background work go on a little, then runs what it posted to the main thread. */
    public static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
}

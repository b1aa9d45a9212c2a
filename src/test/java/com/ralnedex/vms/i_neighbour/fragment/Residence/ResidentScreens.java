package com.ralnedex.vms.i_neighbour.fragment.Residence;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.activity.LoginActivity;
import com.ralnedex.vms.i_neighbour.activity.SplashScreenActivity;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;

import java.util.concurrent.Callable;

/**
 * Test helper for the resident screens: starts at the launcher, logs in through LoginActivity, follows it to
 * ResidenceHomeActivityNew, and waits for AsyncTasks the way the screens do (real background
 * thread, result posted to the main looper).
 */
public final class ResidentScreens {

    private ResidentScreens() {
    }

    public static ResidenceHomeActivityNew login(String email, String password) throws Exception {
        // From the launcher: the splash screen sets up the image loader, then opens the login.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent toLogin = shadowOf(splash).getNextStartedActivity();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((TextView) login.findViewById(R.id.txt_email)).setText(email);
        ((TextView) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(login).getNextStartedActivity();
                return next[0] != null;
            }
        });
        ResidenceHomeActivityNew home = Robolectric.buildActivity(ResidenceHomeActivityNew.class, next[0]).setup().get();
        idle();
        return home;
    }

    /** Clicks a drawer item that has no children. */
    public static void openDrawerItem(ResidenceHomeActivityNew home, int group) {
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.nav_left_drawer);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        idle();
    }

    /** Clicks a drawer child the way a user does (group, then child). */
    public static void openDrawerChild(ResidenceHomeActivityNew home, int group, int child) {
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.nav_left_drawer);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        idle();
    }

    /** Posts a request with the session's token, as the screens do, and returns the envelope. */
    public static HashMap<String, Object> ask(String action, String... keyValues) {
        RequestParams params = new RequestParams();
        params.put("sAction", action);
        params.put("sToken", new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("token"));
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new WebService().invokeWS(params);
    }

    public static Fragment shown(ResidenceHomeActivityNew home) {
        Fragment top = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                top = f;
            }
        }
        return top;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Waits until a view of the shown screen displays the text. */
    public static void waitForText(final View root, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasText(root, text);
            }
        });
    }

    public static boolean hasText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

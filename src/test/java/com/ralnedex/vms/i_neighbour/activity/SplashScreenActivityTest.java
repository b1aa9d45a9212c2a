package com.ralnedex.vms.i_neighbour.activity;

import static com.ralnedex.vms.i_neighbour.AppFlow.launcher;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.next;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ralnedex.vms.i_neighbour.DrawerNew.SecurityAdminHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityAssignedNeighbourhoodFragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityHomeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The job "launch and auto-login": a security admin who logs in picks a neighbourhood first; the
 * next start of the app opens the home of the stored session straight away, on its home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    private static Fragment shown(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void aStoredSessionOpensItsHomeWithoutTheLoginScreen() {
        Activity afterLogin = logIn("secadmin@ineighbour.test", "secadmin123");
        assertTrue(shown(afterLogin) instanceof SecurityAssignedNeighbourhoodFragment);

        Activity home = next(launcher());
        assertTrue(home instanceof SecurityAdminHomeActivityNew);
        assertTrue(shown(home) instanceof SecurityHomeFragment);
    }
}

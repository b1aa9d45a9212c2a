/*
 * Checks that a unit owner can add a resident from My Profile's My Unit tab and then see that
 * resident listed. It logs in through ResidentScreens.login, reaches the form from the drawer
 * header and the view pager, fills it and submits. Because the screens finish their work in the
 * background, each step waits on a polled condition through ResidentScreens.waitFor instead of a
 * single idle(). The test ends by searching the rebuilt resident list for the new entry.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.idle;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.login;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.shown;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyProfileFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs under Robolectric, so views, dialogs and loopers are simulated in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AddResidentFragmentTest {

    /**
     * Each test gets its own stub server rule instance.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void unitOwnerAddsAResidentWhoThenShowsInMyUnit() throws Exception {
        final ResidenceHomeActivityNew home = login("unitowner@ineighbour.test", "unitowner123");

        // Idling after the header click lets the fragment transaction commit, so shown() can
        // return the profile screen.
        home.findViewById(R.id.drawer_header).performClick(); // the drawer header: my profile
        idle();
        assertTrue(shown(home) instanceof TabMyProfileFragment);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1); // My Unit
        // The add icon becomes visible only after the unit data loads, so the test polls for it
        // before clicking.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.findViewById(R.id.img_add_resident).getVisibility() == View.VISIBLE;
            }
        });

        home.findViewById(R.id.img_add_resident).performClick();
        idle();
        // shown() returns the last added, visible fragment, which here must be the add form. Its
        // root view is used to find the fields.
        assertTrue(shown(home) instanceof AddResidentFragment);
        View form = shown(home).getView();
        ((EditText) form.findViewById(R.id.edt_name)).setText("Carol New");
        ((EditText) form.findViewById(R.id.edt_email)).setText("carol@example.com");
        ((EditText) form.findViewById(R.id.edt_mobile)).setText("+60129999999");
        form.findViewById(R.id.btn_add).performClick();

        // A ProgressDialog is also an AlertDialog, so it is excluded. Otherwise the test could
        // press the busy indicator instead of the result dialog.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && !(d instanceof ProgressDialog); // the answer, not the progress
            }
        });
        // The positive button of the result dialog dismisses it and rebuilds My Profile.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // My Profile is built again on the My Unit tab, whose list now holds the new resident.
        assertTrue(shown(home) instanceof TabMyProfileFragment);
        // The adapter may be missing or stale right after the rebuild, so the list is polled until
        // the new row appears.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView residents = (ListView) home.findViewById(R.id.listview_resident);
                // The null check runs on every pass, so a list with no adapter yet yields false
                // instead of throwing.
                for (int i = 0; residents.getAdapter() != null && i < residents.getAdapter().getCount(); i++) {
                    Map<?, ?> row = (Map<?, ?>) residents.getAdapter().getItem(i);
                    if ("Carol New".equals(row.get("Name"))) {
                        // The first row named "Carol New" decides the result. It must also carry
                        // the expected relationship and status values, or the wait keeps going.
                        return "Tenant".equals(row.get("UnitRelationship")) && "P".equals(row.get("Status"));
                    }
                }
                return false;
            }
        });
    }
}

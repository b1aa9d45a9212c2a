/*
 * Logs in as a resident and opens the neighbourhood profile from the drawer. It then checks the
 * shown fields, that the toolbar's edit icon is hidden, and that tapping the management email
 * starts a send intent addressed to management.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.AppFlow.drawer;
import static com.ralnedex.vms.i_neighbour.AppFlow.logIn;
import static com.ralnedex.vms.i_neighbour.AppFlow.waitForText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Neighbourhood ▸ Neighbourhood profile from the resident drawer: read-only, with its contacts. */
@RunWith(RobolectricTestRunner.class)
public class ResidentNeighbourhoodTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void residentSeesTheNeighbourhoodProfileWithoutEditAndMailsTheManagement() {
        Activity home = logIn("unitowner@ineighbour.test", "unitowner123");
        // Group 7, child 0 of the resident drawer; the two waits confirm the profile's contact
        // details have loaded before its fields are read.
        drawer(home, 7, 0);
        waitForText(home, "Green Park Management Sdn Bhd");
        waitForText(home, "+60321110000");
        View profile = ResidentScreens.shown((ResidenceHomeActivityNew) home).getView();
        assertEquals("Green Park Residences", ((TextView) profile.findViewById(R.id.tv_company_name)).getText().toString());
        assertEquals("HIGHRISE", ((TextView) profile.findViewById(R.id.tv_company_property_type)).getText().toString());
        // A GONE toolbar icon is how the test checks that the resident has no edit action.
        assertEquals(View.GONE, home.findViewById(R.id.toolbar_icon).getVisibility());

        AppFlow.click(home, R.id.linear_management_email);
        // The started activity is a chooser, and the actual ACTION_SEND intent is carried in its
        // EXTRA_INTENT extra.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_EMAIL holds an array of recipients; only its first entry is checked.
        assertEquals("mgmt@greenpark.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}

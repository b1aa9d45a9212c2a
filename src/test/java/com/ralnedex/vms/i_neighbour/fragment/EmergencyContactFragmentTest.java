/*
 * Logs a resident in against the stub server, opens the emergency-contact screen from the drawer
 * and checks the grouped contact list it shows. The login helper returns the home activity and
 * openDrawerChild selects a drawer child by group and child position. The contacts load
 * asynchronously, so waitFor polls until the list has an adapter, and only then are the groups and
 * children read.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.login;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.openDrawerChild;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.shown;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EmergencyContactFragmentTest {

    /**
     * JUnit makes a new test instance for each test method and applies this rule around it, so
     * each test gets its own stub server.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void emergencyContactsShowInTheirGroupsMyOwnFirst() throws Exception {
        final ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");

        openDrawerChild(home, 6, 1); // Panic Button ▸ Emergency contact
        assertTrue(shown(home) instanceof EmergencyContactFragment);
        final ExpandableListView list = (ExpandableListView) home.findViewById(R.id.elv_emergency_contact);
        // The adapter is set only once the contacts reply has been handled, so reading it before
        // this poll succeeds would give null.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getExpandableListAdapter() != null;
            }
        });

        ExpandableListAdapter contacts = list.getExpandableListAdapter();
        // Two groups are expected in order, the user's own type first and then the administrators.
        // Each group item is a Map whose "type" key names the group.
        assertEquals(2, contacts.getGroupCount());
        assertEquals("RESIDENT", ((Map<?, ?>) contacts.getGroup(0)).get("type"));
        // The first group holds two contacts, and each child item is also a Map, read here by its
        // "name" key.
        assertEquals(2, contacts.getChildrenCount(0));
        assertEquals("ADMIN", ((Map<?, ?>) contacts.getGroup(1)).get("type"));
        assertEquals("Diana Raj", ((Map<?, ?>) contacts.getChild(1, 0)).get("name"));
        // Both groups must come up already expanded, with no tap, so every contact is visible at
        // once.
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
    }
}

package com.ralnedex.vms.i_neighbour.Tab_PageViewer;

import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.idle;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.login;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.openDrawerChild;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.shown;
import static com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentScreens.waitForText;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;
import com.ralnedex.vms.i_neighbour.fragment.Residence.AdvanceSearchVisitorFragment;
import com.ralnedex.vms.i_neighbour.fragment.Residence.ResidentVisitorProfileFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TabResidentVisitorsFragmentTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void visitorsListOpensTheVisitorAndItsSearch() throws Exception {
        ResidenceHomeActivityNew home = login("resident@ineighbour.test", "resident123");

        openDrawerChild(home, 1, 0); // Visitors ▸ Visitors
        assertTrue(shown(home) instanceof TabResidentVisitorsFragment);
        ListView list = (ListView) home.findViewById(R.id.lv_visitor);
        waitForText(list, "Old Friend");

        int row = 0;
        while (!"Old Friend".equals(((Map<?, ?>) list.getAdapter().getItem(row)).get("VisitorName"))) {
            row++;
        }
        list.performItemClick(null, row, row);
        idle();
        assertTrue(shown(home) instanceof ResidentVisitorProfileFragment);
        waitForText(shown(home).getView().findViewById(R.id.tv_email), "old@example.com");

        shown(home).getView().findViewById(R.id.img_navigate_back).performClick();
        idle();
        assertTrue(shown(home) instanceof TabResidentVisitorsFragment);
        assertTrue(home.getSupportActionBar().isShowing());

        home.findViewById(R.id.toolbar_icon).performClick();
        idle();
        assertTrue(shown(home) instanceof AdvanceSearchVisitorFragment);
    }
}

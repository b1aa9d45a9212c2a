/*
 * Builds a drawer adapter from two parent items and a child map keyed by parent title, then
 * renders group and child views to check the count badge. The same group view is passed back as
 * the convert view after each setCount. The badge TextView found on the first render must
 * therefore change in place, which shows that getGroupView rebinds the badge from the item's
 * current count. The child badge is checked the same way through getChildView.
 */
package com.ralnedex.vms.i_neighbour.DrawerNew;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The job "drawer badges": a count set on a drawer item shows beside it, and a count of zero hides it. */
@RunWith(RobolectricTestRunner.class)
public class CustomExpandAdapterTest {

    @Test
    public void badgeShowsWhileTheCountIsAboveZero() {
        Context context = RuntimeEnvironment.getApplication();
        // The third constructor argument is the starting count. With 0, the first render must hide
        // the badge.
        NavDrawerItemNew notifications = new NavDrawerItemNew("Notifications", R.drawable.default_logo, 0);
        NavDrawerItemChildNew announcements = new NavDrawerItemChildNew("Announcements", 0);
        List<NavDrawerItemNew> parents = new ArrayList<NavDrawerItemNew>();
        parents.add(notifications);
        parents.add(new NavDrawerItemNew("Info Zone", R.drawable.default_logo));
        HashMap<String, List<NavDrawerItemChildNew>> children = new HashMap<String, List<NavDrawerItemChildNew>>();
        children.put("Notifications", new ArrayList<NavDrawerItemChildNew>());
        // The map keys match the parent titles. The list for group 1 has two entries, which is the
        // count asserted below.
        children.put("Info Zone", Arrays.asList(announcements, new NavDrawerItemChildNew("Documents")));
        CustomExpandAdapter adapter = new CustomExpandAdapter(context, parents, children);
        FrameLayout parent = new FrameLayout(context);

        // A null convert view makes the adapter build a fresh view. The badge view found on it is
        // kept and re-checked after later renders.
        View group = adapter.getGroupView(0, false, null, parent);
        TextView groupCount = group.findViewById(R.id.tv_count);
        assertEquals(View.GONE, groupCount.getVisibility());

        // The home activity sets the server's count, then a read report or notice takes one off.
        notifications.setCount(3);
        // Passing the earlier view back means groupCount is only updated if the adapter rebinds
        // that same view instance.
        adapter.getGroupView(0, false, group, parent);
        assertEquals(View.VISIBLE, groupCount.getVisibility());
        assertEquals("3", groupCount.getText().toString());
        // Going from 3 back to 0 must hide the badge again, not leave "3" visible.
        notifications.setCount(0);
        adapter.getGroupView(0, false, group, parent);
        assertEquals(View.GONE, groupCount.getVisibility());

        assertEquals(2, adapter.getChildrenCount(1));
        // The count is set before the child view is built, so the fresh view must show "2" and be
        // visible.
        announcements.setCount(2);
        View child = adapter.getChildView(1, 0, false, null, parent);
        assertEquals("Announcements", ((TextView) child.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("2", ((TextView) child.findViewById(R.id.tv_count)).getText().toString());
        assertEquals(View.VISIBLE, child.findViewById(R.id.tv_count).getVisibility());
    }
}

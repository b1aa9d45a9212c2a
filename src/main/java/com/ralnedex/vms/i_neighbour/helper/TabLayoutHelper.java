package com.ralnedex.vms.i_neighbour.helper;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ties a TabLayout to the ViewPager of its pages and, when asked, picks the tab mode that fits:
 * fixed tabs while all titles fit the width at their natural size, scrollable tabs otherwise.
 */
public class TabLayoutHelper {

    private final TabLayout tabLayout;

    private final View.OnLayoutChangeListener adjustOnLayout = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            adjustTabMode();
        }
    };

    public TabLayoutHelper(TabLayout tabLayout, ViewPager viewPager) {
        this.tabLayout = tabLayout;
        tabLayout.setupWithViewPager(viewPager);
    }

    public void setAutoAdjustTabModeEnabled(boolean enabled) {
        tabLayout.removeOnLayoutChangeListener(adjustOnLayout);
        if (enabled) {
            tabLayout.addOnLayoutChangeListener(adjustOnLayout);
        }
    }

    private void adjustTabMode() {
        int available = tabLayout.getWidth() - tabLayout.getPaddingLeft() - tabLayout.getPaddingRight();
        if (available <= 0 || tabLayout.getChildCount() == 0) {
            return;
        }
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        int needed = 0;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tab.measure(unspecified, unspecified);
            needed += tab.getMeasuredWidth();
        }
        final int mode = needed <= available ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE;
        if (tabLayout.getTabMode() != mode) {
            // Changing the mode during a layout pass would be lost, so it waits for the next one.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setTabMode(mode);
                }
            });
        }
    }
}

package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.view.View;

import com.ralnedex.vms.i_neighbour.R;

/**
 * Drawer Panic Button ▸ Testing mode: the panic screen, held the same way by the home activity,
 * that goes through the alarm without sending it, so no one is alerted.
 */
public class PanicButtonTestFragment extends PanicButtonFragment {

    @Override
    protected boolean isTest() {
        return true;
    }

    @Override
    protected void raiseAlarm() {
        btnRetry.setVisibility(View.GONE);
        tvStatus.setText(getResources().getString(R.string.txt_panic_test_sent));
    }
}

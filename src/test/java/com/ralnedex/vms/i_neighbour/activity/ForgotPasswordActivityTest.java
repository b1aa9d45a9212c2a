package com.ralnedex.vms.i_neighbour.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The job "recover password": the e-mail is sent to the server and its answer is shown. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    private String send(String email) throws InterruptedException {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txt_email)).setText(email);
        activity.findViewById(R.id.btn_submit).performClick();
        TextView result = activity.findViewById(R.id.tv_result);
        for (int i = 0; i < 100 && result.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.getText().toString();
    }

    @Test
    public void aKnownEmailGetsANewPassword() throws Exception {
        assertEquals("A new password has been sent to your e-mail.", send("resident@ineighbour.test"));
    }

    @Test
    public void anUnknownEmailShowsTheServersError() throws Exception {
        assertEquals("No account uses this e-mail address.", send("nobody@ineighbour.test"));
    }
}

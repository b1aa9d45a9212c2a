/*
 * Checks password recovery end to end. The typed e-mail reaches the server, the server's answer
 * fills tv_result, and the password in the mail the server recorded then logs in. The helper send
 * starts the recovery screen on its own, for tests that need only the answer text.
 */
package com.ralnedex.vms.i_neighbour.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.AppFlow;
import com.ralnedex.vms.i_neighbour.DrawerNew.ResidenceHomeActivityNew;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.StubServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The job "recover password": the e-mail is sent to the server, its answer is shown and the mailed password logs in. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    /**
     * Polls at most 100 rounds of 50 ms, about five seconds, idling the main looper each round so
     * an answer posted back to the UI thread is applied. It returns whatever the view then holds,
     * which is an empty string if no answer came.
     */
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
    public void forgotPasswordOnTheLoginScreenMailsANewPasswordThatLogsIn() throws Exception {
        LoginActivity login = AppFlow.loginScreen();
        login.findViewById(R.id.btnForgot).performClick();
        // The forgot button starts a new activity, and next returns the activity it started.
        Activity forgot = AppFlow.next(login);
        assertTrue(forgot instanceof ForgotPasswordActivity);
        ((EditText) forgot.findViewById(R.id.txt_email)).setText("unitowner@ineighbour.test");
        forgot.findViewById(R.id.btn_submit).performClick();
        TextView result = forgot.findViewById(R.id.tv_result);
        // Waits only until some text appears; the exact wording is checked on the next line.
        AppFlow.waitUntil("the answer shows", () -> result.getText().length() > 0);
        assertEquals("A new password has been sent to your e-mail.", result.getText().toString());

        // the mail the server holds carries the new password, and the login screen takes it
        JSONObject mail = new JSONObject(server.get("/outbox")).getJSONArray("mail").getJSONObject(0);
        assertEquals("unitowner@ineighbour.test", mail.getString("recipient"));
        // The password is the run of non-space characters after the fixed sentence, so anything
        // after the next space is left out.
        Matcher password = Pattern.compile("Your new password is (\\S+)").matcher(mail.getString("payload"));
        // find must succeed before group(1) is read, or group would throw.
        assertTrue(password.find());
        // The recovery screen is finished so that the login runs on the login screen that is still
        // open beneath it.
        forgot.finish();
        AppFlow.submitLogin(login, "unitowner@ineighbour.test", password.group(1));
        assertTrue(AppFlow.next(login) instanceof ResidenceHomeActivityNew);
    }

    @Test
    public void anUnknownEmailShowsTheServersError() throws Exception {
        // The server's own error text must be shown unchanged.
        assertEquals("No account uses this e-mail address.", send("nobody@ineighbour.test"));
    }
}

package com.ralnedex.vms.i_neighbour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.loopj.android.http.RequestParams;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.WebService;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's WebService reaches the stub server through CommonUtilities.HOST and logs in. */
@RunWith(RobolectricTestRunner.class)
public class StubServerLoginTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private static HashMap<String, Object> login(String email, String password) {
        RequestParams params = new RequestParams();
        params.put("sAction", "Login");
        params.put("sUserName", email);
        params.put("sPassword", CommonUtilities.MD5(password));
        return new WebService().invokeWS(params);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachSeedAccountLogsInWithItsUserType() {
        String[][] accounts = {
                {"resident@ineighbour.test", "resident123", "RESIDENT"},
                {"unitowner@ineighbour.test", "unitowner123", "RESIDENTOWNER"},
                {"owner@ineighbour.test", "owner123", "OWNER"},
                {"staff@ineighbour.test", "staff123", "STAFF"},
                {"committee@ineighbour.test", "committee123", "COMMITTEE"},
                {"guard@ineighbour.test", "guard123", "SECGUARD"},
                {"guardhs@ineighbour.test", "guardhs123", "SECGUARDHS"},
                {"secadmin@ineighbour.test", "secadmin123", "SECADMIN"},
                {"visitor@ineighbour.test", "visitor123", "VISITOR"}};
        for (String[] account : accounts) {
            HashMap<String, Object> result = login(account[0], account[1]);

            assertEquals(account[0], true, result.get("success"));
            assertEquals(account[0], account[2], ((HashMap<String, String>) result.get("data")).get("usertype"));
        }
    }

    @Test
    public void wrongPasswordIsRefusedWithAnError() {
        HashMap<String, Object> result = login("resident@ineighbour.test", "not-the-password");

        assertFalse(Boolean.parseBoolean(result.get("success").toString()));
        assertEquals("Invalid username or password.", result.get("error"));
    }
}

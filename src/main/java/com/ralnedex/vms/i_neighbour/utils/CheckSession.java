package com.ralnedex.vms.i_neighbour.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * Asks the server whether the session token is still valid (action checkSession), as each home
 * activity does when it starts or comes back. A token the server no longer knows ends the session
 * and opens the login screen; a request that does not reach the server changes nothing.
 */
public class CheckSession extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "CheckSession";

    private final SessionManager session;
    private String error;

    public CheckSession(Context context) {
        session = new SessionManager(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String token = session.getUserDetails().get("token");
        if (!session.isLoggedIn() || token == null) {
            return true;
        }
        RequestParams parameters = new RequestParams();
        parameters.put("sAction", "checkSession");
        parameters.put("sToken", token);
        HashMap<String, Object> result = new WebService().invokeWS(parameters);
        if (Boolean.parseBoolean(result.get("success").toString())) {
            return true;
        }
        error = result.get("error").toString();
        // only an answer of the server says the token is invalid; a lost connection does not
        return WebService.NO_ANSWER.equals(error);
    }

    @Override
    protected void onPostExecute(Boolean valid) {
        if (!valid) {
            Log.i(TAG, "Session ended: " + error);
            session.logoutUser();
        }
    }
}

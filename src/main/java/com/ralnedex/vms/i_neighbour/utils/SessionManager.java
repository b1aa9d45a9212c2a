package com.ralnedex.vms.i_neighbour.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnedex.vms.i_neighbour.activity.LoginActivity;

import java.util.HashMap;

/**
 * The signed-in user's session, kept in shared preferences: the token sent with every request and
 * the user, role and company it belongs to. Written after Login (or a role or neighbourhood
 * switch) and read by every screen.
 */
public class SessionManager {

    private static final String PREF_NAME = "iNeighbourSession";
    private static final String IS_LOGIN = "IsLoggedIn";

    public static final String KEY_TOKEN = "token";
    public static final String KEY_USERID = "userid";
    public static final String KEY_COMPANYID = "companyid";
    public static final String KEY_COMPANYTYPE = "companytype";
    public static final String KEY_USERTYPE = "usertype";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_COMPANYNAME = "companyname";
    public static final String KEY_CONDOID = "condoid";
    public static final String KEY_COMPANYLOGO = "companylogo";
    public static final String KEY_USERPHOTO = "userphoto";

    private static final String[] KEYS = {KEY_TOKEN, KEY_USERID, KEY_COMPANYID, KEY_COMPANYTYPE,
            KEY_USERTYPE, KEY_USERNAME, KEY_COMPANYNAME, KEY_CONDOID, KEY_COMPANYLOGO, KEY_USERPHOTO};

    private final Context _context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        _context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String token, String userid, String companyid, String companytype,
                                   String usertype, String username, String companyname,
                                   String condoid, String companylogo, String userphoto) {
        String[] values = {token, userid, companyid, companytype, usertype, username, companyname,
                condoid, companylogo, userphoto};
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IS_LOGIN, true);
        for (int i = 0; i < KEYS.length; i++) {
            editor.putString(KEYS[i], values[i]);
        }
        editor.commit();
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        for (String key : KEYS) {
            user.put(key, pref.getString(key, null));
        }
        return user;
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    /** Sends a user who is not signed in to the login screen. */
    public void checkLogin() {
        if (!isLoggedIn()) {
            openLogin();
        }
    }

    /** Empties the session before it is written again for another role or neighbourhood. */
    public void resetSession() {
        pref.edit().clear().commit();
    }

    /** Ends the session and goes back to the login screen. */
    public void logoutUser() {
        resetSession();
        openLogin();
    }

    private void openLogin() {
        Intent intent = new Intent(_context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _context.startActivity(intent);
    }
}

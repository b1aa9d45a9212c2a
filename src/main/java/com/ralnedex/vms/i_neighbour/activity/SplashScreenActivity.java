package com.ralnedex.vms.i_neighbour.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;

import java.util.HashMap;

/**
 * The launcher. It sets up the shared ImageLoader, then with a stored session opens the home
 * activity of the session's user type, otherwise the login screen.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private static final int SPLASH_TIME_MS = 1000;

    /**
     * True when the app started on a stored session, false after a fresh login; a security admin
     * who has just logged in picks a neighbourhood before the home screen.
     */
    public static boolean isLoggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // the screens load their pictures through the shared ImageLoader
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openNext();
            }
        }, SPLASH_TIME_MS);
    }

    private void openNext() {
        SessionManager session = new SessionManager(getApplicationContext());
        Intent intent = null;
        if (session.isLoggedIn()) {
            HashMap<String, String> user = session.getUserDetails();
            intent = LoginActivity.homeIntent(this, user.get("usertype"), user.get("companytype"));
        }
        isLoggedIn = intent != null;
        if (intent == null) {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }
}

/*
 * Runs the home screen for a security user. On creation it reads the logged-in user from the
 * session, registers the device for push messages, builds a two-level navigation drawer and places
 * a starting fragment in the shared frame container. The drawer's group and child lists, and the
 * adapter that shows them, are static fields on CommonUtilities, so onCreate must fill them before
 * sendCountRequest, whose background tasks later badge entries in those same lists by title.
 * Drawer clicks are wired in onResume and call selectParentItem or selectChildItem, which map list
 * positions to fragments. onBackPressed walks the fragment back stack, then falls back to known
 * parent screens, and exits only on a second press within two seconds.
 */
package com.ralnedex.vms.i_neighbour.DrawerNew;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabImportantResourceFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabSecurityViewSecurityCompanyInfoFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabVisitorFragment;
import com.ralnedex.vms.i_neighbour.activity.LoginActivity;
import com.ralnedex.vms.i_neighbour.fragment.Community.EditSecurityCompanyFragment;
import com.ralnedex.vms.i_neighbour.fragment.MyAccount.UserProfileFragmentNew;
import com.ralnedex.vms.i_neighbour.fragment.NotificationFragment;
import com.ralnedex.vms.i_neighbour.fragment.PreRegistration2Fragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.EditVisitor2Fragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.RegisterWalkInVisitor1;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityHomeFragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityViewSecurityGuardsFragment;
import com.ralnedex.vms.i_neighbour.fragment.SettingFragment;
import com.ralnedex.vms.i_neighbour.gcm.ServerUtilities;
import com.ralnedex.vms.i_neighbour.gcm.WakeLocker;
import com.ralnedex.vms.i_neighbour.utils.AlertDialogManager;
import com.ralnedex.vms.i_neighbour.utils.CheckSession;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadProfilePhoto;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each drawer group and child position is tied to a fragment by fixed numbers in the two select
 * methods, so the order in which onCreate adds drawer items must match those switch statements.
 */
public class SecurityHomeActivityNew extends AppCompatActivity {

    /**
     * Both the DrawerLayout and the navDrawerView panel are needed: closeDrawer is called with the
     * panel view after a selection, and with Gravity.START from onBackPressed.
     */
    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;
    /**
     * Handles the hamburger icon: it opens and closes the drawer and must be synced in
     * onPostCreate and onConfigurationChanged.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Both titles start as the activity title in onCreate; mTitle is replaced by setTitle, while
     * mDrawerTitle is only ever assigned that first value.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    private LinearLayout navDrawerView;
    private TextView tvHeaderUserName;
    private ProgressBar mProgressBar;
    private ImageView imgPhoto;   //Profile Photo

    private String TAG = "SecurityHomeActivityNew";

    private String username;
    private String companyname;
    private String usertype;
    private String companylogo;
    private String userid;
    /**
     * Set from Settings.Secure.ANDROID_ID, and sent both as the device id and as the last argument
     * of the push registration call.
     */
    private String android_id;
    private String condoid;
    private String userphoto;
    /**
     * Holds the push registration id. It stays null when the registration block is skipped on an
     * emulator, and is an empty string when the device has not registered yet.
     */
    private String regId;
    /**
     * Session token, passed to the server registration call and to the logout dialog.
     */
    private String token;
    private String usergender;

    /**
     * Kept in a field so that onDestroy can cancel the push registration task.
     */
    AsyncTask<Void,Void,Boolean> task;

    /**
     * Set only by onPause, so onResume re-runs the session check after a real pause and not on the
     * first resume, right after onCreate has already started one.
     */
    private boolean bPaused = false;

    /**
     * Static, so it is shared by all instances: true from onResume until onDestroy.
     */
    public static boolean mIsRunning = false;

    /*onBackPressed*/
    private static long back_pressed;

    /**
     * Reacts to the DISPLAY_MESSAGE broadcast by acquiring the wake lock and releasing it at once,
     * which wakes the screen briefly; the intent's extras are not read here.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Waking up mobile if it is sleeping
                    WakeLocker.acquire(getApplicationContext());
                    WakeLocker.release();
                }
            };

    /**
     * The order of steps matters: the session data must be loaded before the push task and the
     * drawer header use it, and the drawer lists and adapter must exist before sendCountRequest
     * runs at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Session Expire
        CommonUtilities.SimultaneousAsyncTask(new CheckSession(getApplicationContext()));

        setContentView(R.layout.activity_home);

        /** Set Pass 3 Screen Orientation **/
        CommonUtilities.toggleRotationAdvance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both drawer titles begin as the activity's own title.
        mTitle = mDrawerTitle = getTitle();

        navDrawerView = (LinearLayout) findViewById(R.id.navDrawerView);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);

        // session class instance
        final SessionManager session = new SessionManager(getApplicationContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        //Get Session
        username = user.get("username");
        // Each value may be null if the session does not hold that key; condoid is checked for
        // this further down.
        companyname = user.get("companyname");
        usertype = user.get("usertype");
        companylogo = user.get("companylogo");
        userid = user.get("userid");
        condoid = user.get("condoid");
        token = user.get("token");
        userphoto = user.get("userphoto");
        // The gender is left empty here, and that empty value is what DownloadProfilePhoto
        // receives.
        usergender = "";

        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        /* START #GCM# Section */
        if (!CommonUtilities.isEmulator()) {
            // Make sure the device has the proper dependencies
            GCMRegistrar.checkDevice(this);
            // Make sure the manifest was properly set - comment out this line
            // while developing the app, then uncomment it when it's ready.
            GCMRegistrar.checkManifest(this);
            // The receiver is registered only on a real device, which is why onDestroy wraps
            // unregisterReceiver in a try block.
            registerReceiver(mHandleMessageReceiver, new IntentFilter(
                    "com.ralnedex.vms.i_neighbour.DISPLAY_MESSAGE"));

            // Get GCM registration id
            regId = GCMRegistrar.getRegistrationId(this);

            // Check if regid already presents
            if (regId.equals("")) {
                // Registration is not present, register now with GCM
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

            } // Device is already registered on GCM, check server.

            // On a first launch this logs an empty id, because the registration just requested has
            // not completed yet.
            Log.i(TAG, "Device registered: regId = " + regId);
        }
        /* END #GCM# Section */

        /* START #GCM# ASYNC */
        this.task = new AsyncTask<Void,Void,Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                // These values are written to static fields on CommonUtilities, so other code
                // reading them sees the values from the latest launch.
                CommonUtilities.sDeviceType    = "android";
                // The channel is the prefix joined to the user id. For example, userid "42" gives
                // "EPIC_42", and a missing userid gives "EPIC_null".
                CommonUtilities.sChannel       = "EPIC_"+userid;
                CommonUtilities.sEnable        = "Y";
                CommonUtilities.sDeviceModel   = android.os.Build.MODEL;
                CommonUtilities.sDeviceId      = android_id;

                try{
                    // The device is sent to the server only when a registration id already exists.
                    // A null regId throws here and is handled by the catch below.
                    if(!regId.equals("")) { // GCM id device registration successful
                        ServerUtilities.register(SecurityHomeActivityNew.this,
                                token,
                                CommonUtilities.sDeviceType,
                                CommonUtilities.sChannel,
                                CommonUtilities.sEnable,
                                CommonUtilities.sDeviceModel,
                                regId,
                                android_id);
                    }
                }catch (NullPointerException npe){
                    // regId stays null when the GCM section is skipped on an emulator
                    if(regId == null){
                        Log.i(TAG,"No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(TAG,"Please check this error:"+npe);
                    }
                }

                return null;
            }
        };

        // The task runs through the shared CommonUtilities helper, like the other background tasks
        // in this class.
        CommonUtilities.SimultaneousAsyncTask(this.task);
        /* END #GCM# ASYNC */

        if(condoid == null || condoid.equals("null") || condoid.equals("")){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.txt_no_neighbourhood_contact_supervisor))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The activity is finished first, then the session is cleared, and
                            // then the login screen is opened, so this screen cannot be reached
                            // again with Back.
                            finish();
                            session.logoutUser();
                            Intent intent = new Intent(SecurityHomeActivityNew.this,LoginActivity.class);
                            startActivity(intent);
                        }

                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }

        LayoutInflater inflater = getLayoutInflater();
        // The header is inflated with the list as its parent, so it gets the list's layout params,
        // but it is not attached. It is then added as a header that cannot be selected, so it is
        // not a selectable drawer row.
        ViewGroup header = (ViewGroup)inflater.inflate(R.layout.drawer_header, mDrawerList, false);
        mDrawerList.addHeaderView(header, null, false);
        tvHeaderUserName = (TextView) findViewById(R.id.tv_header_username);
        tvHeaderUserName.setText(username);
        /* START #Async Task - Download Profile Image# */
        imgPhoto = (ImageView) findViewById(R.id.img_photo);
        mProgressBar = (ProgressBar) findViewById(R.id.pBar);

        // Downloads the profile photo into imgPhoto, using the progress bar as the loading
        // indicator.
        new DownloadProfilePhoto(userphoto,usergender,mProgressBar,imgPhoto).execute();
        /* END #Async Task - Download Profile Image# */

        RelativeLayout drawerHeader = (RelativeLayout) findViewById(R.id.drawer_header);
        // Tapping the header opens the profile page as a new root screen: it empties the back
        // stack, replaces the container, closes the drawer and scrolls the list back to the top.
        drawerHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Launching the User Profile Page
                Fragment fragment = new UserProfileFragmentNew();
                clearBackStack();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                mDrawerLayout.closeDrawer(navDrawerView);
                mDrawerList.setSelection(0);
            }
        });

        //clear any existing List item
        CommonUtilities.listDrawerParent.clear();
        CommonUtilities.listDrawerChild.clear();

        // New Design All Navi Views
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_home), R.drawable.navi_icon_home));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_visitors), R.drawable.navi_icon_visitors));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_security), R.drawable.navi_icon_security));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_info_zone), R.drawable.navi_icon_important_resources));
        // The notification item is built with a starting count of 0, which the background count
        // task may replace later.
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_notifications), R.drawable.icn_notification,0));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_settings), R.drawable.navi_icon_settings));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_logout), R. drawable.navi_icon_logout));

        //Push child item list
        List<NavDrawerItemChildNew> security = new ArrayList<>();
        security.add(new NavDrawerItemChildNew(getString(R.string.txt_security_company_profile)));
        security.add(new NavDrawerItemChildNew(getString(R.string.txt_security_guards)));

        List<NavDrawerItemChildNew> infozones = new ArrayList<>();
        // Announcements is the only child built with a starting count, because it is the only
        // child the announcement task updates.
        infozones.add(new NavDrawerItemChildNew(getString(R.string.txt_announcements),0));
        infozones.add(new NavDrawerItemChildNew ("Documents"));
        infozones.add(new NavDrawerItemChildNew("Contacts"));

        //Child
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_home),new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_visitors),new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_security), security);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_info_zone), infozones);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_notifications),new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_settings),new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>());

        // The adapter is stored statically so the count tasks can call notifyDataSetChanged on it
        // after changing a badge.
        CommonUtilities.customDrawerAdapter = new CustomExpandAdapter(SecurityHomeActivityNew.this, CommonUtilities.listDrawerParent, CommonUtilities.listDrawerChild);
        mDrawerList.setAdapter(CommonUtilities.customDrawerAdapter);

        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // enabling action bar app icon and behaving it as toggle button
        // Drawer Hamburger Icon
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  	/* host Activity */
                mDrawerLayout,         	/* DrawerLayout object */
                R.drawable.navi_icon_drawer_hamburger,   		/* nav drawer image to replace 'Up' caret */
                R.string.app_name,  /* "open drawer" description for accessibility */
                R.string.app_name  /* "close drawer" description for accessibility */
                ) {

            @Override
            public void onDrawerClosed(View view) {
                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();
            }
        };
        // Without this listener the toggle would not see the drawer move, and the icon would not
        // follow its state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // On a fresh start the starting fragment is chosen here. When the activity is recreated,
        // the fragment manager restores the previous fragment, so nothing is added twice.
        if (savedInstanceState == null) {

            Bundle args = getIntent().getExtras();
            if(args != null) {
                // The "caller" extra chooses the first screen. For a caller that is not listed
                // below, no fragment is placed in the container by this code.
                String previousPage = args.getString("caller");

                // The ten visit extras are copied one by one into a new Bundle, under the same
                // keys, for PreRegistration2Fragment.
                if(previousPage.equalsIgnoreCase("VisitRegistrationFormFragment")){

                    String visit_company_id = args.getString("VISIT_COMPANY_ID");
                    String visit_company_name = args.getString("VISIT_COMPANY_NAME");
                    String visit_person_id = args.getString("VISIT_PERSON_ID");
                    String visit_person_name = args.getString("VISIT_PERSON_NAME");
                    String visit_person_email = args.getString("VISIT_PERSON_EMAIL");
                    String visit_unit_id = args.getString("VISIT_UNIT_ID");
                    String visit_unit_no = args.getString("VISIT_UNIT_NO");
                    String visit_block = args.getString("VISIT_BLOCK");
                    String visit_level = args.getString("VISIT_LEVEL");
                    String visit_street = args.getString("VISIT_STREET");

                    // Group 1 - Visitor
                    Fragment fragment = new PreRegistration2Fragment();

                    Bundle argsVisit = new Bundle();
                    argsVisit.putString("VISIT_COMPANY_ID",visit_company_id);
                    argsVisit.putString("VISIT_COMPANY_NAME",visit_company_name);
                    argsVisit.putString("VISIT_PERSON_ID",visit_person_id);
                    argsVisit.putString("VISIT_PERSON_NAME",visit_person_name);
                    argsVisit.putString("VISIT_PERSON_EMAIL",visit_person_email);
                    argsVisit.putString("VISIT_UNIT_ID",visit_unit_id);
                    argsVisit.putString("VISIT_UNIT_NO",visit_unit_no);
                    argsVisit.putString("VISIT_BLOCK",visit_block);
                    argsVisit.putString("VISIT_LEVEL",visit_level);
                    argsVisit.putString("VISIT_STREET",visit_street);

                    fragment.setArguments(argsVisit);
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                    Log.d(TAG, "Redirected login from ----->" +previousPage);

                } else if (previousPage.equalsIgnoreCase("SettingFragment")){
                    // Launching the Settings Page
                    Fragment fragment = new SettingFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();

                } else if (previousPage.equalsIgnoreCase("EditProfileFragment")){
                    // Launching the User Profile Page
                    Fragment fragment = new UserProfileFragmentNew();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                }

            }else{
                //Default fragment
                selectParentItem(0);
            }

        }

        /* START #NAVI NOTIFICATION# ASYNC */
        sendCountRequest();
        /* END #NAVI NOTIFICATION# ASYNC */
    }

    /* START #NAVI NOTIFICAION# METHOD */
    private void sendCountRequest(){

        AsyncTask<Void,Void,Boolean> getNotificationCount = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                WebService wsNotification = new WebService();
                // jData stays 0 and blnSuccess stays false unless parsing succeeds and the count
                // is positive.
                int jData = 0;
                boolean blnSuccess = false;

                /** Get Notification Count **/
                RequestParams notificationParameters = new RequestParams();
                notificationParameters.put("sAction", "getNotificationCount");
                notificationParameters.put("iCompanyUserId", userid);

                // invokeWS sends the request on this background thread and returns a map whose
                // "data" entry holds the JSON array text.
                HashMap<String,Object> notificationResult = wsNotification.invokeWS(notificationParameters);
                try {
                    // A missing "data" entry throws NullPointerException on toString, and text
                    // that is not an array of objects with "count" throws JSONException. Both are
                    // caught below.
                    jData = new JSONArray(notificationResult.get("data").toString()).getJSONObject(0)
                            .getInt("count");

                    if(jData > 0){
                        blnSuccess = true;
                    }else{
                        blnSuccess = false;
                    }
                } catch (JSONException jsone) {
                    Log.e(TAG, "getNotificationCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                } catch (NullPointerException npe){
                    Log.e(TAG,"Webservice getNotificationCount returns null. Error: "+npe);
                }

                if(blnSuccess){
                    // The drawer item is changed and the adapter refreshed on the UI thread,
                    // where the shared drawer lists are also rebuilt.
                    final int count = jData;
                    // The list item and adapter must be changed on the UI thread, so the update is
                    // posted there with the count copied into a final local.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The parent is found by matching its title, not by position, so
                            // renaming the notifications string in one place only would stop the
                            // badge from showing.
                            for(final NavDrawerItemNew drawerItemNew : CommonUtilities.listDrawerParent){
                                if(drawerItemNew.getTitle().equals(getString(R.string.txt_notifications))){
                                    drawerItemNew.setCount(count);
                                }
                            }
                            CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return null;
            }
        };

        // Works like the notification task, but the badge belongs to the announcements child
        // inside the info zone group.
        AsyncTask<Void,Void,Boolean> getAnnouncementCount = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                WebService wsAnnouncement = new WebService();
                int jData = 0;
                boolean blnSuccess = false;

                /** Get Announcement Count **/
                RequestParams announcementParameters = new RequestParams();
                announcementParameters.put("sAction", "getAnnouncementCount");
                announcementParameters.put("iCompanyUserId", userid);

                HashMap<String,Object> announcementResult = wsAnnouncement.invokeWS(announcementParameters);
                try {
                    jData = new JSONArray(announcementResult.get("data").toString()).getJSONObject(0)
                            .getInt("count");

                    if(jData > 0){
                        blnSuccess = true;
                    }else{
                        blnSuccess = false;
                    }
                } catch (JSONException jsone) {
                    Log.e(TAG, "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                } catch (NullPointerException npe){
                    Log.e(TAG,"Webservice getAnnouncementCount returns null. Error: "+npe);
                }

                if(blnSuccess){

                    // Parents
                    final int count = jData;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The whole title-to-children map is scanned. Only the entry whose key
                            // equals the info zone title is searched, for a child titled
                            // announcements.
                            for (Map.Entry<String,List<NavDrawerItemChildNew>> parentList : CommonUtilities.listDrawerChild.entrySet()) {
                                String parentTitle          = parentList.getKey();
                                List<NavDrawerItemChildNew> childList     = parentList.getValue();

                                if(parentTitle.equals(getString(R.string.txt_info_zone))){
                                    //Loop child
                                    for(NavDrawerItemChildNew drawerItemChildNew : childList){
                                        if(drawerItemChildNew.getTitle().equals(getString(R.string.txt_announcements))){
                                            drawerItemChildNew.setCount(count);
                                        }
                                    }
                                }

                            }
                            CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return null;
            }
        };

        // Both tasks are started together and each updates the adapter on its own when its reply
        // arrives.
        CommonUtilities.SimultaneousAsyncTask(getNotificationCount);
        CommonUtilities.SimultaneousAsyncTask(getAnnouncementCount);

    }
    /* END #NAVI NOTIFICATION# METHOD */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The toggle gets the event first, so a tap on the hamburger icon opens or closes the drawer
     * and stops there.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        switch (item.getItemId()) {
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Select parent item
     * position Position of the item to select
     */
    private void selectParentItem(int position) {

        // update the main content by replacing fragments
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = new SecurityHomeFragment();
                break;
            case 1:
                fragment = new TabVisitorFragment();
                break;
            case 4:
                fragment = new NotificationFragment();
                break;
            case 5:
                fragment = new SettingFragment();
                break;
            case 6:
                AlertDialogManager showDialog = new AlertDialogManager();
                showDialog.showLogoutDialog(SecurityHomeActivityNew.this, token);
                break;
            default:
                break;
        }

        // The drawer is closed and the back stack emptied only when a new screen is shown, so each
        // drawer selection starts a fresh history.
        if (fragment != null) {
            clearBackStack();

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

            // close the drawer
            mDrawerLayout.closeDrawer(navDrawerView);

        }
    }

    /**
     * Select child item
     * parentPosition Position of the item to select
     * childPosition
     */
    private void selectChildItem(int parentPosition, int childPosition) {

        // update the main content by replacing fragments
        Fragment fragment = null;

        switch (parentPosition){
            case 2: //  Security
                switch (childPosition){
                    case 0:
                        fragment = new TabSecurityViewSecurityCompanyInfoFragment();
                        break;
                    case 1:
                        fragment = new SecurityViewSecurityGuardsFragment();
                        break;
                    default:
                        break;
                }
                break;
            case 3: //  Resource
                // Every info zone screen receives caller "SecurityHomeActivity" together with the
                // tab index in one Bundle.
                Bundle argsInfoZone = new Bundle();
                argsInfoZone.putString("caller", "SecurityHomeActivity");
                switch (childPosition){
                    case 0:
                        fragment = new TabImportantResourceFragment();
                        argsInfoZone.putInt("selectedTab",0);
                        fragment.setArguments(argsInfoZone);
                        break;
                    case 1:
                        fragment = new TabImportantResourceFragment();
                        argsInfoZone.putInt("selectedTab",1);
                        fragment.setArguments(argsInfoZone);
                        break;
                    case 2:
                        fragment = new TabImportantResourceFragment();
                        argsInfoZone.putInt("selectedTab",2);
                        break;
                    default:
                        break;
                }
                // The Bundle is set once more after the switch, so the arguments apply to every
                // info zone child, including the one whose case does not set them.
                if(fragment != null){
                    fragment.setArguments(argsInfoZone);
                }

                break;
            default:
                break;
        }

        if (fragment != null) {

            clearBackStack();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

            // close the drawer
            mDrawerLayout.closeDrawer(navDrawerView);
        }

    }

    /**
     * Pops back to the first entry, and includes that entry, so the stack ends up empty. For
     * example, three stacked screens are all removed. The pop is queued, so a replace committed
     * after this call runs on the emptied stack.
     */
    private void clearBackStack() {
        FragmentManager manager = this.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Saves the new title and puts it on the action bar returned by getActionBar.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Sync runs after the saved state is restored, so the icon matches whether the drawer was
        // left open or closed.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Passing the change to the toggle keeps the drawer icon in step after the configuration
        // changes.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {    //onBackPressed

        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else{

            FragmentManager fm = getSupportFragmentManager();

            Fragment fragment = null;

            if (fm.getBackStackEntryCount() > 0) {

                // With one entry left, the fragment on top before the pop decides the bar: an
                // EditVisitor2Fragment hides the action bar, and any other fragment shows it.
                if (fm.getBackStackEntryCount() == 1) {

                    fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

                    if (fragment instanceof EditVisitor2Fragment) {
                        getSupportActionBar().hide();
                    }else{
                        getSupportActionBar().show();
                    }

                }

                fm.popBackStack();
            } else {
                //Return to Begin Fragment
                fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

                // From the home screen, a second press within 2000 ms exits. For example, a press
                // at t=10000 shows the toast and stores 10000; a press at 11500 passes because
                // 12000 > 11500 and exits; a press at 12500 shows the toast again and starts a new
                // window.
                if (fragment instanceof SecurityHomeFragment) {

                    //Do non popupStack
                    if (back_pressed + 2000 > System.currentTimeMillis()) {
                        // super.onBackPressed already finishes the activity when the back stack is
                        // empty; finish() is also called right after.
                        super.onBackPressed();
                        finish();
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }

                    // The time is stored on every press, so each toast starts a new two-second
                    // window. The field is static, so the time outlives this instance.
                    back_pressed = System.currentTimeMillis();

                    return;
                } else if (fragment instanceof RegisterWalkInVisitor1) {
                    getSupportActionBar().show();

                    fragment = new TabVisitorFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

                }else if (fragment instanceof EditSecurityCompanyFragment) { //EDIT_SECURITY_PROFILE
                    getSupportActionBar().show();

                    fragment = new TabSecurityViewSecurityCompanyInfoFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

                } else {
                    fragment = new SecurityHomeFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

                }
            }
        }

        return;
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so code that reads the static flag sees the activity as gone while
        // teardown is still running.
        mIsRunning = false;

        // Cancel AsyncTask
        if(this.task != null)
            this.task.cancel(true);

        // On an emulator the receiver was never registered, so unregisterReceiver throws
        // IllegalArgumentException. It is caught here so that super.onDestroy still runs.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        bPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session is checked again only when returning from a pause; the first resume relies
        // on the check started in onCreate.
        if (bPaused) {
            bPaused = false;
            //Session Expire
            CommonUtilities.SimultaneousAsyncTask(new CheckSession(getApplicationContext()));
        }
        mIsRunning = true;

        // using setOnGroupClickListener to group listener as regular listener does not support group selection
        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                selectParentItem(groupPosition);

                // false: open the group, true: doesn't open the group
                return false;
            }
        });

        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                selectChildItem(groupPosition, childPosition);

                // Returning false leaves the click unmarked as handled, so the list's default
                // child-click handling still runs.
                return false;
            }
        });

    }
}

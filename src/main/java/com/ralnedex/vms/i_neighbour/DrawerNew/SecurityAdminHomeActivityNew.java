/*
 * Security admin home screen: a navigation drawer whose expandable list swaps fragments into one
 * content frame. onCreate reads the saved session and registers the device for GCM push messages,
 * then reports it to the server in the background. It also fills the drawer's shared parent and
 * child lists held in CommonUtilities and picks a starting fragment from the launch extras or the
 * login flag. sendCountRequest then fetches notification and announcement counts off the main
 * thread and writes them into drawer badges on the UI thread. Drawer taps go through
 * selectParentItem and selectChildItem, and onBackPressed maps some screens back to a parent
 * screen.
 */
package com.ralnedex.vms.i_neighbour.DrawerNew;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabSecurityViewSecurityCompanyInfoFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabVisitorFragment;
import com.ralnedex.vms.i_neighbour.activity.SplashScreenActivity;
import com.ralnedex.vms.i_neighbour.fragment.Community.EditSecurityCompanyFragment;
import com.ralnedex.vms.i_neighbour.fragment.MyAccount.UserProfileFragmentNew;
import com.ralnedex.vms.i_neighbour.fragment.NotificationFragment;
import com.ralnedex.vms.i_neighbour.fragment.PreRegistration2Fragment;
import com.ralnedex.vms.i_neighbour.fragment.SearchNeighbourhoodFragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.EditVisitor2Fragment;
import com.ralnedex.vms.i_neighbour.fragment.Security.RegisterWalkInVisitor1;
import com.ralnedex.vms.i_neighbour.fragment.Security.SecurityAssignedNeighbourhoodFragment;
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
 * Activity for the security admin role; the drawer's group and child positions are fixed by the
 * order of the adds in onCreate, and the switch statements below depend on that order.
 */
public class SecurityAdminHomeActivityNew extends AppCompatActivity{

    /**
     * mTitle is replaced by setTitle; both titles start as the activity title read in onCreate.
     */
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;

    private TextView tvHeaderUserName;
    private ImageView imgPhoto;
    /**
     * Filled once from SessionManager in onCreate; any missing key leaves a field null. usergender
     * is always set to an empty string. userid is used as the push channel suffix and as the count
     * request parameter, and token is used for server registration and logout.
     */
    private String username,companyname,usertype,companylogo,userphoto,usergender,userid,token;

    /**
     * Time in milliseconds of the last Back press while SecurityHomeFragment is shown. Being
     * static, it outlives a single instance of this activity; onBackPressed compares it against a
     * 2000 ms window.
     */
    private static long back_pressed;
    private ProgressBar mProgressBar;
    private String TAG = "SecurityAdminHomeActivity";



    /**
     * Drawer panel passed to closeDrawer after every drawer selection and after a header tap.
     */
    private LinearLayout navDrawerView;

    //GCM
    private String regId;
    /**
     * Settings.Secure.ANDROID_ID read in onCreate and sent to the server as the device id.
     */
    private String android_id;

    /**
     * Kept as a field so onDestroy can cancel the registration task if it is still running.
     */
    AsyncTask<Void, Void, Boolean> task;
    /**
     * Set in onPause so onResume rechecks the session only after a real pause, not on the first
     * resume that follows onCreate, which already started its own check.
     */
    private boolean bPaused = false;

    /**
     * Set true on every onResume and false only in onDestroy, so it stays true while the activity
     * is paused; it is public and static so other classes can read it.
     */
    public static boolean mIsRunning = false;

    /**
     * Registered in onCreate only on a real device, for the DISPLAY_MESSAGE action. On each
     * broadcast it acquires and at once releases a wake lock through WakeLocker, waking the device
     * without reading anything from the intent.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Waking up mobile if it is sleeping
                    WakeLocker.acquire(getApplicationContext());
                    // Releasing wake lock
                    WakeLocker.release();
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Starts a session check at once, before any layout work; how an invalid session is
        // handled lies inside CheckSession.
        CommonUtilities.SimultaneousAsyncTask(new CheckSession(getApplicationContext()));

        // The layout must supply the toolbar, drawer_layout, navDrawerView, nav_left_drawer and
        // frame_container ids looked up below.
        setContentView(R.layout.activity_home);

        // toggle screen rotation
        CommonUtilities.toggleRotationAdvance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both titles start from the activity label; only setTitle changes mTitle later.
        mTitle = mDrawerTitle = getTitle();
        navDrawerView = (LinearLayout) findViewById(R.id.navDrawerView);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);//drawer to display item

        //retrieve username and company profile
        SessionManager jspSession = new SessionManager(getApplicationContext());
        // Keys absent from the stored session come back as null, so every field read below may be
        // null.
        HashMap<String, String> user = jspSession.getUserDetails();
        username = user.get("username");
        companyname = user.get("companyname");
        usertype = user.get("usertype");
        companylogo = user.get("companylogo");
        userid = user.get("userid");
        token = user.get("token");
        userphoto = user.get("userphoto");

        usergender = "";


        //LET'S REGISTER GCM
        android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // On an emulator every GCM call and the receiver registration are skipped, leaving regId
        // null; the background task and onDestroy both cope with that case.
        if (!CommonUtilities.isEmulator()){

            // checkDevice and checkManifest run before any other GCMRegistrar call, so a device or
            // manifest that cannot use GCM fails here rather than during registration.
            GCMRegistrar.checkDevice(this);

            // Make sure the manifest was properly set
            GCMRegistrar.checkManifest(this);

            // Register a receiver that wakes the device when a GCM message arrives
            registerReceiver(mHandleMessageReceiver, new IntentFilter(
                    "com.ralnedex.vms.i_neighbour.DISPLAY_MESSAGE"));

            //retrieve GMC reg id
            regId = GCMRegistrar.getRegistrationId(this);

            // Check if regid already presents
            if (regId.equals("")) {
                // Registration is not present, register now with GCM
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            }
            // An empty regId means registration was only requested just above;
            // GCMRegistrar.register completes asynchronously, so this run of the task below skips
            // server registration.
            Log.i(TAG,"Device registered: regId = " + regId);
        }

        // Holds the activity as a Context for the anonymous task, where this would mean the task
        // itself.
        final Context sahan = this;
        // Writes device details into static CommonUtilities fields, then registers with the server
        // only when a non-empty regId exists. The channel is "EPIC_" plus the user id, so userid
        // "42" gives "EPIC_42". On an emulator regId is null, regId.equals throws, and the catch
        // logs that case at info level.
        task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                //register
                CommonUtilities.sDeviceType="android";
                CommonUtilities.sChannel="EPIC_"+userid;
                CommonUtilities.sEnable="Y";
                CommonUtilities.sDeviceModel= android.os.Build.MODEL;
                CommonUtilities.sDeviceId=android_id;

                try {
                    // A null regId throws NullPointerException here instead of being tested, which
                    // is why the catch below checks regId to choose the log level.
                    if (!regId.equals("")){
                        ServerUtilities.register(sahan, token, CommonUtilities.sDeviceType, CommonUtilities.sChannel, CommonUtilities.sEnable, CommonUtilities.sDeviceModel, regId, android_id);
                    }
                }
                catch (NullPointerException npe){
                    if (regId == null){
                        Log.i(TAG,"No need to worry, regId is null because it's in emulator");
                    }
                    else{
                        Log.e(TAG,"Please check this error:"+npe);
                    }
                }
                // Always returns null and the task has no onPostExecute, so nothing on the UI
                // thread waits for its result.
                return null;
            }
        };

        // execute AsyncTask
        CommonUtilities.SimultaneousAsyncTask(task);


        // Add the header view above the drawer list
        LayoutInflater inflater = getLayoutInflater();
        // Inflated against the list for its layout params but not attached; addHeaderView attaches
        // it, and its false flag makes the header unselectable as a list row.
        ViewGroup header = (ViewGroup)inflater.inflate(R.layout.drawer_header, mDrawerList, false);
        mDrawerList.addHeaderView(header, null, false);

        // The header views are found through the activity because the header was added to the list
        // in the content hierarchy just above.
        tvHeaderUserName= (TextView) findViewById(R.id.tv_header_username);
        tvHeaderUserName.setText(username);

        imgPhoto = (ImageView) findViewById(R.id.img_photo);
        mProgressBar = (ProgressBar) findViewById(R.id.pBar);
        // Receives the stored photo value, the empty gender, a progress bar to show while loading,
        // and the image view to fill.
        DownloadProfilePhoto downloadProfilePhoto = new DownloadProfilePhoto(userphoto, usergender, mProgressBar, imgPhoto);
        downloadProfilePhoto.execute();

        RelativeLayout drawerHeader = (RelativeLayout) findViewById(R.id.drawer_header);
        // A tap on the drawer header opens the user profile the same way a drawer entry opens a
        // screen: clear the back stack, replace the content, close the drawer.
        drawerHeader.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                Fragment fragment = new UserProfileFragmentNew();
                //Empty the backstack first, so the pop does not undo the replace below
                clearBackStack();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .commit();

                // Close the drawer and select the first item
                mDrawerLayout.closeDrawer(navDrawerView);
                // Scrolls the drawer list back to its first row.
                mDrawerList.setSelection(0);

            }

        });


        // These lists are static in CommonUtilities and outlive this instance, so they are emptied
        // before refilling; without this, each recreation of the activity would append a second
        // set of entries.
        CommonUtilities.listDrawerParent.clear();
        CommonUtilities.listDrawerChild.clear();

        //adding navdrawer items to array
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_home),R.drawable.navi_icon_home));
        // Group positions follow this add order: 0 Home, 1 Visitors, 2 Security, 3 Info Zone, 4
        // Notifications, 5 My Visits, 6 Settings, 7 Switch Neighbourhood, 8 Logout.
        // selectParentItem and selectChildItem switch on these numbers.
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_visitors),R.drawable.navi_icon_visitors));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_security),R.drawable.navi_icon_security));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_info_zone),R.drawable.navi_icon_important_resources));
        // Only this parent is built with the extra int argument; sendCountRequest later finds it
        // by this same title string and calls setCount on it.
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_notifications),R.drawable.icn_notification,0));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_my_visit),R.drawable.navi_icon_my_profile));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_settings),R.drawable.navi_icon_settings));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_switch_neighbourhood),R.drawable.navi_icon_switch_neighbourhood));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_logout),R.drawable.navi_icon_logout));

        // Child order maps to selectChildItem under group 5: 0 opens SearchNeighbourhoodFragment,
        // 1 opens TabMyVisitsInfoFragment.
        List<NavDrawerItemChildNew> myvisits = new ArrayList<NavDrawerItemChildNew>();
        myvisits.add(new NavDrawerItemChildNew(getString(R.string.txt_pre_registration)));
        myvisits.add(new NavDrawerItemChildNew(getString(R.string.txt_my_visit)));

        // Child order maps to selectChildItem under group 2: 0 opens the company info tabs, 1 the
        // guards list.
        List<NavDrawerItemChildNew> security = new ArrayList<NavDrawerItemChildNew>();
        security.add(new NavDrawerItemChildNew(getString(R.string.txt_security_company_profile)));
        security.add(new NavDrawerItemChildNew(getString(R.string.txt_security_guards)));

        List<NavDrawerItemChildNew> infozones = new ArrayList<NavDrawerItemChildNew>();
        // Announcements, Documents and Contacts become selectedTab 0, 1 and 2 of
        // TabImportantResourceFragment. The Announcements child is found by title when the
        // announcement count arrives.
        infozones.add(new NavDrawerItemChildNew(getString(R.string.txt_announcements),0));
        infozones.add(new NavDrawerItemChildNew("Documents"));
        infozones.add(new NavDrawerItemChildNew("Contacts"));

        //Adding child data
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_home), new ArrayList<NavDrawerItemChildNew>());
        // The map is keyed by parent title, and every parent gets an entry, using an empty list
        // for entries that open a screen directly. sendCountRequest looks up Info Zone children
        // through the same key, so the key and the parent title must stay equal.
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_visitors), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_security), security);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_info_zone), infozones);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_notifications), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_my_visit), myvisits);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_settings), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_switch_neighbourhood), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>());


        // Setting the adapter to expandable list view
        CommonUtilities.customDrawerAdapter = new CustomExpandAdapter(this,CommonUtilities.listDrawerParent, CommonUtilities.listDrawerChild);
        mDrawerList.setAdapter(CommonUtilities.customDrawerAdapter);
        // Single choice mode lets the list keep one highlighted row.
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // enabling action bar app icon and behaving it as toggle button
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        // Shows the hamburger drawable as the home indicator; the toggle below handles taps on it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // enabling action bar app icon and behaving it as toggle button
        getSupportActionBar().setHomeButtonEnabled(true);

        // The toolbar shows no title text, so setTitle changes do not appear on this toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Links the home button to the drawer. Opening or closing the drawer invalidates the
        // options menu so onPrepareOptionsMenu runs again.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.navi_icon_drawer_hamburger,
                R.string.app_name,  /* "open drawer" description for accessibility */
                R.string.app_name  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };
        // Without this listener the toggle would not see drawer slides, and its icon state would
        // not follow the drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Only on a fresh start; after recreation the FragmentManager restores the previous
        // fragment, and a new replace here would discard it.
        if (savedInstanceState == null) {

            // Extras mean another screen relaunched this activity, and their "caller" string picks
            // the first fragment. A caller matching none of the three names commits no fragment
            // here.
            Bundle args = getIntent().getExtras();
            // If arguments exist, it is redirected from child fragment to this main activity fragment.
            if(args != null){
                String previousPage = args.getString("caller");
                // Copies the ten VISIT_* extras into a new bundle for PreRegistration2Fragment;
                // any extra missing from the intent is passed on as null.
                if (previousPage.equalsIgnoreCase("VisitRegistrationFormFragment")){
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

                    Fragment fragment = new PreRegistration2Fragment();
                    Bundle argsVisit = new Bundle();
                    argsVisit.putString("VISIT_COMPANY_ID", visit_company_id);
                    argsVisit.putString("VISIT_COMPANY_NAME", visit_company_name);
                    argsVisit.putString("VISIT_PERSON_ID", visit_person_id);
                    argsVisit.putString("VISIT_PERSON_NAME", visit_person_name);
                    argsVisit.putString("VISIT_PERSON_EMAIL", visit_person_email);
                    argsVisit.putString("VISIT_UNIT_ID", visit_unit_id);
                    argsVisit.putString("VISIT_UNIT_NO", visit_unit_no);
                    argsVisit.putString("VISIT_BLOCK", visit_block);
                    argsVisit.putString("VISIT_LEVEL", visit_level);
                    argsVisit.putString("VISIT_STREET", visit_street);
                    fragment.setArguments(argsVisit);

                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                    Log.d(TAG, "Redirected login from ----->" + previousPage);
                }
                else if (previousPage.equalsIgnoreCase("SettingFragment")){
                    Fragment fragment = new SettingFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                }
                else if (previousPage.equalsIgnoreCase("EditProfileFragment")){
                    Fragment fragment = new UserProfileFragmentNew();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                }
            }
            else {
                // SplashScreenActivity.isLoggedIn is a static flag. When it is false the admin
                // must first choose a neighbourhood; when it is true, selectParentItem(0) shows
                // Home, clearing the back stack and closing the drawer.
                if (!SplashScreenActivity.isLoggedIn){
                    //show the list for them to choose community
                    Fragment fragment = new SecurityAssignedNeighbourhoodFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Bundle args2 = new Bundle();
                    args2.putString("caller", "SecurityAdminHomeActivity");
                    fragment.setArguments(args2);
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment).commit();
                }
                else {
                    selectParentItem(0);
                }
            }
        }

        // Runs on every onCreate, including recreations, so the badges are fetched again each time
        // the activity is rebuilt.
        sendCountRequest();

    }

    /**
     * Starts two background requests, one for notifications and one for announcements. Each sends
     * sAction plus iCompanyUserId and reads the int "count" from the first object of the JSON
     * array under "data". Only a count above zero updates a badge, so a zero, a parse error or a
     * null reply leaves the current badge unchanged. For example, data [{"count":3}] sets 3 on the
     * Notifications parent.
     */
    private void sendCountRequest(){

        // Obtain the notification count
         AsyncTask<Void, Void, Boolean> getNotificationCount = new AsyncTask<Void, Void, Boolean>() {
             @Override
             protected Boolean doInBackground(Void... params) {
                 WebService wsNotification = new WebService();

                 int notificationCount = 0;
                 boolean notificationSuccess = false;
                 RequestParams notificationParameters = new RequestParams();
                 notificationParameters.put("sAction", "getNotificationCount");
                 notificationParameters.put("iCompanyUserId", userid);

                 // invokeWS returns its result map directly, so this call blocks the background
                 // thread until the reply arrives.
                 HashMap<String, Object> notificationResult = wsNotification.invokeWS(notificationParameters);
                 try{
                     // A null result map or a missing "data" key throws NullPointerException here,
                     // caught below; an empty array makes getJSONObject(0) throw JSONException.
                     JSONArray jArry = new JSONArray(notificationResult.get("data").toString());
                     notificationCount = jArry.getJSONObject(0).getInt("count");

                     if (notificationCount > 0){
                         notificationSuccess = true;
                     }
                     else {
                         notificationSuccess = false;
                     }
                 }
                 catch (JSONException jsone){
                     Log.e(TAG, "getNotificationCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                 }
                 catch (NullPointerException npe){
                     Log.e(TAG, "Webservice getNotificationCount returns null. Error: " + npe);
                 }

                 // notificationSuccess stays false after either exception, so a failed request
                 // never touches the drawer.
                 if (notificationSuccess){
                     //Set the count into the drawer
                     //Notify the dataset
                     final int count = notificationCount;
                     // The drawer items and the adapter belong to the UI, so the update is posted
                     // to the main thread; count is copied into a final local so the Runnable can
                     // capture it.
                     SecurityAdminHomeActivityNew.this.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             for (NavDrawerItemNew item : CommonUtilities.listDrawerParent){
                                 // Matched by title string rather than position, so every parent
                                 // whose title equals the Notifications string receives the count.
                                 if (item.getTitle().equals(getString(R.string.txt_notifications))){
                                     item.setCount(count);
                                 }
                             }
                             // Without this call the list would keep showing the old badge until
                             // it redraws for some other reason.
                             CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                         }
                     });
                 }
                 return null;
             }
         };


         // Same request and parsing as the notification count, but the result goes to the
         // Announcements child under Info Zone rather than to a parent entry.
         AsyncTask<Void, Void, Boolean> getAnnouncementCount = new AsyncTask<Void, Void, Boolean>() {
             @Override
             protected Boolean doInBackground(Void... params) {
                 WebService wsAnnouncement = new WebService();

                 int announcementCount = 0;
                 boolean announcementSuccess = false;
                 RequestParams announcementParameters = new RequestParams();
                 announcementParameters.put("sAction", "getAnnouncementCount");
                 announcementParameters.put("iCompanyUserId", userid);

                 // Blocks this background thread until the reply map is returned.
                 HashMap<String, Object> announcementResult = wsAnnouncement.invokeWS(announcementParameters);
                 try{
                     JSONArray jArry = new JSONArray(announcementResult.get("data").toString());
                     announcementCount = jArry.getJSONObject(0).getInt("count");

                     if (announcementCount > 0){
                         announcementSuccess = true;
                     }
                     else {
                         announcementSuccess = false;
                     }
                 }
                 catch (JSONException jsone){
                     Log.e(TAG, "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                 }
                 catch (NullPointerException npe){
                     Log.e(TAG, "Webservice getAnnouncementCount returns null. Error: " + npe);
                 }

                 // Zero, parse failures and null replies leave announcementSuccess false and skip
                 // the UI update.
                 if (announcementSuccess){
                     //Read child count for info zone.
                     //Notify the dataset
                     final int count = announcementCount;
                     SecurityAdminHomeActivityNew.this.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             // Walks every parent entry and updates children only under the Info
                             // Zone title; each child titled Announcements receives the count.
                             for (Map.Entry<String, List<NavDrawerItemChildNew>> parentList : CommonUtilities.listDrawerChild.entrySet()){
                                 String parentTitle = parentList.getKey();
                                 List<NavDrawerItemChildNew> childList = parentList.getValue();

                                 if (parentTitle.equals(getString(R.string.txt_info_zone))){
                                     for (NavDrawerItemChildNew itemChildNew : childList){
                                         if (itemChildNew.getTitle().equals(getString(R.string.txt_announcements))){
                                             itemChildNew.setCount(count);
                                         }
                                     }
                                 }
                             }
                             // Refreshes the drawer so the new child badge is drawn.
                             CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                         }
                     });
                 }
                 return null;
             }
         };

        // Both tasks are started here and each posts its own UI update, so either badge may be
        // refreshed first.
        CommonUtilities.SimultaneousAsyncTask(getNotificationCount);
        CommonUtilities.SimultaneousAsyncTask(getAnnouncementCount);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The toggle takes taps on the home button and opens or closes the drawer; all other items
     * fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Diplaying fragment view for selected nav drawer list item
     */
    private void selectParentItem(int position){

        Fragment fragment = null;
        switch(position){
            case 0:/*Home*/
                fragment = new SecurityHomeFragment();
                break;
            case 1: /*Visitors*/
                fragment = new TabVisitorFragment();
                break;
            case 4:/*Notifications*/
                fragment = new NotificationFragment();
                break;
            case 6:/*Settings*/
                fragment = new SettingFragment();
                break;
            case 7:/*Switch Neighbourhood*/

                // The chooser is told its caller is "SecurityAdminHomeFragment", unlike the
                // "SecurityAdminHomeActivity" value used at startup in onCreate.
                fragment = new SecurityAssignedNeighbourhoodFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                Bundle args2 = new Bundle();
                args2.putString("caller", "SecurityAdminHomeFragment");
                fragment.setArguments(args2);

                break;
            case 8:/*Log out*/

                AlertDialogManager showDialog = new AlertDialogManager();
                showDialog.showLogoutDialog(this,token);
                break;
            default:
                break;
        }

        // The back stack is emptied first and the replace is not added to it, so Back on a drawer
        // screen reaches the empty-stack branch of onBackPressed.
        if (fragment != null) {
            //Clear back stack before display new fragment
            clearBackStack();

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commit();

            // Close the drawer
            mDrawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * parentPos is the group position and childPos is the index inside that group's child list
     * built in onCreate; any other pair opens nothing.
     */
    private void selectChildItem(int parentPos, int childPos){

        Fragment fragment = null;
        switch(parentPos){
            case 3:/*Info Zone*/
                Bundle argsInfoZone = new Bundle();
                // Every Info Zone child receives caller "SecurityAdminHomeActivity" plus a
                // selectedTab of 0, 1 or 2 matching its index.
                argsInfoZone.putString("caller","SecurityAdminHomeActivity");
                switch (childPos){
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
                // Attaches the bundle for any Info Zone child, including index 2, whose case does
                // not call setArguments itself.
                if (fragment != null) {
                    fragment.setArguments(argsInfoZone);
                }
                break;
            case 2:/*Security*/
                switch (childPos){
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
            case 5:/*My Visits*/
                switch (childPos){
                    case 0:
                        fragment = new SearchNeighbourhoodFragment();
                        break;
                    case 1:
                        fragment = new TabMyVisitsInfoFragment();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Same sequence as selectParentItem: empty the back stack, replace the content without
        // adding to the stack, close the drawer.
        if (fragment != null) {
            //Clear back stack before display new fragment
            clearBackStack();

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commit();

            // Close the drawer
            mDrawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * Popping inclusively to the id of entry 0 removes every entry, for example all three when the
     * count is 3. popBackStack is queued, and a transaction committed afterwards runs after the
     * pop, so callers can replace right after this returns.
     */
    private void clearBackStack(){
        //Clear backstack code
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void setTitle(CharSequence title){
        // Stores the title and sets it on the bar from getActionBar, not on the support toolbar
        // set in onCreate.
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        // Syncing after onRestoreInstanceState makes the toggle icon match whether the drawer was
        // restored open or closed.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Forwards the new configuration so the toggle can update its indicator.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed(){
        // An open drawer takes the first Back press and only closes; content navigation happens on
        // a later press.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        else {

            FragmentManager fm = getSupportFragmentManager();
            // When entries remain, Back pops one. With exactly one entry left, the action bar is
            // hidden if the fragment currently in the frame, read before the pop, is
            // EditVisitor2Fragment, and shown otherwise.
            if (fm.getBackStackEntryCount() > 0) {
                //Show or hide the action bar for the fragment being returned to
                if (fm.getBackStackEntryCount() == 1){
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                    if (fragment instanceof EditVisitor2Fragment){
                        getSupportActionBar().hide();
                    }
                    else{
                        getSupportActionBar().show();
                    }
                }

                fm.popBackStack();
            }
            else {

                //Redirect security to home page

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

                // From Home, two Back presses within 2000 ms leave the app. A press at 10000 ms
                // followed by one at 11500 ms passes, since 12000 > 11500. A second press at 12500
                // ms only shows the toast again, because the timestamp is updated on every press.
                if (fragment instanceof SecurityHomeFragment){
                    //Allow for the user to leave the app
                    if (back_pressed + 2000 > System.currentTimeMillis()){
                        // super.onBackPressed followed by finish closes this activity.
                        super.onBackPressed();
                        finish();
                    }
                    else{
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }
                    back_pressed = System.currentTimeMillis();
                }
                else if (fragment instanceof RegisterWalkInVisitor1){
                    getSupportActionBar().show();
                    fragment = new TabVisitorFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();
                }
                else if (fragment instanceof EditSecurityCompanyFragment){
                    getSupportActionBar().show();
                    fragment = new TabSecurityViewSecurityCompanyInfoFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();
                }
                else if(fragment instanceof SecurityAssignedNeighbourhoodFragment){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_choose_neighbourhood), Toast.LENGTH_SHORT).show();
                }
                else{
                    fragment = new SecurityHomeFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so code that reads the flag stops treating this activity as
        // running.
        mIsRunning = false;

        if (task!=null) {
            // cancel(true) may interrupt the registration request if it is still running.
            task.cancel(true);
        }

        // Unregister Receiver and GCMRegister
        try{
            // Inside try because the receiver is registered only on real devices; on an emulator
            // unregisterReceiver throws IllegalArgumentException, which the catch below logs.
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        }
        catch(Exception e){
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Records the pause so the next onResume knows to recheck the session.
        bPaused = true;

    }

    @Override
    public void onResume(){
        super.onResume();
        // The flag is reset at once, so each pause triggers only one new session check.
        if (bPaused) {
            bPaused = false;
            // Recheck the session after returning from the background
            CommonUtilities.SimultaneousAsyncTask(new CheckSession(getApplicationContext()));
        }

        mIsRunning = true;

        // The click listeners are set again on every resume. Returning false lets
        // ExpandableListView go on with its default handling, so groups with children still expand
        // or collapse after selectParentItem runs.
        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                selectParentItem(groupPosition);
                return false;
            }
        });

        // Child taps are routed by group and child position; returning false leaves any further
        // handling to the list.
        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                selectChildItem(groupPosition, childPosition);
                return false;
            }
        });
    }

}

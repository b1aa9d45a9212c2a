/*
 * Hosts a visitor's home screen: a toolbar with a left navigation drawer and a frame_container
 * whose fragment is swapped as drawer items are picked. The drawer is an ExpandableListView whose
 * groups and children are kept in static lists on CommonUtilities. onCreate reads the logged-in
 * user from SessionManager, registers the device for GCM and sends the registration to the server
 * in a background task, builds the drawer, chooses the first fragment from the launching intent's
 * "caller" extra, then fetches badge counts. Drawer clicks are wired in onResume and routed by
 * group and child index through selectParentItem and selectChildItem, which both clear the back
 * stack first. onDestroy cancels the GCM task and unregisters the message receiver.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ralnedex.vms.i_neighbour.fragment.MyAccount.UserProfileFragmentNew;
import com.ralnedex.vms.i_neighbour.fragment.NotificationFragment;
import com.ralnedex.vms.i_neighbour.fragment.PreRegistration2Fragment;
import com.ralnedex.vms.i_neighbour.fragment.SearchNeighbourhoodFragment;
import com.ralnedex.vms.i_neighbour.fragment.SettingFragment;
import com.ralnedex.vms.i_neighbour.fragment.Visitor.VisitorMemberHomeFragment;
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
import org.json.JSONObject;

public class VisitorMemberHomeActivityNew extends AppCompatActivity{

    private String TAG = "VisitorMemberHomeActivityNew";
    private TextView tvHeaderUserName;
    private ProgressBar mProgressBar;
    private ImageView imgPhoto;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;
    private LinearLayout navDrawerView;
    /**
     * Copied from the session map in onCreate and read later by the background tasks, the drawer
     * header and the logout dialog; usergender is always set to an empty string before
     * DownloadProfilePhoto receives it.
     */
    private String username,companyname,usertype,companylogo,usergender,userid,userphoto,token;

    ///////////
    //GCM Push Notification
    ///////////
    private String regId;
    /**
     * Secure Android ID, sent to the server with the GCM registration as the device id.
     */
    private String android_id;
    /**
     * Kept as a field so onDestroy can cancel the registration task if it is still running.
     */
    AsyncTask<Void, Void, Boolean> task;
    /**
     * Static, so it can be read without an instance: true from each onResume until onDestroy, and
     * onPause does not reset it.
     */
    public static boolean mIsRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session check runs as its own AsyncTask, so onCreate does not wait for its result
        // before building the screen.
        CommonUtilities.SimultaneousAsyncTask(new CheckSession(getApplicationContext()));
        setContentView(R.layout.activity_home);

        CommonUtilities.toggleRotationAdvance(this);

        // Initializing Toolbar and setting it as the actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both titles start as the activity label; setTitle later changes only mTitle.
        mTitle = mDrawerTitle = getTitle();
        navDrawerView = (LinearLayout) findViewById(R.id.navDrawerView);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);

        // Every user field below comes from this map, so a key missing from it leaves the matching
        // field null.
        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        username = user.get("username");
        companyname = user.get("companyname");
        usertype = user.get("usertype");
        companylogo = user.get("companylogo");
        userid = user.get("userid");
        token = user.get("token");
        userphoto = user.get("userphoto");
        usergender = "";

        //
        //  GCM Push Notifications
        //
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // On an emulator the whole GCM block is skipped, so regId stays null and the receiver is
        // never registered; the background task and onDestroy below both handle that case.
        if(!CommonUtilities.isEmulator()) { //check if app runs on Emulator
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);

            registerReceiver(mHandleMessageReceiver, new IntentFilter(
                    "com.ralnedex.vms.i_neighbour.DISPLAY_MESSAGE"));
            // An empty id means this device has no stored registration, so one is requested; the
            // result arrives asynchronously, so regId stays empty for the rest of onCreate and the
            // server upload below is skipped on this run.
            regId = GCMRegistrar.getRegistrationId(this);


            if (regId.equals("")) {

                GCMRegistrar .register(this, "YOUR_GCM_SENDER_ID");
            }

            Log.i(TAG, "Device registered: regId = " + regId);

        }

        // Call async task to pass registration id to your server
        task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                // The device details are written to shared static fields on CommonUtilities before
                // the upload, so other code reading them sees this device; for userid 42 the
                // channel becomes EPIC_42.
                CommonUtilities.sDeviceType = "android";
                CommonUtilities.sChannel = "EPIC_" + userid; //EPIC_<UserID>
                CommonUtilities.sEnable = "Y";
                CommonUtilities.sDeviceModel = Build.MODEL;
                CommonUtilities.sDeviceId = android_id;

                try {

                    // Upload happens only with a non-empty id. When regId is null, as in the
                    // emulator case, equals throws NullPointerException, which the catch turns
                    // into an informational log; any other null error is logged as an error.
                    if (!regId.equals("")) {

                        ServerUtilities.register(VisitorMemberHomeActivityNew.this, token, CommonUtilities.sDeviceType, CommonUtilities.sChannel, CommonUtilities.sEnable, CommonUtilities.sDeviceModel, regId, android_id);
                    }

                } catch (NullPointerException e) {
                    if(regId ==null) {
                        // ignore null exception since this app is running on Emulator
                        Log.i(TAG, "No need to worry, regId is null because it's in emulator");
                    }else{
                        Log.e(TAG, "Please check this error:"+e);
                    }
                }

                return null;
            }

        };

        // execute AsyncTask
        CommonUtilities.SimultaneousAsyncTask(task);

        ////////////////////
        //Navigation Drawer
        ////////////////////
        LayoutInflater inflater = getLayoutInflater();
        // The header is inflated against the list without attaching, then added as a
        // non-selectable header before setAdapter is called below, the order older list views
        // require.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.drawer_header, mDrawerList, false);
        mDrawerList.addHeaderView(header, null, false);

        tvHeaderUserName = (TextView) header.findViewById(R.id.tv_header_username);
        tvHeaderUserName.setText(username);

        imgPhoto = (ImageView) header.findViewById(R.id.img_photo);
        mProgressBar = (ProgressBar) header.findViewById(R.id.pBar);
        // Loads the user photo into imgPhoto in the background, with the header progress bar
        // passed along to the download.
        new DownloadProfilePhoto(userphoto,usergender,mProgressBar,imgPhoto).execute();

        final RelativeLayout drawerHeader = (RelativeLayout) header.findViewById(R.id.drawer_header);

        drawerHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update the main content by replacing fragments
                Fragment fragment = new UserProfileFragmentNew();
                // Going to the profile empties the back stack before the replace, so back from the
                // profile follows the rules in onBackPressed instead of returning to stacked
                // pages.
                clearBackStack();

                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment).commit();

                // close the drawer and reset the selection
                mDrawerLayout.closeDrawer(navDrawerView);
                // Moves the list back to its first row, the header.
                mDrawerList.setSelection(0);
            }
        });

        //1. Prepare data for Navigation Drawer
        CommonUtilities.listDrawerParent.clear();
        // Both structures are static and outlive this activity, so they are emptied first; without
        // this a recreated activity would append a second set of items.
        CommonUtilities.listDrawerChild.clear();

        // Group order fixes the indices used by selectParentItem and selectChildItem: 0 Home, 1 My
        // Visits, 2 Notifications, 3 Settings, 4 Logout. Only the notifications item gets the
        // extra count argument, which sendCountRequest later overwrites.
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_home), R.drawable.navi_icon_home));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_my_visit), R.drawable.navi_icon_my_profile));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_notifications), R.drawable.icn_notification, 0));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_settings), R.drawable.navi_icon_settings));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_logout), R.drawable.navi_icon_logout));


        // The two children of My Visits, in the order selectChildItem expects: 0 pre-registration,
        // 1 upcoming visits.
        List<NavDrawerItemChildNew> myvisits = new ArrayList<>();
        myvisits.add(new NavDrawerItemChildNew(getString(R.string.txt_pre_registration)));
        myvisits.add(new NavDrawerItemChildNew(getString(R.string.txt_upcoming_visit)));
        
        // The child map is keyed by the same localized titles as the groups, and every group title
        // gets an entry, an empty list for those without children.
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_home), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_my_visit), myvisits);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_notifications), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_settings), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>());

        //2. Enable custom adapter
        CommonUtilities.customDrawerAdapter = new CustomExpandAdapter(this, CommonUtilities.listDrawerParent, CommonUtilities.listDrawerChild);
        // The adapter is also stored statically so the count tasks can notify it after they change
        // an item.
        mDrawerList.setAdapter(CommonUtilities.customDrawerAdapter);

        //3.Choice Mode + icon setup
        mDrawerList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        // The toolbar shows the hamburger icon in the Up position and hides its title text.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The toggle links the toolbar's home button to the drawer; onOptionsItemSelected,
        // onPostCreate and onConfigurationChanged each forward to it.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                                 /* host Activity */
                mDrawerLayout,                        /* DrawerLayout object */
                R.drawable.navi_icon_drawer_hamburger,/* nav drawer image to replace 'Up' caret */
                R.string.app_name,                    /* "open drawer" description for accessibility */
                R.string.app_name                     /* "close drawer" description for accessibility */
        ) {
            // Each open or close asks the system to rebuild the options menu.
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        ////////////////////
        //Determine what to start
        ////////////////////
        if (savedInstanceState == null) {
            // Only a fresh start picks a fragment; after recreation the FragmentManager restores
            // the one that was showing. With no extras the home page is shown; with extras the
            // "caller" value chooses the page, and a missing or unmatched caller places nothing
            // here.
            Bundle args = getIntent().getExtras();
            String previousPage="";

            if (args != null) {
                previousPage = args.getString("caller");

                if(previousPage!=null) {
                    // customise fragment here
                    if (previousPage.equalsIgnoreCase("VisitRegistrationFormFragment")) {   //if coming from VisitRegistrationFormFragment.class
                        // The ten VISIT_ values are copied one by one into a new bundle for
                        // PreRegistration2Fragment; a key absent from the extras is carried over
                        // as null.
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

                        //set fragment as content
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

                        Log.d(TAG, "Redirected login from ----->" + previousPage);
                    }else {

                        if (previousPage.equalsIgnoreCase("SettingFragment")) {   //if coming from SettingFragment
                            Fragment fragment = new SettingFragment();

                            //set fragment as content
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

                        }else if (previousPage.equalsIgnoreCase("EditProfileFragment")) { //if coming from EditProfileFragment
                            Fragment fragment = new UserProfileFragmentNew();

                            //set fragment as content
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                        }

                    }
                }

            }else {
                //Launch home page by default
                selectParentItem(0);
            }
        }
        // Badge counts are requested on every creation, including after recreation.
        sendCountRequest();
    }

    /**
     * Starts two independent background requests to the web service, one for the notification
     * count and one for the announcement count, each updating the drawer on the UI thread only
     * when its count is above zero.
     */
    private void sendCountRequest(){
        AsyncTask<Void, Void, Boolean> getNotificationCount = new AsyncTask<Void, Void, Boolean>() {

            // Written in doInBackground and read by the Runnable posted to the UI thread.
            private boolean notificationSuccess;
            private int notificationCount;

            @Override
            protected Boolean doInBackground(Void... params) {

                // ****** Setup JSON & Webservices - NOTIFICATION COUNT ******
                WebService wsNotification = new WebService();
                notificationCount = 0;
                notificationSuccess = false;

                HashMap<String, Object> notificationResult = null;

                RequestParams notificationParameters = new RequestParams();
                notificationParameters.put("sAction", "getNotificationCount");
                notificationParameters.put("iCompanyUserId", userid);  //parsing datas to webservice

                // invokeWS runs on this background thread; a null result or one without a "data"
                // entry makes the next line throw NullPointerException, which is caught and
                // logged.
                notificationResult = wsNotification.invokeWS(notificationParameters);

                try {

                    // The data value must be a JSON array whose first object holds an integer
                    // count: for [{"count":3}] the count is 3 and the badge is updated; for 0, a
                    // parse error or an empty array, nothing changes and the badge keeps its
                    // earlier value.
                    JSONArray countArray=new JSONArray(notificationResult.get("data").toString());
                    JSONObject covertedJSONObject = countArray.getJSONObject(0);
                    notificationCount = covertedJSONObject.getInt("count");

                    if (notificationCount > 0) {
                        notificationSuccess = true;
                    }else{
                        notificationSuccess = false;
                    }

                }catch (JSONException jsone){
                    Log.e(TAG, "getNotificationCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                }catch (NullPointerException npe){
                    Log.e(TAG, "Webservice getNotificationCount returns null. Error: "+npe);
                }

                if(notificationSuccess) {

                    // Matched by the localized title, so it must use the same string resource as
                    // the item added in onCreate.
                    // The item is changed and the adapter notified on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Every parent item whose title equals the notifications string gets
                            // the count, then the adapter redraws the list.
                            for (NavDrawerItemNew drawerItemNew : CommonUtilities.listDrawerParent) {

                                if (drawerItemNew.getTitle().equals(getString(R.string.txt_notifications))) {    //notification
                                    drawerItemNew.setCount(notificationCount);

                                }

                            }

                            CommonUtilities.customDrawerAdapter.notifyDataSetChanged();

                        }
                    });

                }

                return null;
            }
        };

        // Same request and parsing as the notification task, but the count goes to child items
        // instead of a group.
        AsyncTask<Void, Void, Boolean> getAnnouncementCount = new AsyncTask<Void, Void, Boolean>() {

            private boolean announcementSuccess;
            private int announcementCount;

            @Override
            protected Boolean doInBackground(Void... params) {

                // ****** Setup JSON & Webservices - ANNOUNCEMENT COUNT ******
                WebService wsAnnouncement = new WebService();
                announcementCount = 0;
                announcementSuccess = false;

                HashMap<String, Object> announcementResult = null;

                RequestParams announcementParameters = new RequestParams();
                announcementParameters.put("sAction", "getAnnouncementCount");
                announcementParameters.put("iCompanyUserId", userid);  //parsing datas to webservice

                announcementResult = wsAnnouncement.invokeWS(announcementParameters);

                try {

                    JSONArray countArray=new JSONArray(announcementResult.get("data").toString());
                    JSONObject covertedJSONObject = countArray.getJSONObject(0);
                    announcementCount = covertedJSONObject.getInt("count");

                    if (announcementCount > 0) {
                        announcementSuccess = true;
                    }else{
                        announcementSuccess = false;
                    }

                }catch (JSONException jsone){
                    Log.e(TAG, "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
                }catch (NullPointerException npe){
                    Log.e(TAG, "Webservice getAnnouncementCount returns null. Error: "+npe);
                }

                if(announcementSuccess) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Walks the child map looking for the info zone group and, inside it,
                            // each child titled as announcements; items are found by localized
                            // title, so they must use these same string resources.
                            for (Map.Entry<String, List<NavDrawerItemChildNew>> parentList : CommonUtilities.listDrawerChild.entrySet()) {

                                String parentTitle = parentList.getKey();
                                List<NavDrawerItemChildNew> childList = parentList.getValue();

                                if (parentTitle.equals(getString(R.string.txt_info_zone))) {         //info zone
                                    for (NavDrawerItemChildNew drawerItemChildNew : childList) {
                                        if (drawerItemChildNew.getTitle().equals(getString(R.string.txt_announcements))) {                //announcements
                                            drawerItemChildNew.setCount(announcementCount);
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

        // execute AsyncTask
        CommonUtilities.SimultaneousAsyncTask(getNotificationCount);
        // Both tasks are started back to back; neither waits for the other and each updates the
        // adapter on its own.
        CommonUtilities.SimultaneousAsyncTask(getAnnouncementCount);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The drawer toggle gets the first chance at every item, so a tap on the hamburger opens or
     * closes the drawer; anything it does not handle goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;

        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            flag = true;
        }else{

            item.getItemId();

            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    /**
     * Maps a group index to a page: 0 home, 2 notifications, 3 settings and 4 the logout dialog.
     * Index 1 (My Visits) and any other index pick no fragment, so the drawer stays open and the
     * group listener's false return lets the list expand the group.
     */
    private void selectParentItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new VisitorMemberHomeFragment();
                break;
            case 2:
                fragment = new NotificationFragment();
                break;
            case 3:
                fragment = new SettingFragment();
                break;
            case 4:
                // Logout shows a dialog instead of a page, so fragment stays null and the drawer
                // remains open behind it.
                AlertDialogManager showDialog = new AlertDialogManager();
                showDialog.showLogoutDialog(this,token);
                break;

            default:
                break;
        }

        if (fragment != null) {
            //Clear Backstack
            clearBackStack();

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();

            // close the drawer
            mDrawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * Only group 1 has children here: child 0 opens SearchNeighbourhoodFragment for the
     * pre-registration entry and child 1 the tabbed visits page; any other pair does nothing.
     */
    private void selectChildItem(int parentPosition, int childPosition) {
        Fragment fragment = null;
        switch (parentPosition) {
            case 1:
                switch (childPosition){
                    case 0:
                        fragment = new SearchNeighbourhoodFragment();
                        break;
                    case 1:
                        fragment = new TabMyVisitsInfoFragment();
                        break;
                }
                break;

            default:
                break;
        }

        if (fragment != null) {
            //Clear Backstack
            clearBackStack();

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();

            // close the drawer
            mDrawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * Popping the id of the bottom entry with POP_BACK_STACK_INCLUSIVE removes every entry at
     * once; with an empty stack nothing happens.
     */
    private void clearBackStack(){
        final FragmentManager manager = getSupportFragmentManager();

        if(manager.getBackStackEntryCount() > 0) //clear back stack in order not to stack up too many fragments
        {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        // the toolbar is installed as the support action bar
        if (getSupportActionBar() != null) {
            // getSupportActionBar is null until setSupportActionBar runs in onCreate, so earlier
            // calls only store the title.
            getSupportActionBar().setTitle(mTitle);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Time of the last back press on the home page, in milliseconds; static, so it is shared
     * across instances and starts at zero, which makes the first press only show the hint.
     */
    private static long back_pressed;

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then pops stacked fragments, and only when the stack
        // is empty applies the home-page rules.
        if(mDrawerLayout.isDrawerOpen(Gravity.START|Gravity.LEFT))
        {
            mDrawerLayout.closeDrawer(Gravity.START|Gravity.LEFT);
        }
        else {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                // When the last stacked fragment is about to be popped, the action bar is shown
                // again.
                if (fm.getBackStackEntryCount() == 1) {
                    getSupportActionBar().show();

                }
                fm.popBackStack();
            } else {

                //Home page behaviour -> pressed once more to exit
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                if (fragment instanceof VisitorMemberHomeFragment) {

                    // Exit needs two presses within 2000 ms: a press at 10000 ms stores 10000 and
                    // shows the hint; a second at 11500 exits since 12000 > 11500, while one at
                    // 12500 only shows the hint again. The time is stored after either branch.
                    if (back_pressed + 2000 > System.currentTimeMillis()) {
                        super.onBackPressed();
                        finish();
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }

                    back_pressed = System.currentTimeMillis();

                } else {
                    //Other pages -> go back to the home page
                    Fragment fragment1 = new VisitorMemberHomeFragment();

                    // From any other page, back replaces it with the home fragment without adding
                    // to the back stack, so the next back press reaches the exit rule.
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment1).commit();

                }
            }
        }
    }

    ///////////////////
    //GCM Push Notification
    //////////////////
    // Broadcast receiver that wakes the device on incoming messages
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

        // The device is woken and the lock released straight away; the intent's content is not
        // read here.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());

            WakeLocker.release();
        }
    };

    @Override
    protected void onDestroy() {
        // Cleared here rather than in onPause, so a paused but live activity still reports itself
        // as running.
        mIsRunning = false;

        if (task!=null) {
            // Cancelling with interruption stops a registration upload still in progress.
            task.cancel(true);
        }

        // On an emulator the receiver was never registered, so unregisterReceiver throws; the
        // catch logs that and still lets super.onDestroy run.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Tells the first onResume after onCreate, which has already checked the session, apart from
     * later resumes.
     */
    private boolean bPaused = false;

    @Override public void onPause()
    {
        super.onPause();

        bPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The session is checked again only when returning from a pause.
        if(bPaused)
        {
            bPaused = false;
            CommonUtilities.SimultaneousAsyncTask(new CheckSession(getApplicationContext()));
        }

        mIsRunning = true;

        // The listeners are set on every resume, each replacing the previous one.
        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                selectParentItem(groupPosition);

                // Returning false keeps the default group handling, so groups with children expand
                // and collapse on tap.
                return false;
            }
        });

        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                selectChildItem(groupPosition, childPosition);

                // Returning false reports the click as not consumed.
                return false;
            }
        });
    }

}

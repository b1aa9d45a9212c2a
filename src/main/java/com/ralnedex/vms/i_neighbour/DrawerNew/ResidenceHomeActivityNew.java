/*
 * Hosts the resident's main screen: a toolbar, a navigation drawer built as an expandable list,
 * and one content container whose fragment is swapped as drawer entries are tapped. On creation it
 * reads the logged-in user from the session, registers the device for push messages in the
 * background, fills the shared drawer lists in CommonUtilities with titles and child entries, and
 * then picks the first screen either from the launching intent's caller extra or by showing Home.
 * Drawer group and child positions are mapped to fragments by selectParentItem and
 * selectChildItem, which depend on the exact order the parent list is filled in, and each switch
 * first empties the back stack. Two background requests fetch badge counts and write them into the
 * shared lists on the UI thread. Back needs a second press within two seconds to leave Home, and
 * panic button screens get their own Back and volume key handling.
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
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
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
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabCommitteeMemberFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabImportantResourceFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyProfileFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ralnedex.vms.i_neighbour.fragment.EmergencyContactFragment;
import com.ralnedex.vms.i_neighbour.fragment.NeighbourhoodInformationFragment;
import com.ralnedex.vms.i_neighbour.fragment.NotificationFragment;
import com.ralnedex.vms.i_neighbour.fragment.PreRegistration2Fragment;
import com.ralnedex.vms.i_neighbour.fragment.ReportFragment;
import com.ralnedex.vms.i_neighbour.fragment.Residence.HomeFragment;
import com.ralnedex.vms.i_neighbour.fragment.Residence.InvitationFragment;
import com.ralnedex.vms.i_neighbour.fragment.Residence.PanicButtonFragment;
import com.ralnedex.vms.i_neighbour.fragment.Residence.PanicButtonTestFragment;
import com.ralnedex.vms.i_neighbour.fragment.SearchNeighbourhoodFragment;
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
import org.json.JSONObject;

public class ResidenceHomeActivityNew extends AppCompatActivity {
    private String TAG = ResidenceHomeActivityNew.class.getSimpleName();

    /**
     * Public static flag set true in onResume and false in onDestroy, so other code can tell
     * whether this screen is alive without holding a reference to it; it stays true while the
     * activity is only paused.
     */
    public static boolean mIsRunning = false;


/******************************** Properties for variable ****************************************************/

    private CharSequence mDrawerTitle;
    /**
     * Both start as the activity title; setTitle later updates only mTitle.
     */
    private CharSequence mTitle;

    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;
    /**
     * navDrawerView is the drawer panel passed to closeDrawer after each selection, and
     * mDrawerList is the expandable list shown inside it.
     */
    private LinearLayout navDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;

    private TextView tvHeaderUserName;
    private ImageView imgPhoto;
    private ProgressBar mProgressBar;

    /**
     * Marks that onPause ran since the last resume; onResume reads and clears it.
     */
    private boolean bPaused = false;

    /**
     * Copied from the session once in onCreate; userid and token are later sent to the server by
     * the background tasks and the logout dialog, so later session changes are not seen until the
     * activity is recreated.
     */
    private String username, usertype, companyname, companylogo, userid, token, userphoto,usergender,android_id;
    /**
     * Push registration ID read in onCreate; it stays null on an emulator because the GCM block is
     * skipped, and it is not refreshed after onCreate.
     */
    private String regId;
     /**
      * Held in a field so onDestroy can cancel the registration task if it is still pending.
      */
     AsyncTask<Void, Void, Boolean> task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check is started and onCreate carries on at once, so the screen is built while the
        // check is still running.
        CommonUtilities.SimultaneousAsyncTask(new CheckSession(getApplicationContext())); //Check for session

        setContentView(R.layout.activity_home);

        CommonUtilities.toggleRotationAdvance(this);

        // Initializing
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTitle = mDrawerTitle = getTitle();

        navDrawerView = (LinearLayout) findViewById(R.id.navDrawerView);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);

        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails(); // get user data from session
        username = user.get("username");
        companyname = user.get("companyname");
        usertype = user.get("usertype");
        companylogo = user.get("companylogo");
        userid = user.get("userid");
        token = user.get("token");
        userphoto = user.get("userphoto");
        usergender = "";
        Log.d("Sam", "here :" + userphoto);

        // Sent to the server as the device ID together with the push registration.
        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // On an emulator none of this runs, so regId stays null and the receiver is never
        // registered; both the task below and onDestroy catch the exceptions that follow from
        // that.
        if(!CommonUtilities.isEmulator()){
            // Register with GCM when not running on an emulator

            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            // Registered before the ID is read so broadcasts on this action reach
            // mHandleMessageReceiver for the activity's whole lifetime; onDestroy unregisters it.
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.ralnedex.vms.i_neighbour.DISPLAY_MESSAGE"));
            regId = GCMRegistrar.getRegistrationId(this);

            // When no ID is stored yet, registration is only requested here; the new ID is not
            // copied into regId, so this launch's background task skips the server call.
            if (regId.equals("")) {
                // Automatically registers application on startup
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            }
            Log.i(TAG, "Device registered: regId = " + regId);

        }


        // Captured so the anonymous task can pass the activity as the Context for
        // ServerUtilities.register.
        final ResidenceHomeActivityNew activity = this;
        task = new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... arg0) {

                // These static fields are filled before the call and stay set in CommonUtilities
                // whether or not registration runs. The channel joins a fixed prefix with the user
                // ID, so userid 42 gives the channel EPIC_42.
                CommonUtilities.sDeviceType = "android";
                CommonUtilities.sChannel = "EPIC_" + userid;
                CommonUtilities.sEnable = "Y";
                CommonUtilities.sDeviceModel = Build.MODEL;
                CommonUtilities.sDeviceId = android_id;
                try {
                    // On an emulator regId is null, so this equals call throws
                    // NullPointerException, which the catch below logs at info level; any other
                    // NullPointerException is logged as an error.
                    if (!regId.equals("")) {
                        ServerUtilities.register(activity, token, CommonUtilities.sDeviceType, CommonUtilities.sChannel, CommonUtilities.sEnable, CommonUtilities.sDeviceModel, regId, android_id);
                    }
                }
                catch(NullPointerException npe){
                    if(regId == null){
                        Log.i(TAG, "No need to worry, regId is null because it's in emulator");
                    }
                    else{
                        Log.e(TAG, "Please check this error:" + npe);
                    }
                }

                return null;
            }

        };
        CommonUtilities.SimultaneousAsyncTask(task);

        /*
        for ExpandableList Drawer
         */
        LayoutInflater inflater = getLayoutInflater();

        // Inflated against the list so it gets list layout parameters but is not attached;
        // addHeaderView then adds it as a non-selectable row with no data object.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.drawer_header, mDrawerList, false);
        mDrawerList.addHeaderView(header, null, false);

        tvHeaderUserName = (TextView) findViewById(R.id.tv_header_username);
        tvHeaderUserName.setText(username);
        imgPhoto = (ImageView) findViewById(R.id.img_photo);
        mProgressBar = (ProgressBar) findViewById(R.id.pBar);
        // Started right away with the session's photo value and the empty gender string; the
        // progress bar and image view are handed to it.
        new DownloadProfilePhoto(userphoto, usergender, mProgressBar, imgPhoto).execute();

        RelativeLayout drawerHeader = (RelativeLayout) findViewById(R.id.drawer_header);
        // Tapping the header opens the profile screen the same way a drawer entry opens its
        // screen: empty back stack, replace the container, close the drawer.
        drawerHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new TabMyProfileFragment();
                // Dropping the stacked entries makes Back from the profile follow the empty-stack
                // rules in onBackPressed. It comes before the replace, so the pop does not undo it.
                clearBackStack();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                mDrawerLayout.closeDrawer(navDrawerView);
                // Moves the list back to its first row after the profile is opened.
                mDrawerList.setSelection(0);
            }
        });

        // ADDING NAV DRAWER ITEMS

        // Createing a ArrayList for Parent list data
        CommonUtilities.listDrawerParent.clear();
        // Both lists are static and shared, so they are cleared before refilling; without this a
        // recreated activity would append a second copy of every entry.
        CommonUtilities.listDrawerChild.clear();
        // The order added here fixes the group positions used by selectParentItem and
        // selectChildItem: 0 Home, 1 Visitors, 2 My Visits, 3 Notifications, 4 Info Zone, 5
        // Report, 6 Panic Button, 7 Neighbourhood, 8 Security, 9 Settings, 10 Logout. Inserting or
        // moving an item shifts every later case.
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_home), R.drawable.navi_icon_home));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_visitors), R.drawable.navi_icon_visitors));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_my_visit), R.drawable.navi_icon_my_profile));
        // The Notifications item is built with the extra 0 argument; sendCountRequest later finds
        // it by title and sets its count.
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_notifications), R.drawable.icn_notification, 0));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_info_zone), R.drawable.navi_icon_important_resources));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_report), R.drawable.icn_report2));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_panic_button), R.drawable.icn_panicbutton_side));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_neighbourhood), R.drawable.navi_icon_neighbourhood));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_security), R.drawable.navi_icon_security));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_settings), R.drawable.navi_icon_settings));
        CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(getString(R.string.txt_logout), R.drawable.navi_icon_logout));


        // Child order inside each list fixes the childPosition cases in selectChildItem, so
        // Visitors child 1 is the invite screen and My Visits child 0 is pre-registration.
        List<NavDrawerItemChildNew> visitors = new ArrayList<NavDrawerItemChildNew>();
        visitors.add(new NavDrawerItemChildNew(getString(R.string.txt_visitors)));
        visitors.add(new NavDrawerItemChildNew(getString(R.string.txt_invite_visitor)));

        List<NavDrawerItemChildNew> myvisits = new ArrayList<NavDrawerItemChildNew>();
        myvisits.add(new NavDrawerItemChildNew(getString(R.string.txt_pre_registration)));
        myvisits.add(new NavDrawerItemChildNew(getString(R.string.txt_my_visit)));

        List<NavDrawerItemChildNew> neighborhoods = new ArrayList<NavDrawerItemChildNew>();
        neighborhoods.add(new NavDrawerItemChildNew(getString(R.string.txt_neighbourhood_profile)));
        neighborhoods.add(new NavDrawerItemChildNew(getString(R.string.txt_committee_members)));

        List<NavDrawerItemChildNew> infozones = new ArrayList<NavDrawerItemChildNew>();
        // Announcements is the only child built with the extra 0 argument, and it is the child
        // whose count the announcement task updates.
        infozones.add(new NavDrawerItemChildNew(getString(R.string.txt_announcements), 0));
        infozones.add(new NavDrawerItemChildNew(getResources().getString(R.string.txt_documents)));
        infozones.add(new NavDrawerItemChildNew(getResources().getString(R.string.txt_contacts)));

        List<NavDrawerItemChildNew> panicbuttonChild = new ArrayList<NavDrawerItemChildNew>();
        panicbuttonChild.add(new NavDrawerItemChildNew(getString(R.string.txt_testing_mode)));
        panicbuttonChild.add(new NavDrawerItemChildNew(getString(R.string.txt_emergency_contact)));

        //Adding all child into it's parent
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_home), new ArrayList<NavDrawerItemChildNew>()); // list empty
        // Children are keyed by the parent's title string, so each key must equal the title used
        // for that parent above; childless parents get an empty list so every parent title has an
        // entry.
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_visitors), visitors);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_my_visit), myvisits);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_notifications), new ArrayList<NavDrawerItemChildNew>()); // list empty
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_neighbourhood), neighborhoods);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_info_zone), infozones);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_report), new ArrayList<NavDrawerItemChildNew>()); // list empty
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_panic_button), panicbuttonChild);
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_security), new ArrayList<NavDrawerItemChildNew>()); // list empty
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_settings), new ArrayList<NavDrawerItemChildNew>()); // list empty
        CommonUtilities.listDrawerChild.put(getString(R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>()); // list empty


        // The adapter is also kept in CommonUtilities so the count tasks can call
        // notifyDataSetChanged on it after changing the shared lists.
        CommonUtilities.customDrawerAdapter = new CustomExpandAdapter(this, CommonUtilities.listDrawerParent, CommonUtilities.listDrawerChild); //arraylist of parent, child
        mDrawerList.setAdapter(CommonUtilities.customDrawerAdapter);

        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The title is hidden and the home button shows the hamburger icon; taps on it reach
        // onOptionsItemSelected, where the drawer toggle handles them.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.navi_icon_drawer_hamburger, /* nav drawer image to replace 'Up' caret */
                R.string.app_name, /* "open drawer" description for accessibility */
                R.string.app_name /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                // Refreshing the options menu on each open and close makes onPrepareOptionsMenu
                // run again, which only delegates to the superclass.
                ResidenceHomeActivityNew.this.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                ResidenceHomeActivityNew.this.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        // Registered as the drawer listener so the toggle's icon state follows the drawer as it
        // slides.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Only on a fresh start is a first fragment chosen; after recreation the fragment manager
        // restores the fragment that was shown, and replacing it here would drop the restored
        // screen.
        if (savedInstanceState == null) {

            Bundle args = getIntent().getExtras();
            if (args != null) {

                // The caller extra names the screen that launched this activity and decides which
                // screen opens first.
                String previousPage = args.getString("caller");


                // Coming back from the visit registration form, the ten VISIT_ extras are copied
                // unchanged into the arguments of the second pre-registration screen, so it
                // receives the same company, person and unit values.
                if (previousPage.equalsIgnoreCase("VisitRegistrationFormFragment")) {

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

                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();

                    Log.d(TAG, "Redirected login from ----->" + previousPage);
                } else if (previousPage.equalsIgnoreCase("SettingFragment")) {

                    // These branches open settings or the profile directly, without the back stack
                    // clearing done by the drawer paths; the activity has just been created, so
                    // its back stack is empty here.
                    Fragment fragment = new SettingFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();

                } else if (previousPage.equalsIgnoreCase("EditProfileFragment")) {

                    Fragment fragment = new TabMyProfileFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .commit();

                }

            } else { // args == null

                // Without extras the activity opens on Home, the same as tapping group 0.
                selectParentItem(0);
            }

        }

        // Badge counts are fetched on every call to onCreate, whether or not savedInstanceState is
        // null.
        sendCountRequest();

    }





    /**
     * Starts two independent background requests, one for the notification count and one for the
     * announcement count. Each posts the action name and user ID, expects the response's data
     * entry to be a JSON array whose first object holds an integer count, and updates the drawer
     * only when that count is above zero. For example, data of [{"count":3}] sets the matching
     * item's count to 3, while a count of 0, a parse failure or a missing response leaves the
     * drawer as it is.
     */
    private void sendCountRequest() {
        AsyncTask<Void, Void, Boolean> getNotificationCount = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                WebService webService = new WebService();
                int count = 0;
                boolean success = false;

                RequestParams requestParams = new RequestParams();
                requestParams.put("sAction", "getNotificationCount");
                requestParams.put("iCompanyUserId", userid);

                // The result is used directly, so the call completes on this background thread; a
                // null map or a missing data entry ends in the NullPointerException branch below.
                HashMap<String, Object> dataHashMap = webService.invokeWS(requestParams);

                try {
                    // Only index 0 of the array is read; an empty array makes getJSONObject throw
                    // JSONException, which is handled like any other parse error.
                    JSONArray js = new JSONArray(dataHashMap.get("data").toString());
                    JSONObject jsonObj = js.getJSONObject(0);
                    count = jsonObj.getInt("count");

                    // A zero count counts as nothing to show, so an existing badge is not set back
                    // to 0 by this request.
                    if (count > 0) {
                        success = true;
                    } else {
                        success = false;
                    }

                } catch (JSONException jsone) {

                    Log.e(TAG, "getNotificationCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);

                } catch (NullPointerException npe) {

                    Log.e(TAG, "Webservice getNotificationCount returns null. Error: " + npe);
                }


                if (success) {

                    // The Notifications item is matched by title, not by position 3. The item is
                    // changed and the adapter is notified on the UI thread, where the shared
                    // drawer lists are also rebuilt.
                    final int newCount = count;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (NavDrawerItemNew drawerItemNew : CommonUtilities.listDrawerParent) {

                                String parentTitle = drawerItemNew.getTitle();

                                if (parentTitle.equals(getString(R.string.txt_notifications)))
                                {
                                    drawerItemNew.setCount(newCount);
                                }
                            }
                            CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                        }
                    });
                }


                return null;
            }

        };

        // Same request and parsing as the notification task, but the count goes to a child entry:
        // the Announcements child of the Info Zone parent, found through the child map by title.
        AsyncTask<Void, Void, Boolean> getAnnouncementCount = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                WebService webService = new WebService();
                int count = 0;
                boolean success = false;

                RequestParams requestParams = new RequestParams();
                requestParams.put("sAction", "getAnnouncementCount");
                requestParams.put("iCompanyUserId", userid);

                HashMap<String, Object> dataHashMap = webService.invokeWS(requestParams);

                try {
                    JSONArray js = new JSONArray(dataHashMap.get("data").toString());
                    JSONObject jsonObj = js.getJSONObject(0);
                    count = jsonObj.getInt("count");

                    if (count > 0) {
                        success = true;
                    } else {
                        success = false;
                    }

                } catch (JSONException jsone) {

                    Log.e(TAG, "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);

                } catch (NullPointerException npe) {

                    Log.e(TAG, "Webservice getAnnouncementCount returns null. Error: " + npe);
                }


                if (success) {

                    final int newCount = count;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The whole map is scanned and the Info Zone key is matched by title;
                            // any Announcements child under that key receives the count.
                            for (Map.Entry<String, List<NavDrawerItemChildNew>> parentList : CommonUtilities.listDrawerChild.entrySet()) {

                                String parentTitle = parentList.getKey();
                                List<NavDrawerItemChildNew> childList = parentList.getValue();

                                if (parentTitle.equals(getString(R.string.txt_info_zone)))
                                {
                                    for (NavDrawerItemChildNew drawerItemChildNew : childList) {

                                        String infoZoneParentTitle = drawerItemChildNew.getTitle();

                                        if (infoZoneParentTitle.equals(getString(R.string.txt_announcements)))
                                        {
                                            drawerItemChildNew.setCount(newCount);
                                        }
                                    }
                                }


                            }
                            // Runs inside the UI thread runnable because the adapter drives the
                            // drawer's views.
                            CommonUtilities.customDrawerAdapter.notifyDataSetChanged();
                        }
                    });
                }


                return null;
            }

        };

        // The two tasks do not depend on each other and may finish in either order; each changes a
        // different item and notifies the adapter itself.
        CommonUtilities.SimultaneousAsyncTask(getNotificationCount);
        CommonUtilities.SimultaneousAsyncTask(getAnnouncementCount);
    }




    /**
     * No menu resource is inflated here; the call only delegates.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Maps a group position to a screen. Positions 1, 2, 4, 6 and 7 have children and produce no
     * fragment here; the group click handler returns false, so the list expands or collapses them
     * instead. Position 10 shows the logout dialog with the session token and leaves the current
     * fragment and the drawer as they are.
     */
    private void selectParentItem(int position) {

        Fragment fragment = null;
        switch (position) {

            case 0:
                fragment = new HomeFragment();
                break;

            case 3:
                fragment = new NotificationFragment();
                break;

            case 5:
                fragment = new ReportFragment();
                break;

            case 8:
                fragment = new TabSecurityCompanyInfoFragment();
                break;

            case 9:
                fragment = new SettingFragment();
                break;


            case 10:
                AlertDialogManager showDialog = new AlertDialogManager();
                showDialog.showLogoutDialog(this, token);
                break;

            default:
                break;
        }

        // Only when a screen was chosen: the back stack is emptied first, then the container's
        // fragment is replaced without adding to the stack, so Back from the new screen follows
        // the empty-stack rules in onBackPressed.
        if (fragment != null) {
            clearBackStack();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            mDrawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * Maps a child tap to a screen using the parent's group position and the child's index in that
     * parent's list. For example, Info Zone (4) child 1, Documents, gives
     * TabImportantResourceFragment with selectedTab 1 and caller ResidentHomeActivity. Parents
     * without children and indexes outside a list leave fragment null, and then nothing changes.
     */
    private void selectChildItem(int parentPosition, int childPosition) {

        Fragment fragment = null;

        switch (parentPosition) {

            case 1: // Visitors
                switch (childPosition) { // Parent == Visitors

                    case 0:
                        fragment = new TabResidentVisitorsFragment();
                        break;

                    case 1:
                        fragment = new InvitationFragment();
                        break;

                    default:
                        break;
                }


                break;

            case 2: // My Visits
                switch (childPosition) { // Parent == My Visits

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

            case 4: // Info Zone

                // Info Zone opens one tabbed fragment for all three children; selectedTab tells it
                // which tab to show, in the child order Announcements, Documents, Contacts.
                String caller = "ResidentHomeActivity";
                Bundle argsInfoZone = new Bundle();
                argsInfoZone.putString("caller", caller);

                switch (childPosition) { // Parent == Info Zone

                    case 0:
                        fragment = new TabImportantResourceFragment();
                        argsInfoZone.putInt("selectedTab", 0);
                        fragment.setArguments(argsInfoZone);
                        break;

                    case 1:
                        fragment = new TabImportantResourceFragment();
                        argsInfoZone.putInt("selectedTab", 1);
                        fragment.setArguments(argsInfoZone);
                        break;

                    case 2:
                        fragment = new TabImportantResourceFragment();
                        argsInfoZone.putInt("selectedTab", 2);
                        break;



                    default:
                        break;
                }
                // The bundle is attached here for every Info Zone child, so the third child also
                // receives caller and selectedTab 2.
                if(fragment != null)
                fragment.setArguments(argsInfoZone);


                break;


            case 6: // Panic Button
                String callers = "ResidentHomeActivity";
                Bundle args = new Bundle();
                args.putString("caller", callers);

                switch (childPosition) { // Parent == Panicbutton

                    case 0:
                        // Child 0 opens the testing-mode screen, on which onBackPressed and
                        // onKeyDown apply their panic button rules.
                        fragment = new PanicButtonTestFragment();
                        break;

                    case 1:
                        fragment = new EmergencyContactFragment();
                        break;

                    default:
                        break;
                }

                break;

            case 7: // Neighbourhood
                switch (childPosition) { // Parent == Neighbourhood

                    case 0:
                        // Among this parent's children only the neighbourhood profile is given a
                        // caller argument.
                        fragment = new NeighbourhoodInformationFragment();
                        Bundle argsNeighbour = new Bundle();
                        argsNeighbour.putString("caller", "ResidentHomeActivity");
                        fragment.setArguments(argsNeighbour);
                        break;

                    case 1:
                        fragment = new TabCommitteeMemberFragment();
                        break;

                    default:
                        break;
                }

                break;
        }


        // Same switch sequence as in selectParentItem: empty the stack, replace without adding to
        // it, close the drawer.
        if (fragment != null) {
            clearBackStack();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
            mDrawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * Popping the bottom entry by its ID with POP_BACK_STACK_INCLUSIVE removes it and every entry
     * above it, leaving the stack empty; an empty stack makes this a no-op. The pop is queued, and
     * because callers commit their replace after it, the pop runs first.
     */
    private void clearBackStack() {

        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps mTitle in step with the title given to the action bar.
        mTitle = title;
        getActionBar().setTitle(mTitle);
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
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Time of the last Back press on Home, in milliseconds; it is static, so every instance of
     * this activity in the process shares it, and it starts at 0.
     */
    private static long back_pressed;

    /**
     * Back is handled in order: close an open drawer, else pop one back stack entry, else act on
     * the fragment in the container. On Home a second press within 2000 ms leaves: a first press
     * at 10000 ms shows the toast and stores 10000, and a second at 11500 ms passes because 12000
     * > 11500. Any screen other than Home and the panic button screens is replaced by Home.
     */
    @Override
    public void onBackPressed() {

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {

                // When the last entry is about to be popped, the action bar is shown again so the
                // screen underneath has it.
                if (fm.getBackStackEntryCount() == 1) {
                    getSupportActionBar().show();
                }
                fm.popBackStack();

            } else {


                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

                if (fragment instanceof HomeFragment) {

                    // back_pressed is updated on every press, so presses spaced more than two
                    // seconds apart never exit; only two presses less than two seconds apart do.
                    if (back_pressed + 2000 > System.currentTimeMillis()) {
                        super.onBackPressed();
                        finish();
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }
                    back_pressed = System.currentTimeMillis();

                } else if (fragment instanceof PanicButtonFragment || fragment instanceof PanicButtonTestFragment) { // Back is disabled on the panic button screens
                    Log.d(TAG, "Cannot be close because is panic button");
                } else {
                    // The replace is not added to the back stack, so the next Back lands on Home
                    // and follows the two-press rule.
                    Fragment homeFragment = new HomeFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, homeFragment)
                            .commit();
                }

            }
        }

    }

    @Override
    protected void onDestroy() {
        // Clears the running flag, cancels the registration task if it is still pending, and
        // unregisters the push receiver. On an emulator the receiver was never registered, so
        // unregisterReceiver throws IllegalArgumentException and the catch logs it;
        // GCMRegistrar.onDestroy is then skipped because it comes after it in the same try.
        mIsRunning = false;
        if(task!=null){task.cancel(true);}
        try{
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        }
        catch(Exception e){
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

        // A session check runs here only after a pause; the first resume follows onCreate, which
        // has already started one.
        if (bPaused) {
            bPaused = false;
            CommonUtilities.SimultaneousAsyncTask(new CheckSession(getApplicationContext())); //Check for session
        }

        mIsRunning = true;



        //ExpandableList Listener
        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Set on every resume, and each call replaces the previous listener, so a tap is
            // handled once. Returning false keeps the default group behaviour, so groups with
            // children still expand or collapse after selectParentItem has looked at the position.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                    selectParentItem(groupPosition);
                    return false;

            }
        });

        // Listview on child click listener
        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                selectChildItem(groupPosition, childPosition);

                // Returning false reports the click as not handled; selectChildItem has already
                // switched the screen by then.
                return false;
            }
        });

    }

    /* Volume keys are swallowed while a panic button screen is shown */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The check uses whichever fragment is in the container at the moment of the key press, so
        // it follows screen changes without extra state.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        if (fragment instanceof PanicButtonFragment || fragment instanceof PanicButtonTestFragment) { // Disable volume key

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                return true; // consume the volume key on Panic Button Fragment

            }
        }

        // All other keys, and volume keys on other screens, get the default handling.
        return super.onKeyDown(keyCode, event);
    }


    /**
     *  Receiving push messages
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        // Each push broadcast only takes and at once releases a wake lock through WakeLocker; the
        // intent's contents are not read here.
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
        }

    };

}

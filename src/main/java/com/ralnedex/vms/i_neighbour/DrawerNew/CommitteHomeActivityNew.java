/*
 * Hosts the main navigation screen for a signed-in user: a toolbar, a left drawer built as an
 * expandable list, and one frame_container whose fragment is swapped for each drawer choice after
 * the back stack is emptied. onCreate reads the saved session and registers the device for GCM
 * push messages when not on an emulator. It also builds the drawer's parent and child items into
 * static lists in CommonUtilities and picks the first fragment from the launching intent's extras.
 * sendCountRequest then fetches notification and announcement counts in the background and writes
 * them into those same shared drawer items on the UI thread. Group and child click listeners are
 * attached in onResume, which also repeats the session check after each pause.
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
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabCommitteeMemberFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabImportantResourceFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabVisitorFragment;
import com.ralnedex.vms.i_neighbour.fragment.Community.CommunityHomeFragment;
import com.ralnedex.vms.i_neighbour.fragment.Community.UnitBlockStreetListFragment;
import com.ralnedex.vms.i_neighbour.fragment.MyAccount.UserProfileFragmentNew;
import com.ralnedex.vms.i_neighbour.fragment.NeighbourhoodInformationFragment;
import com.ralnedex.vms.i_neighbour.fragment.NotificationFragment;
import com.ralnedex.vms.i_neighbour.fragment.PreRegistration2Fragment;
import com.ralnedex.vms.i_neighbour.fragment.ReportFragment;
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

public class CommitteHomeActivityNew extends AppCompatActivity {

	private String TAG = CommitteHomeActivityNew.class.getSimpleName();

	private DrawerLayout mDrawerLayout;
	/**
	 * Links the toolbar's home button to opening and closing the drawer; it only stays in step
	 * because onPostCreate, onConfigurationChanged and onOptionsItemSelected forward their calls
	 * to it.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mTitle;
	private CharSequence mDrawerTitle;

	/**
	 * Group indices of this list follow the order in which onCreate adds items to
	 * CommonUtilities.listDrawerParent, and selectParentItem and selectChildItem switch on those
	 * indices, so the two must change together.
	 */
	private ExpandableListView mDrawerList;

	/**
	 * The drawer panel itself; every navigation path closes the drawer by passing this view to
	 * closeDrawer.
	 */
	private LinearLayout navDrawerView;

	/**
	 * Filled from the session in onCreate: userid feeds the push channel and both count requests,
	 * and token is sent with push registration and with the logout dialog.
	 */
	private String username, companyname, usertype, companylogo, userid, token,
			userphoto, android_id, usergender;
	private TextView tvHeaderUserName;

	private ImageView imgPhoto;

	private ProgressBar mProgressBar;

	// Time of the last back press, used for the press-twice-to-exit check
	private static long back_pressed;

	/**
	 * Kept as a field so onDestroy can cancel the push registration if it is still running.
	 */
	AsyncTask<Void, Void, Boolean> task;
	/**
	 * Set true on every onResume and false only in onDestroy, so it stays true while the activity
	 * is merely paused.
	 */
	public static boolean mIsRunning = false;

	/**
	 * Each DISPLAY_MESSAGE broadcast only acquires and at once releases a wake lock; the intent's
	 * contents are not read here.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WakeLocker.acquire(getApplicationContext());
			WakeLocker.release();
		}
	};

	/**
	 * Stays null on an emulator because the GCM block in onCreate is skipped; the registration
	 * task copes with that through its NullPointerException catch.
	 */
	private String regId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs the session check in the background at creation; onResume repeats it only after a
		// pause, so the first resume does not run it twice.
		CommonUtilities
				.SimultaneousAsyncTask(new CheckSession(getApplicationContext()));

		// Set the content view
		setContentView(R.layout.activity_home);

		CommonUtilities.toggleRotationAdvance(this);

		// Handle Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mTitle = mDrawerTitle = getTitle();

		navDrawerView = (LinearLayout) findViewById(R.id.navDrawerView);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);

		// SESSION management according to user info
		SessionManager session = new SessionManager(getApplicationContext());
		// Keys read here must match those SessionManager stores; a missing key yields null for
		// that field.
		HashMap<String, String> user = session.getUserDetails();

		username = user.get("username");
		companyname = user.get("companyname");
		usertype = user.get("usertype");
		companylogo = user.get("companylogo");
		userid = user.get("userid");
		token = user.get("token");
		userphoto = user.get("userphoto");
		usergender = "";

		// Sent to the server with the push registration so the registration can be tied to this
		// device.
		android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// GCMRegistrar.checkDevice and checkManifest throw if the device or manifest cannot
		// support GCM, so they run before the receiver is registered.
		if (!CommonUtilities.isEmulator()) {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			registerReceiver(mHandleMessageReceiver, new IntentFilter(
					"com.ralnedex.vms.i_neighbour.DISPLAY_MESSAGE"));
			// An empty id means the device has no stored registration; register starts one
			// asynchronously and does not update this local regId, so on this launch the server
			// registration below is skipped.
			regId = GCMRegistrar.getRegistrationId(this);

			if (regId.equals("")) {
				GCMRegistrar.register(this,
						"YOUR_GCM_SENDER_ID");
			}
			Log.i(TAG, "Device registered: regId = " + regId);
		}

		// Captures the activity so the anonymous task can pass it as the Context for
		// ServerUtilities.register.
		final CommitteHomeActivityNew chan = this;

		task =
                new AsyncTask<Void, Void, Boolean>() {
			@Override
					protected Boolean doInBackground(Void... arg0) {
						// Fills shared static device fields before registering; for example,
						// userid 42 gives the channel EPIC_42.
						CommonUtilities.sDeviceType = "android";
						CommonUtilities.sChannel = "EPIC_" + userid;
						CommonUtilities.sEnable = "Y";
						CommonUtilities.sDeviceModel = Build.MODEL;
						CommonUtilities.sDeviceId = android_id;
						
						try {
							// Server registration happens only when GCM already holds an id for
							// this device.
							if (!regId.equals("")) {
								ServerUtilities.register(chan, token, CommonUtilities.sDeviceType,
										CommonUtilities.sChannel, CommonUtilities.sEnable,
										CommonUtilities.sDeviceModel, regId, android_id);
							}
						} catch(NullPointerException npe) {
							
							// On an emulator regId was never assigned, so regId.equals throws and
							// ends here with regId null; any other NullPointerException is logged
							// as an error.
							if(regId == null)
								Log.i(TAG, "No need to worry, regId is null because it's in emulator");
							else
								Log.e(TAG, "Please check this error:" + npe);
						}
						// No onPostExecute is defined, so this Boolean result is never used.
						return null;
					}
				};
		CommonUtilities.SimultaneousAsyncTask(task);

		// Handle Header view of DrawerLayout
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with the list as parent only for layout parameters and not attached;
		// addHeaderView attaches it as a non-selectable header.
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.drawer_header,
				mDrawerList, false);
		mDrawerList.addHeaderView(header, null, false);

		// The header is part of the content view once added to the list, so the activity's
		// findViewById can reach its views.
		tvHeaderUserName = (TextView) findViewById(R.id.tv_header_username);
		tvHeaderUserName.setText(username);

		// Profile Photo
		imgPhoto = (ImageView) findViewById(R.id.img_photo);

		mProgressBar = (ProgressBar) findViewById(R.id.pBar);

		// Given the photo source, the progress bar and the target image view, then started at once
		// with execute.
		DownloadProfilePhoto downloadProfilePhoto = new DownloadProfilePhoto(
				userphoto, usergender, mProgressBar, imgPhoto);
		downloadProfilePhoto.execute();

		RelativeLayout drawerHeader = (RelativeLayout) findViewById(R.id.drawer_header);

		// Tapping the drawer header opens the user's profile in the same way as a drawer item:
		// empty the back stack, replace the frame, close the drawer.
		drawerHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = null;
				fragment = new UserProfileFragmentNew();
				// Clear backstack if any fragment existing, before the replace, so the pop does
				// not undo it
				clearBackStack();
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.frame_container, fragment).commit();
				mDrawerLayout.closeDrawer(navDrawerView);

				// The list's click listeners are set in onResume,
				// since the header view shifts the list positions.
				mDrawerList.setSelection(0);
			}
		});

		// The lists are static and outlive this activity, so they are emptied first; without this
		// each new onCreate would append another ten parents and overwrite the child map.
		CommonUtilities.listDrawerParent.clear();
		CommonUtilities.listDrawerChild.clear();

		// Parent order fixes the group indices: 0 Home, 1 Notifications, 2 Neighbourhood, 3 Info
		// zone, 4 Report, 5 Security, 6 Manage visitor, 7 My visit, 8 Settings, 9 Logout.
		CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(
				getString(R.string.txt_home), R.drawable.navi_icon_home));
		// Built with a count of 0; sendCountRequest later overwrites it when the server reports a
		// positive count.
		CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(
				getString(R.string.txt_notifications),
				R.drawable.icn_notification, 0));
		CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(
				getString(R.string.txt_neighbourhood),
				R.drawable.navi_icon_neighbourhood));
		CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(
				getString(R.string.txt_info_zone),
				R.drawable.navi_icon_important_resources));
		CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(
				getString(R.string.txt_report), R.drawable.icn_report2));
		CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(
				getString(R.string.txt_security),
				R.drawable.navi_icon_security));
		CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(
				getString(R.string.txt_manage_visitor),
				R.drawable.navi_icon_visitors));
		CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(
				getString(R.string.txt_my_visit),
				R.drawable.navi_icon_my_profile));
		CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(
				getString(R.string.txt_settings),
				R.drawable.navi_icon_settings));
		CommonUtilities.listDrawerParent.add(new NavDrawerItemNew(
				getString(R.string.txt_logout), R.drawable.navi_icon_logout));

		// Children of group 7: index 0 pre-registration and 1 my visits, matching selectChildItem
		// case 7.
		List<NavDrawerItemChildNew> childMyVisits = new ArrayList<NavDrawerItemChildNew>();
		childMyVisits.add(new NavDrawerItemChildNew(
				getString(R.string.txt_pre_registration)));
		childMyVisits.add(new NavDrawerItemChildNew(
				getString(R.string.txt_my_visit)));

		// Children of group 2: index 0 profile, 1 manage unit, 2 committee members, matching
		// selectChildItem case 2.
		List<NavDrawerItemChildNew> childMyCommunity = new ArrayList<NavDrawerItemChildNew>();
		childMyCommunity
				.add(new NavDrawerItemChildNew(
						getString(R.string.txt_neighbourhood_profile)));
		childMyCommunity
				.add(new NavDrawerItemChildNew(
						getString(R.string.txt_manage_unit)));
		childMyCommunity.add(new NavDrawerItemChildNew(
				getString(R.string.txt_committee_members)));

		// Children of group 3, whose indices 0 to 2 become selectedTab 0 to 2 of
		// TabImportantResourceFragment; only Announcements starts with a count.
		List<NavDrawerItemChildNew> childInfoZone = new ArrayList<NavDrawerItemChildNew>();
		childInfoZone
				.add(new NavDrawerItemChildNew(
						getString(R.string.txt_announcements), 0));
		childInfoZone.add(new NavDrawerItemChildNew("Documents"));
		childInfoZone.add(new NavDrawerItemChildNew("Contacts"));

		// Set The Child Data
		CommonUtilities.listDrawerChild.put(getString(R.string.txt_home),
				new ArrayList<NavDrawerItemChildNew>()); // Header, Child data
		// Child lists are keyed by parent title, so each key must equal the title used in
		// listDrawerParent; parents without children get an empty list instead of no entry.
		CommonUtilities.listDrawerChild.put(
				getString(R.string.txt_notifications),
				new ArrayList<NavDrawerItemChildNew>());
		CommonUtilities.listDrawerChild.put(
				getString(R.string.txt_neighbourhood), childMyCommunity);
		CommonUtilities.listDrawerChild.put(getString(R.string.txt_info_zone),
				childInfoZone); // Header, Child data
		CommonUtilities.listDrawerChild.put(getString(R.string.txt_report),
				new ArrayList<NavDrawerItemChildNew>());
		CommonUtilities.listDrawerChild.put(getString(R.string.txt_security),
				new ArrayList<NavDrawerItemChildNew>());
		CommonUtilities.listDrawerChild.put(
				getString(R.string.txt_manage_visitor),
				new ArrayList<NavDrawerItemChildNew>());
		CommonUtilities.listDrawerChild.put(getString(R.string.txt_my_visit),
				childMyVisits);
		CommonUtilities.listDrawerChild.put(getString(R.string.txt_settings),
				new ArrayList<NavDrawerItemChildNew>());
		CommonUtilities.listDrawerChild.put(getString(R.string.txt_logout),
				new ArrayList<NavDrawerItemChildNew>());

		// The adapter is stored statically so the count tasks in sendCountRequest can call
		// notifyDataSetChanged on it.
		CommonUtilities.customDrawerAdapter = new CustomExpandAdapter(this,
				CommonUtilities.listDrawerParent,
				CommonUtilities.listDrawerChild);
		mDrawerList.setAdapter(CommonUtilities.customDrawerAdapter);
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		getSupportActionBar().setHomeAsUpIndicator(
				R.drawable.navi_icon_drawer_hamburger);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// With the title display off, titles passed to setTitle reach the action bar but are not
		// shown.
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.navi_icon_drawer_hamburger, /*
												 * nav drawer icon to replace
												 * 'Up' caret
												 */
		R.string.app_name, /* "open drawer" description */
		R.string.app_name /* "close drawer" description */
		) {
			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// On recreation the fragment manager restores the fragment in frame_container by itself,
		// so a starting fragment is chosen only on a fresh start.
		if (savedInstanceState == null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// The caller extra picks the starting fragment; a caller that matches none of the
				// three branches commits no fragment at all.
				String callingFragment = bundle.getString("caller");

				// Each VISIT_ extra is copied under the same key into the pre-registration
				// fragment's arguments.
				if (callingFragment.equalsIgnoreCase("VisitRegistrationFormFragment")) {
					String visit_company_id = bundle.getString("VISIT_COMPANY_ID");
					String visit_company_name = bundle.getString("VISIT_COMPANY_NAME");
					String visit_person_id = bundle.getString("VISIT_PERSON_ID");
					String visit_person_name = bundle.getString("VISIT_PERSON_NAME");
					String visit_person_email = bundle.getString("VISIT_PERSON_EMAIL");
					String visit_unit_id = bundle.getString("VISIT_UNIT_ID");
					String visit_unit_no = bundle.getString("VISIT_UNIT_NO");
					String visit_block = bundle.getString("VISIT_BLOCK");
					String visit_level = bundle.getString("VISIT_LEVEL");
					String visit_street = bundle.getString("VISIT_STREET");
					
					Fragment fragment = new PreRegistration2Fragment();
					Bundle args = new Bundle();
					args.putString("VISIT_COMPANY_ID", visit_company_id);
					args.putString("VISIT_COMPANY_NAME", visit_company_name);
					args.putString("VISIT_PERSON_ID", visit_person_id);
					args.putString("VISIT_PERSON_NAME", visit_person_name);
					args.putString("VISIT_PERSON_EMAIL", visit_person_email);
					args.putString("VISIT_UNIT_ID", visit_unit_id);
					args.putString("VISIT_UNIT_NO", visit_unit_no);
					args.putString("VISIT_BLOCK", visit_block);
					args.putString("VISIT_LEVEL", visit_level);
					args.putString("VISIT_STREET", visit_street);
					
					fragment.setArguments(args);
					getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frame_container, fragment)
					.commit();
					
					Log.d(TAG,"Redirected login from ----->"+callingFragment);				
				} else if (callingFragment.equalsIgnoreCase("SettingFragment")) {
					Fragment fragment = new SettingFragment();
					getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frame_container, fragment)
					.commit();
				} else if (callingFragment.equalsIgnoreCase("EditProfileFragment")) {
					Fragment fragment = new UserProfileFragmentNew();
					getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frame_container, fragment)
					.commit();
				}
			} else {
				// With no extras, the home fragment at group 0 is shown.
				selectParentItem(0);
			}
		}

		// Runs on every creation, including recreations, so counts are fetched again each time the
		// drawer items are rebuilt.
		sendCountRequest();
	}
	
	/**
	 * Starts two background requests that differ only in action name and target item. Each parses
	 * the data entry of the web service result as a JSON array and reads count from its first
	 * object. For example, a data value of [{"count":3}] sets the Notifications badge to 3, while
	 * 0, a parse error or a missing result leaves the item at the value it was built with.
	 */
	private void sendCountRequest() {
		AsyncTask<Void, Void, Boolean> getNotificationCount = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				WebService wsNotification = new WebService();
				boolean notificationSuccess = false;
				int notificationCount = 0;
				RequestParams notificationParameters = new RequestParams();
				notificationParameters
						.put("sAction", "getNotificationCount");
				notificationParameters.put("iCompanyUserId", userid);
				// A missing data entry makes get return null, and the toString call then throws
				// the NullPointerException caught below.
				HashMap<String, Object> notificationResult = wsNotification
						.invokeWS(notificationParameters);
				try {
					JSONArray arrResponse = new JSONArray(notificationResult
							.get("data").toString());
					JSONObject jResponse = arrResponse.getJSONObject(0);
					notificationCount = jResponse.getInt("count");
					// Only a positive count triggers a UI update, so a server count of 0 leaves
					// the item as it is.
					if (notificationCount > 0)
						notificationSuccess = true;
					else
						notificationSuccess = false;

				} catch (JSONException jsone) {
					Log.e(TAG,
							"getNotificationCount Error Occurred while parsing [Server's JSON response might be invalid]! e:"
									+ jsone);

				} catch (NullPointerException npe) {
					Log.e(TAG,
							"Webservice getNotificationCount returns null. Error: "
									+ npe);
				}
				if (notificationSuccess) {
					// Copied into a final local so the Runnable can read it.
					final int count = notificationCount;
					// The shared items and adapter feed the drawer's views, so they are changed on
					// the UI thread rather than in doInBackground.
					runOnUiThread(new Runnable() {
						public void run() {
							// Items are matched by their title string, so this depends on the
							// Notifications title staying the same as when it was added.
							for (NavDrawerItemNew drawerItemNew : CommonUtilities.listDrawerParent) {
								if (drawerItemNew.getTitle().equals(
										getString(R.string.txt_notifications))) {
									drawerItemNew.setCount(count);
								}
							}
							CommonUtilities.customDrawerAdapter
									.notifyDataSetChanged();
						}
					});
				}

				return null;
			}
		};
		
		// Same request pattern as above, but the count belongs to the Announcements child under
		// the Info zone parent.
		AsyncTask<Void, Void, Boolean> getAnnouncementCount = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				WebService wsAnnouncement = new WebService();
				boolean announcementSuccess = false;
				int announcementCount = 0;
				RequestParams announcementParameters = new RequestParams();
				announcementParameters
						.put("sAction", "getAnnouncementCount");
				announcementParameters.put("iCompanyUserId", userid);
				HashMap<String, Object> announcementResult = wsAnnouncement
						.invokeWS(announcementParameters);
				try {
					JSONArray arrResponse = new JSONArray(announcementResult
							.get("data").toString());
					JSONObject jResponse = arrResponse.getJSONObject(0);
					announcementCount = jResponse.getInt("count");
					if (announcementCount > 0)
						announcementSuccess = true;
					else
						announcementSuccess = false;

				} catch (JSONException jsone) {
					Log.e(TAG,
							"getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:"
									+ jsone);

				} catch (NullPointerException npe) {
					Log.e(TAG,
							"Webservice getAnnouncementCount returns null. Error: "
									+ npe);
				}
				if (announcementSuccess) {
					
					final int count = announcementCount;
					runOnUiThread(new Runnable() {
						public void run() {
							// Walks every parent entry but acts only on the one whose key is the
							// Info zone title.
							for (Map.Entry<String, List<NavDrawerItemChildNew>> parentList : CommonUtilities.listDrawerChild.entrySet()) {
								final String parentTitle = parentList.getKey();
								final List<NavDrawerItemChildNew> childList = parentList.getValue();

								if (parentTitle.equals(getString(R.string.txt_info_zone))) {
									for (NavDrawerItemChildNew drawerItemChildNew : childList) {
										if (drawerItemChildNew.getTitle().equals(getString(R.string.txt_announcements))) {
											drawerItemChildNew.setCount(count);
										}
									}
								}
							}
							CommonUtilities.customDrawerAdapter
									.notifyDataSetChanged();
						}
					});
				}

				return null;
			}
		};
		
		// Both requests are started together; each changes the adapter only inside its UI-thread
		// Runnable, so their updates never run at the same time.
		CommonUtilities.SimultaneousAsyncTask(getNotificationCount);
		CommonUtilities.SimultaneousAsyncTask(getAnnouncementCount);
	}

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
	 * Maps a group index to a fragment. Groups 2, 3 and 7 have no case, so fragment stays null and
	 * nothing is replaced; tapping them only expands or collapses them, because onGroupClick
	 * returns false.
	 */
	private void selectParentItem(int position) {
		Fragment fragment = null;

		switch (position) {
		case 0:
			fragment = new CommunityHomeFragment();
			break;

		case 1:
			fragment = new NotificationFragment();
			break;
		case 4:
			fragment = new ReportFragment();
			break;
		case 5:
			fragment = new TabSecurityCompanyInfoFragment();
			break;
		case 6:
			fragment = new TabVisitorFragment();
			break;
		case 8:
			fragment = new SettingFragment();
			break;
        case 9:
            // Logout only shows the dialog; control then falls into default, fragment stays null,
            // and the drawer is left open.
            new AlertDialogManager().showLogoutDialog(CommitteHomeActivityNew.this, token);
		default:
			break;
		}

		// Every navigation empties the back stack first, so back from the new fragment follows
		// onBackPressed's no-stack path rather than returning to an older screen.
		if (fragment != null) {
			// Clear backstack if any fragment existing
			clearBackStack();

			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();
			mDrawerLayout.closeDrawer(navDrawerView);
		}
	}

	/**
	 * Maps a group and child index pair to a fragment; any pair without a case leaves fragment
	 * null and changes nothing.
	 */
	private void selectChildItem(int parentPosition, int childPosition) {

		Bundle args;
		Fragment fragment = null;

		switch (parentPosition) {
		case 2:
			switch (childPosition) {
			case 0:
				fragment = new NeighbourhoodInformationFragment();
				args = new Bundle();
				// Each child of group 2 sends its own caller string, which the opened fragment can
				// read from its arguments.
				args.putString("caller", "CommunityHomeActivity");
				fragment.setArguments(args);
				break;

			case 1:
				fragment = new UnitBlockStreetListFragment();
				args = new Bundle();
				args.putString("caller", "CommunityHomeFragment");
				fragment.setArguments(args);
				break;

			case 2:
				fragment = new TabCommitteeMemberFragment();
				break;
			}
			break;

		case 3:
			// All three Info zone children share this bundle; selectedTab equals the child index,
			// so for example child 1 opens the tab fragment on tab 1.
			args = new Bundle();
			args.putString("caller", "CommitteHomeActivity");
			switch (childPosition) {
			case 0:
				fragment = new TabImportantResourceFragment();
                args.putInt("selectedTab", 0);
                fragment.setArguments(args);
				break;
			case 1:
				fragment = new TabImportantResourceFragment();
                args.putInt("selectedTab", 1);
                fragment.setArguments(args);
				break;
			case 2:
				fragment = new TabImportantResourceFragment();
                args.putInt("selectedTab", 2);
                break;
			}
			// Attaches the shared bundle for any matched child; for child 2 this is its only
			// attach.
			if(fragment != null) {
				fragment.setArguments(args);
			}
			break;

		case 7:
			switch (childPosition) {
			case 0:
				fragment = new SearchNeighbourhoodFragment();
				break;
			case 1:
				fragment = new TabMyVisitsInfoFragment();
				break;
			}
			break;
		}

		if (fragment != null) {
			// Clear backstack if any fragment existing
			clearBackStack();

			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();
			mDrawerLayout.closeDrawer(navDrawerView);
		}

	}

	/**
	 * Pops back to and including the first entry, which empties the stack: with entries A, B, C,
	 * popping A's id inclusively removes all three.
	 */
	private void clearBackStack() {
		FragmentManager manager = getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
			manager.popBackStack(first.getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stores the title and hands it to the toolbar, which only shows it if title display is
		// turned back on.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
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

	// This method will set up the HomeFragment (CommunityHomeFragment) on case of BackPressed of any Fragment
	@Override
	public void onBackPressed() {

        // An open drawer is closed first; no fragment change happens on that press.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {

            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                // The action bar is shown again before the last back-stack entry is popped.
                if (fm.getBackStackEntryCount() == 1) {
                    getSupportActionBar().show();
                }
                // popBackStack is asynchronous, so the fragment changes after this method returns.
                fm.popBackStack();
            } else {

                // With an empty back stack, any fragment other than home is replaced by home
                // instead of leaving the activity.
                Fragment fragmentBack = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                if (fragmentBack instanceof CommunityHomeFragment) {
                    // Exit only when back is pressed twice within 2 seconds
                    if (back_pressed + 2000 > System.currentTimeMillis()) {
                        super.onBackPressed();
                        finish();
                    } else
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave),
                                Toast.LENGTH_SHORT).show();
                    // Updated on every press at the home fragment, so each toast restarts the
                    // two-second window; the field is static and so keeps its value across
                    // instances.
                    back_pressed = System.currentTimeMillis();

                } else {
                    Fragment fragment = new CommunityHomeFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                }
            }
        }
	}

	@Override
	protected void onDestroy() {
		mIsRunning = false;
		
		// cancel(true) stops the registration task if it has not started and interrupts its thread
		// if it is running.
		if(task != null)
			task.cancel(true);

		// On an emulator the receiver was never registered, so unregisterReceiver throws and is
		// caught here, which also skips GCMRegistrar.onDestroy.
		try {
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Err", "> " + e.getMessage());
		}
		super.onDestroy();
	}

	/**
	 * Distinguishes a resume after a pause from the first resume after onCreate, which has already
	 * run the session check.
	 */
	private boolean bPaused = false;

	@Override
	public void onPause() {
		super.onPause();

		bPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bPaused) {
			bPaused = false;
			CommonUtilities
					.SimultaneousAsyncTask(new CheckSession(getApplicationContext()));
		}

		mIsRunning = true;

		// Listeners are set again on every resume, each replacing the one set before.
		mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			// This method will trigger on item Click of navigation menu
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				selectParentItem(groupPosition);
				// Returning false lets the list still expand or collapse groups that have
				// children.
				return false;
			}
		});

		mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			// This method will trigger on item Click of navigation menu
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				selectChildItem(groupPosition, childPosition);
				// Returning false leaves the child click unconsumed, so the list's default
				// handling still runs.
				return false;
			}
		});
	}
}

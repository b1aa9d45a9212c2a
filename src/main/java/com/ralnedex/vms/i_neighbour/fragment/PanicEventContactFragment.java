/*
 * Shows the current user's approved emergency contacts as a paged, scrollable list in which each
 * row has a call button. Pages are fetched by an AsyncTask from the web service with an offset and
 * a page size. Only rows the server marks as selected are kept. The swipe-refresh handler, the
 * scroll listener and the task share the paging state (lastId, dataCount, flag_loading) and one
 * contact list, which the adapter reads directly. The first page is requested in onCreateView;
 * later pages follow from scrolling, and a refresh restarts from offset zero.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.helper.EmergencyContacts;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanicEventContactFragment extends Fragment {
	private SessionManager session;
	/**
	 * Filled from the session in onCreate; the token is sent with every page request.
	 */
	private String token = "", userid = "", companyid = "";

	// UI references
	private LinearLayout ll_no_emergency_contact;
	private TextView tv_no_emergency_contact;
	private ListView lv_emergency_contact;
	private SwipeRefreshLayout srl_refresh;

	int emergencyContactCount;

	// Webservice elements
	private static final String TAG = "EmergencyContact";
	RequestParams parameters = new RequestParams();
	private ReqEmergencyContactTask task = null;
	EmergencyContactAdapter emergencyContactAdapter = null;
	String message;
	AlertDialog alertDialog;
	/**
	 * Owned by the fragment and handed to the adapter by reference, so rows added here appear
	 * after notifyDataSetChanged without rebuilding the adapter.
	 */
	ArrayList<EmergencyContacts> emergencyContactList = new ArrayList<>();

	// For JSON response
	JSONArray data;
	boolean status;

	HashMap<String, Object> result;
	/**
	 * Total rows the server has returned across all pages, including rows dropped because they are
	 * not selected. It can therefore exceed the list's item count.
	 */
	int dataCount;
	/**
	 * Page size sent as iLimit; the scroll check treats a dataCount that is a multiple of it as a
	 * sign more pages may exist.
	 */
	final int limit = 20;
	/**
	 * Offset of the next page, advanced by limit per page: 0, 20, 40 and so on.
	 */
	int lastId = 0;
	/**
	 * True while a scroll-triggered page is in flight, so repeated onScroll callbacks do not queue
	 * duplicate requests.
	 */
	Boolean flag_loading = false;

	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new SessionManager(getActivity().getApplicationContext());
		// Runs before the user details are read, so the token and ids come from the current
		// session.
		session.checkLogin();
		HashMap<String, String> user = session.getUserDetails();
		token = user.get("token");
		userid = user.get("userid");
		companyid = user.get("companyid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_panic_contact, container, false);

		ll_no_emergency_contact = (LinearLayout) rootView.findViewById(R.id.ll_no_emergency_contact);
		tv_no_emergency_contact = (TextView) rootView.findViewById(R.id.tv_no_emergency_contact);
		lv_emergency_contact = (ListView) rootView.findViewById(R.id.lv_emergency_contact);

		srl_refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);

		srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (CommonUtilities.isConnectionAvailable(getActivity())) {
					if (CommonUtilities.pingHost()) {
						srl_refresh.setRefreshing(true);
						// Clears the list in place rather than replacing it, because the adapter
						// holds this same list object.
						emergencyContactList.clear();
						if (emergencyContactAdapter != null) {
							emergencyContactAdapter.notifyDataSetChanged();
						}
						// Resetting the offset to zero makes onPostExecute build a fresh adapter
						// for the first page.
						lastId = 0;
						dataCount = 0;
						flag_loading = false;
						sendRequest(lastId, limit);
						CommonUtilities.stoprunning = false;
						// The spinner is cleared right after the task starts, not when the results
						// arrive.
						srl_refresh.setRefreshing(false);
					} else {
						CommonUtilities.dismissProgress();
						String message = getResources().getString(R.string.lost_connection_to_host);
						CommonUtilities.showAlertDialog(getActivity(), message, false);
						srl_refresh.setRefreshing(false);
					}
				} else {
					CommonUtilities.dismissProgress();
					String message = getResources().getString(R.string.no_internet_connection);
					CommonUtilities.showAlertDialog(getActivity(), message, false);
					srl_refresh.setRefreshing(false);
				}
			}
		});

		lv_emergency_contact.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load the next page once the last item of a full page is visible
				if (dataCount >= totalItemCount && totalItemCount>visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount !=
						0 && dataCount % limit == 0 && !flag_loading) {
					// Example: after one full page, dataCount is 20, and 20 % 20 == 0, so reaching
					// the bottom requests offset 20. If only 35 rows have arrived, 35 % 20 is 15
					// and no request is made.
					flag_loading = true;
					lastId += limit;
					sendRequest(lastId, limit);
				}
			}
		});

		// Initial load at offset 0. flag_loading is false here, so a failed connection check
		// leaves lastId unchanged.
		sendRequest(lastId, limit);
		return rootView;
	}

	private void sendRequest(int lastId, int limit) {
		if (CommonUtilities.isConnectionAvailable(getActivity())) {
			if (CommonUtilities.pingHost()){
				task = new ReqEmergencyContactTask(lastId, limit);
				task.execute((Void) null);
			} else {
				// Rolls back the offset advanced by the scroll listener, so the same page is asked
				// for again on the next scroll.
				undoPageRequest();
				CommonUtilities.dismissProgress();
				String message = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showAlertDialog(getActivity(), message, false);
			}
		} else {
			undoPageRequest();
			CommonUtilities.dismissProgress();
			message = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showAlertDialog(getActivity(), message, false);
		}
	}

	/**
	 * Only acts for scroll-triggered requests. The first load and refreshes leave flag_loading
	 * false, so their offset stays at zero.
	 */
	private void undoPageRequest() {
		if (flag_loading) {
			flag_loading = false;
			lastId -= limit;
		}
	}

	/**
	 * Represents an asynchronous task used to retrieve emergency contact.
	 */
	public class ReqEmergencyContactTask extends AsyncTask<Void, Void, Boolean> {

		WebService ws = new WebService();
		RequestParams parameters;
		HashMap<String, Object> result;
		JSONArray data;
		boolean status;

		private final String mAction;// action for this request
		private final int mLastId, mLimit;

		/**
		 * Each task captures its own offset and limit, so onPostExecute can tell a first page
		 * (mLastId == 0) from a later one.
		 */
		ReqEmergencyContactTask(int lastId, int limit) {
			mAction = "getApprovedEmergencyContacts";
			mLastId = lastId;
			mLimit = limit;

			// This builds this task's own parameters field. The task reads it later in
			// doInBackground, so it must be built here on the calling thread, before execute.
			parameters = new RequestParams();
			// Passing parameter into server
			parameters.put("sAction", mAction);
			parameters.put("sToken", token);
			parameters.put("iLastId", lastId);
			parameters.put("iLimit", limit);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the main thread and stores result, status and data in task fields,
			// which onPostExecute then reads.
			result = ws.invokeWS(parameters);
			// Any "success" value other than the text true, in any case, yields false and skips
			// parsing.
			status = Boolean.parseBoolean(result.get("success").toString());

			if (status) {
				try {
					data = new JSONArray(result.get("data").toString());
					// Counts every row in the page before the selected filter, keeping the scroll
					// check in step with server paging.
					dataCount += data.length();
				} catch (JSONException jsone) {
					status = false;
					Log.e(TAG, "getEmergencyContacts Error Occurred while parsing [Server's JSON response might be invalid]! e:" + jsone);
				} catch (NullPointerException npe) {
					status = false;
					Log.e(TAG, "Webservice " + mAction + " returns null. Error: " + npe);
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Results are dropped when the fragment is no longer attached, since getActivity and
			// getResources need a host.
			if (isAdded()) {
				task = null;
				CommonUtilities.dismissProgress();
				if (success) {
					// data and result here are the task's own fields set in doInBackground, which
					// hide the fragment's fields of the same name.
					emergencyContactCount = data.length();
					for (int i = 0; i < emergencyContactCount; i++) {
						try {
							JSONObject jo = data.getJSONObject(i);

							// The value order is fixed and passed positionally to
							// EmergencyContacts: id, userid, type, mobile, status, name, gender,
							// userphoto, linktoken.
							String[] emergencyContactArr = {jo.getString("id"),
									jo.getString("userid"),
									jo.getString("type"),
									jo.getString("mobile"),
									jo.getString("status"),
									jo.getString("name"),
									jo.getString("gender"),
									jo.getString("userphoto"),
									jo.getString("linktoken")};

							// Rows whose selected value is anything but exactly "Y" are skipped
							// and never shown. A row missing any key is logged and skipped.
							boolean selected = "Y".equals(jo.getString("selected"));
							if (selected) {
								EmergencyContacts _emergencyContacts = new EmergencyContacts(emergencyContactArr, true, false, false);
								emergencyContactList.add(_emergencyContacts);
							}

						} catch (JSONException jsone) {
							Log.e(TAG, "Error:" + jsone);
						}
					}
					// A first page, from startup or refresh, binds a new adapter and swaps the
					// empty-state panel for the list.
					if (mLastId == 0) {
						emergencyContactAdapter = new EmergencyContactAdapter(getActivity(), R.layout.list_single_emergency_contact, emergencyContactList);
						lv_emergency_contact.setAdapter(emergencyContactAdapter);
						lv_emergency_contact.setVisibility(View.VISIBLE);
						ll_no_emergency_contact.setVisibility(View.GONE);
					} else {
						emergencyContactAdapter.notifyDataSetChanged();
					}

					// Clears the guard so the scroll listener may request the next page.
					flag_loading = false;
				} else {
					// A "No Record" reply with nothing received yet shows the empty-state message.
					// After earlier pages it means the list has ended, and a toast says so.
					if ("No Record".equals(result.get("error"))) {
						if (dataCount == 0) {
							lv_emergency_contact.setVisibility(View.GONE);
							ll_no_emergency_contact.setVisibility(View.VISIBLE);
							tv_no_emergency_contact.setText(getResources().getString(R.string.txt_no_emergency_contact_added));
						} else {
							if (mLimit != 1) {
								Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_emergency_contact),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}


			}
		}
	}

	/**
	 * Builds a non-cancelable dialog whose only OK button dismisses it and, when finish is true,
	 * also closes the hosting activity.
	 */
	public void showAlertDialog(String message, final boolean finish) {
		alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.txt_action_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (finish) {
							getActivity().finish();
						}
					}
				});
		alertDialog.show();
	}

	/**
	 * Binds each contact to a row with a photo, a name with an optional pending marker, and a call
	 * button.
	 */
	private class EmergencyContactAdapter extends ArrayAdapter<EmergencyContacts> {
		private ArrayList<EmergencyContacts> emergencyContactList;

		EmergencyContactAdapter(Context context, int textViewResourceId,
								ArrayList<EmergencyContacts> emergencyContactList) {
			super(context, textViewResourceId, emergencyContactList);
			this.emergencyContactList = emergencyContactList;
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				// Rows are inflated from list_single_panic_event_contact, whatever layout id was
				// passed to the constructor.
				convertView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_single_panic_event_contact, null);
				holder = new ViewHolder();

				holder.photo = (ImageView) convertView.findViewById(R.id.iv_ec_photo);
				holder.call = (ImageView) convertView.findViewById(R.id.img_call);
				holder.name = (TextView) convertView.findViewById(R.id.tv_ec_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final EmergencyContacts emergencyContact = emergencyContactList.get(position);

			// A non-empty photo URL is loaded through the shared ImageLoader. Otherwise a default
			// picture is chosen: "F" in any case gives the female one, and any other gender gives
			// the male one.
			if (!emergencyContact.getPhoto().equals("")) {
				imageLoader.displayImage(emergencyContact.getPhoto(), holder.photo);
			} else {
				if (emergencyContact.getGender().equalsIgnoreCase("F")) {
					holder.photo.setImageResource(R.drawable.default_photo_female_user);
				} else {
					holder.photo.setImageResource(R.drawable.default_photo_male_user);
				}
			}

			String sStatus = emergencyContact.getStatus();
			String sName = emergencyContact.getName();

			// Status "P" in any case adds an orange Pending line under the name. The name is then
			// rendered as HTML.
			if (sStatus.equalsIgnoreCase("P")) {
				sName += "<br/><font color='#FE7A06'>Pending</font>";
			}

			holder.name.setText(Html.fromHtml(sName));

			// The listener is set again on every bind because recycled rows would otherwise still
			// call the previous contact.
			holder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String phoneno = emergencyContact.getMobile();
					// ACTION_CALL dials the stored mobile number directly, offered through a
					// chooser titled with a string resource.
					Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));
					startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
				}
			});
			holder.photo.setTag(emergencyContact);
			holder.name.setTag(emergencyContact);

			return convertView;
		}

		private class ViewHolder {
			ImageView photo, call;
			TextView name;
		}
	}
}

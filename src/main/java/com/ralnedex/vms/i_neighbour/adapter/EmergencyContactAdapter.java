/*
 * Builds a two-level expandable list of emergency contacts from plain string maps. Each group
 * map's "type" value both chooses the group heading and is the key into childRecord for that
 * group's child list, so getGroup, getChildrenCount and getChild all go through it. Child rows are
 * cached per "group-child" key. That same key is set as the photo view's tag and used to store the
 * row's progress bar. The shared image-loading listener reads the tag back to toggle the bar and
 * to pick a fallback picture.
 */
package com.ralnedex.vms.i_neighbour.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.helper.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

public class EmergencyContactAdapter extends BaseExpandableListAdapter {
	/**
	 * Group rows in display order; only the "type" entry of each map is read here.
	 */
	private ArrayList<HashMap<String, String>> parentRecord;
	/**
	 * Child lists keyed by group type; every type found in parentRecord needs an entry here, or
	 * the size and child lookups meet a null list.
	 */
	private HashMap<String, ArrayList<HashMap<String, String>>> childRecord;
	private Activity mContext;
	private LayoutInflater inflater = null;

	private static final int[] EMPTY_STATE_SET = {};
	private static final int[] GROUP_EXPANDED_STATE_SET = { android.R.attr.state_expanded };
	/**
	 * Indexed by the expanded flag: 0 gives the empty state set and 1 gives state_expanded, so a
	 * state-list indicator drawable can switch its image.
	 */
	private static final int[][] GROUP_STATE_SETS = { EMPTY_STATE_SET, // 0
			GROUP_EXPANDED_STATE_SET // 1
	};

	/**
	 * Progress bar of each child row, keyed by the same "group-child" string set as the photo's
	 * tag, so the loader callbacks can find the bar from the view they receive.
	 */
	private HashMap<String, ProgressBar> arrProgressBarTier = new HashMap<String, ProgressBar>();

	private ImageLoader imageLoader = ImageLoader.getInstance();

	@SuppressWarnings("unchecked")
	public EmergencyContactAdapter(Activity context,
			ArrayList<HashMap<String, String>> parentList,
			HashMap<String, ArrayList<HashMap<String, String>>> childList) {
		this.parentRecord = parentList;
		this.childRecord = (HashMap<String, ArrayList<HashMap<String, String>>>) childList;
		this.mContext = context;
		// Without a context the inflater stays null, and any row inflation then fails inside the
		// try blocks below.
		if (this.mContext != null) {
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		HashMap<String, String> tier1 = getGroup(groupPosition);

		// The count decides whether the expand indicator is shown and fills the "(n)" label.
		int childCount = getChildrenCount(groupPosition);

		// for parent view holder caching
		ViewHolderTier1 holder = null;

		try {
			// Holder reuse: a new row stores its text views in its tag, and a recycled row reads
			// them back instead of searching again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_single_event,
						null);

				// Holder pattern
				holder = new ViewHolderTier1();
				holder.tvParentTitle = (TextView) convertView
						.findViewById(R.id.tv_parent_title);
				holder.tvChildCount = (TextView) convertView
						.findViewById(R.id.tv_child_count);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolderTier1) convertView.getTag();
			}

			View ind = convertView.findViewById(R.id.iv_navigation);
			// if it exists
			if (ind != null) {
				ImageView indicator = (ImageView) ind;
				// An empty group hides the indicator with INVISIBLE, which keeps its space in the
				// row.
				if (childCount == 0) {
					indicator.setVisibility(View.INVISIBLE);
				} else {
					indicator.setVisibility(View.VISIBLE);

					// For example, an expanded group gives index 1, which selects the
					// state_expanded set.
					int stateSetIndex = (isExpanded ? 1 : 0) // Expansion state
					;
					Drawable drawable = indicator.getDrawable();
					drawable.setState(GROUP_STATE_SETS[stateSetIndex]);
				}
			}
			String eventName = "";
			// The heading is chosen by type, and any other type keeps the empty heading; a null
			// type throws, and the catch below ends the update there.
			switch (tier1.get("type")) {
			case "RESIDENT":
				eventName = "My Emergency Contact";
				break;
			case "ADMIN":
				eventName = "Management Team";
				break;
			}

			holder.tvParentTitle.setText(eventName);

			// For example, a group with 3 children shows " (3)".
			holder.tvChildCount.setText(" (" + childCount + ")");
		} catch (Exception e) {

		}

		return convertView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A key like "1-2" for group 1, child 2; it indexes both caches and is parsed back by the
		// listener.
		String groupchildPosition = groupPosition + "-" + childPosition;

		HashMap<String, String> child = getChild(groupPosition, childPosition);

		String name = child.get("name");
		String userId = child.get("userid");
		String photo = child.get("userphoto");
		String gender = child.get("gender");
		String status = child.get("status");

		// The passed convertView is not used; a key's row is inflated once and the cached view is
		// returned for that key on later calls, so each key keeps its own views.
		View convertView1 = arrConvertViewTier2.get(groupchildPosition);

		ViewHolderTier2 holder = null;

		try {
			if (convertView1 == null) {

				// Holder pattern
				holder = new ViewHolderTier2();
				convertView1 = inflater.inflate(
						R.layout.list_single_event_child_emergency_contact,
						null);

				holder.civChildPhoto = (CircleImageView) convertView1
						.findViewById(R.id.civ_child_photo);
				holder.pbChildPhoto = (ProgressBar) convertView1
						.findViewById(R.id.pb_child_photo);
				holder.tvChildStatus = (TextView) convertView1
						.findViewById(R.id.tv_child_status);
				holder.tvChildName = (TextView) convertView1
						.findViewById(R.id.tv_child_name);

				convertView1.setTag(holder);

				arrConvertViewTier2.put(groupchildPosition, convertView1);
			} else {
				holder = (ViewHolderTier2) convertView1.getTag();
			}

			// The tag is set on every bind so the callbacks parse this row's position.
			holder.civChildPhoto.setTag(groupchildPosition);

			arrProgressBarTier.put(groupchildPosition, holder.pbChildPhoto);

			holder.tvChildName.setText(name);

			// A non-empty URL is loaded with the listener below; otherwise a built-in picture is
			// chosen by gender, where anything but "F" (null included) gives the male picture.
			if (photo != null && !photo.equals("")) {
				imageLoader.displayImage(photo, holder.civChildPhoto,
						imageLoadingListenerTier2);
			} else {
				if ("M".equals(gender)) {
					holder.civChildPhoto
							.setImageResource(R.drawable.default_photo_male_user);
				} else if ("F".equals(gender)) {
					holder.civChildPhoto
							.setImageResource(R.drawable.default_photo_female_user);
				} else {
					holder.civChildPhoto
							.setImageResource(R.drawable.default_photo_male_user);
				}
			}

			// The check ignores case, so "p" also shows the status label; other values use
			// INVISIBLE, which leaves the row's layout unchanged.
			if ("P".equalsIgnoreCase(status)) {
				holder.tvChildStatus.setVisibility(View.VISIBLE);
			} else {
				holder.tvChildStatus.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			Log.e("EmergencyContactAdapter", "Error :" + e.getMessage(), e);
		}
		return convertView1;
	}

	/**
	 * Multiplies by the display density and truncates toward zero, e.g. 3 at density 1.5 gives 4.5
	 * and returns 4.
	 */
	public int getDpValue(int pixel) {
		float value = pixel
				* mContext.getResources().getDisplayMetrics().density;
		return (int) value;
	}

	@Override
	public HashMap<String, String> getGroup(int groupPosition) {
		return this.parentRecord.get(groupPosition);
	}

	@Override
	public HashMap<String, String> getChild(int groupPosition,
			int childPosition) {
		// Finds the group's child list through its "type", then indexes it; this throws if the
		// type has no list or childPosition is past the list's end.
		HashMap<String, String> tier2 = (HashMap) this.childRecord
				.get(getGroup(groupPosition).get("type")).get(childPosition);
		return tier2;
	}

	@Override
	public int getGroupCount() {
		return this.parentRecord.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return (this.childRecord.get(getGroup(groupPosition).get("type")))
				.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups, e.g. child 0 of every group has id 0; hasStableIds
		// returning false tells the list not to rely on them.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	private class ViewHolderTier1 {
		@SuppressWarnings("unused")
		private TextView tvParentTitle;
		private TextView tvChildCount;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Row cache for getChildView, keyed by "group-child"; this class adds entries but never
	 * removes them.
	 */
	HashMap<String, View> arrConvertViewTier2 = new HashMap<String, View>();

	private class ViewHolderTier2 {
		private CircleImageView civChildPhoto;
		private ProgressBar pbChildPhoto;
		private TextView tvChildName;
		private ImageView ivChildStatus;
		private TextView tvChildStatus;
	}

	/**
	 * Shared by all child rows: each callback gets the photo view, reads its "group-child" tag and
	 * looks up that row's bar in arrProgressBarTier.
	 */
	private ImageLoadingListener imageLoadingListenerTier2 = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			ImageView imageView = (ImageView) view;

			String groupchildPosition = (String) imageView.getTag();

			ProgressBar progressBar = arrProgressBarTier
					.get(groupchildPosition);

			// While loading, the photo is removed from layout (GONE) and the bar takes its place.
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			ImageView imageView = (ImageView) view;

			String groupchildPosition = (String) imageView.getTag();

			// Splits e.g. "1-2" into group 1 and child 2 so the child's data can be read again.
			String[] separatedPosition = groupchildPosition.split("-");

			int groupPosition = Integer.parseInt(separatedPosition[0]);
			int childPosition = Integer.parseInt(separatedPosition[1]);

			String gender = getChild(groupPosition, childPosition).get("gender");

			ProgressBar progressBar = arrProgressBarTier
					.get(groupchildPosition);

			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

			try {
				// Failed loads fall back to visitor pictures, while rows with no URL get user
				// pictures; a null gender throws here and is only logged.
				if (gender.equals("M")) {
					imageView.setImageResource(R.drawable.default_photo_male_visitor);
				} else if (gender.equals("F")) {
					imageView
							.setImageResource(R.drawable.default_photo_female_visitor);
				} else {
					imageView.setImageResource(R.drawable.default_photo_male_visitor);

				}
			} catch (Exception e) {
				Log.wtf("Jack", "Error :" + e.getMessage());
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {

			ImageView imageView = (ImageView) view;

			String groupchildPosition = (String) imageView.getTag();

			String[] separatedPosition = groupchildPosition.split("-");

			int groupPosition = Integer.parseInt(separatedPosition[0]);
			int childPosition = Integer.parseInt(separatedPosition[1]);

			String sPhoto = (String) getChild(groupPosition, childPosition)
					.get("userphoto");

			// The bitmap is applied only if the child's current "userphoto" still equals the
			// loaded URI, so a result for an older URL is dropped; the bar is hidden either way.
			if (sPhoto.equals(imageUri)) {
				imageView.setImageBitmap(loadedImage);
			}

			ProgressBar progressBar = arrProgressBarTier
					.get(groupchildPosition);

			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			ImageView imageView = (ImageView) view;

			String groupchildPosition = (String) imageView.getTag();

			ProgressBar progressBar = arrProgressBarTier
					.get(groupchildPosition);

			// A cancelled load restores the photo view and hides the bar without changing the
			// image.
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

		}
	};

}

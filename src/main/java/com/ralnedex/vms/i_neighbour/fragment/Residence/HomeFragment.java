/*
 * Home screen for a resident: it reads the logged-in user's details from the session in onCreate,
 * shows the company name and logo, and wires the home buttons to swap other fragments into
 * frame_container. The toolbar QR icon first checks connectivity and whether the host can be
 * reached, then runs LatestVisitTask. That task posts an action and token to the web service off
 * the UI thread and copies the first returned record into the visit fields. On the UI thread it
 * then opens either the QR detail dialog or the no-visit dialog, depending on the success flag.
 * The visit fields and status are written by the task and read by ShowQRDetailDialog, so that
 * dialog is only meaningful after the task has finished.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.Tab_PageViewer.TabImportantResourceFragment;
import com.ralnedex.vms.i_neighbour.fragment.ReportFragment;
import com.ralnedex.vms.i_neighbour.qrcode.QRCodeEncoder;
import com.ralnedex.vms.i_neighbour.utils.CommonUtilities;
import com.ralnedex.vms.i_neighbour.utils.DownloadImageTask;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;
import com.ralnedex.vms.i_neighbour.utils.WebService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

	/**
	 * Kept as fields so the OK buttons' click listeners can dismiss the dialog they belong to.
	 */
	private AlertDialog QRAlertDialog;
	private AlertDialog NoVisitAlertDialog;

	private ImageView imgLogo;
	/**
	 * Copied from the session in onCreate; companylogo is the source passed to DownloadImageTask
	 * and token is sent as sToken with every visit request.
	 */
	private String username, companyname, usertype, companylogo,userid,token;
	private ProgressBar mProgressBar;
	private TextView tvCompanyName;
	private TextView tvCompanyType;
	private ImageView toolbar_icon;
	private TextView toolbar_title;
	private String TAG = "HomeFragment";
	/**
	 * Passed as the action to LatestVisitTask, which compares it by reference, so the task must
	 * receive this same String instance for the record to be parsed.
	 */
	private String mAction = "getMyLatestVisit";

	/**
	 * Filled only by LatestVisitTask.doInBackground from the first record of the response; the
	 * date and time values hold the output of CommonUtilities' format converters, not the raw
	 * server text.
	 */
	private String company_name, company_latitude, company_longitude, host_name,
			visitor_date, visit_time, visit_track_no, visit_type,
			host_mobile,host_email, depart_date, depart_time, host_photo;

	public HomeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionManager session = new SessionManager(getActivity().getApplicationContext());
		HashMap<String, String> user = session.getUserDetails();
		String name = user.get("username");
		String company = user.get("companyname");
		String type = user.get("usertype");
		String photo = user.get("companylogo");
		String id = user.get("userid");
		String ss = user.get("token");

		username = name;
		companyname = company;
		usertype = type;
		companylogo = photo;
		userid = id;
		token = ss;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container,
				false);

		// to show toolbar and set toolbar text
		((AppCompatActivity) getActivity()).getSupportActionBar().show();

		// The toolbar views belong to the host activity's layout, not this fragment's rootView, so
		// they are looked up on the activity and must exist there.
		toolbar_title = (TextView) getActivity().findViewById(
				R.id.toolbar_title);
		toolbar_title.setText(getResources().getString(R.string.txt_home));

		toolbar_icon = (ImageButton) getActivity().findViewById(
				R.id.toolbar_icon);
		toolbar_icon.setVisibility(View.VISIBLE);
		toolbar_icon.setBackground(ContextCompat.getDrawable(
				getActivity(), R.drawable.icon_qrcode));

		tvCompanyName = (TextView) rootView
				.findViewById(R.id.tv_company_name);
		tvCompanyType = (TextView) rootView
				.findViewById(R.id.tv_company_property_type);

		tvCompanyName.setText(companyname);

		imgLogo = (ImageView) rootView.findViewById(R.id.img_logo);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.pBar);

		// Shows the progress bar and hides the logo first, then starts the real image download
		// once the no-op background step completes.
		new downloadCompanyLogo().execute();


		toolbar_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connectivity is checked before pinging the host; if either check fails, any open
				// progress dialog is dismissed, an alert is shown and no request is sent.
				if(CommonUtilities.isConnectionAvailable(getActivity())) {
					if(CommonUtilities.pingHost()) {
						new LatestVisitTask(mAction, token).execute();
						CommonUtilities.stoprunning = false;
					} else {
						CommonUtilities.dismissProgress();
						String message = getResources().getString(R.string.lost_connection_to_host);
						CommonUtilities.showAlertDialog(getActivity(), message, false);
					}
				}else{
					CommonUtilities.dismissProgress();
					String message = getResources().getString(R.string.no_internet_connection);
					CommonUtilities.showAlertDialog(getActivity(), message, false);
				}
			}
		});

		// Button Invitation
		LinearLayout btnInvitation = (LinearLayout) rootView
				.findViewById(R.id.btn_invitation);
		btnInvitation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The shared fragment field is reassigned on each click, so the null check always
				// passes; the transaction is not added to the back stack, so Back does not return
				// to this screen.
				fragment = new MyCalendarFragment();
				if (fragment != null) {
					Bundle args = new Bundle();
					args.putString("caller", "HomeActivity");
					fragment.setArguments(args);
					FragmentManager fragmentManager = getActivity()
							.getSupportFragmentManager();
					fragmentManager.beginTransaction()
							.replace(R.id.frame_container, fragment).commit();
				}
			}
		});

		// Button Report
		LinearLayout btnReport = (LinearLayout) rootView
				.findViewById(R.id.btn_report);
		btnReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment = new ReportFragment();
				if (fragment != null) {
					Bundle args = new Bundle();
					args.putString("caller", "HomeActivity");
					fragment.setArguments(args);
					FragmentManager fragmentManager = getActivity()
							.getSupportFragmentManager();
					fragmentManager.beginTransaction()
							.replace(R.id.frame_container, fragment).commit();
				}
			}
		});
		// Button Important Resources
		LinearLayout btnImpResources = (LinearLayout) rootView
				.findViewById(R.id.btn_imp_resources);
		// Unlike the invitation and report buttons, no "caller" argument is passed here.
		btnImpResources.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment = new TabImportantResourceFragment();
				if (fragment != null) {
					FragmentManager fragmentManager = getActivity()
							.getSupportFragmentManager();
					fragmentManager.beginTransaction()
							.replace(R.id.frame_container, fragment).commit();
				}
			}
		});

		// Button Panic
		LinearLayout btnPanic = (LinearLayout) rootView
				.findViewById(R.id.btn_panic);
		// Only a long press opens the panic screen; returning true consumes the event so no
		// ordinary click is delivered afterwards.
		btnPanic.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				fragment = new PanicButtonFragment();
				if (fragment != null) {
					FragmentManager fragmentManager = getActivity()
							.getSupportFragmentManager();
					fragmentManager.beginTransaction()
							.replace(R.id.frame_container, fragment).commit();
				}
				return true;
			}
		});

		return rootView;
	}

	/**
	 * Builds the visit dialog from the fields LatestVisitTask filled: it shows the host and visit
	 * details, a QR code of the tracking number, and shortcuts to call, text, email, the calendar
	 * and a map.
	 */
	private void ShowQRDetailDialog() {

		// inflate the QR detail dialog view
		LayoutInflater li = LayoutInflater.from(getActivity());
		View promptsView = li.inflate(R.layout.dialog_qr_detail, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(false);

		// widget button
		Button btnOK = (Button) promptsView.findViewById(R.id.btn_ok);
		Button btnOK2 = (Button) promptsView.findViewById(R.id.btn_ok2);
		ImageButton imgCall = (ImageButton) promptsView
				.findViewById(R.id.img_call);
		ImageButton imgMsg = (ImageButton) promptsView
				.findViewById(R.id.img_message);
		ImageButton imgEmail = (ImageButton) promptsView
				.findViewById(R.id.img_email);
		ImageButton imgCalendar = (ImageButton) promptsView
				.findViewById(R.id.img_calendar);
		ImageButton imgLocation = (ImageButton) promptsView
				.findViewById(R.id.img_location);

		// widget imageview
		ImageView imgQR = (ImageView) promptsView.findViewById(R.id.img_qr_code);

		// widget for dialog
		TextView txtHostName = (TextView) promptsView
				.findViewById(R.id.txt_host_name);
		TextView txtNeighbourhoodName = (TextView) promptsView
				.findViewById(R.id.txt_neighbourhood_name);
		TextView txtMultipleInOut = (TextView) promptsView
				.findViewById(R.id.txt_multiple_inout);
		TextView txtVisitType = (TextView) promptsView
				.findViewById(R.id.txt_visit_type);

		// Check Condition for Dialog
		LinearLayout LinearLayoutQrDialog = (LinearLayout) promptsView
				.findViewById(R.id.linearLayoutQrDialog);
		LinearLayout LinearLayoutNoVisit = (LinearLayout) promptsView
				.findViewById(R.id.LinearLayoutNoVisit);

		// The same layout serves the no-visit dialog, so the QR section is made visible and the
		// no-visit section hidden.
		LinearLayoutQrDialog.setVisibility(View.VISIBLE);
		LinearLayoutNoVisit.setVisibility(View.GONE);

		// If visit_type is null, for example because parsing failed, equalsIgnoreCase throws; the
		// exception is logged and the visit text stays unset, but the dialog is still shown.
		try {
			txtHostName.setText(host_name);
			txtNeighbourhoodName.setText(company_name);
			// The match ignores case, so "multiple" also shows both arrival and departure;
			// "REGULAR" and any other type show arrival only, under the recurring or one-time
			// label.
			if (visit_type.equalsIgnoreCase("MULTIPLE")) {
				txtVisitType.setText(getResources().getString(
						R.string.txt_multiple_inout));
				txtMultipleInOut.setText("Arrival: " + visitor_date + ", "
						+ visit_time + "\nDeparture: " + depart_date + ","
						+ depart_time);
			} else if (visit_type.equalsIgnoreCase("REGULAR")) {
				txtVisitType.setText(getResources().getString(
						R.string.txt_recurring_visit));
				txtMultipleInOut.setText("Arrival: " + visitor_date + ", "
						+ visit_time);
			} else {
				txtVisitType.setText(getResources().getString(
						R.string.txt_one_time_visit));
				txtMultipleInOut.setText("Arrival: " + visitor_date + ", "
						+ visit_time);
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}

		// generating qrcode and display
		String qrData = visit_track_no;
		int qrCodeDimention = 500;

		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrData, null,
				"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),
				qrCodeDimention);

		// If encoding fails, the stack trace is printed and the image view stays empty.
		try {
			Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
			imgQR.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		// When user pressed on the image View
		imgCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneno = host_mobile;
				// ACTION_CALL places the call directly instead of opening the dialer, which on
				// Android requires the CALL_PHONE permission; the chooser wraps it with the
				// txt_action_no_app title.
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ phoneno));
				startActivity(Intent.createChooser(i, getResources().getString(
						R.string.txt_action_no_app)));
			}
		});

		imgMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneno = host_mobile;
				Uri uri = Uri.parse("smsto:" + phoneno);
				Intent i = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(Intent.createChooser(i, getResources().getString(
						R.string.txt_action_no_app)));
			}
		});

		imgEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String msgNoEmail = getResources().getString(R.string.txt_no_email);

				String[] recipents = {host_email};

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type narrows the chooser to email apps; if no activity can
				// handle it, a short toast with txt_no_email is shown instead.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, recipents);
				try {
					startActivity(Intent.createChooser(emailIntent, getResources().getString(
							R.string.txt_action_no_app)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), msgNoEmail,Toast.LENGTH_SHORT).show();
				}
			}
		});

		imgCalendar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the calendar app at the current moment, not at the visit date, by building
				// the calendar content URI with the path "time" and the current millis appended.
				long startMillis = System.currentTimeMillis();
				Uri.Builder builder = CalendarContract.CONTENT_URI
						.buildUpon();
				builder.appendPath("time");
				ContentUris.appendId(builder, startMillis);
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setData(builder.build());
				startActivity(intent);
			}
		});

		imgLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				double lat, lon;
				try {
					lat = Double.parseDouble(company_latitude);
					lon = Double.parseDouble(company_longitude);
				} catch (NumberFormatException | NullPointerException e) {
					// The company has no coordinates, so there is no place to show.
					return;
				}
				// Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals:
				// 3.139 and 101.6869 become "geo:3.139000,101.686900".
				String uri = String.format(Locale.ENGLISH,
						"geo:%f,%f", lat, lon);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				getActivity().startActivity(intent);
			}
		});

		QRAlertDialog = alertDialogBuilder.create();
		// A ColorDrawable of 0 is fully transparent, so only the inflated layout's own background
		// is visible around the content.
		QRAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		QRAlertDialog.show();
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				QRAlertDialog.dismiss();
			}
		});

		btnOK2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				QRAlertDialog.dismiss();
			}
		});
	}

	/**
	 * Shows the same dialog layout with only the no-visit section visible; its single OK button
	 * dismisses it.
	 */
	private void ShowNoVisitDialog() {

		// inflate the QR detail dialog view
		LayoutInflater li = LayoutInflater.from(getActivity());
		View promptsView = li.inflate(R.layout.dialog_qr_detail, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(false);

		// widget button
		Button btnOK2 = (Button) promptsView.findViewById(R.id.btn_ok2);

		// Check Condition for Dialog
		LinearLayout LinearLayoutQrDialog = (LinearLayout) promptsView
				.findViewById(R.id.linearLayoutQrDialog);
		LinearLayout LinearLayoutNoVisit = (LinearLayout) promptsView
				.findViewById(R.id.LinearLayoutNoVisit);

		LinearLayoutQrDialog.setVisibility(View.GONE);
		LinearLayoutNoVisit.setVisibility(View.VISIBLE);

		NoVisitAlertDialog = alertDialogBuilder.create();
		NoVisitAlertDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(0));
		NoVisitAlertDialog.show();
		btnOK2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NoVisitAlertDialog.dismiss();
			}
		});
	}

	/**
	 * The background step does nothing; it only sequences the UI changes. The progress bar is
	 * shown before execution, and afterwards DownloadImageTask loads the logo into imgLogo.
	 */
	public class downloadCompanyLogo extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Start and show progressbar
			mProgressBar.setVisibility(View.VISIBLE);
			imgLogo.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			new DownloadImageTask(imgLogo).execute(companylogo);

			Handler handler = new Handler();
			// The logo is revealed after a fixed 1000 ms whether or not the download has finished,
			// so a slow download can briefly leave an empty image.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
					imgLogo.setVisibility(View.VISIBLE);
				}
			}, 1000);
		}

	}

	/**
	 * Shared between the fragment and LatestVisitTask: result and status are written in
	 * doInBackground, and status is read again in onPostExecute.
	 */
	HashMap<String, Object> result;
	Boolean status;
	/**
	 * Created once per fragment and reused by every request; put overwrites the same two keys on
	 * each run.
	 */
	RequestParams parameters = new RequestParams();
	Fragment fragment = null;
	JSONArray data;

	/**
	 * Fetches the user's latest visit. Progress is shown before the call, the blocking web service
	 * call and JSON parsing run off the UI thread, and the matching dialog is opened afterwards.
	 */
	private class LatestVisitTask extends AsyncTask<Void, Void, Void> {

		private final String sAction;
		private final String mToken;
		WebService ws = new WebService();

		LatestVisitTask(String _action, String _token) {
			this.sAction = _action;
			this.mToken = _token;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
		}

		@Override
		protected Void doInBackground(Void... params) {

			parameters.put("sAction", sAction);
			parameters.put("sToken", mToken);
			// The response map must contain a "success" entry; Boolean.parseBoolean treats
			// anything other than "true", ignoring case, as false, which leads to the no-visit
			// dialog.
			result = ws.invokeWS(parameters);
			status = Boolean.parseBoolean(result.get("success").toString());

			Log.d("RESPONSE", String.valueOf(result));

			JSONObject jsonObject = null;

			if (status) {
				try {
					// This is a reference comparison; it holds because the task was constructed
					// with mAction itself.
					if (sAction == mAction) {

						data = new JSONArray(result.get("data").toString());
						// Only the first record is used; an empty array or a missing key throws
						// JSONException, which is logged while status stays true.
						jsonObject = data.getJSONObject(0);
						company_name = jsonObject.getString("CompanyName");
						company_latitude = jsonObject
								.getString("CompanyLatitude");
						company_longitude = jsonObject
								.getString("CompanyLongitude");
						host_name = jsonObject.getString("OwnerName");
						visitor_date = jsonObject.getString("VisitDate");
						visit_time = jsonObject.getString("VisitTime");
						visit_track_no = jsonObject.getString("TrackingNo");
						visit_type = jsonObject.getString("VisitType");
						host_mobile = jsonObject.getString("Mobile");
						host_email = jsonObject.getString("Email");
						depart_date = jsonObject.getString("DepartDate");
						depart_time = jsonObject.getString("DepartTime");

						// Reformatting runs only after all raw values are read, so a failed read
						// leaves these fields as they were before.
						visitor_date = CommonUtilities
								.ChangeDateFormat(visitor_date);
						depart_date = CommonUtilities
								.ChangeDateFormat(depart_date);
						visit_time = CommonUtilities
								.ChangeTimeFormat(visit_time);
						depart_time = CommonUtilities
								.ChangeTimeFormat(depart_time);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG.toString(), "Fail to catch json data. ");
				}
			} else {
				Log.e(TAG.toString(),
						"Couldn't get any data from the url");
			}
			return null ;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed and flagEnable reset before the attachment check,
			// so neither is left pending if the fragment has gone.
			CommonUtilities.dismissProgress();
			CommonUtilities.flagEnable = true;
			// The dialogs use getActivity and getResources, which need the fragment to still be
			// attached, so nothing is shown once it has been detached.
			if (!isAdded()) {
				return;
			}

			if (status) {
				ShowQRDetailDialog();
			} else {
				ShowNoVisitDialog();
			}
		}
	}
}

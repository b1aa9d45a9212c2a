/*
 * Shows a panic event's name, place and coordinates from four static strings set from outside this
 * class, and opens the point in a map app. show() copies the strings into the views when the view
 * is created, on every resume and whenever the tab becomes visible. Values written after this
 * tab's view exists still appear the next time it is displayed. The map button is enabled only
 * while both coordinates hold a value. Its click builds a geo: URI and shows a toast when no
 * installed app can handle it.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;

/**
 * Map tab of TabPanicEventFragment: where the alarm was raised, from the static fields that
 * PanicEventDetailFragment fills. Shows the place and coordinates; the button hands a geo: URI to
 * the phone's map app.
 */
public class PanicEventMapFragment extends Fragment {

    /**
     * Static, so every instance shares these values, and show() and the click handler read them at
     * the moment they run rather than copying them at creation.
     */
    public static String name = "";
    public static String latitude = "";
    public static String longitude = "";
    public static String location = "";

    private TextView tvName, tvLocation, tvLatitude, tvLongitude;
    private Button btnOpenMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_panic_map, container, false);
        tvName = (TextView) rootView.findViewById(R.id.tv_name);
        tvLocation = (TextView) rootView.findViewById(R.id.tv_location);
        tvLatitude = (TextView) rootView.findViewById(R.id.tv_latitude);
        tvLongitude = (TextView) rootView.findViewById(R.id.tv_longitude);
        btnOpenMap = (Button) rootView.findViewById(R.id.btn_open_map);

        btnOpenMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: latitude "3.1", longitude "101.6" and name "Gate A" give
                // geo:3.1,101.6?q=3.1,101.6(Gate%20A); only the name is encoded, and the
                // coordinates go in exactly as stored.
                String point = latitude + "," + longitude;
                Uri uri = Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(name) + ")");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_action_no_app), Toast.LENGTH_SHORT).show();
                }
            }
        });
        show();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        show();
    }

    /** The detail tab may store the fields after this tab was built: refresh when it comes into view. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can be called before onCreateView has found the views, and show()
        // would then throw on the null views; tvName being set marks that they exist.
        if (isVisibleToUser && tvName != null) {
            show();
        }
    }

    private static boolean hasValue(String s) {
        // Treats null, empty and the literal text "null" as missing. isEmpty returns true for
        // null, so equals is never called on a null string.
        return !TextUtils.isEmpty(s) && !s.equals("null");
    }

    private void show() {
        tvName.setText(hasValue(name) ? name : "");
        tvLocation.setText(hasValue(location) ? location : "");
        tvLatitude.setText(hasValue(latitude) ? latitude : "");
        tvLongitude.setText(hasValue(longitude) ? longitude : "");
        // The button stays disabled unless both coordinates are present, so a click never builds a
        // URI from a missing half of the point.
        boolean known = hasValue(latitude) && hasValue(longitude);
        btnOpenMap.setEnabled(known);
    }
}

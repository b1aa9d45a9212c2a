/*
 * Lets the user pick the card reader and the vehicle label, and saves both to shared preferences.
 * onCreateView opens both preference files, checks the radio button stored for the reader and
 * fills the label field. Save maps the checked button to a reader number from 0 to 3, writes the
 * reader entries, and writes or removes the label. It then shows a toast and restarts the host
 * activity. Saving runs before the restart, and apply() updates the in-memory preferences at once,
 * so the restarted screen reads the new values.
 */
package com.ralnedex.vms.i_neighbour.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.utils.SessionManager;

/**
 * The drawer's Settings screen: the card reader that Read ID uses ("SettingPrefs": saveReader,
 * readerType 1 ACS app, 2 FT reader over USB, 3 FT reader over Bluetooth) and the vehicle label
 * ("iNeighbourAppPref": txt_vehicle). After saving, the home activity restarts with caller
 * "SettingFragment" and opens this screen again.
 */
public class SettingFragment extends Fragment {
    /**
     * Also sent as the "caller" extra in refreshActivity, so changing this string changes what the
     * restarted activity receives.
     */
    private static final String TAG = "SettingFragment";

    private RadioGroup rgReader;
    private EditText etVehicle;
    private Button btnSave;

    /**
     * Both are assigned in onCreateView, and saveSettings uses them, so saving needs the view to
     * have been created.
     */
    private SharedPreferences readerPreferences;
    private SharedPreferences langPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        rgReader = (RadioGroup) rootView.findViewById(R.id.rg_reader);
        etVehicle = (EditText) rootView.findViewById(R.id.et_vehicle);
        btnSave = (Button) rootView.findViewById(R.id.btn_save);

        /* activity */
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        /* toolbar */
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_settings));

        ImageView toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.GONE);

        // Mode 0 is MODE_PRIVATE.
        readerPreferences = getActivity().getSharedPreferences("SettingPrefs", 0);
        langPref = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0);

        // A button is checked only when saveReader is true and readerType is 1, 2 or 3; any other
        // stored value leaves the group unchecked.
        if (readerPreferences.getBoolean("saveReader", false)) {
            switch (readerPreferences.getInt("readerType", 0)) {
                case 1:
                    rgReader.check(R.id.rb_reader_acs);
                    break;
                case 2:
                    rgReader.check(R.id.rb_reader_ft_usb);
                    break;
                case 3:
                    rgReader.check(R.id.rb_reader_ft_bluetooth);
                    break;
            }
        }
        // When no label is stored, the field shows the default string resource.
        etVehicle.setText(langPref.getString("txt_vehicle", getResources().getString(R.string.txt_vehicle)));

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save runs first, so refreshActivity restarts with the new values already in
                // memory.
                saveSettings();
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_setting_saved), Toast.LENGTH_SHORT).show();
                refreshActivity();
            }
        });

        return rootView;
    }

    private void saveSettings() {
        // Stays 0 when no button is checked, because getCheckedRadioButtonId then returns -1 and
        // matches no case.
        int readerType = 0;
        switch (rgReader.getCheckedRadioButtonId()) {
            case R.id.rb_reader_acs:
                readerType = 1;
                break;
            case R.id.rb_reader_ft_usb:
                readerType = 2;
                break;
            case R.id.rb_reader_ft_bluetooth:
                readerType = 3;
                break;
        }

        SharedPreferences.Editor readerPrefsEditor = readerPreferences.edit();
        // With no reader picked, readerType 0 stores saveReader false, so the next time the screen
        // opens no button is checked.
        readerPrefsEditor.putBoolean("saveReader", readerType != 0);
        readerPrefsEditor.putInt("readerType", readerType);
        readerPrefsEditor.apply();

        // An empty label goes back to the default text.
        String vehicle = etVehicle.getText().toString().trim();
        SharedPreferences.Editor langPrefEditor = langPref.edit();
        // Input of "   " trims to "" and the key is removed, so the next read falls back to
        // R.string.txt_vehicle.
        if (vehicle.equals("")) {
            langPrefEditor.remove("txt_vehicle");
        } else {
            langPrefEditor.putString("txt_vehicle", vehicle);
        }
        langPrefEditor.apply();
    }

    /**
     * Restarts the hosting home activity; its "caller" extra makes it open this screen again.
     */
    private void refreshActivity() {
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        // With CLEAR_TOP, the activities above the host are finished, and the host itself is
        // recreated with this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("caller", TAG);
        intent.putExtras(bundle);
        startActivity(intent);
        // Zero for both animations makes the restart show no transition.
        getActivity().overridePendingTransition(0, 0);
    }
}

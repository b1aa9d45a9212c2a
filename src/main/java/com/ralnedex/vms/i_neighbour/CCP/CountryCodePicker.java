package com.ralnedex.vms.i_neighbour.CCP;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.bean.Country;
import com.ralnedex.vms.i_neighbour.helper.DatabaseHandler;

import java.util.List;

/**
 * The phone country-code picker of the visitor forms. It shows the selected country's ISO code and
 * dialing code; a tap opens the country list (the one helper.DatabaseHandler holds) to pick
 * another. Malaysia is selected at first, as the app's default nationality.
 */
public class CountryCodePicker extends TextView {

    private static final String DEFAULT_ISO = "MY";

    private final List<Country> countries;
    private Country selected;
    private EditText carrierNumberEditText;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        countries = new DatabaseHandler(context).getAllCountries();
        for (Country country : countries) {
            if (country.getIsoCode().equals(DEFAULT_ISO)) {
                select(country);
            }
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryList();
            }
        });
    }

    /** The selected dialing code, e.g. "+60". */
    public String getSelectedCountryCodeWithPlus() {
        return selected.getDialCode();
    }

    /** The field that holds the number without its country code; setFullNumber fills it. */
    public void registerCarrierNumberEditText(EditText editText) {
        carrierNumberEditText = editText;
    }

    /**
     * Splits a number that starts with "+" and a known dialing code: that country is selected and
     * the rest goes to the registered number field, so "+60123456789" selects Malaysia and leaves
     * "123456789". The longest matching code wins; of countries sharing it, the selected one is
     * kept. Any other number is left as it is.
     */
    public void setFullNumber(String fullNumber) {
        String number = fullNumber.replaceAll("[\\s-]", "");
        if (!number.startsWith("+")) {
            return;
        }
        Country match = null;
        for (Country country : countries) {
            String code = country.getDialCode();
            if (number.startsWith(code) && (match == null || code.length() > match.getDialCode().length()
                    || (code.length() == match.getDialCode().length() && country == selected))) {
                match = country;
            }
        }
        if (match != null) {
            select(match);
            if (carrierNumberEditText != null) {
                carrierNumberEditText.setText(number.substring(match.getDialCode().length()));
            }
        }
    }

    private void select(Country country) {
        selected = country;
        setText(country.getIsoCode() + " " + country.getDialCode());
    }

    private void showCountryList() {
        String[] items = new String[countries.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = countries.get(i).getName() + " (" + countries.get(i).getDialCode() + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(countries.get(which));
                    }
                })
                .show();
    }
}

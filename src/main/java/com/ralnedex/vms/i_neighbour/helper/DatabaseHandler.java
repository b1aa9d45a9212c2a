/*
 * Creates the country table when the database is first opened and fills it from the raw resource,
 * one row for each valid line; an upgrade drops the table and runs the same creation again;
 * getAllCountries reads all rows by id and closes the database afterwards.
 */
package com.ralnedex.vms.i_neighbour.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnedex.vms.i_neighbour.R;
import com.ralnedex.vms.i_neighbour.bean.Country;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's local database. It holds the country list that the nationality and country pickers
 * read; the list is filled once, when the database is created, from res/raw/countries.txt (one
 * country a line: ISO code|name|dialing code).
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "i_neighbour.db";
    /**
     * Raising this makes onUpgrade drop and reload the country table.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_COUNTRY = "country";
    private static final String KEY_ID = "id";
    private static final String KEY_ISO = "iso";
    private static final String KEY_NAME = "name";
    private static final String KEY_DIAL_CODE = "dial_code";

    private final Context context;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Only the application context is kept, so the helper holds no reference to a passed-in
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id numbers the rows in file order, and getAllCountries sorts by it.
        db.execSQL("CREATE TABLE " + TABLE_COUNTRY + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_ISO + " TEXT, " + KEY_NAME + " TEXT, " + KEY_DIAL_CODE + " TEXT)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.countries), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The pipe is escaped because split takes a regex; split drops trailing empty
                // fields, so "AA|Name|" gives two fields and is skipped, like blank lines or lines
                // with extra pipes.
                String[] fields = line.split("\\|");
                if (fields.length == 3) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_ISO, fields[0]);
                    values.put(KEY_NAME, fields[1]);
                    values.put(KEY_DIAL_CODE, fields[2]);
                    db.insert(TABLE_COUNTRY, null, values);
                }
            }
        } catch (IOException e) {
            // Rethrowing aborts onCreate; SQLiteOpenHelper runs it inside a transaction, so the
            // table is rolled back and creation is tried again on the next open.
            throw new IllegalStateException("Cannot read the country list", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRY);
        onCreate(db);
    }

    /** Every country, in the order of the list (by name). */
    public List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<Country>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_COUNTRY, new String[]{KEY_ISO, KEY_NAME, KEY_DIAL_CODE},
                null, null, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                countries.add(new Country(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
            // This closes the helper's database, so each call opens it again.
            close();
        }
        return countries;
    }
}

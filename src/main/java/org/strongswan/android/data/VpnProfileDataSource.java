/*
 * Stores and reads VPN profiles in one SQLite table, through an SQLiteOpenHelper that creates the
 * table on first use. Callers construct the source, call open to get a writable database, insert
 * or list profiles, and then close it. insertProfile and getAllVpnProfiles use the database field,
 * so they need open first and would throw NullPointerException after close. Each row keeps the
 * profile's UUID as text, along with its gateway.
 */
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The saved VPN profiles, kept in the app's SQLite database. */
public class VpnProfileDataSource {
    private static final String DATABASE_NAME = "strongswan.db";
    private static final String TABLE_VPNPROFILE = "vpnprofile";
    private static final String KEY_UUID = "_uuid";
    private static final String KEY_GATEWAY = "gateway";

    private final DatabaseHelper helper;
    private SQLiteDatabase database;

    public VpnProfileDataSource(Context context) {
        // Passing the application context means the helper holds no reference to the calling
        // activity.
        helper = new DatabaseHelper(context.getApplicationContext());
    }

    public VpnProfileDataSource open() {
        // getWritableDatabase creates the file and runs onCreate on the first call. Returning this
        // lets construction and open be chained, as in new VpnProfileDataSource(context).open().
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper closes its database, and clearing the field keeps later calls from
        // using a closed connection.
        helper.close();
        database = null;
    }

    public void insertProfile(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put(KEY_UUID, profile.getUUID().toString());
        values.put(KEY_GATEWAY, profile.getGateway());
        // SQLiteDatabase.insert returns -1 instead of throwing when a row breaks a constraint,
        // such as a repeated UUID or a null gateway under NOT NULL.
        database.insert(TABLE_VPNPROFILE, null, values);
    }

    public List<VpnProfile> getAllVpnProfiles() {
        List<VpnProfile> profiles = new ArrayList<>();
        // Only these two columns are read, in this order, so index 0 is the UUID and index 1 is
        // the gateway. With no selection or ordering, every row comes back in the database's
        // order. try-with-resources closes the cursor even if parsing throws.
        try (Cursor cursor = database.query(TABLE_VPNPROFILE, new String[] {KEY_UUID, KEY_GATEWAY},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                VpnProfile profile = new VpnProfile();
                // UUID.fromString throws IllegalArgumentException for text that is not a UUID,
                // which ends the listing.
                profile.setUUID(UUID.fromString(cursor.getString(0)));
                profile.setGateway(cursor.getString(1));
                profiles.add(profile);
            }
        }
        return profiles;
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Schema version 1; a database already at this version is opened as it is.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is SQLite's row key, while profiles are told apart by _uuid, which must be
            // present and unique; the gateway must be present too.
            db.execSQL("CREATE TABLE " + TABLE_VPNPROFILE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_UUID + " TEXT UNIQUE NOT NULL, " + KEY_GATEWAY + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

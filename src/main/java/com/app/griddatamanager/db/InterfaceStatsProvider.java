/*
 * Serves one SQLite table through the content provider calls. query reads it. insert and update
 * write it and stamp LastUpdate with the current time in milliseconds. delete removes nothing and
 * getType gives no type. The URI passed in never picks the table: every call works on
 * interface_stats with the selection the caller supplies. The helper opens or creates the database
 * file on the first read or write, not in onCreate.
 */
package com.app.griddatamanager.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps one row of byte counters per network interface in SQLite.
 */
public class InterfaceStatsProvider extends ContentProvider {

    private static final String DATABASE_NAME = "interface_stats.db";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // InterfaceName is UNIQUE, so a second insert with the same name fails and insert
                // below returns null.
                db.execSQL("CREATE TABLE " + InterfaceStatsContract.TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "InterfaceName TEXT NOT NULL UNIQUE, "
                        + "InterfaceAlias TEXT, "
                        + "BytesReceived INTEGER NOT NULL DEFAULT 0, "
                        + "BytesSent INTEGER NOT NULL DEFAULT 0, "
                        + "BytesReceivedSystem INTEGER NOT NULL DEFAULT 0, "
                        + "BytesSentSystem INTEGER NOT NULL DEFAULT 0, "
                        + "ShowInList INTEGER NOT NULL DEFAULT 1, "
                        + "LastUpdate INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return helper.getReadableDatabase().query(InterfaceStatsContract.TABLE, projection,
                selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stamping here writes into the caller's ContentValues and overrides any LastUpdate the
        // caller set.
        values.put("LastUpdate", System.currentTimeMillis());
        long id = helper.getWritableDatabase().insert(InterfaceStatsContract.TABLE, null, values);
        // SQLiteDatabase.insert yields -1 on failure, such as a duplicate InterfaceName, and that
        // becomes a null URI; row id 5 gives the passed URI plus "/5".
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        values.put("LastUpdate", System.currentTimeMillis());
        // Returns how many rows matched; a null selection updates every row.
        return helper.getWritableDatabase().update(InterfaceStatsContract.TABLE, values, selection,
                selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

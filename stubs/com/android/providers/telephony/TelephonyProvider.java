// Stand-in for the phone's APN table (content://telephony/carriers), which MobileDataToggle
// reads and renames: an in-memory SQLite table carriers (_id, apn, type, current).
// Tests and the start example register it for authority "telephony".
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TelephonyProvider extends ContentProvider {
    private static final String TABLE = "carriers";
    private SQLiteDatabase m_Db;

    @Override
    public boolean onCreate() {
        m_Db = SQLiteDatabase.create(null);
        m_Db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, apn TEXT, type TEXT, current INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return m_Db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, m_Db.insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return m_Db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete throws in this stub, unlike the platform provider, which removes matching rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

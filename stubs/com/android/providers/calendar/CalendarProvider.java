/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), over an in-memory
 * SQLite database. It takes inserts of calendars and events, and answers queries of the calendars
 * and of the event instances that overlap a time span (instances/when/<begin>/<end>). A projection
 * with a column it lacks fails, as a provider's would. Tests and the start runner register it.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends ContentProvider {
    private static final String INSTANCES = "(SELECT _id AS event_id, calendar_id, title, dtstart AS begin,"
            + " dtend AS \"end\" FROM events)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " calendar_displayName TEXT)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, dtstart INTEGER, dtend INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.get(0).equals("instances")) {
            // instances/when/<begin>/<end>: the events that overlap the span
            List<String> args = new ArrayList<String>(Arrays.asList(segments.get(3), segments.get(2)));
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            String where = "begin < ? AND \"end\" > ?" + (selection == null ? "" : " AND (" + selection + ")");
            return db.query(INSTANCES, projection, where, args.toArray(new String[0]), null, null, sortOrder);
        }
        return db.query(segments.get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

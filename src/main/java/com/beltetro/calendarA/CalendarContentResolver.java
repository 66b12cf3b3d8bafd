/*
 * Queries the calendar provider through the context's content resolver. One method lists calendars
 * as id and name pairs. The other returns the titles of event instances that overlap one local day
 * in the chosen calendars, ordered by start time. On an exception, both methods log it, close the
 * cursor and return whatever rows were read before it.
 */
package com.beltetro.calendarA;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the phone's calendars and the day's event instances from the calendar provider.
 */
public class CalendarContentResolver {
    private final ContentResolver m_resolver;

    public CalendarContentResolver(Context context) {
        m_resolver = context.getContentResolver();
    }

    /**
     * Id and Name come from the first and second projection columns, whatever those columns are
     * called.
     */
    public static class CalendarData {
        public final String Id;
        public final String Name;

        CalendarData(String id, String name) {
            Id = id;
            Name = name;
        }
    }

    /**
     * fields: the id and name columns; older providers name them otherwise, so a projection the
     * provider lacks gives an empty set.
     */
    public Set<CalendarData> getCalendars(String[] fields) {
        // Keeps the provider's row order; CalendarData has no equals of its own, so no two rows
        // are merged.
        Set<CalendarData> calendars = new LinkedHashSet<CalendarData>();
        Cursor cursor = null;
        try {
            cursor = m_resolver.query(CalendarContract.Calendars.CONTENT_URI, fields, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                calendars.add(new CalendarData(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            Logger.Log("Calendars not read: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return calendars;
    }

    /**
     * The titles of the event instances on the date's day in the given calendars.
     */
    public ArrayList<String> getInstances(Date date, String[] ids) {
        ArrayList<String> titles = new ArrayList<String>();
        // Null or empty ids return an empty list without querying the provider.
        if (ids == null || ids.length == 0) {
            return titles;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Both bounds fall at midnight in the default time zone: a date at 15:30 gives 00:00 that
        // day, and after the add, 00:00 the next day. The two values are appended to the instances
        // URI as begin and end, so an instance that crosses either midnight is still returned.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, cal.getTimeInMillis());
        cal.add(Calendar.DATE, 1);
        ContentUris.appendId(builder, cal.getTimeInMillis());

        // Builds one placeholder per id, and the ids themselves become the selection arguments.
        // For example, three ids give "calendar_id IN (?,?,?)".
        String selection = CalendarContract.Instances.CALENDAR_ID + " IN ("
                + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")";
        Cursor cursor = null;
        try {
            cursor = m_resolver.query(builder.build(), new String[]{CalendarContract.Instances.TITLE},
                    selection, ids, CalendarContract.Instances.BEGIN);
            while (cursor != null && cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        } catch (Exception e) {
            Logger.Log("Instances not read: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return titles;
    }
}

/*
 * Shows a scrolling list of check boxes, one per phone calendar, each starting from the stored
 * status of its id. Ticking a box only changes its row in memory. onPause replaces the stored
 * calendar list with the checked ids and saves it. The calendar query falls back through three
 * column sets until one of them returns rows.
 */
package com.beltetro.calendarA;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Set;

import Views.CalendarRow;

/**
 * Lists the phone's calendars with a check each; the checked ones are stored on leaving and their
 * events are drawn on the sheets.
 */
public class CalendarsSettingsActivity extends Activity {
    /** The id and name columns of newer calendar providers, then of two older ones. */
    public static final String[] FIELDS = {"_id", "calendar_displayName"};
    public static final String[] FIELDS_WITH_NAME = {"_id", "name"};
    public static final String[] FIELDS_LAST = {"_id", "displayName"};

    /**
     * One row per listed calendar, in list order. onPause reads only these rows, so an id stored
     * earlier that is no longer listed is dropped on the next save.
     */
    private final ArrayList<CalendarRow> rows = new ArrayList<CalendarRow>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MySettings settings = CalendarApplication.getInstance().getSettings();
        CalendarContentResolver resolver = new CalendarContentResolver(this);
        Set<CalendarContentResolver.CalendarData> calendars = resolver.getCalendars(FIELDS);
        // An empty set means the query failed or found no rows, so the next projection is tried.
        // The first set that has rows is used.
        if (calendars.isEmpty()) {
            calendars = resolver.getCalendars(FIELDS_WITH_NAME);
        }
        if (calendars.isEmpty()) {
            calendars = resolver.getCalendars(FIELDS_LAST);
        }

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (CalendarContentResolver.CalendarData calendar : calendars) {
            final CalendarRow row = new CalendarRow(settings.getCalendarStatus(calendar.Id), calendar.Name, calendar.Id);
            rows.add(row);
            CheckBox check = new CheckBox(this);
            check.setText(row.title);
            check.setChecked(row.isChecked);
            // Each listener holds its own final row, so a box changes only the row it was made
            // for.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    row.isChecked = checked;
                }
            });
            list.addView(check);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    @Override
    protected void onPause() {
        MySettings settings = CalendarApplication.getInstance().getSettings();
        // Clearing before adding makes the stored list exactly the checked rows. For example,
        // unticking the second of three calendars stores ids 1 and 3.
        settings.CalendarsClear();
        for (CalendarRow row : rows) {
            if (row.isChecked) {
                settings.addCalendars(row.id);
            }
        }
        settings.SaveData();
        super.onPause();
    }
}

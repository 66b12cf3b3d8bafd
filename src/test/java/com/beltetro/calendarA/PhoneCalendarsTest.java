/*
 * Robolectric tests against fake phone calendars. The calendar screen opened from the menu lists
 * them, and leaving it saves which ones are ticked. The resolver inside the painter returns only
 * the sheet day's events from the chosen calendars, and the fallback projections are checked
 * against the fake provider's columns.
 */
package com.beltetro.calendarA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PhoneCalendarsTest {

    @Test
    public void calendarScreenListsThePhoneCalendarsAndStoresTheChecked() throws Exception {
        // Three calendars; the assertions below expect them to get ids 1, 2 and 3 in this order.
        TestSupport.phoneCalendars("Home", "Work", "Birthdays");
        SecondActivity calendar = (SecondActivity) TestSupport.launch();
        TestSupport.pressMenuKey(calendar);
        assertEquals(CalendarsSettingsActivity.class.getName(), TestSupport.menuItem(calendar, 3));
        ActivityController<CalendarsSettingsActivity> screen = Robolectric.buildActivity(
                CalendarsSettingsActivity.class, shadowOf(calendar).getNextStartedActivity()).setup();

        ViewGroup list = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // The content child is the ScrollView, and its child is the list holding one check box per
        // calendar.
        list = (ViewGroup) list.getChildAt(0);
        assertEquals(3, list.getChildCount());
        CheckBox work = (CheckBox) list.getChildAt(1);
        assertEquals("Work", work.getText().toString());
        // A calendar with no stored status is expected to start ticked.
        assertTrue(work.isChecked());
        work.performClick();
        // Pausing runs the save; the stored values are then read back through a fresh MySettings.
        screen.pause();

        MySettings saved = new MySettings(calendar);
        saved.LoadData();
        assertTrue(saved.getCalendarStatus("1"));
        assertFalse(saved.getCalendarStatus("2"));
        assertTrue(saved.getCalendarStatus("3"));
    }

    /**
     * Returns the given hour, with zero minutes, on the day that lies daysLater days after the
     * given day, in local time.
     */
    private static long at(Date day, int daysLater, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.add(Calendar.DATE, daysLater);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void sheetCarriesTheDaysEventsOfTheChosenCalendarsOnly() throws Exception {
        TestSupport.phoneCalendars("Home", "Work");
        TestSupport.launch();
        MySettings settings = CalendarApplication.getInstance().getSettings();
        Date sheet = new Date(settings.CurrentDate.getTime() - 86400000L);
        TestSupport.phoneEvent(1, "Dentist", at(sheet, 0, 10), at(sheet, 0, 11));
        // Night shift crosses the sheet's midnight, so it is returned before Dentist, as results
        // are ordered by start. Yesterday ends exactly at midnight and is left out. Tomorrow falls
        // outside the day, and Standup belongs to calendar 2, which is not chosen.
        TestSupport.phoneEvent(1, "Night shift", at(sheet, -1, 22), at(sheet, 0, 2));
        TestSupport.phoneEvent(1, "Yesterday", at(sheet, -1, 10), at(sheet, 0, 0));
        TestSupport.phoneEvent(1, "Tomorrow", at(sheet, 1, 10), at(sheet, 1, 11));
        TestSupport.phoneEvent(2, "Standup", at(sheet, 0, 9), at(sheet, 0, 10));

        settings.CalendarsClear();
        settings.addCalendars("1");
        settings.SaveData();

        // Reads the painter's private resolver and calendar ids through TestSupport; after
        // SaveData, the ids are expected to hold only "1".
        CalendarContentResolver resolver = (CalendarContentResolver) TestSupport.painterField("m_calResolver");
        assertEquals(Arrays.asList("Night shift", "Dentist"),
                resolver.getInstances(sheet, (String[]) TestSupport.painterField("calIds")));
        // The fake provider answers the "name" column but not "displayName", so the last
        // projection gives an empty set.
        assertTrue(resolver.getCalendars(CalendarsSettingsActivity.FIELDS_LAST).isEmpty());
        assertEquals(2, resolver.getCalendars(CalendarsSettingsActivity.FIELDS_WITH_NAME).size());
    }
}

/*
 * Checks what a first launch sets up and what the day's history and painter give for sample days
 * in 2027. The launch test adds two phone calendars, starts the launcher's activity and checks
 * that the shown date is today and that both calendars come out enabled. The history test reads
 * one day's celebrations, events and picture and a plain day's lack of them, checks weekend flags,
 * then renders sheets and probes a pixel where the day's picture colour appears.
 */
package com.beltetro.calendarA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTodaysSheetAndEnablesPhoneCalendars() throws Exception {
        // The provider numbers the new calendars 1 and 2 in order of insertion, the ids checked
        // below.
        TestSupport.phoneCalendars("Home", "Work");

        Activity activity = TestSupport.launch();

        assertTrue(activity instanceof SecondActivity);
        SecondActivity calendar = (SecondActivity) activity;
        TestSupport.createSurface(calendar.getM_SurfaceView());
        MySettings settings = CalendarApplication.getInstance().getSettings();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Compared as yyyy-MM-dd so the time of day inside either Date does not matter.
        assertEquals(day.format(Utilites.getTodayDate()), day.format(settings.CurrentDate));
        assertTrue(settings.getCalendarStatus("1"));
        assertTrue(settings.getCalendarStatus("2"));
        // The first run leaves the dialog flag set.
        assertTrue(settings.ShowDialog);
        TestSupport.destroySurface(calendar.getM_SurfaceView());
    }

    private static Date day(int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // set keeps the hour, minute and second of now; only the date fields change. Month is
        // zero-based, as the Calendar constants are.
        cal.set(2027, month, dayOfMonth);
        return cal.getTime();
    }

    @Test
    public void historyGivesTheDaysFactsAndPictureAndThePainterShowsIt() {
        HistoryData history = CalendarApplication.getInstance().getHistory();
        Date cosmonautics = day(Calendar.APRIL, 12);
        assertEquals(Arrays.asList("Cosmonautics Day"), history.getCelebrations(cosmonautics));
        assertEquals(1, history.getEvents(cosmonautics).size());
        assertEquals(R.drawable.vostok, history.getPictureId(cosmonautics));
        Date plain = day(Calendar.APRIL, 13);
        assertTrue(history.getCelebrations(plain).isEmpty() && history.getEvents(plain).isEmpty());
        assertEquals(0, history.getPictureId(plain));
        // In 2027, 10 and 11 April fall on Saturday and Sunday, and 12 April on Monday.
        assertTrue(history.IsWeekend(day(Calendar.APRIL, 10)) && history.IsWeekend(day(Calendar.APRIL, 11)));
        assertFalse(history.IsWeekend(cosmonautics));

        Painter painter = CalendarApplication.getInstance().getPainter();
        // The probe points below are in pixels of a sheet 480 wide; 240 is the middle column.
        painter.setWidth(480);
        Bitmap sheet = painter.getBitmap(cosmonautics, Painter.WHOLESHEET, false);
        assertEquals(0xFF305090, sheet.getPixel(240, 264));
        assertEquals(0xFF305090, painter.getBitmap(cosmonautics, Painter.SHEET, false).getPixel(240, 150));
        // The plain day, with picture id 0, lacks that colour at the same point of its whole
        // sheet.
        assertFalse(painter.getBitmap(plain, Painter.WHOLESHEET, false).getPixel(240, 264) == 0xFF305090);
    }
}

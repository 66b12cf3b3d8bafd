package com.beltetro.calendarA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTodaysSheetAndEnablesPhoneCalendars() throws Exception {
        TestSupport.phoneCalendars("Home", "Work");

        Activity activity = TestSupport.launch();

        assertTrue(activity instanceof SecondActivity);
        SecondActivity calendar = (SecondActivity) activity;
        TestSupport.createSurface(calendar.getM_SurfaceView());
        MySettings settings = CalendarApplication.getInstance().getSettings();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.format(Utilites.getTodayDate()), day.format(settings.CurrentDate));
        assertTrue(settings.getCalendarStatus("1"));
        assertTrue(settings.getCalendarStatus("2"));
        assertTrue(settings.ShowDialog);
        TestSupport.destroySurface(calendar.getM_SurfaceView());
    }
}

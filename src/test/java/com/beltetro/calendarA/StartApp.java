package com.beltetro.calendarA;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Starts the app under Robolectric as a phone would: the calendar provider is there, the launcher
 * starts the activity of the launch intent and the system runs its surface. Not a test: run it
 * with mvn -B -q test-compile exec:exec.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        TestSupport.phoneCalendars("Phone");
        Activity activity = TestSupport.launch();
        SecondActivity calendar = (SecondActivity) activity;
        TestSupport.createSurface(calendar.getM_SurfaceView());

        Calendar sheet = Calendar.getInstance();
        sheet.setTime(CalendarApplication.getInstance().getSettings().CurrentDate);
        sheet.add(Calendar.DATE, -1);
        System.out.println("Showing: " + activity.getClass().getSimpleName());
        System.out.println("Sheet on show: " + new SimpleDateFormat("EEEE, d MMMM yyyy").format(sheet.getTime()));
        Thread.sleep(1000);
        TestSupport.destroySurface(calendar.getM_SurfaceView());
    }
}

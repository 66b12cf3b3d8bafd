/*
 * Drives the launched calendar screen with swipes from the middle of the screen and checks how the
 * shown date, its saved copy and the sounds played change. Setup records media players before
 * launch, so every sound the activity makes lands in one list. It then tells the surface's
 * callbacks that the surface exists at screen size, and keeps the date at that moment as the base
 * every expected date is shifted from. Swipes run 20 px past or short of a quarter of the surface
 * height, one on each side of the distance the tests treat as the threshold.
 */
package com.beltetro.calendarA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowScreenSurfaceView.class)
public class SheetGesturesTest {
    /**
     * Day-only format: times of day are dropped, so dates compare as whole days.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    private SecondActivity activity;
    private MySettings settings;
    private List<ShadowMediaPlayer> sounds;
    /**
     * CurrentDate as launch set it, before any swipe.
     */
    private Date shown;

    @Before
    public void start() throws Exception {
        // Recording has to begin before launch so players the activity makes while starting are
        // counted too.
        sounds = TestSupport.recordSounds();
        activity = (SecondActivity) TestSupport.launch();
        TestSupport.createSurface(activity.getM_SurfaceView());
        settings = CalendarApplication.getInstance().getSettings();
        shown = settings.CurrentDate;
    }

    @After
    public void stop() {
        // Destroys only a surface that is still there, telling each callback as the system would.
        if (activity.getM_SurfaceView() != null) {
            TestSupport.destroySurface(activity.getM_SurfaceView());
        }
    }

    private float quarter() {
        // With a 1280 px surface this is 320, so test swipes are 340 px (counted) or 300 px
        // (ignored).
        return activity.getM_SurfaceView().getHeight() / 4f;
    }

    /**
     * Calendar.add carries across month and year ends: 2027-03-31 shifted by 1 gives 2027-04-01.
     */
    private String shiftedBy(int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(shown);
        cal.add(Calendar.DATE, days);
        return day.format(cal.getTime());
    }

    private String savedDate() {
        // A missing key reads as 0, the epoch, so an unsaved date fails the comparison instead of
        // throwing.
        return day.format(new Date(PreferenceManager.getDefaultSharedPreferences(activity)
                .getLong(MySettings.CURRENT_DATE, 0)));
    }

    @Test
    public void swipeDownTearsOffTheSheetWithAPageSound() {
        // Taken before the swipe, so any cut time stamped during the tear is at or after it.
        long before = System.currentTimeMillis();
        TestSupport.swipe(activity, 0, quarter() + 20);

        assertEquals(shiftedBy(1), day.format(settings.CurrentDate));
        assertEquals(shiftedBy(1), savedDate());
        // The tear stamps when it happened, in the same millisecond clock.
        assertTrue(settings.LastCutDate >= before);
        assertEquals(1, sounds.size());
        List<Integer> pages = Arrays.asList(R.raw.hrrr1, R.raw.hrrr2, R.raw.hrrr3, R.raw.hrrr4,
                R.raw.hrrr5, R.raw.hrrr6, R.raw.hrrr7, R.raw.hrrr8);
        // Any one of the eight page sounds passes; the test does not fix which one plays.
        assertTrue(pages.contains(sounds.get(0).getSourceResId()));
    }

    @Test
    public void tearWithNoSheetsReadyEndsAndTheNextTearIsTaken() throws Exception {
        Object drawThread = TestSupport.field(activity.getM_SurfaceView(), "drawThread");
        Object generator = TestSupport.field(drawThread, "bitmapGenerator");
        Method background = generator.getClass().getMethod("getBackgroundBitmap");
        background.setAccessible(true);
        // Waits up to 200 × 50 ms = 10 s for the generator's first background bitmap, so there is
        // a cache to empty.
        for (int i = 0; i < 200 && background.invoke(generator) == null; i++) {
            Thread.sleep(50);
        }
        // Low memory empties the generator's cache, as its own recovery does.
        Method empty = generator.getClass().getMethod("recycleBitmaps");
        empty.setAccessible(true);
        empty.invoke(generator);

        TestSupport.swipe(activity, 0, quarter() + 20);
        // Waits up to 100 × 50 ms = 5 s for the animation stage to return to 0, meaning the first
        // tear has finished.
        for (int i = 0; i < 100 && (Integer) TestSupport.field(drawThread, "stageOfAnimation") != 0; i++) {
            Thread.sleep(50);
        }
        TestSupport.swipe(activity, 0, quarter() + 20);

        // Two days forward: the tear with an empty cache still counted, and the second was not
        // blocked by it.
        assertEquals(shiftedBy(2), day.format(settings.CurrentDate));
    }

    @Test
    public void swipeUpBringsTheSheetBack() {
        // A negative dy moves the finger up.
        TestSupport.swipe(activity, 0, -quarter() - 20);

        assertEquals(shiftedBy(-1), day.format(settings.CurrentDate));
        assertEquals(shiftedBy(-1), savedDate());
        assertEquals(1, sounds.size());
        assertEquals(R.raw.shlee1, sounds.get(0).getSourceResId());
    }

    @Test
    public void shortSwipeChangesNothing() {
        TestSupport.swipe(activity, 0, quarter() - 20);
        // Second short swipe is leftward, checking that the dialog gesture also needs the full
        // distance.
        TestSupport.swipe(activity, -quarter() + 20, 0);

        assertEquals(day.format(shown), day.format(settings.CurrentDate));
        assertTrue(sounds.isEmpty());
        // No date dialog may open from a short leftward swipe.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SetDateDialog"));
    }

    @Test
    public void swipeLeftSetsTheDateByHand() {
        TestSupport.swipe(activity, -quarter() - 20, 0);

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SetDateDialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        DatePicker picker = dialog.findViewById(R.id.dpDialog);
        ToggleButton autoDate = dialog.findViewById(R.id.tglButtonAutoDateDialog);
        // The picker offers the day before CurrentDate; getMonth is zero-based, hence the +1.
        assertEquals(shiftedBy(-1), String.format("%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
        assertTrue(autoDate.isChecked());

        picker.updateDate(2027, Calendar.MARCH, 9);
        autoDate.setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread, so the settings have been written
        // before the checks.
        ShadowLooper.idleMainLooper();

        // Picking 9 March stores 10 March: CurrentDate is kept one day after the picked day, as
        // the picker's day before showed.
        assertEquals("2027-03-10", day.format(settings.CurrentDate));
        assertFalse(settings.IsAutoDate);
        // A fresh settings object loaded from storage proves the choice was saved, not only held
        // in memory.
        MySettings saved = new MySettings(activity);
        saved.LoadData();
        assertEquals("2027-03-10", day.format(saved.CurrentDate));
        assertFalse(saved.IsAutoDate);
    }
}

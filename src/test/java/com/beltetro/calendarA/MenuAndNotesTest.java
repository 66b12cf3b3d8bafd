/*
 * Robolectric tests that drive SecondActivity. A swipe or the menu key opens the menu, and the
 * screen each item starts is checked. A double tap opens the notes screen. There a blue stroke is
 * drawn, and the saved PNG and the painter's whole sheet are checked for it. The stroke must
 * survive a rebuilt surface, and the eraser must then delete the note file. Surfaces are created,
 * destroyed and awaited through TestSupport, with ShadowScreenSurfaceView configured for the whole
 * class.
 */
package com.beltetro.calendarA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.beltetro.calendarA.MakeNote.MakeNotesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowScreenSurfaceView.class)
public class MenuAndNotesTest {

    @Test
    public void swipeRightAndMenuKeyOpenTheMenuAndItsScreens() throws Exception {
        SecondActivity activity = (SecondActivity) TestSupport.launch();
        TestSupport.createSurface(activity.getM_SurfaceView());

        // The swipe starts 20 pixels below a quarter of the surface height.
        TestSupport.swipe(activity, activity.getM_SurfaceView().getHeight() / 4f + 20, 0);
        assertEquals(4, TestSupport.menu(activity).getListView().getCount());
        assertEquals(SetCustomText.class.getName(), TestSupport.menuItem(activity, 1));

        // Each further item is reached by opening the menu again with the menu key.
        TestSupport.pressMenuKey(activity);
        assertEquals(SunActitvity.class.getName(), TestSupport.menuItem(activity, 2));

        TestSupport.pressMenuKey(activity);
        assertEquals(CalendarsSettingsActivity.class.getName(), TestSupport.menuItem(activity, 3));

        TestSupport.pressMenuKey(activity);
        assertEquals(MakeNotesActivity.class.getName(), TestSupport.menuItem(activity, 0));
        // Choosing notes releases the sheet's surface view, so the getter returns null.
        assertNull(activity.getM_SurfaceView());

        // Picked again before the notes screen covers this one: the first request stands.
        TestSupport.pressMenuKey(activity);
        TestSupport.menu(activity).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // No second start is recorded, so the repeated pick is dropped while the first request
        // stands.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void touch(SurfaceView view, int action, float x, float y) throws InterruptedException {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        Thread.sleep(150);
    }

    private static SurfaceView surface(ActivityController<MakeNotesActivity> notes) {
        // The content view's first child is the notes layout, and the surface is that layout's
        // first child. Reordering that layout breaks this lookup.
        ViewGroup layout = (ViewGroup) ((ViewGroup) notes.get().findViewById(android.R.id.content)).getChildAt(0);
        return (SurfaceView) layout.getChildAt(0);
    }

    private static ActivityController<MakeNotesActivity> openNotes(Intent intent) throws InterruptedException {
        ActivityController<MakeNotesActivity> notes = Robolectric.buildActivity(MakeNotesActivity.class, intent).setup();
        // The surface is created and a frame awaited before returning, so callers can send touches
        // at once.
        TestSupport.createSurface(surface(notes));
        TestSupport.awaitFrame(surface(notes));
        return notes;
    }

    /**
     * Pausing, then destroying the surface, then stopping follows the order a real screen leaving
     * the foreground goes through.
     */
    private static void leave(ActivityController<MakeNotesActivity> notes) {
        notes.pause();
        TestSupport.destroySurface(surface(notes));
        notes.stop().destroy();
    }

    @Test
    public void doubleTapOpensNotesThatAreSavedDrawnOnTheSheetAndErased() throws Exception {
        SecondActivity activity = (SecondActivity) TestSupport.launch();
        TestSupport.createSurface(activity.getM_SurfaceView());
        long now = SystemClock.uptimeMillis();
        // Down, up 50 ms later, then a second down at 150 ms at the same point makes the double
        // tap. The start is expected after the second down, with no closing up.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now + 150, now + 150, MotionEvent.ACTION_DOWN, 200, 300, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MakeNotesActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(activity.getM_SurfaceView());

        // The sheet on show is the stored current date minus one day (86,400,000 ms). The note
        // file is named after it with a two-digit day and month, then the year.
        Date shown = new Date(CalendarApplication.getInstance().getSettings().CurrentDate.getTime() - 86400000L);
        File note = new File(Environment.getExternalStorageDirectory(), "CalendarNotesBitmaps/"
                + new SimpleDateFormat("dd_MM_yyyy").format(shown) + ".png");

        ActivityController<MakeNotesActivity> notes = openNotes(intent);
        SurfaceView surface = surface(notes);
        notes.get().findViewById(R.id.btnBlue).performClick();
        // Draws a horizontal blue stroke from x 200 to x 260 at screen row 400.
        touch(surface, MotionEvent.ACTION_DOWN, 200, 400);
        touch(surface, MotionEvent.ACTION_MOVE, 260, 400);
        touch(surface, MotionEvent.ACTION_UP, 260, 400);
        leave(notes);

        assertTrue(note.exists());
        Bitmap saved = BitmapFactory.decodeFile(note.getPath());
        // The saved bitmap is taken as centred on the screen, so screen rows shift by half the
        // height difference. A screen of 800 and a bitmap of 700 give top 50, and row 400 becomes
        // row 350.
        int top = (TestSupport.screenHeight() - saved.getHeight()) / 2;
        assertEquals(Color.BLUE, saved.getPixel(230, 400 - top));
        // Row 300, above the stroke, stays fully transparent (0).
        assertEquals(0, saved.getPixel(230, 300 - top));
        Painter painter = CalendarApplication.getInstance().getPainter();
        // Matching the painter's width to the note's width makes the sheet's pixels line up with
        // the note's pixels.
        painter.setWidth(saved.getWidth());
        assertEquals(Color.BLUE, painter.getBitmap(shown, Painter.WHOLESHEET, false).getPixel(230, 400 - top));

        // Sent to the background and back: the surface is made anew and still shows the note.
        notes = openNotes(intent);
        notes.pause();
        TestSupport.destroySurface(surface(notes));
        notes.stop().restart().resume();
        TestSupport.createSurface(surface(notes));
        leave(notes);
        // Leaving a second time without drawing keeps the blue stroke in the file.
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(note.getPath()).getPixel(230, 400 - top));

        notes = openNotes(intent);
        notes.get().findViewById(R.id.btnEraser).performClick();
        leave(notes);
        // The eraser followed by leaving deletes the file instead of saving an empty image.
        assertFalse(note.exists());
    }
}

package com.beltetro.calendarA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.providers.calendar.CalendarProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the parts of the phone: its calendar provider, the launcher and the system's surface.
 */
public class TestSupport {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static int screenWidth() {
        return app().getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return app().getResources().getDisplayMetrics().heightPixels;
    }

    /** Registers the calendar stand-in as the phone's provider and adds the named calendars. */
    public static void phoneCalendars(String... names) {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        for (String name : names) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
            values.put(CalendarContract.Calendars.NAME, name);
            app().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
        }
    }

    public static Uri phoneEvent(long calendarId, String title, long start, long end) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        return app().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** Starts the activity that the package's launch intent names, as a launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A private field of one of the app's objects, read as its own code reads it. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A private field of the application's painter, read as the sheet's drawing reads it. */
    public static Object painterField(String name) throws ReflectiveOperationException {
        return field(CalendarApplication.getInstance().getPainter(), name);
    }

    /** The phone plays every sound; the players made are recorded. */
    public static List<ShadowMediaPlayer> recordSounds() {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** A finger goes down in the middle of the screen and up dx, dy away. */
    public static void swipe(Activity activity, float dx, float dy) {
        float x = screenWidth() / 2f;
        float y = screenHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    public static void pressMenuKey(SecondActivity activity) {
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ShadowLooper.idleMainLooper();
    }

    public static AlertDialog menu(SecondActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MenuActivity");
        return (AlertDialog) fragment.getDialog();
    }

    /** Picks an item of the open menu and answers the class of the screen it starts. */
    public static String menuItem(SecondActivity activity, int item) {
        menu(activity).getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The system's part: the surface is created at the screen's size, and its callbacks are told so. */
    public static void createSurface(SurfaceView view) {
        view.layout(0, 0, screenWidth(), screenHeight());
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, screenWidth(), screenHeight());
        }
    }

    public static void destroySurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
            callback.surfaceDestroyed(view.getHolder());
        }
    }

    /** Waits until the surface's drawing thread has put its first frame on the screen. */
    public static void awaitFrame(SurfaceView view) throws InterruptedException {
        Bitmap screen = ((ScreenHolder) holder(view)).screen;
        for (int i = 0; i < 200 && screen.getPixel(screenWidth() / 2, screenHeight() / 2) == 0; i++) {
            Thread.sleep(50);
        }
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView view) {
        return ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
    }

    /** A surface whose holder hands out a canvas over a screen bitmap, as a real one does. */
    @Implements(SurfaceView.class)
    public static class ShadowScreenSurfaceView extends ShadowSurfaceView {
        private final ScreenHolder screenHolder = new ScreenHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return screenHolder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return screenHolder;
        }
    }

    public static class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        public final Bitmap screen = Bitmap.createBitmap(screenWidth(), screenHeight(), Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(screen);
        }
    }
}

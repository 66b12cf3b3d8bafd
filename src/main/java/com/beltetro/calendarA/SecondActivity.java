/*
 * Full-screen activity that shows the calendar sheet in a MySurfaceView and turns it with swipes.
 * It reads and writes the shared settings object held by CalendarApplication. onCreate may reset
 * the date to today and starts network location updates that keep the stored coordinates current.
 * onStart runs first-launch setup, and the swipe handlers move the date by one day and save it. An
 * ad banner is laid over the view unless the stored purchase value equals the device's ANDROID_ID.
 * The view is released before the notes screen opens and rebuilt in onResume, and onStop asks both
 * widget providers to refresh.
 */
package com.beltetro.calendarA;

import Visualisation.MySurfaceView;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.beltetro.calendarA.CalendarWidget.CalendarWidgetProviderLarge;
import com.beltetro.calendarA.CalendarWidget.CalendarWidgetProviderSmall;
import com.beltetro.calendarA.Dialogs.AboutDialog;
import com.beltetro.calendarA.Dialogs.SetDateDialog;
import com.beltetro.calendarA.MakeNote.MakeNotesActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Receives menu choices from MenuActivity through onValueSelected.
 */
public class SecondActivity extends FragmentActivity implements MenuActivity.OnValueSelectedListener {
    AdRequest adRequest;
    private AdView adView;
    private GestureDetectorCompat mDetector;
    private MySurfaceView m_SurfaceView;
    private Menu menu;
    /**
     * Touch-down coordinates, kept so the up event can measure how far the finger moved.
     */
    private float remmemberX;
    private float remmemberY;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Logger.Log("Second Activity on create");
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The window feature and fullscreen flag, and the orientation request below, come before
        // createLayout calls setContentView, because Android rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setOrientation();
        // With auto date on, the stored date becomes today before the view reads it, so the sheet
        // opens on today and not on the last page turned.
        if (CalendarApplication.getInstance().getSettings().IsAutoDate) {
            CalendarApplication.getInstance().getSettings().CurrentDate = Utilites.getTodayDate();
        }

        createLayout();
        Logger.Log("On create date" + CalendarApplication.getInstance().getSettings().CurrentDate.toString());
        LocationManager locationMng = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        try {
            // Requests network fixes at most every 1,200,000 ms (20 minutes), with no minimum
            // distance. Any failure, such as a missing permission, is ignored, and the activity
            // then runs without updates.
            locationMng.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1200000, 0,
                    networkLocationListener);
        } catch (Exception ignored) {

        }

        // Only touches that are not used as swipes reach this detector, which watches for a double
        // tap.
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());
    }

    private void createLayout() {
        // Builds the view only when none exists. The call in onResume therefore has an effect only
        // after callMakeNoteActivity has released the view.
        if (m_SurfaceView == null) {
            m_SurfaceView = new MySurfaceView(this);
            m_SurfaceView.setCurrentDate(getCurrentDate());
            m_SurfaceView.setSpeedOfAnimation(CalendarApplication.getInstance().getSettings().AnimationSpeed);
            // ads are shown unless the stored purchase matches this device's id
            if (!CalendarApplication.getInstance().getSettings().Pokupashka.equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)))
            {
                Logger.Log("create layout");
                // A banner from an earlier build is destroyed before it is replaced.
                if (adView != null)
                    adView.destroy();
                adView = new AdView(this);
                adView.setBackgroundColor(Color.TRANSPARENT);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adRequest = new AdRequest.Builder().build();
                // The banner is added after the surface view, so it is drawn on top of it.
                RelativeLayout layout = new RelativeLayout(this);
                layout.addView(m_SurfaceView);
                layout.addView(adView);
                setContentView(layout);
                adView.loadAd(adRequest);
            } else {
                setContentView(m_SurfaceView);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Two saved flags track first-run steps. On the first start ShowDialog is false, so every
        // device calendar is selected. On the next start the about text is shown once and
        // ShowDialog2 is set. After that both flags are true and nothing runs. Each step is saved
        // immediately.
        if (CalendarApplication.getInstance().getSettings().ShowDialog && !CalendarApplication.getInstance().getSettings().ShowDialog2) {
            ShowDialogAbout(getResources().getString(R.string.abouttext));
            CalendarApplication.getInstance().getSettings().ShowDialog = true;
            CalendarApplication.getInstance().getSettings().ShowDialog2 = true;
            CalendarApplication.getInstance().getSettings().SaveData();
        } else if (!CalendarApplication.getInstance().getSettings().ShowDialog) {
            setCalendars();
            CalendarApplication.getInstance().getSettings().ShowDialog = true;
            CalendarApplication.getInstance().getSettings().SaveData();
        }
    }

    @Override
    protected void onResume() {
        Logger.Log("Second activity onResume");
        // Rebuilds the view if it was released, for example on return from the notes screen.
        createLayout();
        super.onResume();
        if (adView != null) {
            // A purchase recorded while the activity was paused takes effect here: the banner is
            // destroyed instead of resumed.
            if (CalendarApplication.getInstance().getSettings().Pokupashka.equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)))
            {
                adView.destroy();
                Logger.Log("AdView destroy");
            } else {
                adView.resume();
                Logger.Log("AdView resume");
            }

        }

    }

    @Override
    protected void onPause() {
        // Bitmaps are released while the activity is not in front.
        CalendarApplication.getInstance().getPainter().RecyleBitmaps();
        Logger.Log("Second activity onPause");
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the location listener registered in onCreate, so it stops receiving fixes after
        // the activity ends.
        Logger.Log("Destroy");
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(networkLocationListener);
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Widgets refresh as the activity leaves the screen, so they show any date turned here.
        updateWidget();
        Logger.Log("Second activity onStop");
        if (adView != null) {
            adView.pause();
        }

        super.onStop();
    }

    /**
     * Only location changes are used; provider status callbacks do nothing.
     */
    private final LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            locationSet(location);
        }
    };

    private Date getCurrentDate() {
        Logger.Log("Ask in Second Activity current date " + CalendarApplication.getInstance().getSettings().CurrentDate);
        return CalendarApplication.getInstance().getSettings().CurrentDate;
    }

    /**
     * Updates the large widget first, then the small one, with a separate broadcast for each.
     */
    private void updateWidget() {
        updateLargeWidget();
        updateSmallWidget();
    }

    private void updateSmallWidget() {
        Intent intent = new Intent(this, CalendarWidgetProviderSmall.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Collects every placed instance of the small provider, so one broadcast updates them all.
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(
                getApplication(), CalendarWidgetProviderSmall.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    private void updateLargeWidget() {
        Intent intent = new Intent(this, CalendarWidgetProviderLarge.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(
                getApplication(), CalendarWidgetProviderLarge.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            remmemberX = event.getX();
            remmemberY = event.getY();
        }

        // a swipe longer than a quarter of the view height turns the sheet or opens a dialog
        if (event.getAction() == MotionEvent.ACTION_UP && m_SurfaceView != null) {
            // getHeight returns an int, so the quarter is an integer division before it becomes a
            // float: a height of 801 gives 200.
            float minMove = m_SurfaceView.getHeight() / 4;
            float movingY = event.getY() - remmemberY;
            float movingX = event.getX() - remmemberX;
            // Example with minMove 200. A drag from y 100 to y 400 (movingY 300) turns to the next
            // day, and y 400 to y 100 (movingY -300) goes back one day. x 400 to x 100 opens the
            // date dialog, and x 100 to x 400 opens the menu. A move of 200 or less on both axes
            // falls through to the gesture detector.
            if (Math.abs(movingX) > minMove || Math.abs(movingY) > minMove) {
                // A tie between the axes counts as horizontal.
                if (Math.abs(movingY) > Math.abs(movingX)) {
                    if (movingY > minMove) {
                        performCuttingSheet();
                        return true;
                    } else if (movingY < minMove) {
                        performUpSheet();
                        return true;
                    }
                } else {
                    // A leftward swipe is negative and therefore always below minMove; a rightward
                    // one here always exceeds it.
                    if (movingX < minMove) {
                        ShowSetDateDialog();
                        return true;
                    } else if (movingX > minMove) {
                        ShowMenu();
                        return true;
                    }
                }
            }

        }
        // Swipes return early, so the detector sees them only through their down events.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private void performCuttingSheet() {
        // LastCutDate takes the wall-clock time even if the view refuses the animation below.
        Calendar cld = Calendar.getInstance();
        CalendarApplication.getInstance().getSettings().LastCutDate = cld.getTimeInMillis();
        cld.setTime(getCurrentDate());
        // Calendar.add carries over month and year ends, so the last day of a month moves to the
        // first day of the next.
        cld.add(Calendar.DATE, 1);
        Date tempDate = cld.getTime();
        // The date changes and is saved only when the view accepts the animation, which keeps the
        // settings in step with what is drawn.
        if (m_SurfaceView.StartAnimation(tempDate)) {
            CalendarApplication.getInstance().getSettings().CurrentDate = tempDate;
            CalendarApplication.getInstance().getSettings().SaveCurrentDate();
        }
    }

    private void ShowMenu() {
        android.support.v4.app.DialogFragment newFragment = new MenuActivity();
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        newFragment.show(fm, "MenuActivity");
    }

    private void performUpSheet() {
        Calendar cld = Calendar.getInstance();
        CalendarApplication.getInstance().getSettings().LastCutDate = cld.getTimeInMillis();
        cld.setTime(getCurrentDate());
        cld.add(Calendar.DATE, -1);
        Date tempDate = cld.getTime();
        // Unlike the forward turn, the view does not receive the target date. The settings still
        // change only if the view accepts the animation.
        if (m_SurfaceView.StartAnimationUp()) {
            CalendarApplication.getInstance().getSettings().CurrentDate = tempDate;
            CalendarApplication.getInstance().getSettings().SaveCurrentDate();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean processed = false;
        // The hardware menu key opens the same menu as a rightward swipe.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            ShowMenu();
            processed = true;
        } else {
            processed = super.onKeyUp(keyCode, event);
        }
        return processed;
    }

    private void ShowDialogAbout(String text) {
        android.support.v4.app.DialogFragment newFragment = new AboutDialog(text, getBaseContext());
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        newFragment.show(fm, "AboutDialog");
    }

    private void ShowSetDateDialog() {
        android.support.v4.app.DialogFragment newFragment = new SetDateDialog();
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        newFragment.show(fm, "SetDateDialog");
    }

    private void locationSet(Location location) {
        // With Coordinates off, location fixes are ignored and the stored values stay.
        if (CalendarApplication.getInstance().getSettings().Coordinates) {
            String m_lat = String.valueOf(location.getLatitude());
            String m_lon = String.valueOf(location.getLongitude());
            // A string longer than 7 characters is cut to its first 6: 55.755826 becomes 55.755,
            // while a 7-character value such as 55.7558 stays whole.
            if (m_lat.length() > 7) {
                m_lat = m_lat.substring(0, 6);
            }
            if (m_lon.length() > 7) {
                m_lon = m_lon.substring(0, 6);
            }
            // Saving only on change avoids a full SaveData, with its listener call, for every
            // repeated fix.
            if (!m_lat.equals(CalendarApplication.getInstance().getSettings().Latitude) ||
                    !m_lon.equals(CalendarApplication.getInstance().getSettings().Longitude)) {
                CalendarApplication.getInstance().getSettings().Latitude = m_lat;
                CalendarApplication.getInstance().getSettings().Longitude = m_lon;
                CalendarApplication.getInstance().getSettings().SaveData();
            }
        }
    }

    /**
     * Returns null between callMakeNoteActivity and the next onResume.
     */
    public MySurfaceView getM_SurfaceView() {
        return m_SurfaceView;
    }

    private void setOrientation() {
        // Orientation 2 gives sensor landscape, 1 fixed portrait and 0 sensor rotation. Any other
        // value requests no orientation.
        if (CalendarApplication.getInstance().getSettings().Orientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (CalendarApplication.getInstance().getSettings().Orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (CalendarApplication.getInstance().getSettings().Orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }
    }

    private void setCalendars() {
        CalendarContentResolver calendarResolver = new CalendarContentResolver(this);
        // Tries three column sets in turn and moves to the next only when the previous one returns
        // no calendars. The result of FIELDS_LAST is used even if it is empty.
        Set<CalendarContentResolver.CalendarData> calendars = calendarResolver.getCalendars(CalendarsSettingsActivity.FIELDS);
        if (calendars.size() == 0) {
            calendars = calendarResolver.getCalendars(CalendarsSettingsActivity.FIELDS_WITH_NAME);
            if (calendars.size() == 0) {
                calendars = calendarResolver.getCalendars(CalendarsSettingsActivity.FIELDS_LAST);
            }
        }
        // Every id found is added to the list in memory; onStart saves it right after this
        // returns.
        for (CalendarContentResolver.CalendarData calendarData : calendars) {
            CalendarApplication.getInstance().getSettings().addCalendars(calendarData.Id);
        }
    }

    private void makeNotesActivityCall() {
        Intent intent = new Intent(getApplicationContext(), MakeNotesActivity.class);
        startActivity(intent);
    }

    @Override
    public void onValueSelected(int data) {
        // Only value 1 is handled here; other menu choices are ignored.
        if (data == 1) {
            callMakeNoteActivity();
        }
    }

    private void callMakeNoteActivity() {
        // The view is released before leaving, so onResume has to build a new one. A second
        // request before the notes screen covers this one finds it released and is dropped.
        if (m_SurfaceView == null)
            return;
        m_SurfaceView.stopAndClear();
        m_SurfaceView = null;
        makeNotesActivityCall();
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Logger.Log("DoubleTap");
            callMakeNoteActivity();
            // Returning false does not change touch handling, because onTouchEvent ignores the
            // detector's result.
            return false;
        }
    }
}

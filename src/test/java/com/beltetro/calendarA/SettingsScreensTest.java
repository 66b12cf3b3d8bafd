/*
 * Robolectric tests of the custom-text and sun screens and of network location fixes. Each test
 * grants coarse location, launches SecondActivity and works with the shared settings object.
 * Screens are opened from the menu and saved by pausing them. Painter results are read by
 * reflection, or through TestSupport for private fields.
 */
package com.beltetro.calendarA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private SecondActivity calendar;
    private MySettings settings;

    @Before
    public void start() throws Exception {
        // Permission is granted before launch so the activity can register for network fixes. The
        // last test depends on that registration.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        calendar = (SecondActivity) TestSupport.launch();
        settings = CalendarApplication.getInstance().getSettings();
    }

    private <T extends Activity> ActivityController<T> openFromMenu(int item, Class<T> type) {
        TestSupport.pressMenuKey(calendar);
        // Checks that the chosen item started the expected screen, then builds that screen from
        // the recorded intent.
        assertEquals(type.getName(), TestSupport.menuItem(calendar, item));
        Intent intent = shadowOf(calendar).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static Date inDays(Date from, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    private static void setPicker(DatePicker picker, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Calls a private Painter method on the shared painter. The parameter types must match the
     * declaration exactly, such as long and String.
     */
    private static Object painterCall(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = Painter.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(CalendarApplication.getInstance().getPainter(), args);
    }

    @Test
    public void customTextsAreStoredAndCountedOnTheSheet() throws Exception {
        settings.CustomText2 = "Stored";
        settings.SaveData();
        // The sheet on show is one day before CurrentDate.
        Date sheet = inDays(settings.CurrentDate, -1);
        ActivityController<SetCustomText> screen = openFromMenu(1, SetCustomText.class);
        Activity a = screen.get();
        assertEquals("Stored", ((EditText) a.findViewById(R.id.txtSetCustomText2)).getText().toString());

        ((EditText) a.findViewById(R.id.txtSetCustomText)).setText("  Holiday ");
        // Holiday falls three days after the sheet, Exam two days before it, and Party on the
        // sheet day itself.
        setPicker((DatePicker) a.findViewById(R.id.dtSetCustomText), inDays(sheet, 3));
        ((EditText) a.findViewById(R.id.txtSetCustomText2)).setText("Exam");
        setPicker((DatePicker) a.findViewById(R.id.dtSetCustomText2), inDays(sheet, -2));
        ((EditText) a.findViewById(R.id.txtSetCustomText3)).setText("Party");
        setPicker((DatePicker) a.findViewById(R.id.dtSetCustomText3), sheet);
        ((ToggleButton) a.findViewById(R.id.btnCustom3)).setChecked(true);
        screen.pause();

        MySettings saved = new MySettings(a);
        saved.LoadData();
        // The spaces around the typed text are expected to be removed on save.
        assertEquals("Holiday", saved.CustomText);
        assertEquals("Exam", saved.CustomText2);
        assertTrue(saved.CustomShow3);
        // The sheet is drawn first. Each text is expected to count from it: 3 days ahead gives "3
        // days until", 2 days behind gives "2 days from", and the same day gives "Today: ".
        CalendarApplication.getInstance().getPainter().getBitmap(sheet, Painter.SHEET, false);
        Class<?>[] types = {long.class, String.class};
        assertEquals("3 days until Holiday", painterCall("getCustomDateText", types, settings.CustomDate, settings.CustomText));
        assertEquals("2 days from Exam", painterCall("getCustomDateText", types, settings.CustomDate2, settings.CustomText2));
        assertEquals("Today: Party", painterCall("getCustomDateText", types, settings.CustomDate3, settings.CustomText3));
    }

    @Test
    public void sunriseFollowsTypedCoordinatesAndChosenZone() throws Exception {
        ActivityController<SunActitvity> screen = openFromMenu(2, SunActitvity.class);
        Activity a = screen.get();
        EditText latitude = a.findViewById(R.id.txt_latitude_sun);
        // Latitude 55.75 is the value expected before anything is typed.
        assertEquals("55.75", latitude.getText().toString());

        // Both toggles are clicked to turn off automatic coordinates and the automatic zone; after
        // the pause, Coordinates and IsZone are asserted false.
        a.findViewById(R.id.btn_coordinates_sun).performClick();
        a.findViewById(R.id.btn_timezone_sun).performClick();
        latitude.setText("48.85");
        ((EditText) a.findViewById(R.id.txt_longitude_sun)).setText("2.35");
        Spinner zones = a.findViewById(R.id.spZones);
        zones.setSelection(Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Tokyo"));
        // Idling lets the spinner's selection callback run before the pause saves.
        ShadowLooper.idleMainLooper();
        screen.pause();

        assertEquals("48.85", settings.Latitude);
        assertEquals("2.35", settings.Longitude);
        assertFalse(settings.Coordinates);
        assertFalse(settings.IsZone);
        assertEquals("Asia/Tokyo", settings.Zone);
        // A fixed instant in the default calendar. The expected times come from the same library,
        // fed the typed coordinates and the Tokyo zone.
        Date day = new Date(1781784000000L);
        Calendar at = Calendar.getInstance();
        at.setTime(day);
        SunriseSunsetCalculator expected = new SunriseSunsetCalculator(
                new com.luckycatlabs.sunrisesunset.dto.Location("48.85", "2.35"), TimeZone.getTimeZone("Asia/Tokyo"));
        CalendarApplication.getInstance().getPainter().getBitmap(day, Painter.SHEET, false);
        // The painter's stored strings must equal the library's official sunrise and sunset for
        // that day.
        assertEquals(expected.getOfficialSunriseForDate(at), TestSupport.painterField("m_strSunrise"));
        assertEquals(expected.getOfficialSunsetForDate(at), TestSupport.painterField("m_strSunset"));
    }

    @Test
    public void outOfRangeLatitudeFallsBack() {
        ActivityController<SunActitvity> screen = openFromMenu(2, SunActitvity.class);
        Activity a = screen.get();
        a.findViewById(R.id.btn_coordinates_sun).performClick();
        ((EditText) a.findViewById(R.id.txt_latitude_sun)).setText("123");
        ((EditText) a.findViewById(R.id.txt_longitude_sun)).setText("10.5");
        screen.pause();

        // Latitude 123 lies outside -90 to 90, so 55.75 is kept, while the valid longitude 10.5 is
        // stored.
        assertEquals("55.75", settings.Latitude);
        assertEquals("10.5", settings.Longitude);
    }

    private void locationFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        LocationManager manager = (LocationManager) calendar.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the registered listeners.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void networkFixStoresCoordinatesOnlyWhileAutomatic() {
        locationFix(48.856614, 2.3522219);
        MySettings saved = new MySettings(calendar);
        saved.LoadData();
        // Both values are expected stored at six characters: 48.856614 becomes "48.856" and
        // 2.3522219 becomes "2.3522".
        assertEquals("48.856", saved.Latitude);
        assertEquals("2.3522", saved.Longitude);

        // A screen that is gone, as after a turn of the phone, takes no more fixes.
        Robolectric.buildActivity(SecondActivity.class).setup().pause().stop().destroy();
        LocationManager manager = (LocationManager) calendar.getSystemService(Context.LOCATION_SERVICE);
        // One network listener remains, so the second activity removed its own registration when
        // it was destroyed.
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        // With automatic coordinates turned off, the next fix must leave the stored values
        // unchanged.
        settings.Coordinates = false;
        locationFix(40.712776, -74.005974);
        assertEquals("48.856", settings.Latitude);
        assertEquals("2.3522", settings.Longitude);
    }
}

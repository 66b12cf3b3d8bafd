/*
 * Checks three things the calendar screen drives beyond the sheet: the home-screen widgets, the
 * about text and the ad banner. The widget test compares each widget's image with a sheet rendered
 * by a fresh painter from the same settings, after the activity stops with a hand-set date and
 * then with a cut three days old, and then taps a widget to open the calendar. The about test
 * launches three times in one application and expects the text only on the second. The banner test
 * expects the ad view unless the saved purchase string equals the device's id.
 */
package com.beltetro.calendarA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetro.calendarA.CalendarWidget.CalendarWidgetProviderLarge;
import com.beltetro.calendarA.CalendarWidget.CalendarWidgetProviderSmall;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WidgetsAboutAdsTest {

    private static Bitmap widgetSheet(ShadowAppWidgetManager widgets, int id) {
        // Throws ClassCastException if the widget image holds anything other than a
        // BitmapDrawable.
        ImageView image = widgets.getViewFor(id).findViewById(R.id.imageViewWidget);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static Bitmap expectedSheet(MySettings settings, Date day, int daysAfter) {
        // A separate painter, so setting its width to the widget quality leaves the application's
        // painter as it was.
        Painter painter = new Painter(TestSupport.app(), CalendarApplication.getInstance().getHistory());
        painter.setSettings(settings);
        painter.setWidth(settings.WidgetQuality);
        return painter.getWidgetBitmap(day, settings.IsShowOldTexturesWidget, daysAfter);
    }

    @Test
    public void widgetsShowTheSheetLeftBySecondActivityAgeAndOpenIt() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(TestSupport.app());
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // Built directly rather than through the launch intent; the widgets are added after it is
        // running.
        ActivityController<SecondActivity> calendar = Robolectric.buildActivity(SecondActivity.class).setup();
        int large = widgets.createWidget(CalendarWidgetProviderLarge.class, R.layout.widget_layout);
        int small = widgets.createWidget(CalendarWidgetProviderSmall.class, R.layout.widget_layout);
        MySettings settings = CalendarApplication.getInstance().getSettings();
        // 86400000 ms is one day: the widget shows the sheet of the day before CurrentDate.
        Date today = new Date(settings.CurrentDate.getTime() - 86400000L);
        assertTrue(expectedSheet(settings, today, 0).sameAs(widgetSheet(widgets, large)));

        settings.IsAutoDate = false;
        settings.CurrentDate = new Date(1781784000000L);
        settings.LastCutDate = System.currentTimeMillis();
        // Stopping the activity is what pushes the hand-set date to the widgets; idling the looper
        // runs that posted update.
        calendar.pause().stop();
        ShadowLooper.idleMainLooper();
        // Again the day before the set date, with no days since the last cut.
        Bitmap handSet = expectedSheet(settings, new Date(1781784000000L - 86400000L), 0);
        assertTrue(handSet.sameAs(widgetSheet(widgets, large)));
        assertTrue(handSet.sameAs(widgetSheet(widgets, small)));

        // Three days of 86400000 ms before now, so the widgets should render the sheet as 3 days
        // old.
        settings.LastCutDate = System.currentTimeMillis() - 3 * 86400000L;
        // restart then stop runs the stop path again with the older cut time.
        calendar.restart().stop();
        ShadowLooper.idleMainLooper();
        Bitmap aged = widgetSheet(widgets, large);
        assertFalse(handSet.sameAs(aged));
        // The changed image is exactly the sheet drawn with daysAfter = 3.
        assertTrue(expectedSheet(settings, new Date(1781784000000L - 86400000L), 3).sameAs(aged));

        // The small widget's image is tapped, showing either size opens the calendar.
        widgets.getViewFor(small).findViewById(R.id.imageViewWidget).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void secondStartShowsTheAboutTextOnce() throws Exception {
        // Each launch builds a new activity in the same application, so what one start saves the
        // next start sees.
        SecondActivity first = (SecondActivity) TestSupport.launch();
        assertNull(first.getSupportFragmentManager().findFragmentByTag("AboutDialog"));

        SecondActivity second = (SecondActivity) TestSupport.launch();
        ShadowLooper.idleMainLooper();
        DialogFragment about = (DialogFragment) second.getSupportFragmentManager().findFragmentByTag("AboutDialog");
        TextView message = about.getDialog().findViewById(android.R.id.message);
        // The dialog shows the app's about string as its message.
        assertEquals(second.getString(R.string.abouttext), message.getText().toString());

        SecondActivity third = (SecondActivity) TestSupport.launch();
        ShadowLooper.idleMainLooper();
        // The third start shows nothing: the text appears once.
        assertNull(third.getSupportFragmentManager().findFragmentByTag("AboutDialog"));
    }

    private static boolean showsAd(SecondActivity activity) {
        // First child of the content frame, the layout the activity set.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The ad view is taken to be the layout's second child; a content view that is no
        // ViewGroup counts as no ad.
        return content instanceof ViewGroup && ((ViewGroup) content).getChildAt(1) instanceof AdView;
    }

    @Test
    public void bannerShowsUnlessThePurchaseMatchesTheDevice() throws Exception {
        assertTrue(showsAd((SecondActivity) TestSupport.launch()));

        Settings.Secure.putString(TestSupport.app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // commit writes synchronously, so LoadData below reads the new value.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putString(MySettings.POKUPNJASHKA, "device-7").commit();
        // The application keeps one settings object across launches, so it must reload before the
        // next launch sees the purchase.
        CalendarApplication.getInstance().getSettings().LoadData();
        assertFalse(showsAd((SecondActivity) TestSupport.launch()));
    }
}

/*
 * Holds the app's user settings as public fields and moves them to and from the default
 * SharedPreferences. LoadData reads every key into the fields, with a default for each missing
 * one, and SaveData writes them all back and commits. LoadCurrentDate and SaveCurrentDate handle
 * only the displayed date, and the save also writes the last cut time. Selected calendar ids live
 * in one delimited string that is re-split into an array after every change. Each save ends by
 * calling the registered listener, with true after a full save and false after a date-only save,
 * so SetSettingsListner has to be called before any save.
 */
package com.beltetro.calendarA;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.beltetro.calendarA.interfaces.OnSettingsChangedListner;

import java.util.Calendar;
import java.util.Date;

public class MySettings {

    public static final String AUTO_DATE = "AUTO_DATE";
    public static final String CURRENT_DATE = "CURRENT_DATE";
    public static final String LOG = "Sample.calendar";
    public static final String IS_SHOW_OLD_TEXTURES_WIDGET = "IS_SHOW_OLD_TEXTURES_WIDGET";
    public static final String POKUPNJASHKA = "ISANDROID2";
    public static final String POKUPNJASHKA_QUANTIY = "ISANDROID3";
    public static final String QUALITY = "QUALITY";
    public static final String ZONE = "ZONE";
    public static final String IS_SHOW_ABOUT_DIALOG = "SHOW_DIALOG";
    public static final String COORDINATES = "COORDINATES";
    public static final String UPDATE_COORDINATES = "UPDATE_COORDINATES";
    public static final String IS_ZONE = "IS_ZONE";
    public static final String CALENDARS = "CALENDARS";
    public static final String ORIENTATION = "ORIENTATION";
    public static final String CUSTOM_TEXT = "CUSTOM_TEXT";
    public static final String CUSTOM_TEXT2 = "CUSTOM_TEXT2";
    public static final String CUSTOM_TEXT3 = "CUSTOM_TEXT3";
    public static final String CUSTOM_DATE = "CUSTOM_DATE";
    public static final String CUSTOM_DATE2 = "CUSTOM_DATE2";
    public static final String CUSTOM_DATE3 = "CUSTOM_DATE3";
    public static final String CUSTOM_SHOW = "CUSTOM_SHOW";
    public static final String CUSTOM_SHOW2 = "CUSTOM_SHOW2";
    public static final String CUSTOM_SHOW3 = "CUSTOM_SHOW3";
    public static final String TEXT_COEFFICIENT = "TXT_COEF";
    public static final String SHOW_REVOLUTION = "SHOW_REV";
    /**
     * Start value only: LoadData replaces it and uses 3 when nothing is stored.
     */
    public int AnimationSpeed = 2;

    private static final String ANIMATION_SPEED = "ANIMATION_SPEED";
    public static final String LATITUDE = "LATITUDE";
    public String Latitude;
    public static final String LONGTITUDE = "LONGTITUDE";
    public String Longitude;
    private static final String SHOW_DIALOG1 = "SHOW_DIALOG_1";
    private static final String SHOW_DIALOG2 = "SHOW_DIALOG_4444";
    /**
     * Ids joined with '¬'. addCalendars puts the separator before each id, so a non-empty value
     * starts with it, e.g. "¬a¬b".
     */
    private String Calendars = "";
    public boolean Coordinates = true;
    public Date CurrentDate;
    public long CustomDate;
    public long CustomDate2;
    public long CustomDate3;
    /**
     * LoadData defaults all three show flags to false, not to these initial values.
     */
    public boolean CustomShow = true;
    public boolean CustomShow2 = true;
    public boolean CustomShow3 = true;
    public String CustomText = "";
    public String CustomText2 = "";
    public String CustomText3 = "";
    public Boolean IsAutoDate = true;
    /**
     * LoadData sets this to true when the key is absent.
     */
    public boolean IsShowOldTexturesWidget = false;
    public boolean IsZone = true;
    /**
     * Time in milliseconds of the last sheet turn. It is stored under the literal key LAST_DATE,
     * which has no constant.
     */
    public long LastCutDate;
    public int Orientation = 0;
    public String Pokupashka = "";
    public int PokupashkaQuantity = 0;
    public boolean ShowDialog = false;
    public boolean ShowDialog2 = false;
    public float TextCoefficient = 0.1f;
    public int WidgetQuality = 200;
    public String Zone = "";
    public boolean IsShowRevolution = true;
    /**
     * Split form of Calendars. It is null until LoadData, CalendarsClear or addCalendars runs.
     */
    private String[] CalendarsArray;
    /**
     * Called at the end of both save methods.
     */
    private OnSettingsChangedListner settingsListener;
    private final Context m_context;

    public MySettings(Context context) {
        m_context = context;
    }

    // calendar ids are stored as one string separated by '¬'
    private void parseCalendars() {
        // Because a non-empty string begins with the separator, the array starts with an empty
        // element: "¬a¬b" gives ["", "a", "b"], and an empty string gives [""].
        CalendarsArray = Calendars.split("¬");
    }

    /**
     * Removes every selected calendar in memory. The change is stored only on the next SaveData.
     */
    public void CalendarsClear() {
        Calendars = "";
        parseCalendars();
    }

    /**
     * Reads only the displayed date and uses the current time when nothing is stored.
     */
    public void LoadCurrentDate() {
        Logger.Log("LoadCurrentDate");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        CurrentDate = new Date(settings.getLong(CURRENT_DATE, Calendar.getInstance().getTimeInMillis()));

    }

    /**
     * Missing keys take the defaults given here. The calendar string is split last so that
     * getCalendarStatus and getCalendarsIds see the loaded ids.
     */
    public void LoadData() {
        Logger.Log("LoadDate");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        Latitude = settings.getString(LATITUDE, "55.75");
        Longitude = settings.getString(LONGTITUDE, "37.61");
        AnimationSpeed = settings.getInt(ANIMATION_SPEED, 3);
        CustomText = settings.getString(CUSTOM_TEXT, "");
        CustomText2 = settings.getString(CUSTOM_TEXT2, "");
        CustomText3 = settings.getString(CUSTOM_TEXT3, "");
        CustomDate = settings.getLong(CUSTOM_DATE, Calendar.getInstance().getTimeInMillis());
        CustomDate2 = settings.getLong(CUSTOM_DATE2, Calendar.getInstance().getTimeInMillis());
        CustomDate3 = settings.getLong(CUSTOM_DATE3, Calendar.getInstance().getTimeInMillis());
        CustomShow = settings.getBoolean(CUSTOM_SHOW, false);
        CustomShow2 = settings.getBoolean(CUSTOM_SHOW2, false);
        CustomShow3 = settings.getBoolean(CUSTOM_SHOW3, false);
        TextCoefficient = settings.getFloat(TEXT_COEFFICIENT, 0.1f);
        CurrentDate = new Date(settings.getLong(CURRENT_DATE, Calendar.getInstance().getTimeInMillis()));
        LastCutDate = settings.getLong("LAST_DATE", Calendar.getInstance().getTimeInMillis());
        IsAutoDate = settings.getBoolean(AUTO_DATE, true);
        ShowDialog = settings.getBoolean(SHOW_DIALOG1, false);
        ShowDialog2 = settings.getBoolean(SHOW_DIALOG2, false);
        // Default quality is 500, or 200 when the Android release string starts with "2": "2.3.6"
        // gives 200 and "4.4" gives 500. A stored value always takes precedence.
        int defaultQuality = 500;
        if (Build.VERSION.RELEASE.startsWith("2")) {
            defaultQuality = 200;
        }
        WidgetQuality = settings.getInt(QUALITY, defaultQuality);
        Pokupashka = settings.getString(POKUPNJASHKA, "15");
        PokupashkaQuantity = settings.getInt(POKUPNJASHKA_QUANTIY, 0);
        Coordinates = settings.getBoolean(COORDINATES, true);
        Zone = settings.getString(ZONE, "");
        IsZone = settings.getBoolean(IS_ZONE, true);
        Calendars = settings.getString(CALENDARS, "");
        Orientation = settings.getInt(ORIENTATION, 0);
        IsShowOldTexturesWidget = settings.getBoolean(IS_SHOW_OLD_TEXTURES_WIDGET, true);
        IsShowRevolution = settings.getBoolean(SHOW_REVOLUTION, true);
        parseCalendars();
    }

    /**
     * Writes only the date and the last cut time. CurrentDate must already be set, or getTime
     * throws.
     */
    public void SaveCurrentDate() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(CURRENT_DATE, CurrentDate.getTime());
        editor.putLong("LAST_DATE", LastCutDate);
        // commit writes synchronously, so the values are stored before the listener is called.
        editor.commit();
        settingsListener.OnSettingsChangedListner(false);
    }

    /**
     * Writes every field under the same keys LoadData reads. CurrentDate must be non-null.
     */
    public void SaveData() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(LATITUDE, Latitude);
        editor.putString(LONGTITUDE, Longitude);
        editor.putInt(ANIMATION_SPEED, AnimationSpeed);
        editor.putString(CUSTOM_TEXT, CustomText);
        editor.putString(CUSTOM_TEXT2, CustomText2);
        editor.putString(CUSTOM_TEXT3, CustomText3);
        editor.putLong(CUSTOM_DATE, CustomDate);
        editor.putLong(CUSTOM_DATE2, CustomDate2);
        editor.putLong(CUSTOM_DATE3, CustomDate3);
        editor.putBoolean(CUSTOM_SHOW, CustomShow);
        editor.putBoolean(CUSTOM_SHOW2, CustomShow2);
        editor.putBoolean(CUSTOM_SHOW3, CustomShow3);
        editor.putFloat(TEXT_COEFFICIENT, TextCoefficient);
        editor.putLong(CURRENT_DATE, CurrentDate.getTime());
        editor.putLong("LAST_DATE", LastCutDate);
        editor.putBoolean(AUTO_DATE, IsAutoDate);
        editor.putInt(QUALITY, WidgetQuality);
        editor.putString(POKUPNJASHKA, Pokupashka);
        editor.putInt(POKUPNJASHKA_QUANTIY, PokupashkaQuantity);
        editor.putBoolean(SHOW_DIALOG1, ShowDialog);
        editor.putBoolean(SHOW_DIALOG2, ShowDialog2);
        editor.putBoolean(COORDINATES, Coordinates);
        editor.putString(ZONE, Zone);
        editor.putBoolean(IS_ZONE, IsZone);
        editor.putBoolean(IS_SHOW_OLD_TEXTURES_WIDGET, IsShowOldTexturesWidget);
        editor.putString(CALENDARS, Calendars);
        editor.putInt(ORIENTATION, Orientation);
        editor.putBoolean(SHOW_REVOLUTION, IsShowRevolution);

        editor.commit();
        // true tells the listener that the full set of settings may have changed.
        settingsListener.OnSettingsChangedListner(true);
    }

    /**
     * Stores a single listener for both save methods; a later call replaces the earlier one.
     */
    public void SetSettingsListner(OnSettingsChangedListner listener) {
        settingsListener = listener;
    }

    /**
     * Does not check for duplicates, so the same id can appear twice. getCalendarStatus still
     * returns true once the id is present.
     */
    public void addCalendars(String calendarId) {
        Calendars = Calendars + "¬" + calendarId;
        parseCalendars();
    }

    /**
     * Linear scan of the split ids. Returns false before any ids are loaded. calendarId must be
     * non-null because equals is called on it.
     */
    public boolean getCalendarStatus(String calendarId) {
        if (CalendarsArray != null) {
            for (String calendarString : CalendarsArray) {
                if (calendarId.equals(calendarString)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the internal array itself, including its leading empty element, or null before any
     * load.
     */
    public String[] getCalendarsIds() {
        return CalendarsArray;
    }
}

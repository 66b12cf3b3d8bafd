/*
 * Builds the settings object, the history and the painter lazily, one of each for the process, and
 * hands them out through the static instance set in onCreate. The painter is built from the other
 * two getters. Later settings changes reach it through the listener method.
 */
package com.beltetro.calendarA;

import android.app.Application;

import com.beltetro.calendarA.interfaces.OnSettingsChangedListner;

/**
 * Holds the one settings object, the history and the painter that every screen and widget share.
 */
public class CalendarApplication extends Application implements OnSettingsChangedListner {
    /**
     * Null until onCreate runs, so any call to getInstance before that gets null.
     */
    private static CalendarApplication instance;
    private MySettings settings;
    private HistoryData history;
    private Painter painter;

    public static CalendarApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public MySettings getSettings() {
        if (settings == null) {
            settings = new MySettings(this);
            settings.LoadData();
            settings.SetSettingsListner(this);
        }
        return settings;
    }

    public HistoryData getHistory() {
        if (history == null) {
            history = new HistoryData(this);
            history.MapId();
        }
        return history;
    }

    public Painter getPainter() {
        if (painter == null) {
            // Goes through the getters, so the history and the settings are created first when
            // still missing.
            painter = new Painter(this, getHistory());
            painter.setSettings(getSettings());
        }
        return painter;
    }

    @Override
    public void OnSettingsChangedListner(boolean allData) {
        // A painter not yet built gets the settings in getPainter, so only an existing one needs
        // them passed again.
        if (painter != null) {
            painter.setSettings(settings);
        }
    }
}

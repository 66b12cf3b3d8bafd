package com.beltetro.calendarA.interfaces;

/**
 * Told after MySettings writes its values: true after SaveData, false after SaveCurrentDate.
 */
public interface OnSettingsChangedListner {
    void OnSettingsChangedListner(boolean allData);
}

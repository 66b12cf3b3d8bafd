/*
 * Writes debug-level log messages under the tag MySettings.LOG.
 */
package com.beltetro.calendarA;

import android.util.Log;

public class Logger {
    public static void Log(String message) {
        Log.d(MySettings.LOG, message);
    }
}

/*
 * Overrides GetIntent so the shared widget provider gets an explicit intent naming this large
 * variant.
 */
package com.beltetro.calendarA.CalendarWidget;

import android.content.Context;
import android.content.Intent;

public class CalendarWidgetProviderLarge extends CalendarWidgetProvider {
    @Override
    protected Intent GetIntent(Context context) {
        return new Intent(context, CalendarWidgetProviderLarge.class);
    }
}

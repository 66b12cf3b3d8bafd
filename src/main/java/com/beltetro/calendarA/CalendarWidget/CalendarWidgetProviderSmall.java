/*
 * Overrides GetIntent so the shared widget provider gets an explicit intent naming this small
 * variant.
 */
package com.beltetro.calendarA.CalendarWidget;

import android.content.Context;
import android.content.Intent;

public class CalendarWidgetProviderSmall extends CalendarWidgetProvider {
    @Override
    protected Intent GetIntent(Context context) {
        return new Intent(context, CalendarWidgetProviderSmall.class);
    }
}

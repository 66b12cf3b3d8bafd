/*
 * Renders the calendar widget as a single bitmap and opens the calendar screen when it is tapped.
 * onUpdate fetches the shared settings and creates a Painter if they are not yet held. When the
 * date is set by hand, it counts the whole days since the stored cut date. Then, for every widget
 * id, it builds views, wires a click broadcast and draws the bitmap for the day before the chosen
 * date. onReceive turns that click broadcast into an activity start, and subclasses supply the
 * base click intent through GetIntent.
 */
package com.beltetro.calendarA.CalendarWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.beltetro.calendarA.CalendarApplication;
import com.beltetro.calendarA.HistoryData;
import com.beltetro.calendarA.Logger;
import com.beltetro.calendarA.MySettings;
import com.beltetro.calendarA.Painter;
import com.beltetro.calendarA.R;
import com.beltetro.calendarA.SecondActivity;
import com.beltetro.calendarA.Utilites;

import java.util.Calendar;
import java.util.Date;

abstract  class CalendarWidgetProvider extends AppWidgetProvider
{
	Intent clickIntent;
	private static int[] IDs;
	private Painter m_Painter;
	private HistoryData m_history;
	private MySettings settings;
 
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
    	if (settings == null)
    	{
    		Logger.Log("Widget onUpdate get settings");
        	settings = CalendarApplication.getInstance().getSettings();
    	}
    	
    	// The default locale, which Android also gives for the null locale of an empty
    	// Configuration; other Java libraries throw on a null one.
		final Calendar cal = Calendar.getInstance();
		
		// Stays 0 when the date is automatic; otherwise it counts whole days since LastCutDate,
		// truncated by integer division, so 36 hours gives 1 and minus 36 hours gives -1.
		long days = 0;
    	if (!settings.IsAutoDate)
    		days =  (cal.getTime().getTime() - settings.LastCutDate) / (24 * 60 * 60 * 1000);
    	
    	Logger.Log("Widget update days " + days);
       
        if (m_Painter == null)
        {
        	m_Painter = new Painter(context, CalendarApplication.getInstance().getHistory());
    		m_Painter.setSettings(settings);
    		// The stored quality becomes a drawing width: 200 becomes 285, 100 becomes 200, and
    		// any other value passes unchanged; this runs only when the Painter is created, so
    		// later quality changes do not reach an existing one.
    		int progress = settings.WidgetQuality;
    		if (progress == 200)
    			progress = 285;
    		else if (progress == 100)
    			progress = 200;
    		
    		m_Painter.setWidth(progress);
        }
        
    	final int N = appWidgetIds.length;   
        IDs = appWidgetIds;
        // Declared outside the loop, so below Jelly Bean it stays false for every widget, since
        // the host category is only read from that level on.
        boolean isKeyguard = false;
        
        for (int i=0; i<N; i++)
        {
            int appWidgetId = appWidgetIds[i]; 

            int currentapiVersion  = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion >=  android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
            	Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
                // A missing category yields -1, which counts as not keyguard.
                int category = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
                isKeyguard = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
            }
            
            RemoteViews views = new RemoteViews(context.getPackageName(), isKeyguard ? R.layout.widget_layout_keyguard : R.layout.widget_layout);
            
            // The subclass picks the target, but its action is overwritten with the one onReceive
            // checks for; every widget uses request code 0.
            Intent clickIntent = GetIntent(context);
            clickIntent.setAction("com.beltetro.calendarA.CLICK");
            PendingIntent pendingClickIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
            views.setOnClickPendingIntent(R.id.imageViewWidget, pendingClickIntent);
            
            Date date = null;
            if (settings.IsAutoDate)
				 date = Utilites.getTodayDate();
    		else
    			 date = settings.CurrentDate;
            
            
            // The shared Calendar is reset from the chosen date on each pass and moved back one
            // day, so a chosen 10 March draws 9 March.
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_YEAR, -1);
            date = cal.getTime();
            
            Bitmap back = m_Painter.getWidgetBitmap(date, settings.IsShowOldTexturesWidget, (int)days);
            views.setImageViewBitmap(R.id.imageViewWidget, back);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            
        }
    }
    

 	/**
 	 * Decodes toward density 400, then fits the image to newWidth; a negative newHeight keeps the
 	 * aspect ratio, so 800x600 at newWidth 400 gets height 300. The unscaled bitmap is recycled
 	 * only when a resized copy replaces it.
 	 */
 	@SuppressWarnings("deprecation")
	private Bitmap getBitmapFromResource(int resource, int newWidth, int newHeight, Context context)
	{
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inScaled = true;
		bfOptions.inDither = false; 
		bfOptions.inPurgeable = true;
		bfOptions.inInputShareable = false;
		bfOptions.inTempStorage=new byte[32 * 1024]; 
				
		bfOptions.inTargetDensity = 400;
		Bitmap original = BitmapFactory.decodeResource(context.getResources(), resource, bfOptions);
		 
		original.setDensity(40);
		
		if (newHeight < 0)
		{
			newHeight = (int) (original.getHeight() / ((float)original.getWidth() / newWidth));
		}
		
		if (original.getHeight() != newHeight || original.getWidth() != newWidth)
		{
			Bitmap result = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
			original.recycle();
			original = result;
		}
		
		
		return original;
	}
	

	
	/**
	 * Creates and maps the history on first use only, then returns the same instance.
	 */
	private HistoryData getHistory(Context context)
	{
		if (m_history==null)
		{
			m_history = new HistoryData(context);
			m_history.MapId();
		}
		return m_history;
	}
	
	 
	@Override  
    public void onReceive(Context context, Intent intent) 
	{  
        try{  
        	// Called first so the standard widget broadcasts still reach onUpdate; the click check
        	// only adds handling.
        	super.onReceive(context, intent);  
        	if ("com.beltetro.calendarA.CLICK".equals(intent.getAction())) {  
        		// your onClick action is here  
        		System.out.println("Back Button Clicked ::::::::::::  ");  
        		
        		
        		
        		Intent mayCalendar = new Intent(context, SecondActivity.class);
				// The new-task flag is needed because a receiver context is not an activity.
				mayCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mayCalendar);	
        	} 
        } catch (Exception e) {  
        	Logger.Log("Widget error " + e.getMessage());
        }	  
    }  

	/**
	 * Any action on the returned intent is replaced in onUpdate, so only its target and extras
	 * matter.
	 */
	protected abstract Intent GetIntent(Context context); 
}

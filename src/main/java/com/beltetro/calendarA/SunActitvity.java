/*
 * Lets the user choose between automatic and hand-entered coordinates and between the device time
 * zone and one picked from a list. Each toggle, when on, disables its manual inputs. onCreate
 * wires the toggles, LoadPrefs applies their state, then spinner fills the zone list and selects
 * the current zone. onPause calls SaveData, which validates the coordinates and writes everything
 * back to the shared settings.
 */
package com.beltetro.calendarA;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.TimeZone;

public class SunActitvity extends Activity{

	private MySettings settings;
	private EditText txtLat;
	private EditText txtLon;
	private ToggleButton btnSun;
	private ToggleButton btnZone;
	private Spinner sp;
	private ArrayAdapter<String> adapter;
	private String currentZone = "";
	/**
	 * The adapter is built over this same array, so a spinner position is also an index into it.
	 */
	private final String [] Zones = TimeZone.getAvailableIDs();
	
	public void onCreate(Bundle savedInstanceState) 
	{
		 super.onCreate(savedInstanceState);
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 requestWindowFeature(Window.FEATURE_NO_TITLE); 
	     setContentView(R.layout.sun_activity);
	     adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Zones);
	     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     
	     txtLat = (EditText)findViewById(R.id.txt_latitude_sun);
	     txtLon = (EditText)findViewById(R.id.txt_longitude_sun);
	     sp = (Spinner)findViewById(R.id.spZones);
	     settings = CalendarApplication.getInstance().getSettings();
	     
	     btnSun = (ToggleButton)findViewById(R.id.btn_coordinates_sun);
	     btnZone = (ToggleButton)findViewById(R.id.btn_timezone_sun);
	     
	     btnZone.setChecked(settings.IsZone);
	     btnZone.setOnClickListener(new View.OnClickListener()
         {
           public void onClick(View v)
           {
        	   ToggleZones();
           }
      	});
		    
	     btnSun.setChecked(settings.Coordinates);
	     btnSun.setOnClickListener(new View.OnClickListener()
	     {
	           public void onClick(View v)
	           {
	        	   ToggleCoordinates();
	           }
	     });
	     LoadPrefs();
	     spinner();
	}

	private void spinner() 
	{	    
		// With an automatic zone the device zone is preselected, otherwise the stored one;
		// getPosition returns -1 when the name is not in the list.
		if (settings.IsZone)
			currentZone = TimeZone.getDefault().getID();
		else 
			currentZone = settings.Zone;
		
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
		        long arg3) {
				int index = sp.getSelectedItemPosition();
				currentZone = Zones[index];
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    	
		    }
		});
		
		sp.setSelection(adapter.getPosition(currentZone));
		
	}

	private void LoadPrefs()
	 {
		 btnSun.setChecked(settings.Coordinates);
		 btnZone.setChecked(settings.IsZone);
		 
		 // Both toggle handlers are reused to set the enabled states; ToggleCoordinates also
		 // refills the boxes from settings.
		 ToggleCoordinates();
		 ToggleZones();
	 
	 }

	private void ToggleZones() 
	{
		sp.setEnabled(!btnZone.isChecked());
		
		// Turning the toggle on moves the list to the device zone; turning it off leaves the
		// selection where it is.
		if (btnZone.isChecked())
		{
			sp.setSelection(adapter.getPosition(TimeZone.getDefault().getID()));
		}
	}

	@Override
	protected void onPause() 
	{
		SaveData();
		super.onPause();
	}
	
	private void SaveData()
	{
		 float lat;
		 float lon;
		 // Unparsable input falls back to the same defaults as out-of-range values
		 try {
			 lat =  Float.parseFloat(txtLat.getText().toString());
		 } catch (NumberFormatException e) {
			 lat = 55.75f;
		 }
		 try {
			 lon =  Float.parseFloat(txtLon.getText().toString());
		 } catch (NumberFormatException e) {
			 lon = 37.61f;
		 }
		 
		 // Values outside the valid range fall back as well, so a latitude of 123.4 is saved as
		 // 55.75.
		 if (lat > 90 || lat < -90)
			 lat = 55.75f;
		 if (lon > 180 || lon < -180)
			 lon = 37.61f;
		 
		 // Coordinates are stored even when the automatic toggle is on.
		 settings.Latitude = String.valueOf(lat);
		 settings.Longitude = String.valueOf(lon);
		 settings.Coordinates = btnSun.isChecked();
		 
		 // An automatic zone clears the stored name; otherwise the last selected list entry is
		 // kept.
		 if (btnZone.isChecked())
		 {
			 settings.IsZone = true;
			 settings.Zone = "";
		 }
		 else {
			 settings.Zone = currentZone;
			 settings.IsZone = false;
		 }
		 
		 settings.SaveData();
	}

	private void ToggleCoordinates()
	 {
		 // Every toggle refills both boxes from the saved settings, so unsaved typing is
		 // discarded.
		 txtLat.setEnabled(!btnSun.isChecked());
		 txtLon.setEnabled(!btnSun.isChecked());
		 txtLat.setText(settings.Latitude);
		 txtLon.setText(settings.Longitude);
	 }

	 /**
	  * The locale affects only calendar rules such as the first day of the week; the returned zone
	  * is the device's default zone.
	  */
	 private TimeZone getTimeZone(){
		Configuration userConfig = new Configuration();
		Settings.System.getConfiguration(getContentResolver(), userConfig);
		final Calendar cal = Calendar.getInstance(userConfig.locale);
		
		return cal.getTimeZone();
	 }
}

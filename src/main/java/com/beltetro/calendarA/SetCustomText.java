/*
 * Edits three custom text entries, each made of a text, a date and a show toggle kept in the
 * shared settings. onCreate binds the views and clear buttons, then getPrefs copies the stored
 * values in. onPause copies every field back and saves, so edits persist whenever the screen
 * leaves the foreground.
 */
package com.beltetro.calendarA;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Date;

public class SetCustomText  extends Activity {
	private DatePicker m_picker;
	private EditText txtBox;
	private Date m_currentDate;
	private DatePicker m_picker2;
	private EditText txtBox2;
	private Date m_currentDate2;
	private DatePicker m_picker3;
	private EditText txtBox3;
	private Date m_currentDate3;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.set_custom_layout);
			txtBox = (EditText) findViewById(R.id.txtSetCustomText);
			txtBox2 = (EditText) findViewById(R.id.txtSetCustomText2);
			txtBox3 = (EditText) findViewById(R.id.txtSetCustomText3);
			
			Button button = (Button) findViewById(R.id.btnCustomTextClear);
			// Each clear button empties only its own box; nothing is stored until onPause.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (txtBox != null)
						txtBox.setText("");
				}
			});
			
			button = (Button) findViewById(R.id.btnCustomTextClear2);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (txtBox2 != null)
						txtBox2.setText("");
				}
			});
			
			button = (Button) findViewById(R.id.btnCustomTextClear3);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (txtBox3 != null)
						txtBox3.setText("");
				}
			});

			m_picker = (DatePicker) findViewById(R.id.dtSetCustomText);
			m_picker2 = (DatePicker) findViewById(R.id.dtSetCustomText2);
			m_picker3 = (DatePicker) findViewById(R.id.dtSetCustomText3);
			
			
			// Must run after all boxes and pickers are found, since getPrefs writes into them
			// directly.
			getPrefs();	
		}
		
		
		private void getPrefs()
		{
			MySettings settings = CalendarApplication.getInstance().getSettings();
			
			txtBox.setText(settings.CustomText);
			
			// The stored value becomes a Date only to position the picker; this field is not read
			// back when saving.
			m_currentDate = new Date(settings.CustomDate);
			SetDateToPicker(m_currentDate, m_picker);
			
			ToggleButton btn = ((ToggleButton) findViewById(R.id.btnCustom));
			btn.setChecked(settings.CustomShow);
			
			txtBox2.setText(settings.CustomText2);
			m_currentDate2 = new Date(settings.CustomDate2);
			SetDateToPicker(m_currentDate2, m_picker2);
			btn = ((ToggleButton) findViewById(R.id.btnCustom2));
			btn.setChecked(settings.CustomShow2);
			
			txtBox3.setText(settings.CustomText3);
			m_currentDate3 = new Date(settings.CustomDate3);
			SetDateToPicker(m_currentDate3, m_picker3);
			btn = ((ToggleButton) findViewById(R.id.btnCustom3));
			btn.setChecked(settings.CustomShow3);
			
			// All inputs are enabled and the availability note is blanked on every load, whatever
			// the settings hold.
			txtBox.setEnabled(true);
			m_picker.setEnabled(true);
			txtBox2.setEnabled(true);
			m_picker2.setEnabled(true);
			txtBox3.setEnabled(true);
			m_picker3.setEnabled(true);
			TextView text = ((TextView)findViewById(R.id.txtCustomTextAvailableInFullVersion));
			text.setText("");
		}
	
		
		/**
		 * Calendar months are zero-based like the picker's, so they pass through unchanged: a
		 * stored 5 March becomes updateDate(year, 2, 5), read in the default time zone.
		 */
		private void SetDateToPicker(Date date, DatePicker picker)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			int year = cal.get(Calendar.YEAR);
			int month  = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
			picker.updateDate(year, month, day);
		}

		@Override
		protected void onPause() 
		{	
			super.onPause();
			
			MySettings settings = CalendarApplication.getInstance().getSettings();
			
			// All three entries are saved together on each pause with texts trimmed, so a box
			// holding only spaces is stored as an empty string.
			settings.CustomShow = ((ToggleButton) findViewById(R.id.btnCustom)).isChecked();
			settings.CustomDate = GetDateFromPicker(m_picker);
			settings.CustomText = txtBox.getText().toString().trim();
			
			settings.CustomShow2 = ((ToggleButton) findViewById(R.id.btnCustom2)).isChecked();
			settings.CustomDate2 = GetDateFromPicker(m_picker2);
			settings.CustomText2 = txtBox2.getText().toString().trim();
			
			settings.CustomShow3 = ((ToggleButton) findViewById(R.id.btnCustom3)).isChecked();
			settings.CustomDate3 = GetDateFromPicker(m_picker3);
			settings.CustomText3 = txtBox3.getText().toString().trim();
			
			// SaveData runs last so it persists all nine values written above.
			settings.SaveData();
		}
		
		/**
		 * Calendar.set changes only year, month and day, so the result keeps the time of day at
		 * which this runs; saving at 14:30 stores 14:30 on the picked day.
		 */
		private Long GetDateFromPicker(DatePicker picker)
		{
			int day = picker.getDayOfMonth();
			int month  = picker.getMonth();
            int year = picker.getYear();
            
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
			return calendar.getTimeInMillis();
		}

}

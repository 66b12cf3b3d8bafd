/*
 * Shows a date picker and an automatic-date toggle, both filled from the application settings. On
 * OK it writes both back, saves the settings and passes the new date to the surface view of the
 * hosting SecondActivity. The stored CurrentDate is kept one day ahead of the date the picker
 * shows: onCreateDialog subtracts a day when filling the picker and closeDialogNow adds it back,
 * so the two offsets must change together.
 */
package com.beltetro.calendarA.Dialogs;

import Visualisation.MySurfaceView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ToggleButton;

import com.beltetro.calendarA.CalendarApplication;
import com.beltetro.calendarA.R;
import com.beltetro.calendarA.SecondActivity;

import java.util.Calendar;

public class SetDateDialog extends DialogFragment {

	private DatePicker m_picker;
	private ToggleButton m_chkAutoDate;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.set_date_dialog_layout, null);
		builder.setView(v);
		builder.setPositiveButton(R.string.OkButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				closeDialogNow();
			}
		});

		m_picker = (DatePicker) v.findViewById(R.id.dpDialog);
		m_chkAutoDate = (ToggleButton) v.findViewById(R.id.tglButtonAutoDateDialog);

		Calendar cal = Calendar.getInstance();
		m_chkAutoDate.setChecked(CalendarApplication.getInstance().getSettings().IsAutoDate);
		cal.setTime(CalendarApplication.getInstance().getSettings().CurrentDate);


        // Example: a stored CurrentDate of the 10th shows the 9th in the picker, and picking the
        // 9th and pressing OK stores the 10th again.
        cal.add(Calendar.DATE, -1);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		m_picker.updateDate(year, month, day);
		return builder.create();
	}

	/**
	 * Reads the picker fields into a Calendar and adds the day back before storing the result.
	 * Month is zero-based in both DatePicker and Calendar. The cast of getActivity() means this
	 * dialog has to be shown from a SecondActivity.
	 */
	private void closeDialogNow() {
		int day = m_picker.getDayOfMonth();
		int month = m_picker.getMonth();
		int year = m_picker.getYear();

		Calendar calendar = Calendar.getInstance();
		// Only year, month and day are replaced, so the stored date keeps the current time of day.
		calendar.set(year, month, day);
        calendar.add(Calendar.DATE, 1);
		CalendarApplication.getInstance().getSettings().CurrentDate = calendar.getTime();
		CalendarApplication.getInstance().getSettings().IsAutoDate = m_chkAutoDate.isChecked();
		CalendarApplication.getInstance().getSettings().SaveData();

		SecondActivity parent = (SecondActivity) getActivity();
		MySurfaceView surf = parent.getM_SurfaceView();
		surf.setCurrentDate(CalendarApplication.getInstance().getSettings().CurrentDate);

		dismiss();
	}
}

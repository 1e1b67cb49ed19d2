/*
 * Shows one dialog with a date picker and a 24-hour time picker, both started at the current date
 * and time. Each picker's change listener writes straight into the shared chosenDateAndTime
 * calendar, so it always holds the latest pick; Set hands that calendar to the registered listener
 * and Cancel closes the dialog. chosenDateAndTime is created in onCreateDialog, so the pickers and
 * buttons work only after that call.
 */
package com.galvitra.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.galvitra.app.R;

import java.util.Calendar;

public class DateAndTimeDialog extends DialogFragment {
	/**
	 * May stay null; the Set button then closes the dialog without reporting anything.
	 */
	DateAndTimeDialogListener mListener;
	private View customView;	
	private Calendar chosenDateAndTime;
	
	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			if (mListener != null) {
				// Passes the live calendar object, not a copy; its seconds and milliseconds keep
				// the values they had when the dialog was created.
				mListener.onDateAndTimeItemClick(chosenDateAndTime);
			}
		}
	};
	
	private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			getDialog().cancel();
		}
	};
	
	private android.widget.DatePicker.OnDateChangedListener dateChangeListener = new android.widget.DatePicker.OnDateChangedListener() {		
		@Override
		public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker and Calendar both count months from zero, so March 5 arrives as (year, 2,
			// 5) and is stored unchanged; the hour and minute are left alone.
			chosenDateAndTime.set(year, monthOfYear, dayOfMonth);
		}
	}; 
	
	private android.widget.TimePicker.OnTimeChangedListener timeChangeListener = new android.widget.TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			chosenDateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			chosenDateAndTime.set(Calendar.MINUTE, minute);
		}
	};
	
	public DateAndTimeDialog() {		
		super();
	}

	public void setDateAndTimeDialogListener(DateAndTimeDialogListener listener) {
		mListener = listener;
	}
	
	public interface DateAndTimeDialogListener {
		void onDateAndTimeItemClick(Calendar date);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        customView = inflater.inflate(R.layout.dialogdateandtime, null);
        DatePicker datePicker = (DatePicker) customView.findViewById(R.id.date_picker);
        TimePicker timePicker = (TimePicker) customView.findViewById(R.id.time_picker);
        
        // Starting point for both pickers, and the value reported if the user changes nothing.
        chosenDateAndTime = Calendar.getInstance();
        datePicker.init(chosenDateAndTime.get(Calendar.YEAR),
        				chosenDateAndTime.get(Calendar.MONTH),
        				chosenDateAndTime.get(Calendar.DAY_OF_MONTH),
        				dateChangeListener);
        
        // setCalendarViewShown exists only from API 11, so older versions skip the call; newer
        // ones hide the calendar grid and show only the date fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	datePicker.setCalendarViewShown(false);        	
        }
        
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(chosenDateAndTime.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(chosenDateAndTime.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(timeChangeListener);
        
        return new AlertDialog.Builder(getActivity())
		        .setPositiveButton(R.string.dialog_set, positiveListener)
		        .setNegativeButton(R.string.dialog_cancel, negativeListener)
		        .setTitle(R.string.dialog_date_title)
		        .setView(customView)
		        .create();
    }	
}

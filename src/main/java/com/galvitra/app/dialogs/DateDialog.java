/*
 * Wraps the platform DatePickerDialog in a fragment, opening it on the year, month and day given
 * in the arguments and forwarding the chosen date to the listener set through
 * setDateDialogListener.
 */
package com.galvitra.app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DateDialog extends DialogFragment {
	public final static String ARG_YEAR = "year";
	public final static String ARG_MONTH = "month";
	public final static String ARG_DAY = "day";
	
	/**
	 * Stays null unless set; a chosen date is then dropped.
	 */
	DatePickerDialog.OnDateSetListener mListener;
	
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (mListener != null) {				
				mListener.onDateSet(view, year, month, day);
			}
		}
	};
	
	public DateDialog() {		
		super();
	}

	public void setDateDialogListener(DatePickerDialog.OnDateSetListener listener) {
		mListener = listener;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Bundle bundle = getArguments();
		// A missing key reads as 0; the month is zero-based, as DatePickerDialog expects.
		int year = bundle.getInt(ARG_YEAR);
		int month = bundle.getInt(ARG_MONTH);
		int day = bundle.getInt(ARG_DAY);
		DatePickerDialog dlg = new DatePickerDialog(
									getActivity(),
									datePickerListener,
									year,
									month,
									day
								);
		
		return dlg;
    }
}

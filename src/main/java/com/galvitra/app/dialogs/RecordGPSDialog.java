/*
 * Asks for a GPS recording interval in minutes and a total duration in hours, both prefilled from
 * the last values saved in SharedPreferences. When the input is valid, it schedules one wake-up
 * alarm broadcasting GeoLocFragment.GPS_REC_ALARM_INTENT one interval from now. It then stores the
 * end time, periphId and the chosen values, and closes. Invalid input shows a toast and keeps the
 * dialog open.
 */
package com.galvitra.app.dialogs;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvitra.app.GeoLocFragment;
import com.galvitra.app.R;

public class RecordGPSDialog extends AlertDialog {
	private EditText editGpsRecFreq;
	private EditText editGpsRecDuration;
	/**
	 * Stored as "gps_rec" on confirm, so callers must set it before the user presses OK.
	 */
	public int periphId;
	
	public RecordGPSDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view and buttons must be configured before super.onCreate, since AlertDialog builds
		// its content there.
		View v = this.getLayoutInflater().inflate(R.layout.dialog_gpsrec, null);
		editGpsRecFreq = (EditText)v.findViewById(R.id.gpsRecFrequency);
		editGpsRecDuration = (EditText)v.findViewById(R.id.gpsRecDuration);
		
		// The null listeners only make the buttons exist; the real OK handler is attached in
		// onShow so that invalid input does not close the dialog automatically.
		this.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), (OnClickListener)null);
		this.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (OnClickListener)null);
		this.setTitle(R.string.dialog_gpsrec_title);
		this.setView(v);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Values are stored in milliseconds. The defaults give 7200000 / 3600000 = 2 hours and
		// 300000 / 60000 = 5 minutes.
		int lastDur = prefs.getInt("gps_rec_lastdur", 7200000);
		int lastFreq = prefs.getInt("gps_rec_lastfreq", 300000);
		
		editGpsRecDuration.setText(String.valueOf(lastDur / (1000 * 60 * 60)));
		editGpsRecFreq.setText(String.valueOf(lastFreq / (1000 * 60)));
		
		this.setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(positiveListener);
			}
		});
		
		super.onCreate(savedInstanceState);
	}

	private View.OnClickListener positiveListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Starting at -1 means an unparsable or empty field fails the range check below.
			int freqMinutes = -1, durationHours = -1;
			try {
				freqMinutes = Integer.parseInt(editGpsRecFreq.getText().toString());
				durationHours = Integer.parseInt(editGpsRecDuration.getText().toString());
			} catch (Exception e) {}
			
			// Accepts 1–60 minutes and 1–24 hours. With 24 hours, the duration is 86,400,000 ms,
			// which still fits in an int.
			if (freqMinutes > 0 && freqMinutes <= 60 && durationHours > 0 && durationHours <= 24){ //frequency (minutes) and duration (hours) Test
				AlarmManager alarmMgr = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
				long curTime = System.currentTimeMillis();
				int freq = freqMinutes * 60 * 1000;
				int duration = durationHours * 60 * 60 * 1000;

				Intent intent = new Intent(GeoLocFragment.GPS_REC_ALARM_INTENT);
				// Request code 0 and flags 0. Because the intent has the same action, a later
				// confirm matches the same PendingIntent, so set replaces the pending alarm rather
				// than adding another.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);

				// Schedules a single alarm. With 5 minutes it fires at curTime + 300000.
				alarmMgr.set(AlarmManager.RTC_WAKEUP, curTime + freq, alarmIntent);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = prefs.edit();

				// Absolute end time, for example curTime + 7200000 for 2 hours.
				editor.putLong("gps_rec_end", curTime + duration);
				editor.putInt("gps_rec", periphId);
				// Saved in milliseconds, so onCreate's divisions show the same numbers next time.
				editor.putInt("gps_rec_lastdur", durationHours * 1000 * 60 * 60);
				editor.putInt("gps_rec_lastfreq", freq);
				editor.commit();

				dismiss();

			} else {
				//invalid values: show a toast
				Toast.makeText(getContext(), R.string.dialog_gpsrec_err, Toast.LENGTH_SHORT).show();
			}
		}
   };
}

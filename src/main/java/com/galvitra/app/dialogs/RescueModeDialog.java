/*
 * Confirmation alert for the switch to direct mode: OK goes to the listener given to
 * setClickListener, and Cancel, having a null listener, only dismisses.
 */
package com.galvitra.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galvitra.app.R;

/**
 * Asks the user to confirm the switch to direct mode; OK tells the listener.
 */
public class RescueModeDialog extends DialogFragment {

	public interface RescueModeDialogListener {
		void onRescueDialogClickPositive();
	}

	/**
	 * Read only when OK is tapped, with no null check there, so setClickListener has to run before
	 * the dialog can be confirmed.
	 */
	private RescueModeDialogListener mListener;

	public void setClickListener(RescueModeDialogListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.cxRescue);
		builder.setMessage(R.string.rescue_message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onRescueDialogClickPositive();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}

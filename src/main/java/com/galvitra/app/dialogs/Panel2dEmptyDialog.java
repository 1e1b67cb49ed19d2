package com.galvitra.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galvitra.app.R;

/**
 * Tells the user the 2D plan is empty and how to add devices to it.
 */
public class Panel2dEmptyDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.panel2d_empty_message);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}

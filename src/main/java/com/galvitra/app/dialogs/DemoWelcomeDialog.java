/*
 * Builds a titled alert with a single OK button; the null listener only dismisses it, and nothing
 * is reported back.
 */
package com.galvitra.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galvitra.app.R;

/**
 * Welcome message shown once to the demo account.
 */
public class DemoWelcomeDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.demo_welcome_title);
		builder.setMessage(R.string.demo_welcome_message);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
}

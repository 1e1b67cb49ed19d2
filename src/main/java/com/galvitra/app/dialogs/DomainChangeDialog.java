package com.galvitra.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galvitra.app.R;

/**
 * Tells the user about the given domain; an OK button is shown only when a click listener was set
 * beforehand.
 */
public class DomainChangeDialog extends DialogFragment {

	public final static String ARG_DOMAIN = "domaine";
	
	private DialogInterface.OnClickListener mListener;
		
	public void setClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	String domain;
    	String dialogMsg = "";
    	String[] messageParts;
    	
    	Bundle bundle = getArguments();
    	if (bundle != null) domain = bundle.getString(ARG_DOMAIN);    	
    	else domain = null;
    	// A missing argument bundle or a missing domain both show as an empty quoted string.
    	if (domain == null) domain = "";
    	
    	messageParts = getResources().getStringArray(R.array.dialog_domain_message);
    	// The message resource array must contain at least two entries, which surround the quoted
    	// domain. For "a.b" the result is messageParts[0] + " \"a.b\"\n" + messageParts[1].
    	dialogMsg = messageParts[0] + " \"" + domain + "\"\n" + messageParts[1];
    	
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(dialogMsg);
        if (mListener != null) builder.setPositiveButton(R.string.dialog_ok, mListener);
        
        // Create the AlertDialog object and return it
        return builder.create();
    }	
}

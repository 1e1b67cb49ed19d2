/*
 * Shows a plain list dialog built from the R.array.notif_choice strings and reports the index the
 * user taps to an optional listener. When no listener is set, a tap only closes the list, which
 * the alert dialog's item handling does by itself.
 */
package com.galvitra.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galvitra.app.R;

public class NotifChoiceDialog extends DialogFragment {
	
	NotifChoiceDialogListener mListener;
	
	public interface NotifChoiceDialogListener {
		/**
		 * Receives the zero-based index of the tapped entry within R.array.notif_choice.
		 */
		public void onNotifChoiceItemClick(int position);
    }
	
	public void setListener(NotifChoiceDialogListener listener) {
		mListener = listener;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items = getResources().getStringArray(R.array.notif_choice);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setItems(items, clickListener);
        return builder.create();
    }
 
    /**
     * Click listener for dialog items
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
 
        // Forwards the index only when a listener was set; with no listener the tap does nothing
        // here.
        public void onClick(DialogInterface dialog, int which) {
        	if (mListener != null)
        		mListener.onNotifChoiceItemClick(which); 
        }
    };
}

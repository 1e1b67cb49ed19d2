/*
 * Shows the no-favourites message and passes its one button press to the listener that setListener
 * stored on this instance.
 */
package com.galvitra.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galvitra.app.R;

/**
 * Tells the user there are no favourites yet; its button tells the listener, which opens the
 * favourites editor.
 */
public class FavoriteEmptyDialog extends DialogFragment {

	public interface FavoriteEmptyDialogListener {
		void onFavoriteEmptyDialogClick();
	}

	/**
	 * Set by setListener; onClick uses it without a null check, so it has to be set before the
	 * button can be pressed.
	 */
	private FavoriteEmptyDialogListener mListener;

	public void setListener(FavoriteEmptyDialogListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.favorite_empty_message);
		builder.setPositiveButton(R.string.favorite_empty_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onFavoriteEmptyDialogClick();
			}
		});
		return builder.create();
	}
}

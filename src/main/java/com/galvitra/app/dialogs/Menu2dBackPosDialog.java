/*
 * Lets the user choose how a panel's background image is fitted, writing "adjust" or "stretch"
 * directly into the Panel2d given through setPanel2d. The stored value preselects a radio button
 * when the view is built. Each click updates the panel at once, so there is no cancel, and
 * dismissal only notifies the listener with a null value.
 */
package com.galvitra.app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galvitra.app.R;
import com.galvitra.app.data.Panel2d;

public class Menu2dBackPosDialog extends Menu2dDialog {

	public Menu2dBackPosDialog() {
		mMenuType = MenuType.BackgroundPosition;
	}
	private Panel2d panel2d;
	public void setPanel2d(Panel2d panel2d) {
		this.panel2d = panel2d;
	}
    
	private View.OnClickListener radioListener = new View.OnClickListener() {
		public void onClick(View view) {
            // Only a checked button writes, so the panel holds the last selected option; with no
            // panel set, clicks change only the buttons.
            boolean checked = ((RadioButton)view).isChecked();
            if (panel2d != null) {
                switch(view.getId()) {
                    case R.id.radio_adjust:
                        if (checked) panel2d.backgroundPosition = "adjust";
                        break;
                    case R.id.radio_stretch:
                    	if (checked) panel2d.backgroundPosition = "stretch";
                        break;
                }
            }
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.menu2d_back_pos, container, false);
		
		final RadioButton adjButton = (RadioButton)view.findViewById(R.id.radio_adjust);
		final RadioButton strButton = (RadioButton)view.findViewById(R.id.radio_stretch);
		if (panel2d != null && panel2d.backgroundPosition != null) {
			final RadioGroup radio = (RadioGroup)view.findViewById(R.id.radio_group);
			// Any stored value other than "adjust" selects stretch; with no panel or no value,
			// neither button starts checked.
			if (panel2d.backgroundPosition.equals("adjust"))
				radio.check(R.id.radio_adjust);
			else
				radio.check(R.id.radio_stretch);
		}
		adjButton.setOnClickListener(radioListener);
        strButton.setOnClickListener(radioListener);		
	    
	    return view;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		if (mListener != null)
			mListener.onMenu2dDismissed(mMenuType, null);
	}
}

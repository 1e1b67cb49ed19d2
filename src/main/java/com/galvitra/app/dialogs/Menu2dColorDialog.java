/*
 * Picks a background color. The picker opens on the color passed as an argument, while its
 * old-color half shows the last color confirmed here, which is kept in default shared preferences.
 * Confirming saves the chosen color for next time and gives it to the listener as an int;
 * cancelling closes without notifying.
 */
package com.galvitra.app.dialogs;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galvitra.app.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

/**
 * Background color picker; also the base class for the all-widget variant, which reuses picker and
 * initialColor.
 */
public class Menu2dColorDialog extends Menu2dDialog {

	public Menu2dColorDialog() {
		mMenuType = MenuType.ChangeBackgroundColor;
	}

    public static final String ARG_OLDCOLOR = "old_color";	
	/**
	 * Set in onCreate, so it is ready before onCreateView runs; without arguments or without the
	 * old_color key it is 0, which is fully transparent black.
	 */
	protected int initialColor;
	/**
	 * Assigned in onCreateView and read by the button listeners, so those clicks depend on the
	 * view having been created.
	 */
	protected ColorPicker picker;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		initialColor = getArguments() != null ? getArguments().getInt(ARG_OLDCOLOR) : 0;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.menu2d_color, container, false);					
    	
    	// get the picker and add the bars to it 
    	picker = (ColorPicker)view.findViewById(R.id.colorpicker);
    	SaturationBar			saturationBar = (SaturationBar)view.findViewById(R.id.saturationbar);
    	ValueBar				valueBar = (ValueBar)view.findViewById(R.id.valuebar);
		Button positiveButton = (Button)view.findViewById(R.id.positivebutton);
    	Button negativeButton = (Button)view.findViewById(R.id.negativebutton);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
    	int lastColor = prefs.getInt("plan_last_back_color", Color.BLACK);
    	picker.addSaturationBar(saturationBar);
    	picker.addValueBar(valueBar);
    	picker.setOldCenterColor(lastColor);
    	picker.setColor(initialColor);
        
		positiveButton.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View v) {
		        // commit() writes synchronously, so the stored color is in place before the
		        // listener runs.
		        prefs.edit().putInt("plan_last_back_color", picker.getColor()).commit();
        		unblurBackground();
				if (mListener != null)
					mListener.onMenu2dDismissed(mMenuType, picker.getColor());
        		dismiss();
    		}
        });
        
		negativeButton.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View v) {
        		// Cancel skips both the listener and the preference write, leaving the remembered
        		// color unchanged.
        		unblurBackground();
        		dismiss();
    		}
        });				    	
    	
    	return view;
	}
}

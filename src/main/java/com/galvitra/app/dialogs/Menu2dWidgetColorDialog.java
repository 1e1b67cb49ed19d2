/*
 * Shows a colour picker that edits either the background or the text colour of a Widget2d, chosen
 * by a menu type passed in the fragment arguments. The picker opens on initialColor and shows, as
 * its old colour, the last colour saved in SharedPreferences for that mode. Confirming writes the
 * colour into the widget as a "#RRGGBB" string and saves it for next time. Both buttons dismiss,
 * and onDismiss reports the menu type and widget to the listener.
 */
package com.galvitra.app.dialogs;

import android.content.DialogInterface;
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
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.galvitra.app.data.Widget2d;

public class Menu2dWidgetColorDialog extends Menu2dColorDialog {

	private Widget2d widget2d;
	/**
	 * Argument key under which callers must store a serializable MenuType before the fragment is
	 * created.
	 */
	public static final String ARG_MENUTYPE = "menu_type";
	
	public void setWidget2d(Widget2d w2d) {
		this.widget2d = w2d;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // With no arguments bundle the mode falls back to Default. In that mode confirming changes
	    // neither the widget nor the preferences.
	    mMenuType = getArguments() != null ? (MenuType)getArguments().getSerializable(ARG_MENUTYPE) : MenuType.Default;
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.menu2d_color, container, false);
		
		this.picker = (ColorPicker)contentView.findViewById(R.id.colorpicker);
		SaturationBar saturationBar = (SaturationBar)contentView.findViewById(R.id.saturationbar);
		ValueBar valueBar = (ValueBar)contentView.findViewById(R.id.valuebar);
		OpacityBar opacityBar = (OpacityBar)contentView.findViewById(R.id.opacitybar);
		Button positive_btn = (Button)contentView.findViewById(R.id.positivebutton);
		Button negative_btn = (Button)contentView.findViewById(R.id.negativebutton);
		
		// get the last chosen color from SharedPreferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each mode reads its own preference key and default. Back colour falls back to
        // R.color.bleuPastille, text colour to white and any other mode to black, stored under
        // "plan_last_back_color".
        int lastColor = mMenuType == MenuType.ChangeWidgetBackColor ? prefs.getInt("plan_last_widget_back_color", getResources().getColor(R.color.bleuPastille)) : 
						mMenuType == MenuType.ChangeWidgetTextColor ? prefs.getInt("plan_last_widget_text_color", Color.WHITE) : prefs.getInt("plan_last_back_color", Color.BLACK);

        picker.addSaturationBar(saturationBar);
        picker.addValueBar(valueBar);
        
        // Only the background colour offers an opacity bar, so the text colour is chosen without
        // adjusting transparency.
        if (mMenuType == MenuType.ChangeWidgetBackColor)
        {
        	opacityBar.setVisibility(View.VISIBLE);
        	picker.addOpacityBar(opacityBar);
        }

        // to set the old selected color in the picker
        picker.setOldCenterColor(lastColor);
        picker.setColor(this.initialColor);
        
		positive_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (mMenuType == MenuType.ChangeWidgetBackColor)
				{
					// The mask drops the alpha byte before formatting. For example, 0x80FF8000
					// becomes "#FF8000".
					widget2d.backgroundColor = String.format("#%06X", (0xFFFFFF & picker.getColor()));
					// Converts alpha from 0–255 to a 0–100 scale with truncation. Alpha 255 gives
					// 100 and alpha 128 gives 50, since 128 / 2.55 is about 50.2.
					widget2d.transparencyRate = (int) (Color.alpha(picker.getColor()) / 2.55);
					// Saves the full ARGB value, alpha included, so next time it appears as the
					// old centre colour.
					prefs.edit().putInt("plan_last_widget_back_color", picker.getColor()).commit();
				}
				else if (mMenuType == MenuType.ChangeWidgetTextColor)
				{
					widget2d.textColor = String.format("#%06X", (0xFFFFFF & picker.getColor()));
					prefs.edit().putInt("plan_last_widget_text_color", picker.getColor()).commit();
				}
				
				dismiss();
			}
		});
		negative_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Cancelling leaves the widget untouched, but onDismiss still reports it with the
				// current menu type.
				dismiss();
			}
		});
		
		return contentView;
	}
	
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mListener != null && widget2d != null)
			mListener.onMenu2dDismissed(mMenuType, widget2d);
	}
	
}

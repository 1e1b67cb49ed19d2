/*
 * Color picker that applies one chosen color to every widget in a supplied list, as either
 * background or text color, with the mode taken from a serialized menu type in the arguments.
 * onCreate lets the parent read the starting color and then replaces the menu type. onCreateView
 * seeds the picker with that color and with the last color confirmed for the mode, read from
 * default shared preferences. Confirming writes the color into each Widget2d and remembers it;
 * cancelling only closes the dialog.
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
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.galvitra.app.data.Widget2d;

import java.util.List;

public class Menu2dAllWidgetColorDialog extends Menu2dColorDialog {
	
	public static final String ARG_MENUTYPE = "menu_type";
	/**
	 * Widgets changed together on confirm; it is read only in the two widget modes, so
	 * setWidgetList must be called before either of those is confirmed.
	 */
	private List<Widget2d> widgetList;

	public void setWidgetList(List<Widget2d> widgetList) {
		this.widgetList = widgetList;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Replaces the type set by the parent constructor; if arguments exist but hold no
		// menu_type entry the cast yields null, which matches no branch below and falls back to
		// the background-color preference.
		mMenuType = getArguments() != null ? ((MenuType)getArguments().getSerializable(ARG_MENUTYPE)) : MenuType.Default;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.menu2d_color, container, false);					
    	
    	// get the picker and add the bars to it 
    	picker = (ColorPicker)view.findViewById(R.id.colorpicker);
    	SaturationBar			saturationBar = (SaturationBar)view.findViewById(R.id.saturationbar);
    	ValueBar				valueBar = (ValueBar)view.findViewById(R.id.valuebar);
    	OpacityBar				opacityBar = (OpacityBar)view.findViewById(R.id.opacitybar);
		Button positiveButton = (Button)view.findViewById(R.id.positivebutton);
    	Button negativeButton = (Button)view.findViewById(R.id.negativebutton);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
    	int lastColor;
    	// Each mode keeps its own remembered color, so the picker's old-color half shows the last
    	// value confirmed in that same mode.
    	if (mMenuType == MenuType.ChangeAllWidgetBackColor)
    		lastColor = prefs.getInt("plan_last_widget_back_color", getResources().getColor(R.color.bleuPastille));
    	else if (mMenuType == MenuType.ChangeAllWidgetTextColor)
    		lastColor = prefs.getInt("plan_last_widget_text_color", Color.WHITE);    		
    	else
    		lastColor = prefs.getInt("plan_last_back_color", Color.BLACK);
    	
    	picker.addSaturationBar(saturationBar);
    	picker.addValueBar(valueBar);
		// Only widget backgrounds carry transparency, so only that mode shows and attaches the
		// opacity bar.
		if (mMenuType == MenuType.ChangeAllWidgetBackColor) {
	        opacityBar.setVisibility(View.VISIBLE);
			picker.addOpacityBar(opacityBar);
		}
    	picker.setOldCenterColor(lastColor);
    	picker.setColor(initialColor);
        
		positiveButton.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View v) {
        		
        		if (mMenuType == MenuType.ChangeAllWidgetBackColor) {
		        	// Masking drops alpha, so 0x80FF0000 becomes "#FF0000"; alpha is kept
		        	// separately as a 0–100 rate, e.g. 255/2.55 truncates to 100 and 128/2.55
		        	// truncates to 50.
		        	String strColor=String.format("#%06X", (0xFFFFFF & picker.getColor()));
		        	int transparencyRate = (int) (Color.alpha(picker.getColor()) / 2.55);
					for (Widget2d w : widgetList) {
						w.backgroundColor = strColor;
						w.transparencyRate = transparencyRate;
					}
    		        prefs.edit().putInt("plan_last_widget_back_color", picker.getColor()).commit();
        		}
        		else if (mMenuType == MenuType.ChangeAllWidgetTextColor) {
		        	// Text colors are stored without alpha, since this mode has no opacity bar.
		        	String strColor=String.format("#%06X", (0xFFFFFF & picker.getColor()));
					for (Widget2d w : widgetList)
						w.textColor = strColor;
    		        prefs.edit().putInt("plan_last_widget_text_color", picker.getColor()).commit();        			
        		}
        		
        		unblurBackground();
        		// The widgets were changed in place, so no value is passed; in any other mode
        		// confirming stores nothing and only notifies.
        		if (mListener != null) 
        			mListener.onMenu2dDismissed(mMenuType, null);
        		dismiss();
    		}
        });
        
		negativeButton.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View v) {
        		unblurBackground();
        		dismiss();
    		}
        });				    	
    	
    	return view;
	}
}

/*
 * Works like the camera variant, but also offers value and icon check boxes, so a Widget2d's
 * title, value, icon and duration visibility, its size, corner size and colours can all be edited
 * in one panel. setWidget2d must supply the widget before onCreateView runs, since the view is
 * filled from its fields. The check box and spinner listeners then copy every change back into
 * that same object at once. Tapping a colour swatch swaps mMenuType for a colour-choice type and
 * dismisses. onDismiss forwards the final menu type together with the widget to mListener.
 */
package com.galvitra.app.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.galvitra.app.R;
import com.galvitra.app.data.Widget2d;

/**
 * mMenuType starts as ModifyWidget and changes only when a colour swatch is clicked.
 */
public class Menu2dModifyDialog extends Menu2dDialog {

	public Menu2dModifyDialog() {
		mMenuType = MenuType.ModifyWidget;
	}

	/**
	 * Shared by all the listeners below, which write to it with no null check, so it must be set
	 * before any control can fire.
	 */
	private Widget2d widget2d;
	
	private CompoundButton.OnCheckedChangeListener titleListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			widget2d.displayTitle = isChecked;
		}
	};

	/**
	 * Mirrors the value check box into displayValue as soon as it is toggled.
	 */
	private CompoundButton.OnCheckedChangeListener valueListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			widget2d.displayValue = isChecked;
		}
	};

	/**
	 * Mirrors the icon check box into displayIcon as soon as it is toggled.
	 */
	private CompoundButton.OnCheckedChangeListener iconListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			widget2d.displayIcon = isChecked;
		}
	};

	private CompoundButton.OnCheckedChangeListener durationListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			widget2d.displayDuration = isChecked;
		}
	};
	
	/**
	 * Maps the spinner position to a size constant, largest first. Position 1 gives
	 * SIZE_MULTIPLY_2 and position 4 gives SIZE_DIVIDE_4. Any other position leaves size
	 * untouched.
	 */
	private AdapterView.OnItemSelectedListener sizeListener = new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	switch (pos)
	    	{
	    		case 0:
	    			widget2d.size = Widget2d.SIZE_MULTIPLY_4;
	    			break;
	    		case 1:
	    			widget2d.size = Widget2d.SIZE_MULTIPLY_2;
	    			break;
	    		case 2:
	    			widget2d.size = Widget2d.SIZE_NORMAL;
	    			break;
	    		case 3:
	    			widget2d.size = Widget2d.SIZE_DIVIDE_2;
	    			break;
	    		case 4:
	    			widget2d.size = Widget2d.SIZE_DIVIDE_4;
	    			break;
	    	}
	    }
	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	};

	/**
	 * Maps the position to a corner size, from none up to SIZE_MULTIPLY_4. SIZE_NORMAL at position
	 * 1 is shared with the size scale.
	 */
	private AdapterView.OnItemSelectedListener cornerSizeListener = new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	switch (pos)
	    	{
	    		case 0:
	    			widget2d.cornerSize = Widget2d.NO_CORNERS;
	    			break;
	    		case 1:
	    			widget2d.cornerSize = Widget2d.SIZE_NORMAL;
	    			break;
	    		case 2:
	    			widget2d.cornerSize = Widget2d.SIZE_MULTIPLY_2;
	    			break;
	    		case 3:
	    			widget2d.cornerSize = Widget2d.SIZE_MULTIPLY_4;
	    			break;
	    	}
	    }
	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	};
	
	/**
	 * Changing mMenuType here is what tells the dismissal listener to open the background colour
	 * choice instead of treating this as a normal close.
	 */
	private View.OnClickListener backColorListener = new View.OnClickListener() {

		public void onClick(View v) {
			mMenuType = MenuType.PopWidgetBackColorChoice;
			Menu2dModifyDialog.this.dismiss();
		}
	};
	
	/**
	 * Same as the background case, but it reports PopWidgetTextColorChoice.
	 */
	private View.OnClickListener textColorListener = new View.OnClickListener() {

		public void onClick(View v) {
			mMenuType = MenuType.PopWidgetTextColorChoice;
			Menu2dModifyDialog.this.dismiss();
		}
	};
	
	public void setWidget2d(Widget2d w2d) {
		this.widget2d = w2d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflates the full modify layout, which must contain all four check boxes, both spinners
		// and both colour views, since each lookup result is used without a null check.
		ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.menu2d_modify, container, false);

		CheckBox checkTitle = (CheckBox)contentView.findViewById(R.id.checkbox_title);
		CheckBox checkValue = (CheckBox)contentView.findViewById(R.id.checkbox_value);
		CheckBox checkIcon = (CheckBox)contentView.findViewById(R.id.checkbox_icon);
		CheckBox checkDuration = (CheckBox)contentView.findViewById(R.id.checkbox_duration);
		// Listeners go on first and the stored states are applied afterwards. A resulting callback
		// only copies back the value just read, so the widget is unchanged.
		checkTitle.setOnCheckedChangeListener(titleListener);
		checkValue.setOnCheckedChangeListener(valueListener);
		checkIcon.setOnCheckedChangeListener(iconListener);
		checkDuration.setOnCheckedChangeListener(durationListener);
		checkTitle.setChecked(this.widget2d.displayTitle);
		checkValue.setChecked(this.widget2d.displayValue);
		checkIcon.setChecked(this.widget2d.displayIcon);
		checkDuration.setChecked(this.widget2d.displayDuration);

		
		Spinner spinnerSize = (Spinner) contentView.findViewById(R.id.spinner_size);
		ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.menu2d_size, android.R.layout.simple_spinner_item);
		sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSize.setAdapter(sizeAdapter);
		spinnerSize.setOnItemSelectedListener(sizeListener);
		// Selects the spinner entry that matches the widget's size, using the reverse of
		// sizeListener's table. For example, SIZE_NORMAL selects entry 2.
		switch (this.widget2d.size)
    	{
    		case Widget2d.SIZE_MULTIPLY_4:
    			spinnerSize.setSelection(0);
    			break;
    		case Widget2d.SIZE_MULTIPLY_2:
    			spinnerSize.setSelection(1);
    			break;
    		case Widget2d.SIZE_NORMAL:
    			spinnerSize.setSelection(2);
    			break;
    		case Widget2d.SIZE_DIVIDE_2:
    			spinnerSize.setSelection(3);
    			break;
    		case Widget2d.SIZE_DIVIDE_4:
    			spinnerSize.setSelection(4);
    			break;
    	}
		
		Spinner spinnerSizeCorner = (Spinner) contentView.findViewById(R.id.spinner_size_corner);
		ArrayAdapter<CharSequence> sizeCornerAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.menu2d_size_corner, android.R.layout.simple_spinner_item);
		sizeCornerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSizeCorner.setAdapter(sizeCornerAdapter);
		spinnerSizeCorner.setOnItemSelectedListener(cornerSizeListener);
		// Selects the corner entry with the reverse of cornerSizeListener's table. For example,
		// NO_CORNERS selects entry 0.
		switch (this.widget2d.cornerSize)
    	{
    		case Widget2d.NO_CORNERS:
    			spinnerSizeCorner.setSelection(0);
    			break;
    		case Widget2d.SIZE_NORMAL:
    			spinnerSizeCorner.setSelection(1);
    			break;
    		case Widget2d.SIZE_MULTIPLY_2:
    			spinnerSizeCorner.setSelection(2);
    			break;
    		case Widget2d.SIZE_MULTIPLY_4:
    			spinnerSizeCorner.setSelection(3);
    			break;
    	}
		
		ImageView backColorImg = (ImageView) contentView.findViewById(R.id.backcolor);
		// The swatches show the current colours. The stored strings must be in a form
		// Color.parseColor accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
		backColorImg.setBackgroundColor(Color.parseColor(this.widget2d.backgroundColor));
		backColorImg.setOnClickListener(backColorListener);
		ImageView textColorImg = (ImageView) contentView.findViewById(R.id.textcolor);
		textColorImg.setBackgroundColor(Color.parseColor(this.widget2d.textColor));
		textColorImg.setOnClickListener(textColorListener);
		
		return contentView;
	}
	
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Fires after any kind of dismissal, so the listener gets ModifyWidget after a normal
		// close and a Pop colour type after a swatch click.
		if (mListener != null && widget2d != null)
			mListener.onMenu2dDismissed(mMenuType, widget2d);
	}
}

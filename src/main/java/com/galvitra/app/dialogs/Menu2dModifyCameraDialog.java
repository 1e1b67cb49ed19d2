/*
 * Builds a settings panel for one Widget2d that has title and duration check boxes, size and
 * corner-size spinners, and background and text colour swatches. Each control's listener writes
 * the user's choice straight into the Widget2d passed to setWidget2d, so edits take effect as they
 * are made, with no confirm step. Clicking a colour swatch records a different menu type and
 * closes the dialog. onDismiss then passes that menu type and the edited widget to the listener,
 * which tells it whether the user finished or wants a colour chooser next.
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
 * Starts in ModifyWidget mode; only the colour swatch clicks replace mMenuType before the dialog
 * closes.
 */
public class Menu2dModifyCameraDialog extends Menu2dDialog {

	public Menu2dModifyCameraDialog() {
		mMenuType = MenuType.ModifyWidget;
	}

	/**
	 * Must be set through setWidget2d before the view is created, because onCreateView and every
	 * listener dereference it without a null check.
	 */
	private Widget2d widget2d;
	
	/**
	 * Registered before setChecked is called, so loading the initial state only writes back the
	 * value the widget already holds.
	 */
	private CompoundButton.OnCheckedChangeListener titleListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			widget2d.displayTitle = isChecked;
		}
	};

	private CompoundButton.OnCheckedChangeListener durationListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			widget2d.displayDuration = isChecked;
		}
	};
	
	/**
	 * Spinner positions run from largest to smallest, so position 0 is SIZE_MULTIPLY_4 and
	 * position 2 is SIZE_NORMAL. The order must stay in step with the entries of
	 * R.array.menu2d_size and with the reverse mapping in onCreateView.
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
	 * Corner positions run from none upward, so position 0 is NO_CORNERS and position 3 is
	 * SIZE_MULTIPLY_4, matching R.array.menu2d_size_corner.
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
	 * Sets the menu type before dismissing because onDismiss reads mMenuType, so the listener
	 * receives PopWidgetBackColorChoice instead of ModifyWidget.
	 */
	private View.OnClickListener backColorListener = new View.OnClickListener() {

		public void onClick(View v) {
			mMenuType = MenuType.PopWidgetBackColorChoice;
			Menu2dModifyCameraDialog.this.dismiss();
		}
	};
	
	private View.OnClickListener textColorListener = new View.OnClickListener() {

		public void onClick(View v) {
			mMenuType = MenuType.PopWidgetTextColorChoice;
			Menu2dModifyCameraDialog.this.dismiss();
		}
	};
	
	/**
	 * Keeps a reference, not a copy, so the caller's object is the one the controls change.
	 */
	public void setWidget2d(Widget2d w2d) {
		this.widget2d = w2d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.menu2d_modify_camera, container, false);

		CheckBox checkTitle = (CheckBox)contentView.findViewById(R.id.checkbox_title);
		CheckBox checkDuration = (CheckBox)contentView.findViewById(R.id.checkbox_duration);
		// Listeners are attached before the initial states are applied; a check box fires its
		// listener only when setChecked changes its state.
		checkTitle.setOnCheckedChangeListener(titleListener);
		checkDuration.setOnCheckedChangeListener(durationListener);
		checkTitle.setChecked(this.widget2d.displayTitle);
		checkDuration.setChecked(this.widget2d.displayDuration);

		
		Spinner spinnerSize = (Spinner) contentView.findViewById(R.id.spinner_size);
		ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.menu2d_size, android.R.layout.simple_spinner_item);
		sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSize.setAdapter(sizeAdapter);
		spinnerSize.setOnItemSelectedListener(sizeListener);
		// Reverse of sizeListener's mapping, which selects the spinner entry for the current size.
		// For example, SIZE_DIVIDE_2 selects position 3. A size outside the five cases leaves the
		// spinner on its default entry.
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
		// Reverse of cornerSizeListener's mapping. A cornerSize of SIZE_NORMAL selects position 1.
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
		// Color.parseColor throws IllegalArgumentException unless the stored string is a form it
		// accepts, such as "#RRGGBB", so backgroundColor and textColor must hold such strings.
		backColorImg.setBackgroundColor(Color.parseColor(this.widget2d.backgroundColor));
		backColorImg.setOnClickListener(backColorListener);
		ImageView textColorImg = (ImageView) contentView.findViewById(R.id.textcolor);
		textColorImg.setBackgroundColor(Color.parseColor(this.widget2d.textColor));
		textColorImg.setOnClickListener(textColorListener);
		
		return contentView;
	}
	
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Reports on every dismissal, including swatch clicks and plain closing, as long as both a
		// listener and a widget are present.
		if (mListener != null && widget2d != null)
			mListener.onMenu2dDismissed(mMenuType, widget2d);
	}
}

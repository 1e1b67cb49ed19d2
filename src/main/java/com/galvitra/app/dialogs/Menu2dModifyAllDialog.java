/*
 * Applies one display setting at a time to every widget in a list handed in through setWidgetList,
 * changing those widget objects in place. Each checkbox writes one display flag to all widgets,
 * and each spinner writes a size or corner size to all of them. The two colour swatches change no
 * widget; they switch mMenuType to a colour-choice popup type and dismiss. onDismiss then reports
 * that type to the listener, so the caller decides which menu comes next. The list must be set
 * before the view is created, because every listener walks it.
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

import java.util.List;

public class Menu2dModifyAllDialog extends Menu2dDialog {

    /**
     * Shared with the caller and edited in place, so changes show up in the caller's widgets
     * without being returned; must be non-null before any control is touched.
     */
    private List<Widget2d> widgetList;

    // Listeners
    private CompoundButton.OnCheckedChangeListener titleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkboxTitre, boolean onOff) {
            // Writes the same flag to every widget and overwrites any per-widget choice; with an
            // empty list nothing happens.
            for (Widget2d w : widgetList)
                w.displayTitle = onOff;
        }
    };
    private CompoundButton.OnCheckedChangeListener valueListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkboxValue, boolean onOff) {
            for (Widget2d w : widgetList)
                w.displayValue = onOff;
        }
    };
    private CompoundButton.OnCheckedChangeListener iconListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkboxIcon, boolean onOff) {
            for (Widget2d w : widgetList)
                w.displayIcon = onOff;
        }
    };
    private CompoundButton.OnCheckedChangeListener durationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkboxDuration, boolean onOff) {
            for (Widget2d w : widgetList)
                w.displayDuration = onOff;
        }
    };
    private AdapterView.OnItemSelectedListener sizeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Positions run from largest to smallest, so 0 gives SIZE_MULTIPLY_4 and 4 gives
            // SIZE_DIVIDE_4; for example, picking position 3 sets every widget to SIZE_DIVIDE_2.
            // Positions outside 0 to 4 change nothing, so this order must match the menu2d_size
            // array.
            switch (position) {
                case 0:
                    for (Widget2d w : widgetList)
                        w.size = Widget2d.SIZE_MULTIPLY_4;
                    break;
                case 1:
                    for (Widget2d w : widgetList)
                        w.size = Widget2d.SIZE_MULTIPLY_2;
                    break;
                case 2:
                    for (Widget2d w : widgetList)
                        w.size = Widget2d.SIZE_NORMAL;
                    break;
                case 3:
                    for (Widget2d w : widgetList)
                        w.size = Widget2d.SIZE_DIVIDE_2;
                    break;
                case 4:
                    for (Widget2d w : widgetList)
                        w.size = Widget2d.SIZE_DIVIDE_4;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    private AdapterView.OnItemSelectedListener cornerSizeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The order is the reverse of the size spinner, from no corners at 0 up to
            // SIZE_MULTIPLY_4 at 3, and it reuses the Widget2d size constants for cornerSize; it
            // must follow the order of the menu2d_size_corner array.
            switch (position) {
                case 0:
                    for (Widget2d w : widgetList)
                        w.cornerSize = Widget2d.NO_CORNERS;
                    break;
                case 1:
                    for (Widget2d w : widgetList)
                        w.cornerSize = Widget2d.SIZE_NORMAL;
                    break;
                case 2:
                    for (Widget2d w : widgetList)
                        w.cornerSize = Widget2d.SIZE_MULTIPLY_2;
                    break;
                case 3:
                    for (Widget2d w : widgetList)
                        w.cornerSize = Widget2d.SIZE_MULTIPLY_4;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    private View.OnClickListener backColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The type must change before dismiss(), because onDismiss reads mMenuType and hands
            // it to the listener as the next menu to open.
            mMenuType = MenuType.PopAllWidgetBackColorChoice;
            dismiss();
        }
    };
    private View.OnClickListener textColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMenuType = MenuType.PopAllWidgetTextColorChoice;
            dismiss();
        }
    };

    public Menu2dModifyAllDialog() {
        // This type is reported on dismissal unless a colour swatch replaced it first.
        mMenuType = MenuType.ModifyAllWidget;
    }

    public void setWidgetList(List<Widget2d> list) {
        widgetList = list;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.menu2d_modify, container, false);

        final CheckBox checkboxTitre = (CheckBox) root.findViewById(R.id.checkbox_title);
        final CheckBox checkboxValue = (CheckBox) root.findViewById(R.id.checkbox_value);
        final CheckBox checkboxIcon = (CheckBox) root.findViewById(R.id.checkbox_icon);
        final CheckBox checkboxDuration = (CheckBox) root.findViewById(R.id.checkbox_duration);
        // Listeners are attached after setChecked(true), so opening the dialog leaves the widgets'
        // display flags as they are; only a tap changes them on every widget.
        checkboxTitre.setChecked(true);
        checkboxValue.setChecked(true);
        checkboxIcon.setChecked(true);
        checkboxDuration.setChecked(true);
        checkboxTitre.setOnCheckedChangeListener(titleListener);
        checkboxValue.setOnCheckedChangeListener(valueListener);
        checkboxIcon.setOnCheckedChangeListener(iconListener);
        checkboxDuration.setOnCheckedChangeListener(durationListener);

        final Spinner spinnerSize = (Spinner) root.findViewById(R.id.spinner_size);
        ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.menu2d_size, android.R.layout.simple_spinner_item);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSize.setAdapter(sizeAdapter);
        // Position 2 maps to size 0. It is laid out at once, before the listener is attached, so
        // opening the dialog leaves every widget's size as it is.
        spinnerSize.setSelection(2, false); // taille 0 par défaut
        spinnerSize.setOnItemSelectedListener(sizeListener);

        final Spinner spinnerSizeCorner = (Spinner) root.findViewById(R.id.spinner_size_corner);
        final ArrayAdapter<CharSequence> sizeCornerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.menu2d_size_corner, android.R.layout.simple_spinner_item);
        sizeCornerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSizeCorner.setAdapter(sizeCornerAdapter);
        // Position 1 maps to corner size 0, likewise left unapplied when the dialog opens.
        spinnerSizeCorner.setSelection(1, false); // coins de taille 0 par défaut
        spinnerSizeCorner.setOnItemSelectedListener(cornerSizeListener);

        ImageView backcolor = (ImageView) root.findViewById(R.id.backcolor);
        // The swatches show fixed colours and do not read any widget's current colours.
        backcolor.setBackgroundColor(getResources().getColor(R.color.bleuPastille));
        backcolor.setOnClickListener(backColorListener);
        ImageView textcolor = (ImageView) root.findViewById(R.id.textcolor);
        textcolor.setBackgroundColor(Color.WHITE);
        textcolor.setOnClickListener(textColorListener);

        return root;
    }


    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The parent's onDismiss runs first and hides the blur view; the listener then gets null
        // data, because all changes have already been written into the shared widget list.
        super.onDismiss(dialog);
        if (mListener != null)
            mListener.onMenu2dDismissed(mMenuType, null);
    }
}

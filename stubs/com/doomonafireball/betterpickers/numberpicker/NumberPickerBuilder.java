// Stand-in for betterpickers' NumberPickerBuilder (com.doomonafireball:betterpickers, not served):
// collects the settings the app gives the number picker and shows a NumberPickerDialogFragment.
package com.doomonafireball.betterpickers.numberpicker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

public class NumberPickerBuilder {
    private FragmentManager manager;
    private Fragment targetFragment;
    private final Bundle args = new Bundle();

    public NumberPickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    /** The picked number goes to this fragment when it is a NumberPickerDialogHandler. */
    public NumberPickerBuilder setTargetFragment(Fragment targetFragment) {
        this.targetFragment = targetFragment;
        return this;
    }

    public NumberPickerBuilder setStyleResId(int styleResId) {
        args.putInt(NumberPickerDialogFragment.ARG_STYLE, styleResId);
        return this;
    }

    /** View.VISIBLE allows negative numbers. */
    public NumberPickerBuilder setPlusMinusVisibility(int visibility) {
        args.putBoolean(NumberPickerDialogFragment.ARG_SIGNED, visibility == View.VISIBLE);
        return this;
    }

    /** View.VISIBLE allows decimal numbers. */
    public NumberPickerBuilder setDecimalVisibility(int visibility) {
        args.putBoolean(NumberPickerDialogFragment.ARG_DECIMAL, visibility == View.VISIBLE);
        return this;
    }

    public NumberPickerBuilder setMinNumber(int minNumber) {
        args.putInt(NumberPickerDialogFragment.ARG_MIN, minNumber);
        return this;
    }

    public NumberPickerBuilder setMaxNumber(int maxNumber) {
        args.putInt(NumberPickerDialogFragment.ARG_MAX, maxNumber);
        return this;
    }

    /** Most characters the user can type. */
    public NumberPickerBuilder setInputSize(int inputSize) {
        args.putInt(NumberPickerDialogFragment.ARG_INPUT_SIZE, inputSize);
        return this;
    }

    public void show() {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        fragment.setArguments(new Bundle(args));
        fragment.setTargetFragment(targetFragment, 0);
        fragment.show(manager, "number_picker_dialog");
    }
}

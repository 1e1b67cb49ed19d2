// Stand-in for betterpickers' NumberPickerDialogFragment (com.doomonafireball:betterpickers, not served):
// a dialog with a numeric field and OK/Cancel; OK is enabled only for a number inside min..max and hands
// the number to the target fragment's NumberPickerDialogHandler.
package com.doomonafireball.betterpickers.numberpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

/**
 * Shows a plain numeric EditText in an AlertDialog in place of the library's keypad picker. The OK
 * button is rechecked against min and max when the dialog shows and after each edit. OK parses the
 * text and passes it to the target fragment only if that fragment implements the handler.
 */
public class NumberPickerDialogFragment extends DialogFragment {
    static final String ARG_STYLE = "style";
    static final String ARG_SIGNED = "signed";
    static final String ARG_DECIMAL = "decimal";
    static final String ARG_MIN = "min";
    static final String ARG_MAX = "max";
    static final String ARG_INPUT_SIZE = "inputSize";

    public interface NumberPickerDialogHandler {
        void onDialogNumberSet(int number, double decimal, boolean isNegative, double fullNumber);
    }

    private EditText input;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Context context = getActivity();
        if (args.getInt(ARG_STYLE) != 0) {
            context = new ContextThemeWrapper(context, args.getInt(ARG_STYLE));
        }
        input = new EditText(context);
        int type = InputType.TYPE_CLASS_NUMBER;
        if (args.getBoolean(ARG_SIGNED, true)) type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        if (args.getBoolean(ARG_DECIMAL, true)) type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        input.setInputType(type);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(args.getInt(ARG_INPUT_SIZE, 20)) });

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        deliver(Double.parseDouble(input.getText().toString()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                updateOkButton(dialog);
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButton(dialog);
            }
        });
        return dialog;
    }

    private void updateOkButton(AlertDialog dialog) {
        Bundle args = getArguments();
        boolean valid;
        try {
            double value = Double.parseDouble(input.getText().toString());
            valid = (!args.containsKey(ARG_MIN) || value >= args.getInt(ARG_MIN))
                    && (!args.containsKey(ARG_MAX) || value <= args.getInt(ARG_MAX));
        } catch (NumberFormatException e) {
            valid = false;
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
    }

    private void deliver(double fullNumber) {
        if (getTargetFragment() instanceof NumberPickerDialogHandler) {
            int number = (int) fullNumber;
            ((NumberPickerDialogHandler) getTargetFragment())
                    .onDialogNumberSet(number, Math.abs(fullNumber - number), fullNumber < 0, fullNumber);
        }
    }
}

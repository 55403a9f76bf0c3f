/*
 * Edits a single text or numeric value, with the soft keyboard kept on. onLayoutInflated builds
 * the input type and length limit from the element's keyboard type and the intent extras
 * "multiline", "number" and "size". It then attaches the inherited mask formatter and fills the
 * field from _dataObject. The keyboard's Done action validates, stores the field into _dataObject
 * and hands it to the controller with the element's primary key. As the mask's delegate, the class
 * paints the formatted text and hint into an overlay view and names the field the watcher works
 * on.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class TextEditor extends MaskedEditor {

    private EditText _editText;
    /**
     * Overlay for the edit field: updateHintMask writes the typed part in a transparent colour and
     * the rest of the mask as a tinted hint.
     */
    private TextView _editTextMask;
    private TextView _editDescription;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_text;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //turn on keyboard
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        _editText = (EditText) findViewById(R.id.edit_text);
        _editTextMask = (TextView) findViewById(R.id.edit_text_mask);
        _editDescription = (TextView) findViewById(R.id.element_description);

        assert _editText != null;
        assert _editTextMask != null;
        assert _editDescription != null;

        // The views are looked up before this call; _maskFormatter is read only after it returns.
        super.onLayoutInflated(stub, inflated);

        // A keyboard type of 0 or below keeps plain text.
        int inType = InputType.TYPE_CLASS_TEXT;

        if (_element.getKeyboardType() > 0) {
            inType = Util.getTextEditInputType(_element.getKeyboardType());
        }

        // Multiline is checked first, so it wins when both extras are set. Ten lines are shown,
        // and the multi-line flag is added only when the input type has all the bits of
        // TYPE_CLASS_TEXT.
        if (getIntent().getBooleanExtra("multiline", false)) {
            _editText.setLines(10);
            if ((inType & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT) {
                inType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }
        } else if (getIntent().getBooleanExtra("number", false)) {
            // A keyboard type lacking the number class bits is replaced by a signed decimal number
            // keyboard; one that has them is kept as it is.
            if ((inType & InputType.TYPE_CLASS_NUMBER) != InputType.TYPE_CLASS_NUMBER)
            {
                inType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
        }

        _editText.setInputType(inType);
        // No extra (-1) or a size of 0 or less leaves the length unlimited; setFilters replaces
        // any filters already on the field.
        int size = getIntent().getIntExtra("size", -1);

        if (size > 0) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(size);
            _editText.setFilters(filterArray);
        }
        if (_maskFormatter != null) {
            _editText.addTextChangedListener(_maskFormatter);
        }

        // Only String and Number values are copied into the field; any other type is not shown.
        if (_dataObject != null) {
            if (_dataObject instanceof String) {
                _editText.setText(_dataObject.toString());
            } else if (_dataObject instanceof Number) {
                // Plain decimal notation with up to 13 fraction digits.
                DecimalFormat format = new DecimalFormat ("0.#############");
                // For example 3.5 shows as "3.5" and 1e20 as "100000000000000000000", since the
                // pattern has no exponent; the decimal mark follows the device's locale.
                _editText.setText(format.format(_dataObject));
            }
        }

        if (elementDescription != null) {
            _editDescription.setText(elementDescription);
        }

        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the value is validated, stored and the screen finished. A failed
                // validation still returns true, so no other handling of Done runs and the editor
                // stays open.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validate()) {
                        saveToDataObject();
                        finish();
                        // finish only schedules the close, so _dataObject and _element are still
                        // usable here.
                        _controller.saveObject(_dataObject, _element.getPrimaryKey());
                    }
                    return true;
                }
                return false;  // pass on to other listeners.
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the keyboard again each time the screen resumes, on top of the always-visible
        // soft input mode set in onCreate.
        inputManager.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);
        // Put the cursor at the end of the text.
        _editText.setSelection(_editText.getText().length());
    }


    @Override
    protected void saveToDataObject() {
        // In number mode an empty field stores an empty String, not a number. Text that does not
        // parse also stores "". Anything else stores a Double, for example "3.50" gives 3.5; the
        // device's decimal mark (as shown and typed, e.g. "3,50") reads as ".".
        if (getIntent().getBooleanExtra("number", false)) {
            if (_editText == null || _editText.length() == 0) {
                _dataObject = _editText.getText().toString();
            } else {
                try {
                    // replace swaps every occurrence of the mark, so "1,2,3" with a comma mark
                    // becomes "1.2.3", fails to parse and stores "".
                    _dataObject = Double.valueOf(_editText.getText().toString()
                            .replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.'));
                } catch (NumberFormatException e) {
                    _dataObject = "";
                }
            }
        } else {
            _dataObject = _editText.getText().toString();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected String getValidationErrorMessage() {
        return getResources().getString(R.string.msg_invalid_masked_text);
    }

    @Override
    public void updateHintMask(MaskFormattingTextWatcher watcher, String formatted, String hint) {
        Spannable text = new SpannableString(formatted);
        text.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        _editTextMask.setText(text);
        Spannable text2 = new SpannableString(hint);
        text2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.widget_mask_hint)), 0, text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        _editTextMask.append(text2);
    }

    @Override
    public EditText getTextWatcherEditText(MaskFormattingTextWatcher watcher) {
        // Only one field exists, so the watcher argument is not consulted.
        return _editText;
    }
}

/*
 * Edits a postal code made of a main part and an optional add-on part, in two fields stored as one
 * string joined by "-". The "mask" intent extra is split at its first "-" into a mask for each
 * field, each driving its own MaskFormattingTextWatcher with this class as delegate. The stored
 * value is split the same way to fill the fields. Done on the add-on field saves through
 * onSaveClick, and validation adds the add-on mask check to the inherited one. The delegate
 * methods tell the two watchers apart by comparing the watcher with _maskFormatter.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ZipCodeEditor extends MaskedEditor {

    private EditText _editZipCode;
    private EditText _editAddonCode;
    private TextView _editZipCodeMask;
    private TextView _editAddonCodeMask;
    private TextView _editDescription;
    /**
     * Stays null when the mask has no "-"; the add-on field is then unformatted and validate skips
     * its check.
     */
    protected MaskFormattingTextWatcher _maskFormatterAddon = null;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_zipcode;
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        _editZipCode = (EditText) findViewById(R.id.edit_zipcode);
        _editAddonCode = (EditText) findViewById(R.id.edit_zipaddon);
        _editZipCodeMask = (TextView) findViewById(R.id.edit_zipcode_mask);
        _editAddonCodeMask = (TextView) findViewById(R.id.edit_zipaddon_mask);
        _editDescription = (TextView) findViewById(R.id.element_description);

        assert _editDescription != null;
        assert _editZipCode != null;
        assert _editAddonCode != null;
        assert _editZipCodeMask != null;
        assert _editAddonCodeMask != null;

        String mask = getIntent().getStringExtra("mask");

        if (mask != null) {
            // Limit 2 splits only at the first "-", so "AAA-BB-C" gives "AAA" and "BB-C". split
            // returns at least one element, so the first test always holds.
            String[] parts = mask.split("-", 2);

            if (parts.length > 0) {
                _maskFormatter = new MaskFormattingTextWatcher(parts[0]);
                _maskFormatter.setMaskFormattingTextWatcherDelegate(this);
            }

            if (parts.length > 1) {
                _maskFormatterAddon = new MaskFormattingTextWatcher(parts[1]);
                _maskFormatterAddon.setMaskFormattingTextWatcherDelegate(this);
            }
        }

        if (_maskFormatter != null) {
            _editZipCode.addTextChangedListener(_maskFormatter);
        }

        if (_maskFormatterAddon != null) {
            _editAddonCode.addTextChangedListener(_maskFormatterAddon);
        }

        if (_dataObject != null) {
            // The text is set after the watchers are attached, so it passes through the mask
            // formatting. "12345-6789" fills both fields, while "12345" leaves the add-on field
            // untouched.
            String[] parts = _dataObject.toString().split("-", 2);

            if (parts.length > 0) {
                _editZipCode.setText(parts[0]);
            }

            if (parts.length > 1) {
                _editAddonCode.setText(parts[1]);
            }
        }

        if (elementDescription != null) {
            _editDescription.setText(elementDescription);
        }

        _editAddonCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSaveClick(v);
                    return true;
                }
                return false;  // pass on to other listeners.
            }
        });
    }

    @Override
    protected void saveToDataObject() {

        // An empty add-on is left out, so "12345" alone saves as "12345" and not "12345-"; an
        // empty main part with add-on "6789" saves as "-6789".
        String zipCodeAddon = _editAddonCode.getText().toString();
        ArrayList<String> zipCodeParts = new ArrayList<String>();
        zipCodeParts.add(_editZipCode.getText().toString());

        if (zipCodeAddon.length() > 0) {
            zipCodeParts.add(zipCodeAddon);
        }

        _dataObject = StringUtils.join(zipCodeParts.toArray(new String[zipCodeParts.size()]), '-');
    }


    @Override
    protected String getValidationErrorMessage() {
        return getResources().getString(R.string.msg_invalid_zipcode);
    }

    @Override
    protected boolean validate() {
        // The add-on watcher is asked only when the inherited check passes; its failure shows the
        // zip-code error toast here.
        boolean retval = super.validate();

        if (retval) {
            retval = _maskFormatterAddon == null || _maskFormatterAddon.isValidString();
            if (!retval) {
                Util.displayToast(this, getValidationErrorMessage());
            }
        }

        return retval;
    }

    @Override
    public void updateHintMask(MaskFormattingTextWatcher watcher, String formatted, String hint) {
        TextView mask;
        // Any watcher other than _maskFormatter is taken as the add-on one; getTextWatcherEditText
        // uses the same test.
        if (watcher == _maskFormatter) {
            mask = _editZipCodeMask;
        } else {
            mask = _editAddonCodeMask;
        }
        // The formatted text is drawn invisible so that it takes up the typed text's width and the
        // tinted hint follows it.
        Spannable text = new SpannableString(formatted);
        text.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mask.setText(text);

        Spannable text2 = new SpannableString(hint);
        text2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.widget_mask_hint)), 0, text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mask.append(text2);
    }

    @Override
    public EditText getTextWatcherEditText(MaskFormattingTextWatcher watcher) {
        if (watcher == _maskFormatter) {
            return _editZipCode;
        }
        return _editAddonCode;
    }
}

/*
 * Edits an SSN value in one masked field. When the base set-up provides a mask watcher, it formats
 * typing, and the first match of its regular expression in the stored value becomes the field's
 * text. With no match or no watcher, the field stays empty. Saving stores the field text, and
 * updateHintMask shows the mask in an overlay view behind a transparent hint.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSNEditor extends MaskedEditor{
	
	private EditText _editSSN;
	private TextView _editSSNMask;
	private TextView _editDescription;	
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_ssn;
	}
	
	@Override
	protected void onLayoutInflated(ViewStub stub, View inflated) {

		// Views are looked up before the base set-up, so they already exist if that set-up calls
		// updateHintMask or getTextWatcherEditText.
		_editSSN = (EditText) findViewById(R.id.edit_ssn);
		_editSSNMask = (TextView) findViewById(R.id.edit_ssn_mask);
		_editDescription = (TextView) findViewById(R.id.element_description);
		assert _editDescription != null;
		assert _editSSN != null;
		assert _editSSNMask != null;
		
		super.onLayoutInflated(stub, inflated);
		
		if (this.elementDescription != null) {					
			_editDescription.setText(this.elementDescription);
		}
		
		if (_maskFormatter != null) {
			_editSSN.addTextChangedListener(_maskFormatter);
		}
		
		//fill the edit fields with values from the data array		
		if (_dataObject != null) {
			String data = _dataObject.toString();
			
			if (_maskFormatter != null) {
				Pattern p = Pattern.compile(_maskFormatter.getMaskRegexp());
				Matcher m = p.matcher(data);
				if (m.find()) {
					// Only the matched part is kept; any text around it in the stored value is
					// dropped.
					String ssn = m.group(0);
					_editSSN.setText(ssn);
				}
			}						
		}
		
	}

	@Override
	protected void saveToDataObject() {
		// Stored as the field's String text, with whatever formatting the watcher left in it.
		_dataObject = _editSSN.getText().toString();
	}
	
	@Override
	protected String getValidationErrorMessage() {
		return this.getResources().getString(R.string.msg_invalid_ssn);
	}
	
	@Override
	public void updateHintMask(MaskFormattingTextWatcher watcher, String hint, String mask){

		//hint first
		Spannable hintSpan = new SpannableString(hint);
        hintSpan.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, hintSpan.length(), 
        	Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		_editSSNMask.setText(hintSpan);
				
		//now mask
		Spannable maskSpan = new SpannableString(mask);
		maskSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.widget_mask_hint)), 0, maskSpan.length(), 
        	Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		_editSSNMask.append(maskSpan);
	}

	@Override
	public EditText getTextWatcherEditText(MaskFormattingTextWatcher watcher) {		
		return _editSSN;
	}
}

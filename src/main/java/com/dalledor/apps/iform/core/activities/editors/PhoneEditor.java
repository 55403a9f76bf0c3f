/*
 * Edits a phone value as three fields: country code, number and extension. On load, the stored
 * string is split around the first match of the mask's regular expression; the part before the
 * match fills the country code and the part after it fills the extension. On save, the non-empty
 * fields are joined with spaces and the extension gets an "ext. " prefix, which is the shape the
 * loader expects. The mask watcher formats the number field, and updateHintMask draws the hint and
 * mask in an overlay view.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dalledor.apps.iform.core.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PhoneEditor extends MaskedEditor{
	
	private EditText _editCountry;
	private EditText _editPhone;	
	private EditText _editExtension;
	private TextView _editPhoneMask;
	private TextView _editDescription;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.editor_phone;
	}
	
	@Override
	protected void onLayoutInflated(ViewStub stub, View inflated) {
		// Views are looked up before the base set-up runs, so they are already set if that set-up
		// calls getTextWatcherEditText or updateHintMask.
		_editCountry = (EditText) findViewById(R.id.edit_country);
		_editPhone = (EditText) findViewById(R.id.edit_phone);
		_editExtension = (EditText) findViewById(R.id.edit_extension);
		_editPhoneMask = (TextView) findViewById(R.id.edit_phone_mask);
		_editDescription = (TextView) findViewById(R.id.element_description);
		assert _editCountry != null;
		assert _editPhone != null;
		assert _editExtension != null;
		assert _editPhoneMask != null;
		assert _editDescription != null;
		
		super.onLayoutInflated(stub, inflated);
		
		if (_maskFormatter != null) {
			_editPhone.addTextChangedListener(_maskFormatter);
		}
		
		//fill the edit fields with values from the data array
		if (_dataObject != null) {
			String data = _dataObject.toString();
			
			//country code
			if (_maskFormatter != null) {
				Pattern p = Pattern.compile(_maskFormatter.getMaskRegexp());
				Matcher m = p.matcher(data);
				if (m.find()) {
					String phone = m.group(0);
					
					_editPhone.setText(phone);
					
					// For example, "1 555-1234 ext. 22" with "555-1234" matched splits into "1 "
					// and " ext. 22". A value that starts with the number gives an empty first
					// part, which is skipped below, and Java's split drops an empty trailing part.
					String dataSet[] = data.split(Pattern.quote(phone));
					
					for (int inx = 0; inx < dataSet.length; inx++) {

						//no prefix before the phone number
						if (dataSet[inx].length() == 0) {
							continue;
						}

						// A part found at index 0 is the prefix and loses its last character, the
						// separating space, so "1 " gives "1". Any other part is the extension,
						// and its first six characters, " ext. ", are skipped, so " ext. 22" gives
						// "22".
						if (data.indexOf(dataSet[inx]) == 0) {
							//this is prefix
							String countryCode = dataSet[inx].substring(0, dataSet[inx].length() - 1);
							_editCountry.setText(countryCode);
						}
						else {
							//this is extension
							String extNumber = dataSet[inx].substring(6, dataSet[inx].length());
							_editExtension.setText(extNumber);
						}					
					}																					
				}
			}						
		}		
		
		// Pressing the keyboard's done action in the extension field saves the whole editor.
		_editExtension.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {				
					onSaveClick(v);
			        handled = true;
			    }
			    return handled;
			}
		});
		
		if (this.elementDescription != null) {					
			_editDescription.setText(this.elementDescription);
		}
	}

	@Override
	protected void saveToDataObject() {
		String country = _editCountry.getText().toString();
		String extension = _editExtension.getText().toString();
		ArrayList<String> phoneParts = new ArrayList<String>();
		// An empty country code or extension is left out. "1", "555-1234" and "22" give "1
		// 555-1234 ext. 22", and the number alone gives "555-1234".
		if (country.length() > 0) phoneParts.add(country);
		phoneParts.add(_editPhone.getText().toString());
		if (extension.length() > 0) phoneParts.add("ext. " + extension);
		_dataObject = StringUtils.join(phoneParts.toArray(new String[phoneParts.size()]), ' ');
	}
	
	@Override
	protected String getValidationErrorMessage() {
		return this.getResources().getString(R.string.msg_invalid_phone);
	}
	
	/**
	 * The hint is set first in a transparent color, so it takes up space in the overlay without
	 * showing. The mask is appended after it in the mask hint color, so only the mask is visible,
	 * shifted right by the hint's width.
	 */
	@Override
	public void updateHintMask(MaskFormattingTextWatcher watcher, String hint, String mask){

		//hint first
		Spannable hintSpan = new SpannableString(hint);
        hintSpan.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, hintSpan.length(), 
        	Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		_editPhoneMask.setText(hintSpan);
				
		//now mask
		Spannable maskSpan = new SpannableString(mask);
		maskSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.widget_mask_hint)), 0, maskSpan.length(), 
        	Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		_editPhoneMask.append(maskSpan);
	}

	/**
	 * The number field is the only field this editor hands to the mask watcher.
	 */
	@Override
	public EditText getTextWatcherEditText(MaskFormattingTextWatcher watcher) {		
		return _editPhone;
	}
}

package com.dalledor.apps.iform.core.activities.editors;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

import com.dalledor.apps.iform.core.util.ZLog;

public class MaskFormattingTextWatcher implements TextWatcher {

	private MaskFormattingTextWatcherDelegate _delegate = null;
	private String _mask;
	private String _maskedResult;
	private String _validCharacters;
	private String _invalidCharacters;
	
	public MaskFormattingTextWatcher(String mask, String validCharacters, String invalidCharacters) {
		_mask = mask;
		_validCharacters = validCharacters;
		_invalidCharacters = invalidCharacters;
	}
	
	public MaskFormattingTextWatcher(String mask) {
		this(mask, null, null);
	}
	
	public void setMaskFormattingTextWatcherDelegate(MaskFormattingTextWatcherDelegate delegate) {
		_delegate = delegate;
		
		// For text input, clear the auto-complete, auto-correct and capitalization flags
		// and turn off suggestions, so the keyboard does not interfere with the mask.
		int inputType = _delegate.getTextWatcherEditText(this).getInputType();
		if ((inputType & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT) {
			_delegate.getTextWatcherEditText(this).setInputType(inputType
					& ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
					& ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
					& ~InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
					& ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					& ~InputType.TYPE_TEXT_FLAG_CAP_WORDS
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		
		updateDelegateHintMask();
	}
	
	public boolean isValidString() {
		MaskFormatter mf = new MaskFormatter(this, _mask);
		int maskLength = _maskedResult == null ? 0 : _maskedResult.length();
		
		return maskLength >= mf.getRequiredCharacterCount();
	}
	
	public String getMaskRegexp() {
		MaskFormatter mf = new MaskFormatter(this, _mask);
		
		return mf.getMaskRegExp();
	}
	
	private void updateDelegateHintMask() {
		if (_delegate != null) {
			
			MaskFormatter mf = new MaskFormatter(this, _mask);
			String hint = mf.getHint();
			if (_maskedResult == null) {
				_delegate.updateHintMask(this, "", hint);
			} else {
				String remainingHint = hint.substring(_maskedResult.length());
				_delegate.updateHintMask(this, _maskedResult, remainingHint);				
			}
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		String textMask = _mask;
		String unformattedText = s.toString();

		if (!unformattedText.equals(_maskedResult)) {
			final int maskedLength = _maskedResult == null ? 0 : _maskedResult.length();
			final int formatLength = unformattedText.length();

			final boolean deleting = formatLength < maskedLength;

			ZLog.d(
					"MaskFormattingTextWatcher",
					"unformatted value: " + unformattedText + " deleting: "
							+ deleting);
			
			final MaskFormatter mf = new MaskFormatter(this, textMask);
			mf.setPlaceholderCharacter('\u0001');
			mf.setAppendLiterals(!deleting);
			
			mf.setValidCharacters(_validCharacters);
			mf.setInvalidCharacters(_invalidCharacters);
			
			_maskedResult = mf.valueToString(unformattedText);
			s.replace(0, s.length(), _maskedResult);
			
			// Update the hint mask.
			updateDelegateHintMask();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	
}

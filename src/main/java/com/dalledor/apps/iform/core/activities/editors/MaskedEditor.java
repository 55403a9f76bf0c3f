/*
 * Editor base that creates a mask watcher when the launching intent carries a non-empty "mask"
 * extra. On validate it rejects input shorter than the mask's required length and shows a toast.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.view.View;
import android.view.ViewStub;

import com.dalledor.apps.iform.core.util.Util;

/**
 * An editor with support for masked (formatted) text input.
 */
public abstract class MaskedEditor extends EditorBase implements MaskFormattingTextWatcherDelegate {

	protected MaskFormattingTextWatcher _maskFormatter = null;

	@Override
	protected void onLayoutInflated(ViewStub stub, View inflated) {
		
		String mask = this.getIntent().getStringExtra("mask");
		if (mask != null && mask.length() > 0) {
			_maskFormatter = new MaskFormattingTextWatcher(mask);
			_maskFormatter.setMaskFormattingTextWatcherDelegate(this);
		}
	}
	
	@Override
	protected boolean validate() {
		// Without a mask any input passes; the subclass supplies the error message shown on
		// failure.
		boolean valid = _maskFormatter == null ? true : _maskFormatter.isValidString();
		
		if (!valid) {
			Util.displayToast(this, this.getValidationErrorMessage());
		}
		return valid;
	}

	protected abstract String getValidationErrorMessage();
}

/*
 * Callback that lets the mask watcher find its EditText and report the part typed so far together
 * with the hint still remaining.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.widget.EditText;

public interface MaskFormattingTextWatcherDelegate {
	public void updateHintMask(final MaskFormattingTextWatcher maskFormatter, String validCharacters, String suggestion);
	public EditText getTextWatcherEditText(final MaskFormattingTextWatcher maskFormatter);
}

/*
 * Parses a mask string into MaskCharacter slots and formats text through them. setMask rebuilds
 * the slots at once, so the regex, hint and required count follow the current mask. The valid and
 * invalid lists and the append-literals flag are read by the slots during valueToString, so they
 * must be set before formatting.
 */
package com.dalledor.apps.iform.core.activities.editors;

import java.util.ArrayList;

public class MaskFormatter {

	private char mPlaceholder;

	private boolean mAppendLiterals;

	private String mMask;
	private String mValidCharacters;
	private String mInvalidCharacters;

	/**
	 * Parsed form of mMask, rebuilt by updateInternalMask; it is never null and is empty when
	 * there is no mask.
	 */
	private transient MaskCharacter[] mMaskChars;

	private String mPlaceholderString;

	final MaskFormattingTextWatcher watcher;

	public MaskFormatter(MaskFormattingTextWatcher watcher) {
		super();

		this.watcher = watcher;

		// Literals are written ahead of the input by default, so formatting '12' with mask '##-##'
		// gives '12-'.
		mAppendLiterals = true;

		mMaskChars = new MaskCharacter[0];

		mPlaceholder = ' ';
	}

	public MaskFormatter(MaskFormattingTextWatcher watcher, String mask) {
		this(watcher);
		this.setMask(mask);
	}

	/*****************************************************************/
	/********************** DEFAULT METHODS **************************/
	/*****************************************************************/
	public String getMask() {
		return mMask;
	}

	public void setMask(String mask) {
		mMask = mask;
		updateInternalMask();
	}

	public String getValidCharacters() {
		return mValidCharacters;
	}

	public void setValidCharacters(String mValidCharacters) {
		this.mValidCharacters = mValidCharacters;
	}

	public String getInvalidCharacters() {
		return mInvalidCharacters;
	}

	public void setInvalidCharacters(String mInvalidCharacters) {
		this.mInvalidCharacters = mInvalidCharacters;
	}

	public String getPlaceholder() {
		return this.mPlaceholderString;
	}

	public char getPlaceholderCharacter() {
		return mPlaceholder;
	}

	public void setPlaceholderCharacter(char placeholder) {
		mPlaceholder = placeholder;
	}

	public boolean getAppendLiterals() {
		return mAppendLiterals;
	}

	public void setAppendLiterals(boolean append) {
		mAppendLiterals = append;
	}

	/*****************************************************************/
	/******************************* GET *****************************/
	/*****************************************************************/
	public int getRequiredCharacterCount() {
		// Scans from the end for the last required slot and counts every slot up to and including
		// it, so '##99' gives 2, '9#9' gives 2, and an empty mask gives 0.
		int reqd = 0;

		for (int counter = mMaskChars.length - 1; counter >= 0; counter--) {
			final MaskCharacter maskChar = mMaskChars[counter];
			if (maskChar.isOptional())
				continue;

			reqd = counter + 1;
			break;
		}
		return reqd;
	}

	public String getMaskRegExp() {
		// Concatenates each slot's character class, so mask '#-9' gives '[0-9][-][0-9]?'.
		String regEx = "";

		for (int counter = 0; counter < mMaskChars.length; counter++) {
			final MaskCharacter maskChar = mMaskChars[counter];

			regEx = regEx + maskChar.getRegExp();
		}

		return regEx;
	}
	
	public String getHint() {
		// One hint character per slot, so the hint is as long as the parsed mask; an escape leaves
		// only the escaped character, so mask \-## gives hint -##.
		String hint = "";

		for (int counter = 0; counter < mMaskChars.length; counter++) {
			final MaskCharacter maskChar = mMaskChars[counter];
			hint = hint + maskChar.getHint();
		}

		return hint;
	}

	public String valueToString(Object value) {
		// Null formats as empty text. The cursor is an int array so that each slot's append can
		// advance it for the next slot.
		String text = value == null ? "" : value.toString();

		final StringBuffer result = new StringBuffer();
		String hint = this.getPlaceholder();
		final int[] index = { 0 };

		append(result, text, index, hint, mMaskChars);

		return result.toString();
	}

	private void updateInternalMask() {
		// Maps each mask character to a slot: # ? a A 9 become input slots, a backslash makes the
		// next character literal, and anything else is literal. A lone backslash at the end adds
		// nothing.
		final String mask = this.getMask();

		final ArrayList<MaskCharacter> list = new ArrayList<MaskCharacter>();
		if (mask != null) {
			final int length = mask.length();
			for (int counter = 0; counter < length; counter++) {
				final char maskChar = mask.charAt(counter);
				switch (maskChar) {
				case '#':
					list.add(new DigitMaskCharacter(this));
					break;
				case '?':
					list.add(new CharCharacter(this));
					break;
				case 'a':
					list.add(new OptionalAlphaNumericCharacter(this));
					break;
				case 'A':
					list.add(new AlphaNumericCharacter(this));
					break;
				case '9':
					list.add(new OptionalDigitMaskCharacter(this));
					break;
				case '\\':
					// The character after a backslash is always taken literally.
					if (++counter < length)
						list.add(new LiteralCharacter(this, mask.charAt(counter)));
					break;
				default:
					list.add(new LiteralCharacter(this, maskChar));
					break;
				}
			}
		}
		if (list.size() == 0)
			mMaskChars = new MaskCharacter[0];
		else {
			mMaskChars = new MaskCharacter[list.size()];
			list.toArray(mMaskChars);
		}
	}

	/*****************************************************************/
	/***************************** HELPER ****************************/
	/*****************************************************************/
	private void append(final StringBuffer dst, String value,
			final int[] index, final String hint,
			final MaskCharacter[] maskChars) {

		// Stops at the first slot that returns false, dropping the rest of the input; input beyond
		// the last slot is dropped too, so '1a' with mask '##' gives '1' and '123' gives '12'.
		for (int counter = 0; counter < maskChars.length; counter++) {
			final MaskCharacter maskChar = maskChars[counter];
			if (!maskChar.append(dst, value, index, hint)) {
				break;
			}
		}
	}
}

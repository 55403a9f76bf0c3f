/*
 * One position of an input mask: subclasses decide validity, regex and hint, and append writes
 * this position's output for the character at a shared cursor. MaskFormatter calls append on each
 * slot in order with the same one-element index array, so each slot moves the cursor on for the
 * next one.
 */
package com.dalledor.apps.iform.core.activities.editors;

abstract class MaskCharacter {
	final MaskFormatter formatter;

	MaskCharacter(MaskFormatter formatter) {
		super();

		this.formatter = formatter;
	}

	public boolean isOptional() {
		return false;
	}

	public boolean isLiteral() {
		return false;
	}

	/**
	 * Literals only compare. Other slots must appear in the valid list when one is set, and must
	 * be absent from the invalid list when one is set.
	 */
	public boolean isValidCharacter(char c) {
		if (this.isLiteral())
			return this.getChar(c) == c;

		char mappedChar = this.getChar(c);

		String validChars = this.formatter.getValidCharacters();
		if (validChars != null && validChars.indexOf(mappedChar) == -1) {
			return false;
		}

		String invalidChars = this.formatter.getInvalidCharacters();
		if (invalidChars != null) {
			return invalidChars.indexOf(mappedChar) == -1;
		}

		return true;
	}

	public char getChar(char aChar) {
		return aChar;
	}

	public boolean append(final StringBuffer dst, String value,
			final int[] index, final String hint) {

		final boolean validIndex = index[0] < value.length();
		final char aChar = validIndex ? value.charAt(index[0]) : 0;

		// Past the end of input, only literals are written, and only while appending literals is
		// on. Returning false stops the formatter's loop over the slots.
		if (validIndex || this.formatter.getAppendLiterals()
				&& this.isLiteral()) {
			if (this.isLiteral()) {
				dst.append(this.getChar(aChar));
				// A literal consumes input only when the user typed that same character; otherwise
				// it is inserted and the cursor stays on the typed character for the next slot.
				if (validIndex && aChar == this.getChar(aChar))
					index[0]++;
			} else {
				if (index[0] >= value.length()) {
					if (hint != null && index[0] < hint.length())
						dst.append(hint.charAt(index[0]));
					else
						dst.append(this.formatter.getPlaceholderCharacter());

					index[0]++;
				} else if (this.isValidCharacter(aChar)) {
					dst.append(this.getChar(aChar));
					index[0]++;
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public abstract String getRegExp();
	
	public abstract char getHint();
}

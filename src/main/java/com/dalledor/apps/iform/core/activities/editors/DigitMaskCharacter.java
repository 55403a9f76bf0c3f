/*
 * Required mask slot for '#' that accepts digits passing the formatter's character lists, matches
 * [0-9] in the regex and hints '#'.
 */
package com.dalledor.apps.iform.core.activities.editors;

class DigitMaskCharacter extends MaskCharacter {
    DigitMaskCharacter(MaskFormatter formatter) {
    	super(formatter);
    }

    public boolean isValidCharacter(char c) {
        return (Character.isDigit(c) && super.isValidCharacter(c));
    }

    public String getRegExp() {
        return "[0-9]";
    }
    
    @Override
	public char getHint() {
    	return '#';
	}
}

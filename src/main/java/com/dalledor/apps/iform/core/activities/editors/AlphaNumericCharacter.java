/*
 * Required mask slot for 'A' that accepts a letter or digit also passing the formatter's valid and
 * invalid character lists, with hint 'A'.
 */
package com.dalledor.apps.iform.core.activities.editors;

class AlphaNumericCharacter extends MaskCharacter {
    AlphaNumericCharacter(MaskFormatter formatter) {
    	super(formatter);
    }

    public boolean isValidCharacter(char c) {
        return (Character.isLetterOrDigit(c) && (super.isValidCharacter(c)));
    }

    public String getRegExp() {
        return "[a-zA-Z0-9]";
    }
    
    @Override
	public char getHint() {
		return 'A';
	}
}

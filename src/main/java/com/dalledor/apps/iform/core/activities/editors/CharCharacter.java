/*
 * Required mask slot for '?' that accepts only letters that also pass the formatter's character
 * lists, with hint '?'.
 */
package com.dalledor.apps.iform.core.activities.editors;

class CharCharacter extends MaskCharacter {
    CharCharacter(MaskFormatter formatter) {
    	super(formatter);
    }

    public boolean isValidCharacter(char c) {
        return (Character.isLetter(c) && super.isValidCharacter(c));
    }

    public String getRegExp() {
        return "[a-zA-Z]";
    }
    
    @Override
	public char getHint() {
		return '?';
	}
}

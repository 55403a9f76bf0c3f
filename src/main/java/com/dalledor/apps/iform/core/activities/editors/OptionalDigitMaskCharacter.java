/*
 * Optional '9' slot with the same digit checks as '#'. It adds nothing to the required count when
 * it comes after the last required slot, and its regex adds '?'.
 */
package com.dalledor.apps.iform.core.activities.editors;

class OptionalDigitMaskCharacter extends DigitMaskCharacter {
    OptionalDigitMaskCharacter(MaskFormatter formatter) {
    	super(formatter);
    }

    public boolean isOptional() {
        return true;
    }

    public String getRegExp() {
        return super.getRegExp() + "?";
    }
    
    @Override
	public char getHint() {
		return '9';
	}
}

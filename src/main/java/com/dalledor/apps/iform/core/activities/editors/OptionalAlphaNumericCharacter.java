/*
 * Optional 'a' slot with the same checks as 'A'. Being optional, it can follow the last required
 * slot without adding to the required count, and its regex adds '?'.
 */
package com.dalledor.apps.iform.core.activities.editors;

class OptionalAlphaNumericCharacter extends AlphaNumericCharacter {
    OptionalAlphaNumericCharacter(MaskFormatter formatter) {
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
		return 'a';
	}
}

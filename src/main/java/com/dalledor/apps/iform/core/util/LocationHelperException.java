/*
 * Checked exception thrown by LocationHelper.getLocation when locate has not yet run.
 */
package com.dalledor.apps.iform.core.util;

public class LocationHelperException extends Exception {
	public LocationHelperException () {};
	public LocationHelperException (String s) {
		super(s);
	}
}

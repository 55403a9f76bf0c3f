package com.dalledor.apps.iform.core;

/**
 * Type byte 0x06: 2131099649 is 0x7F060001. Raw entries are read as byte streams through
 * openRawResource.
 */
public final class R$raw {
	public static final int exzact_license_public = 2131099649;
	public static final int exzactmobiledb = 2131099650;
}

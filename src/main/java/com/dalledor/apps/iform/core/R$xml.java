package com.dalledor.apps.iform.core;

/**
 * Type byte 0x05: 2131034112 is 0x7F050000, the first entry. Resources.getXml opens it as a
 * parser.
 */
public final class R$xml {
	public static final int preferences = 2131034112;
}

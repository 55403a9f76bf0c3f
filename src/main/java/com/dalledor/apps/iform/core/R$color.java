package com.dalledor.apps.iform.core;

/**
 * 2131361821 is 0x7F0A001D, type 0x0A, entry 29. It is a resource ID, not an ARGB value, so it
 * must be resolved with getColor before drawing.
 */
public final class R$color {
	public static final int record_list_background = 2131361821;
	public static final int record_list_background_2 = 2131361822;
	public static final int record_list_header_background = 2131361823;
	public static final int record_list_separator = 2131361824;
	public static final int title_background_solid = 2131361828;
	public static final int title_text = 2131361831;
	public static final int widget_mask_hint = 2131361847;
}

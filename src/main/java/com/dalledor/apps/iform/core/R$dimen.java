package com.dalledor.apps.iform.core;

/**
 * 2131427329 is 0x7F0B0001. getDimensionPixelSize scales the stored value to the screen density.
 */
public final class R$dimen {
	public static final int form_grid_view_item_maximum_height = 2131427329;
	public static final int form_grid_view_item_minimum_width = 2131427330;
	public static final int form_info_view_show_icon_minimum_width = 2131427331;
	public static final int magic_spacing = 2131427333;
	public static final int record_list_separator_width = 2131427335;
}

package com.dalledor.apps.iform.core;

/**
 * Type byte 0x0F: 2131689472 is 0x7F0F0000. These go to MenuInflater.inflate. The IDs of items
 * inside a menu belong to the id type, not to this class.
 */
public final class R$menu {
	public static final int activity_element_editor_action = 2131689472;
	public static final int activity_form_info_action = 2131689473;
	public static final int activity_form_list_action = 2131689474;
	public static final int activity_page_edit_action = 2131689475;
	public static final int activity_page_list_action = 2131689476;
	public static final int activity_page_map_action = 2131689477;
	public static final int activity_searchable_element_editor_action = 2131689478;
	public static final int page_item = 2131689480;
}

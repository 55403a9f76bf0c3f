package com.dalledor.apps.iform.core;

/**
 * Type byte 0x03: 2130903040 is 0x7F030000, the first layout entry. These are the IDs that
 * setContentView and LayoutInflater.inflate take. A number that does not match the table throws
 * Resources.NotFoundException at inflation.
 */
public final class R$layout {
	public static final int activity_camera = 2130903040;
	public static final int activity_form_info = 2130903041;
	public static final int activity_form_info_properties = 2130903042;
	public static final int activity_form_list = 2130903043;
	public static final int activity_page_edit = 2130903044;
	public static final int activity_page_list = 2130903045;
	public static final int activity_page_map_list = 2130903046;
	public static final int activity_splash = 2130903047;
	public static final int activity_sso_webview = 2130903048;
	public static final int dialog_choose_image = 2130903052;
	public static final int dialog_drawtext = 2130903053;
	public static final int dialog_index_update = 2130903054;
	public static final int dialog_login = 2130903055;
	public static final int dialog_notification = 2130903056;
	public static final int discovery_results = 2130903057;
	public static final int editor_base = 2130903058;
	public static final int editor_date = 2130903059;
	public static final int editor_draw_colorpicker = 2130903060;
	public static final int editor_drawing = 2130903061;
	public static final int editor_image = 2130903062;
	public static final int editor_location = 2130903063;
	public static final int editor_manatee_scanner = 2130903064;
	public static final int editor_multiselect = 2130903065;
	public static final int editor_phone = 2130903066;
	public static final int editor_picklist = 2130903067;
	public static final int editor_signature = 2130903068;
	public static final int editor_ssn = 2130903069;
	public static final int editor_text = 2130903070;
	public static final int editor_time = 2130903071;
	public static final int editor_timespan = 2130903072;
	public static final int editor_zipcode = 2130903073;
	public static final int list_item_divider = 2130903074;
	public static final int list_item_editor_picklist_option = 2130903075;
	public static final int list_item_element_attachment = 2130903076;
	public static final int list_item_element_audio = 2130903077;
	public static final int list_item_element_choice = 2130903078;
	public static final int list_item_element_counter = 2130903079;
	public static final int list_item_element_default = 2130903080;
	public static final int list_item_element_esri = 2130903081;
	public static final int list_item_element_image = 2130903082;
	public static final int list_item_element_image_label = 2130903083;
	public static final int list_item_element_label = 2130903084;
	public static final int list_item_element_manatee = 2130903085;
	/**
	 * Values skip from 2130903085 to 2130903087 between these names, so adjacent names need not
	 * hold adjacent numbers.
	 */
	public static final int list_item_element_range = 2130903087;
	public static final int list_item_element_signature = 2130903088;
	public static final int list_item_element_subform = 2130903089;
	public static final int list_item_element_text_area = 2130903090;
	public static final int list_item_element_toggle = 2130903091;
	public static final int list_item_form = 2130903093;
	public static final int list_item_form_info_properties = 2130903094;
	public static final int list_item_pages = 2130903095;
	public static final int map_basemap = 2130903096;
	public static final int map_basemap_item = 2130903097;
	public static final int map_callout = 2130903098;
	public static final int map_favor = 2130903099;
	public static final int printer_item = 2130903101;
}

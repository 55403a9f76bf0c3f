package com.dalledor.apps.iform.core;

/**
 * Each value is a packed resource ID, 0xPPTTEEEE: a package byte, a type byte, then an entry
 * index. 2131493010 is 0x7F0C0092, which is package 0x7F, type 0x0C and entry 146. The number has
 * to agree with the resource table in the same APK. A changed number makes findViewById return
 * null, or makes a Resources lookup throw Resources.NotFoundException. As static final int
 * constants, these values are inlined by Java into every class that reads them, so those classes
 * must be rebuilt along with this one.
 */
public final class R$id {
	public static final int accept_button = 2131493010;
	public static final int activity_element_editor_action_done = 2131493077;
	public static final int activity_form_info_action_info = 2131493078;
	public static final int activity_form_info_action_open = 2131493079;
	public static final int activity_form_list_action_logout = 2131493081;
	public static final int activity_form_list_action_settings = 2131493082;
	/**
	 * Declaration order is alphabetical, not numeric. sync is 2131493080, one below logout's
	 * 2131493081 on the line above. Do not infer ranges or ordering from position in this file.
	 */
	public static final int activity_form_list_action_sync = 2131493080;
	public static final int activity_page_edit_action_edit = 2131493084;
	/**
	 * save (2131493083) comes before edit (2131493084) in value, the reverse of name order. The
	 * same holds for plus (2131493087) and list (2131493088) on the map page.
	 */
	public static final int activity_page_edit_action_save = 2131493083;
	public static final int activity_page_list_action_map = 2131493086;
	public static final int activity_page_list_action_plus = 2131493085;
	public static final int activity_page_map_action_list = 2131493088;
	public static final int activity_page_map_action_plus = 2131493087;
	public static final int activity_page_map_action_select = 2131493089;
	public static final int activity_searchable_element_editor_action_search = 2131493090;
	public static final int activity_splash_image_view = 2131492930;
	public static final int buttonLayout = 2131492966;
	public static final int camera_display = 2131492907;
	public static final int cancel_button = 2131493008;
	public static final int cancel_drawingColorPicker = 2131492967;
	public static final int cancel_drawingText = 2131492941;
	public static final int clear_button = 2131493009;
	public static final int colorSizeResult = 2131492963;
	public static final int colorpicker_dialog = 2131492961;
	public static final int confirm_drawingColorPicker = 2131492968;
	public static final int confirm_drawingText = 2131492942;
	public static final int counter_button_minus = 2131493031;
	public static final int counter_button_plus = 2131493032;
	public static final int date_selector = 2131492955;
	public static final int delete = 2131493094;
	public static final int dialog_notification_message = 2131492949;
	public static final int dialog_title = 2131492948;
	public static final int display_value = 2131492954;
	public static final int draw_tool = 2131492973;
	public static final int drawingText = 2131492940;
	public static final int drawing_accept_button = 2131492970;
	public static final int drawing_clear_button = 2131492971;
	public static final int drawing_image_button = 2131492974;
	public static final int drawing_paint_button = 2131492975;
	public static final int drawing_surface = 2131492972;
	public static final int drawing_text_button = 2131492976;
	public static final int edit_country = 2131493001;
	public static final int edit_extension = 2131493006;
	public static final int edit_phone = 2131493003;
	public static final int edit_phone_mask = 2131493004;
	public static final int edit_ssn = 2131493011;
	public static final int edit_ssn_mask = 2131493012;
	public static final int edit_text = 2131493013;
	public static final int edit_text_mask = 2131493014;
	public static final int edit_zipaddon = 2131493021;
	public static final int edit_zipaddon_mask = 2131493022;
	public static final int edit_zipcode = 2131493018;
	public static final int edit_zipcode_mask = 2131493019;
	public static final int editor_stub = 2131492953;
	public static final int element_check_box = 2131493039;
	public static final int element_description = 2131492960;
	public static final int element_details = 2131492937;
	public static final int element_image_label = 2131493033;
	public static final int element_label = 2131492936;
	public static final int element_picklist = 2131493034;
	public static final int element_seekbar = 2131493036;
	public static final int element_seekvalue = 2131493035;
	public static final int eraser = 2131492978;
	public static final int form_border_view = 2131493053;
	public static final int form_bottom_bar = 2131493040;
	public static final int form_disable_cover = 2131493055;
	public static final int form_grid = 2131492921;
	public static final int form_icon = 2131493037;
	public static final int form_info_activity_background = 2131492910;
	public static final int form_info_activity_form_description = 2131492915;
	public static final int form_info_activity_form_description_scroll = 2131492914;
	public static final int form_info_activity_form_icon = 2131492913;
	public static final int form_info_activity_form_name = 2131492911;
	public static final int form_info_activity_form_version = 2131492912;
	public static final int form_info_image_view = 2131493042;
	public static final int form_info_info_button = 2131493054;
	public static final int form_info_properties_activity_list_view_custom = 2131492919;
	public static final int form_info_properties_activity_list_view_meta = 2131492918;
	public static final int form_info_properties_background_view = 2131492916;
	public static final int form_info_properties_list_key = 2131493056;
	public static final int form_info_properties_list_value = 2131493057;
	public static final int form_info_record_done_image_view = 2131493043;
	public static final int form_info_record_done_text_view = 2131493044;
	public static final int form_info_record_download_image_view = 2131493051;
	public static final int form_info_record_download_text_view = 2131493052;
	public static final int form_info_record_draft_image_view = 2131493045;
	public static final int form_info_record_draft_text_view = 2131493046;
	public static final int form_info_record_partial_image_view = 2131493049;
	public static final int form_info_record_partial_text_view = 2131493050;
	public static final int form_info_record_wait_image_view = 2131493047;
	public static final int form_info_record_wait_text_view = 2131493048;
	public static final int form_info_view = 2131493041;
	public static final int form_name = 2131493038;
	public static final int image = 2131492979;
	public static final int last_week = 2131492957;
	/**
	 * This has the same name as R$drawable.list_background (2130837641) but is a different
	 * resource. Passing this view ID to a drawable lookup fails or picks the wrong entry.
	 */
	public static final int list_background = 2131492920;
	public static final int listview = 2131492951;
	public static final int locationAccTxt = 2131492989;
	public static final int locationAltTxt = 2131492985;
	public static final int locationLatTxt = 2131492981;
	public static final int locationLongTxt = 2131492983;
	public static final int locationProvTxt = 2131492991;
	public static final int locationRefreshButton = 2131492995;
	public static final int locationSpdTxt = 2131492987;
	public static final int locationTimeTxt = 2131492993;
	public static final int login_name = 2131492945;
	public static final int login_password = 2131492946;
	public static final int manatee_about_button = 2131492998;
	public static final int manatee_flash_button = 2131492997;
	public static final int map = 2131492924;
	public static final int map_basemap_button = 2131492929;
	public static final int map_basemap_icon = 2131493063;
	public static final int map_basemap_list = 2131493062;
	public static final int map_basemap_name = 2131493064;
	public static final int map_basemap_title = 2131493061;
	public static final int map_callout_list = 2131493068;
	public static final int map_callout_title = 2131493065;
	public static final int map_callout_zoom_button = 2131493066;
	public static final int map_dialog_confirm_button = 2131493070;
	public static final int map_expand_button = 2131492927;
	public static final int map_favor_button = 2131492928;
	public static final int map_favor_checkbox = 2131493071;
	public static final int map_favor_list = 2131493072;
	public static final int map_favor_title = 2131493069;
	public static final int map_locate_button = 2131492926;
	public static final int map_locator = 2131492925;
	public static final int next_week = 2131492959;
	public static final int okButton = 2131492952;
	public static final int option_list = 2131493030;
	public static final int pen = 2131492977;
	public static final int pick_image = 2131492939;
	public static final int picklist = 2131492999;
	public static final int picklist_option_icon_check_box = 2131493026;
	public static final int picklist_option_icon_image_view = 2131493023;
	public static final int picklist_option_icon_label_view = 2131493024;
	public static final int picklist_option_icon_radio_button = 2131493027;
	public static final int play_button = 2131493028;
	public static final int preview_view = 2131492996;
	public static final int print = 2131493095;
	public static final int radiobutton = 2131493076;
	public static final int record_button = 2131493029;
	public static final int record_list_item_layout_background = 2131493058;
	public static final int record_list_item_layout_base = 2131493059;
	public static final int record_list_item_record_status = 2131493060;
	public static final int right_arrow = 2131492938;
	public static final int selected_size = 2131492964;
	public static final int selected_view = 2131492965;
	public static final int signature_surface = 2131493007;
	public static final int sizeSeekBar = 2131492962;
	public static final int sso_webview = 2131492932;
	public static final int take_picture = 2131492908;
	public static final int textview1 = 2131493074;
	public static final int time_selector = 2131493015;
	public static final int titlebar = 2131492947;
	public static final int today = 2131492958;
	public static final int toolbar = 2131492923;
}

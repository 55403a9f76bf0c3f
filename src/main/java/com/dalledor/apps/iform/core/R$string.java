package com.dalledor.apps.iform.core;

/**
 * Type byte 0x07: 2131165212 is 0x7F07001C. getString picks the text for the current locale.
 * Printing the int itself, for example through String.valueOf, shows the number rather than the
 * text.
 */
public final class R$string {
	public static final int about_url = 2131165212;
	public static final int activity_form_info_properties_title = 2131165331;
	public static final int activity_form_info_title = 2131165332;
	public static final int activity_page_map_action_select_description = 2131165338;
	/**
	 * Not in numeric order: app_name (2131165214) follows entries in the 2131165331 range, so
	 * declaration order says nothing about the number.
	 */
	public static final int app_name = 2131165214;
	public static final int button_ok = 2131165341;
	/**
	 * Shares its name with R$id.cancel_button (2131493008). The two numbers differ in type byte,
	 * 0x07 here and 0x0C there.
	 */
	public static final int cancel_button = 2131165216;
	public static final int cancel_page_message = 2131165217;
	public static final int cancel_page_negative = 2131165218;
	public static final int cancel_page_neutral = 2131165219;
	public static final int cancel_page_positive = 2131165220;
	public static final int cancel_page_title = 2131165221;
	public static final int connecting_with_ssl = 2131165224;
	public static final int connecting_without_ssl = 2131165225;
	public static final int contact_dalledor_chooser = 2131165226;
	public static final int contact_dalledor_to = 2131165229;
	/**
	 * This group jumps from 2131165349 to 2131165351, so related strings are not contiguous.
	 */
	public static final int database_indexing_upgrade_popup_message = 2131165346;
	public static final int database_indexing_upgrade_popup_negative_button_title = 2131165347;
	public static final int database_indexing_upgrade_popup_positive_button_title = 2131165348;
	public static final int database_indexing_upgrade_popup_successful = 2131165349;
	public static final int database_indexing_upgrade_popup_title = 2131165351;
	public static final int default_password = 2131165353;
	public static final int default_user_name = 2131165355;
	public static final int description_setting = 2131165359;
	public static final int disruptathon_password = 2131165242;
	public static final int done_button = 2131165243;
	public static final int downloading_company_assignments = 2131165247;
	public static final int downloading_company_info = 2131165248;
	public static final int downloading_option_list = 2131165250;
	public static final int downloading_record = 2131165252;
	public static final int error = 2131165258;
	public static final int esri_feature_id = 2131165360;
	public static final int esri_global_id = 2131165361;
	public static final int faq_url = 2131165362;
	public static final int form_info_properties_created_by = 2131165363;
	public static final int form_info_properties_created_date = 2131165364;
	public static final int form_info_properties_id = 2131165365;
	public static final int form_info_properties_modified_by = 2131165366;
	public static final int form_info_properties_modified_date = 2131165367;
	public static final int form_info_properties_version = 2131165368;
	public static final int form_saved_as_draft = 2131165262;
	public static final int image_source_title = 2131165266;
	public static final int invalid_ssl_certificate = 2131165369;
	public static final int location_latitude = 2131165371;
	public static final int location_longitude = 2131165372;
	public static final int login_successful = 2131165267;
	public static final int manatee_msg_about = 2131165373;
	public static final int manatee_title_about = 2131165374;
	/**
	 * The map_basemap_* names also appear in R$drawable with values near 2130837647. String and
	 * drawable IDs are not interchangeable.
	 */
	public static final int map_basemap_satellite = 2131165377;
	public static final int map_basemap_streets = 2131165378;
	public static final int map_basemap_topo = 2131165379;
	public static final int map_favor_top_only = 2131165381;
	public static final int media_error_refresh_access_token = 2131165383;
	public static final int media_error_unknown_protocol = 2131165384;
	public static final int menu_login = 2131165270;
	public static final int menu_logout = 2131165271;
	public static final int menu_logout_confirmation = 2131165272;
	public static final int menu_no = 2131165273;
	public static final int menu_password_required = 2131165274;
	public static final int menu_sync_login = 2131165276;
	public static final int menu_sync_sso = 2131165386;
	public static final int menu_username_required = 2131165277;
	public static final int menu_yes = 2131165278;
	public static final int msg_camera_insufficient_memory = 2131165389;
	public static final int msg_invalid_masked_text = 2131165394;
	public static final int msg_invalid_phone = 2131165395;
	public static final int msg_invalid_ssn = 2131165396;
	public static final int msg_invalid_zipcode = 2131165397;
	public static final int msg_map_requires_internet = 2131165398;
	public static final int ok = 2131165284;
	public static final int prefs_advanced_settings = 2131165399;
	public static final int prefs_version = 2131165309;
	public static final int rekey_database = 2131165313;
	public static final int report = 2131165314;
	public static final int support_url = 2131165322;
	public static final int synchronization_successful = 2131165323;
	public static final int synchronize_notification_finished_message = 2131165411;
	public static final int synchronize_popup_message = 2131165412;
	public static final int synchronize_popup_title = 2131165413;
	public static final int widget_counter_reset_confirm = 2131165415;
	public static final int widget_counter_reset_confirmation_message = 2131165416;
	public static final int widget_counter_reset_confirmation_title = 2131165417;
}

package com.dalledor.apps.iform.core;

/**
 * Type byte 0x02: 2130837505 is 0x7F020001. Names such as list_background and
 * map_basemap_satellite also exist in R$id or R$string with other numbers, so the class prefix
 * decides which resource is meant.
 */
public final class R$drawable {
	public static final int action_bar_basemap = 2130837505;
	public static final int action_bar_edit = 2130837507;
	public static final int action_bar_expand = 2130837508;
	public static final int action_bar_info = 2130837510;
	public static final int action_bar_list = 2130837511;
	public static final int action_bar_locate = 2130837512;
	public static final int action_bar_logout = 2130837513;
	public static final int action_bar_map = 2130837514;
	public static final int action_bar_plus = 2130837515;
	public static final int action_bar_right_arrow = 2130837516;
	public static final int action_bar_save = 2130837517;
	public static final int action_bar_search = 2130837518;
	public static final int action_bar_search_view_cancel = 2130837519;
	public static final int action_bar_settings = 2130837520;
	public static final int action_bar_sync = 2130837521;
	public static final int action_bar_tick = 2130837522;
	public static final int btn_play = 2130837532;
	public static final int btn_record = 2130837544;
	public static final int flash_button_off = 2130837598;
	public static final int flash_button_on = 2130837599;
	public static final int form_info = 2130837600;
	public static final int form_info_border = 2130837601;
	public static final int form_info_triangle = 2130837603;
	public static final int list_background = 2130837641;
	public static final int manatee_icon = 2130837644;
	public static final int map_basemap_satellite = 2130837647;
	public static final int map_basemap_streets = 2130837648;
	public static final int map_basemap_topo = 2130837649;
	public static final int map_record_done = 2130837653;
	public static final int map_record_download = 2130837654;
	public static final int map_record_draft = 2130837655;
	public static final int map_record_partial = 2130837656;
	public static final int map_record_wait = 2130837657;
	public static final int notification_icon = 2130837662;
	public static final int pause = 2130837663;
	public static final int play = 2130837666;
	public static final int record_done = 2130837684;
	public static final int record_download = 2130837685;
	public static final int record_draft = 2130837686;
	public static final int record_partial = 2130837687;
	public static final int record_wait = 2130837688;
	public static final int splash = 2130837700;
	public static final int stop = 2130837701;
}

package com.dalledor.apps.iform.core;

/**
 * Type byte 0x09: 2131296256 is 0x7F090000. The value read through getBoolean can vary with device
 * configuration.
 */
public final class R$bool {
	public static final int menu_forms_activity_should_show_settings = 2131296256;
	public static final int menu_forms_activity_should_show_sync = 2131296257;
	public static final int prefs_sso_flag = 2131296264;
	public static final int widget_file_upload_enabled = 2131296265;
}

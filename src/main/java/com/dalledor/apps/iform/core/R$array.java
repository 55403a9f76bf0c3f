package com.dalledor.apps.iform.core;

/**
 * 2131230726 is 0x7F080006: package 0x7F, type byte 0x08, entry 6.
 */
public final class R$array {
	public static final int manatee_key_list = 2131230726;
	public static final int widget_file_upload_valid_mime_type = 2131230727;
}

/*
 * Caches the label font size and typeface read from the default shared preferences keys
 * labelFontSize and labelFontType. A null sharedPrefs marks the cache as stale, so the first read
 * of either value loads both, and refresh() clears it so that the next read reloads them.
 * setContext must be called before the first read.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

public class ZCFont {
    /**
     * fontSize and fontType are meaningful only while sharedPrefs is non-null.
     */
    private static float fontSize;
    private static Typeface fontType;
    private static SharedPreferences sharedPrefs = null;
    private static Context context = null;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static float defaultFontSize() {
        if (sharedPrefs == null) {
            _getDefaultFontSize();
            _getDefaultFontType();
        }
        return fontSize;
    }

    public static Typeface defaultFontType() {
        if (sharedPrefs == null) {
            _getDefaultFontSize();
            _getDefaultFontType();
        }
        return fontType;
    }

    public static void refresh() {
        sharedPrefs = null;
    }

    private static void _getDefaultFontSize() {
        if (sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The size is stored as a string that must parse as an integer: "14" gives 14.0f, while
        // "12.5" throws NumberFormatException.
        String fontSizeStr = sharedPrefs == null ? "12" : sharedPrefs.getString("labelFontSize", "12");
            fontSize = new Integer(fontSizeStr);


    }

    private static void _getDefaultFontType() {
        if (sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        String fontTypeStr = sharedPrefs == null ? "0" : sharedPrefs.getString("labelFontType", "0");
        int fontTypeIndex = new Integer(fontTypeStr);
        Typeface typeface = Typeface.SANS_SERIF;
        // 1 selects serif and 2 selects monospace; 0 and any other index give sans serif.
        switch (fontTypeIndex) {
            case 0:
                typeface = Typeface.SANS_SERIF;
                break;
            case 1:
                typeface = Typeface.SERIF;
                break;
            case 2:
                typeface = Typeface.MONOSPACE;
                break;
        }
        fontType = typeface;
    }
}

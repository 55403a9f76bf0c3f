/*
 * Wraps android.util.Log so that each level is written only when its flag allows it. The flags are
 * fixed once at class load from LOGLEVEL, and verbose output stays off on its own switch.
 */
package com.dalledor.apps.iform.core.util;

import android.util.Log;

public class ZLog {
    private static int LOGLEVEL = Log.DEBUG;

    private static boolean LOG_VERBOSE = false;
    /**
     * Log levels ascend from VERBOSE 2 to ERROR 6, so DEBUG (3) enables debug, info, warn and
     * error output.
     */
    private static boolean LOG_DEBUG = (LOGLEVEL <= Log.DEBUG);
    private static boolean LOG_INFO = (LOGLEVEL <= Log.INFO);
    private static boolean LOG_WARN = (LOGLEVEL <= Log.WARN);
    private static boolean LOG_ERROR = (LOGLEVEL <= Log.ERROR);

    public static void v(String tag, String message) {
        if (LOG_VERBOSE) {
            Log.v(tag, message);
        }
    }
    public static void d(String tag, String message) {
        if (LOG_DEBUG) {
            Log.d(tag, message);
        }
    }
    public static void i(String tag, String message) {
        if (LOG_INFO) {
            Log.i(tag, message);
        }
    }
    public static void w(String tag, String message) {
        if (LOG_WARN) {
            Log.w(tag, message);
        }
    }
    public static void e(String tag, String message) {
        if (LOG_ERROR) {
            Log.e(tag, message);
        }
    }
}

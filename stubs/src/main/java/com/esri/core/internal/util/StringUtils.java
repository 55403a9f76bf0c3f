// Stand-in for the map SDK's StringUtils: emptiness tests and joins for query parameters.
package com.esri.core.internal.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isEmpty(long[] values) {
        return values == null || values.length == 0;
    }

    public static String join(String[] values, String separator) {
        return StringUtil.join(values, separator);
    }

    public static String join(long[] values, String separator) {
        return StringUtil.join(values, separator);
    }
}

// Stand-in for the map SDK's StringUtil: joins array values with a separator.
package com.esri.core.internal.util;

public class StringUtil {

    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            sb.append(sb.length() == 0 ? "" : separator).append(value);
        }
        return sb.toString();
    }

    public static String join(long[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (long value : values) {
            sb.append(sb.length() == 0 ? "" : separator).append(value);
        }
        return sb.toString();
    }
}

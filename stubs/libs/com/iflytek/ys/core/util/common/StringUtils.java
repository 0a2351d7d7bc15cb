// Stand-in for iFlytek ys-core's common StringUtils.
package com.iflytek.ys.core.util.common;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Null equals null. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

// Stand-in for iFlytek ys-core's string StringUtils.
package com.iflytek.ys.core.util.string;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}

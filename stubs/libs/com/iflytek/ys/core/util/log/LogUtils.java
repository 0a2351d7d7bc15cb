// Stand-in for iFlytek ys-core's LogUtils: writes to the Android log.
package com.iflytek.ys.core.util.log;

import android.util.Log;

public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

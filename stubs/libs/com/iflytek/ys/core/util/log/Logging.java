// Stand-in for iFlytek ys-core's Logging: writes to the Android log.
package com.iflytek.ys.core.util.log;

import android.util.Log;

public class Logging {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /** Debug logging is always on in this build. */
    public static boolean isDebugLogging() {
        return true;
    }
}

// Stand-in for iFlytek ys-core's OsVersionUtils.
package com.iflytek.ys.core.util.system;

import android.os.Build;

public class OsVersionUtils {
    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}

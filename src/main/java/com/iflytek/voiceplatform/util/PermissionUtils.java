/*
 * Checks at runtime whether the app holds the record-audio permission.
 */
package com.iflytek.voiceplatform.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.iflytek.ys.core.util.string.StringUtils;
import com.iflytek.ys.core.util.system.OsVersionUtils;

public class PermissionUtils {
    public static boolean hasRecordPermission(Context context) {
        return checkPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Check permission
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean checkPermission(Context context, String permission) {
        // Before Android 6.0 permissions are granted at install, so the check answers true. A null
        // context or an empty permission name also answers true instead of failing.
        if (!OsVersionUtils.isMarshmallowOrAbove())
            return true;

        if (context == null)
            return true;

        if (StringUtils.isEmpty(permission))
            return true;

        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}

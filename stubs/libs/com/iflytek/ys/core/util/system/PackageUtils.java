// Stand-in for iFlytek ys-core's PackageUtils.
package com.iflytek.ys.core.util.system;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.iflytek.ys.core.util.hash.HashUtils;

import java.security.MessageDigest;

public class PackageUtils {
    /** Hex digest (algorithm e.g. "md5") of the app's first signing certificate; "" if unknown. */
    public static String getSignature(Context context, String algorithm) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return HashUtils.toHex(MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            return "";
        }
    }
}

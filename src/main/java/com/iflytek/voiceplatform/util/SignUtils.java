/*
 * Computes X-Sign by appending the body's lowercase hash to appKey and the decimal timestamp, then
 * hashing again; a null appKey or body gives an empty string.
 */
package com.iflytek.voiceplatform.util;

import com.iflytek.ys.core.util.hash.HashUtils;

/**
 * Sign util
 */

public class SignUtils {
    public static String computeSign(String appKey, long timestamp, byte[] body) {
        if (appKey == null || body == null) {
            return "";
        }
        String shaStr = appKey + timestamp + HashUtils.hash(body).toLowerCase();
        return HashUtils.hash(shaStr).toLowerCase();
    }
}

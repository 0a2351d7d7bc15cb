/*
 * Format checks for phone numbers and email addresses; null or empty input is never valid.
 */
package com.brirebex.smarthome.base.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * 手机号与邮箱的格式校验
 */
public class ValidationUtils {

    public static boolean isMobilePhone(String phone) {
        // The whole string must match: 11 digits, first 1, second one of 3, 4, 5, 7 or 8;
        // 13812345678 passes, 16012345678 fails.
        return !TextUtils.isEmpty(phone) && phone.matches("1[34578]\\d{9}");
    }

    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

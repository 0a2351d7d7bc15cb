/*
 * Builds a .jpg file name from the current local time down to the millisecond; two calls in the
 * same millisecond give the same name.
 */
package com.brirebex.smarthome.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 上传文件名
 */
public class FileNameUtil {

    public static String newFileName() {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".jpg";
    }
}

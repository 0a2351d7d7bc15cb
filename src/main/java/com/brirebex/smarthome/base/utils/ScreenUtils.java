/*
 * Screen size in pixels from system resources, so no Context is needed.
 */
package com.brirebex.smarthome.base.utils;

import android.content.res.Resources;

/**
 * 屏幕尺寸(像素)
 */
public class ScreenUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}

/*
 * Renders any Drawable into a new ARGB_8888 bitmap that the caller owns.
 */
package com.brirebex.smarthome.base.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Drawable 转 Bitmap
 */
public class BitmapUtil {

    /**
     * Returns a new bitmap the caller may recycle; null for a null or empty drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A bitmap drawable is copied, not returned, so recycling the result leaves the drawable's
        // bitmap intact; the copy is immutable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        // Other drawables are drawn at their intrinsic size; colour drawables report -1 and so
        // give null.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints nothing onto the canvas.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}

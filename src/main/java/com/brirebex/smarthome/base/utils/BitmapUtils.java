/*
 * Decodes an image file at a reduced size in two passes: first bounds only, then pixels with a
 * power-of-two sample size.
 */
package com.brirebex.smarthome.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 按尺寸缩放解码图片
 */
public class BitmapUtils {

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the
     * requested size; null when the file cannot be decoded.
     */
    public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing file or one that is not an image leaves outWidth and outHeight at -1.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Example: 4000x3000 with 1000x1000 requested: 2 gives 2000x1500, which passes; 4 would
        // give 1000x750, under 1000 high, so sampleSize stays 2.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        // Must be switched off again, or the second decode also returns only bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}

/*
 * Helpers for files in the app's cache directory and for writing a bitmap to a path.
 */
package com.brirebex.smarthome.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 应用私有文件
 */
public class FileUtil {

    public static File getFile(Context context, String name) {
        // Only builds the path; nothing is created on disk, and the system may clear this
        // directory.
        return new File(context.getCacheDir(), name);
    }

    /**
     * Writes the bitmap at full quality; false for a null bitmap or a failed write.
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        if (bitmap == null) {
            return false;
        }
        // try-with-resources closes the stream on every path; a missing parent directory ends in
        // the IOException branch.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 100 matters only for lossy formats, and the result is compress's own success
            // flag.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Log.e("FileUtil", "saveBitmap", e);
            return false;
        }
    }
}

/*
 * Builds intents for the system crop activity and writes JPEG files. Every crop asks for a square
 * 300x300 image written to an output Uri rather than returned inside the result intent. Uris for
 * files handed to other apps come from the FileProvider helper of UpdateDownloadService, through
 * getFileUri.
 */
package com.brirebex.smarthome.base.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rsd.ui.service.UpdateDownloadService;

/**
 * 图片保存与系统裁剪
 */
public class ImageUtils {

    /**
     * Crops the file in place: the cropper reads it through the app's FileProvider and writes its
     * result back to the same file.
     */
    public static Intent cropFileIntent(Context context, File file) {
        Uri uri = getFileUri(context, file);
        Intent intent = cropIntent(uri, uri);
        // Both grants are needed because the cropper reads the content Uri and then overwrites the
        // same file through it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * The source Uri is used as given; the result goes to the output file through a file Uri.
     */
    public static Intent cropUriIntent(Uri source, File output) {
        return cropIntent(source, Uri.fromFile(output));
    }

    private static Intent cropIntent(Uri source, Uri output) {
        // On a device with no activity for this action, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect together with outputX and outputY of 300 gives a 300x300 square.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        // Keeps the bitmap out of the result intent, whose size is limited; the image is read from
        // the output Uri instead.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The format goes as the enum's name, JPEG.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    /**
     * A content Uri of the app's FileProvider, for handing a file to another app.
     */
    public static Uri getFileUri(Context context, File file) {
        return UpdateDownloadService.getFileUri(context, file);
    }

    /**
     * Unlike FileUtil.saveBitmap, always writes JPEG at the given quality, from 0 to 100; errors
     * are only logged and nothing is returned.
     */
    public static void saveBitmap(Bitmap bitmap, String path, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e("ImageUtils", "saveBitmap", e);
        }
    }
}

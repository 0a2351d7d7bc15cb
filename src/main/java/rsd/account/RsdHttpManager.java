/*
 * Subclasses the response-cache HTTP base only to send its log hooks to Logcat under the tag
 * RsdHttpManager, passing the constructor arguments straight through.
 */
package rsd.account;

import android.util.Log;

import com.google.gson.Gson;
import com.brarevo.http.cache.ResponseCacheBase;

import java.io.File;

import okhttp3.Interceptor;

/**
 * Http 管理器，将日志输出到 Logcat。
 */
public class RsdHttpManager extends ResponseCacheBase {
    public RsdHttpManager(String url, Gson gson, File cacheDir, Interceptor requestDecorator) {
        super(url, gson, cacheDir, requestDecorator);
    }

    @Override
    public void logMessage(String message) {
        // Plain messages are also logged at error level.
        Log.e("RsdHttpManager", message);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        Log.e("RsdHttpManager", message, throwable);
    }
}

package rsd.account;

import android.util.Log;

import com.b.a.e;
import com.brarevo.http.cache.ResponseCacheBase;

import java.io.File;

import okhttp3.u;

/**
 * Http 管理器，将日志输出到 Logcat。
 */
public class RsdHttpManager extends ResponseCacheBase {
    public RsdHttpManager(String url, e gson, File cacheDir, u requestDecorator) {
        super(url, gson, cacheDir, requestDecorator);
    }

    @Override
    public void logMessage(String message) {
        Log.e("RsdHttpManager", message);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        Log.e("RsdHttpManager", message, throwable);
    }
}

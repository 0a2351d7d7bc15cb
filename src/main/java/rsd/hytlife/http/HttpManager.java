package rsd.hytlife.http;

import android.util.Log;

import com.b.a.e;

import d.a.a.h;
import d.s;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import rsd.hytlife.http.api.HytlifeApi;

public class HttpManager {
    public String baseUrl;
    public OkHttpClient client;
    public HytlifeApi api;
    public e callback;

    public HttpManager(e callback) {
        this(ApiConfig.baseUrl, callback, ApiConfig.connectTimeout, ApiConfig.readTimeout);
    }

    public HttpManager(String baseUrl, e callback, long connectTimeout, long readTimeout) {
        // baseUrl must be assigned before buildClient runs, because buildClient reads it to choose
        // the builder.
        this.baseUrl = baseUrl;
        this.callback = callback;

        client = buildClient(connectTimeout, readTimeout)
                .a(new okhttp3.a.a_2(this::logMessage).a(okhttp3.a.a_2.a_3.BODY))
                .a();

        api = new s.a_2()
                .a(baseUrl)
                .a(d.b.a.a_2.a())
                .a(h.a())
                .a(client)
                .a()
                .a(HytlifeApi.class);
    }

    private OkHttpClient.Builder buildClient(long connectTimeout, long readTimeout) {
        // Only a base URL beginning exactly with "https" gets the HTTP/1.1-only builder. Both
        // branches count timeouts in seconds, so the default 5 means 5 seconds.
        if (baseUrl.startsWith("https")) {
            // HTTPS connections are limited to HTTP/1.1
            return new OkHttpClient.Builder()
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .a(connectTimeout, TimeUnit.SECONDS)
                    .b(readTimeout, TimeUnit.SECONDS)
                    .a(true);
        }

        return new OkHttpClient.Builder()
                .a(connectTimeout, TimeUnit.SECONDS)
                .b(readTimeout, TimeUnit.SECONDS);
    }

    /**
     * Also receives the client's log output, all written at error level.
     */
    public void logMessage(String message) {
        Log.e("HytlifeHttpManager", message);
    }

    public void logException(String message, Throwable throwable) {
        Log.e("HytlifeHttpManager", message, throwable);
    }

}

/*
 * Builds one OkHttpClient and a Retrofit HytlifeApi on top of it for a base URL; callers use the
 * api field, whose calls return RxJava2 Observables decoded by Gson, while client, gson and
 * baseUrl stay public for reuse. buildClient must run after baseUrl is assigned, since it picks
 * the client setup from the URL scheme.
 */
package rsd.hytlife.http;

import android.util.Log;

import com.google.gson.Gson;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.Retrofit;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import rsd.hytlife.http.api.HytlifeApi;

public class HttpManager {
    public String baseUrl;
    public OkHttpClient client;
    public HytlifeApi api;
    public Gson gson;

    /**
     * Defaults are read from ApiConfig's static fields each time this constructor runs.
     */
    public HttpManager(Gson gson) {
        this(ApiConfig.baseUrl, gson, ApiConfig.connectTimeout, ApiConfig.readTimeout);
    }

    public HttpManager(String baseUrl, Gson gson, long connectTimeout, long readTimeout) {
        this.baseUrl = baseUrl;
        this.gson = gson;

        // The token calls carry the client secret, codes and refresh tokens in their URLs and
        // bodies, so the client logs nothing.
        client = buildClient(connectTimeout, readTimeout)
                .addInterceptor(new okhttp3.logging.HttpLoggingInterceptor(this::logMessage).setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.NONE))
                .build();

        // Retrofit resolves the interface's leading-slash paths against the host root of baseUrl,
        // so any path part of baseUrl is dropped.
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(HytlifeApi.class);
    }

    private OkHttpClient.Builder buildClient(long connectTimeout, long readTimeout) {
        // Any URL starting with "https" is pinned to HTTP/1.1 with connection retries on; others
        // keep OkHttp's default protocols and retry setting.
        if (baseUrl.startsWith("https")) {
            // HTTPS connections are limited to HTTP/1.1
            return new OkHttpClient.Builder()
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true);
        }

        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS);
    }

    /**
     * Written at error level.
     */
    public void logMessage(String message) {
        Log.e("HytlifeHttpManager", message);
    }

    public void logException(String message, Throwable throwable) {
        Log.e("HytlifeHttpManager", message, throwable);
    }

}

/*
 * Builds the two RxJava2 Retrofit service proxies, DeviceApi and CloudApi, on top of the HTTP
 * client and response cache that BaseApiClient sets up. Both proxies share the inherited
 * httpClient and baseUrl and differ only in their converter: GsonConverterFactory for DeviceApi,
 * JsonConverterFactory for CloudApi. Both converters come from create() with no arguments, so the
 * gson argument reaches only the superclass. The short constructor fills in a default cache name,
 * size and timeouts.
 */
package com.brarevo.http.cache;

import com.google.gson.Gson;
import com.brarevo.http.BaseApiClient;
import com.brarevo.http.HttpDefaults;
import com.brarevo.http.cache.api.CloudApi;
import com.brarevo.http.cache.api.DeviceApi;
import com.brarevo.http.codec.JsonConverterFactory;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.brarevo.http.codec.GsonConverterFactory;

import java.io.File;

import okhttp3.Interceptor;

/**
 * API接口的抽象基类
 * 使用父类的httpClient创建各Retrofit接口
 */
public abstract class ResponseCacheBase extends BaseApiClient {
    public DeviceApi deviceApi;
    public CloudApi cloudApi;

    public ResponseCacheBase(String baseUrl, Gson gson, File cacheFolder,
                             String cacheFileName, long cacheSize, long readTimeout, long connectTimeout, Interceptor interceptor) {
        super(baseUrl, gson, cacheFolder, cacheFileName, cacheSize, connectTimeout, readTimeout, interceptor);
        // httpClient is filled in by the superclass constructor, so both Retrofit builders read it
        // only after super has run; each interface call made later goes through that shared
        // client.
        deviceApi = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build().create(DeviceApi.class);
        cloudApi = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(JsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build().create(CloudApi.class);
    }

    public ResponseCacheBase(String baseUrl, Gson gson, File cacheFolder, Interceptor interceptor) {
        // The cache limit is 10 * 1024 * 1024 = 10485760 bytes, and both timeouts come from
        // HttpDefaults.
        this(baseUrl, gson, cacheFolder, "HttpResponseCache", 10 * 1024 * 1024, HttpDefaults.readTimeout, HttpDefaults.connectTimeout, interceptor);
    }

}

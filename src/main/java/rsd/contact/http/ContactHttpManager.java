/*
 * Builds the Retrofit ContactApi once per instance: base URL from App.instance, 10-second
 * timeouts, full body logging, the given Gson for conversion, and RxJava2 Observables as results.
 */
package rsd.contact.http;

import android.util.Log;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rsd.contact.http.api.ContactApi;
import rsd.ui.App;

/**
 * Client of the contact upload, which the RSD cloud serves.
 */
public class ContactHttpManager {
    public ContactApi api;

    public ContactHttpManager(Gson gson) {
        // App.instance and its baseUrl must be set first; Retrofit rejects a null or malformed URL
        // when building.
        String baseUrl = App.instance.baseUrl;

        // Level.BODY logs the headers and full bodies of requests and replies through logMessage,
        // at error level.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor(this::logMessage).setLevel(HttpLoggingInterceptor.Level.BODY))
                .build();

        // With the RxJava2 adapter, uploadContacts returns an Observable that sends the request
        // only when subscribed.
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(ContactApi.class);
    }

    private void logMessage(String message) {
        Log.e("ContactHttpManager", message);
    }
}

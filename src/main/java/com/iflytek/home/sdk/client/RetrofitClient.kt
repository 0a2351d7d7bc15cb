/*
 * Builds one OkHttp-backed Retrofit instance and hands out cached API proxies from it.
 * initRetrofit must run before createApi, because reading the unset lateinit retrofit field
 * throws.
 */
package com.iflytek.home.sdk.client

import android.content.Context
import android.preference.PreferenceManager
import retrofit2.Retrofit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class RetrofitClient(val context: Context) : Client {

    private lateinit var retrofit: Retrofit
    /**
     * Caches one proxy per interface class, so repeated createApi calls return the same instance.
     */
    private var apis = HashMap<Class<*>, Any>()

    override fun initRetrofit() {
        val builder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .pingInterval(1, TimeUnit.SECONDS)
                .addInterceptor(getNetworkInterceptor())

        val client = builder.build()

        // The base URL comes from the rsd.iflyos.url system property and falls back to the iflyos
        // host; the scalars converter lets endpoints return plain Strings.
        retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("rsd.iflyos.url", "https://home.iflyos.cn"))
                .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                .client(client)
                .build()
    }

    /**
     * add the Authorization header when an access token is stored
     */
    private fun getNetworkInterceptor(): Interceptor {
        // Preferences are read on every request, so a newly stored or cleared token applies to the
        // next call; a null or empty token leaves the request unchanged.
        return Interceptor { chain ->
            val accessToken = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("accessToken", null)

            val request = chain.request()
            if (!accessToken.isNullOrEmpty()) {
                var builder = chain.request().newBuilder()
                builder = builder.header("Authorization", "Bearer $accessToken")
                chain.proceed(builder.build())
            } else {
                chain.proceed(request)
            }
        }
    }

    override fun <T> createApi(clazz: Class<out T>): T {
        if (!apis.containsKey(clazz)) {
            apis[clazz] = retrofit.create(clazz) as Any
        }
        return apis[clazz] as T
    }
}

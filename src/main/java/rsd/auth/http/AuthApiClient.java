/*
 * Builds an OkHttp client and the Retrofit AuthApi service for one base URL, with connect and read
 * timeouts in seconds. baseUrl is stored before createOkHttpClient runs, because that method picks
 * the HTTPS branch from it. An https base gets a TLS context with default trust and hostname
 * checks, limited to HTTP/1.1 with retries; any other base, or a failed TLS setup, gets a plain
 * builder. logError and logException send the request log and setup errors to the Android log.
 */
package rsd.auth.http;

import android.util.Log;

import com.google.gson.Gson;

import retrofit2.Retrofit;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import rsd.auth.http.api.AuthApi;

/**
 * Http管理
 */
public class AuthApiClient {

    /**
     * Gson
     */
    public Gson gson;
    /**
     * httpclient
     */
    public OkHttpClient httpClient;
    /**
     * 服务的根路径
     */
    public String baseUrl;
    /**
     * 服务
     */
    public AuthApi service;

    /**
     * Timeouts are in seconds, so 15 and 30 mean 15 s to connect and 30 s per read; a null or
     * malformed baseUrl makes startsWith or Retrofit's baseUrl throw, failing construction.
     */
    public AuthApiClient(String baseUrl, Gson gson, final long connectTimeout, final long readTimeout) {
        // 设置基础地址
        this.baseUrl = baseUrl;
        this.gson = gson;
        // 设置http，日志只输出请求行和响应码，不含Authorization头和响应体
        httpClient = createOkHttpClient(connectTimeout, readTimeout)
                .addInterceptor(new okhttp3.logging.HttpLoggingInterceptor(this::logError).setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BASIC))
                .build();
        // 创建api
        service = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).client(httpClient).build().create(AuthApi.class);
    }

    /**
     * Returns a builder rather than a client so the constructor can add the logging interceptor
     * before build.
     */
    private OkHttpClient.Builder createOkHttpClient(final long connectTimeout, final long readTimeout) {
        // https链接使用系统默认的证书及主机名校验
        if (baseUrl.startsWith("https")) {
            // The lambda only forwards, so hostnames are checked exactly as by
            // HttpsURLConnection's default verifier.
            final HostnameVerifier hostnameVerifier = (hostname, session) -> verifyHostname(hostname, session);

            // If getInstance or init throws, the catch only logs and control falls through to the
            // plain builder, which uses OkHttp's default TLS settings.
            try {
                // 使用系统默认的信任管理器
                final SSLContext sslContext = SSLContext.getInstance("TLS");

                // With null key and trust managers, the installed providers' default factories
                // supply them.
                sslContext.init(null, null,
                        new SecureRandom());

                // Limiting protocols to HTTP/1.1 keeps OkHttp from negotiating HTTP/2;
                // retryOnConnectionFailure lets it retry requests after some connection failures.
                return new OkHttpClient.Builder()
                        .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                        .sslSocketFactory(sslContext.getSocketFactory())
                        .connectTimeout(connectTimeout, TimeUnit.SECONDS).readTimeout(readTimeout, TimeUnit.SECONDS)
                        .hostnameVerifier(hostnameVerifier).retryOnConnectionFailure(true);
            } catch (Exception e) {
                // app无法正常执行，日志告知
                logException("getUnsafeOkHttpClient", e);
            }
        }
        // 普通请求
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS).readTimeout(readTimeout, TimeUnit.SECONDS);
    }

    /**
     * Returns the platform verifier's verdict; false, for example when the certificate doesn't
     * name this host, makes OkHttp fail the connection.
     */
    private static boolean verifyHostname(String hostname, SSLSession session
    ) {
        /*使用系统默认的hostname校验*/
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * Serves as the HttpLoggingInterceptor logger, so each BASIC line (request line and response
     * code) is logged at error level under AuthHttpManager.
     */
    public void logError(String msg) {
        Log.e("AuthHttpManager", msg);
    }

    /**
     * Logs the TLS setup failure with its stack trace under the label createOkHttpClient passes.
     */
    public void logException(String msg, Throwable throwable) {
        Log.e("AuthHttpManager", msg, throwable);
    }

}

/*
 * Builds, in the constructor, one OkHttpClient and a Retrofit proxy for DeviceQueryApi, and keeps
 * both in public fields for subclasses and callers. The steps run in order. An optional disk cache
 * is made first. Next comes a client builder whose TLS setup depends on whether baseUrl starts
 * with "https". Last, either the given interceptor or a body-level logging interceptor is added.
 * Subclasses supply logMessage and logError, and these run while the constructor is still
 * executing. So they must not depend on subclass fields that are set after super() returns.
 */
package com.brarevo.http;

import com.google.gson.Gson;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.brarevo.http.api.DeviceQueryApi;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;

/**
 * 网络请求客户端基类
 */
public abstract class BaseApiClient {
    public String baseUrl;
    public Gson gson;
    public OkHttpClient httpClient;
    public DeviceQueryApi apiService;

    public BaseApiClient(String baseUrl, Gson gson, File cacheDir, String cacheSubdir,
                         long cacheSize, long connectTimeout, long readTimeout, Interceptor interceptor) {
        this.baseUrl = baseUrl;
        this.gson = gson;

        Cache cache = createCache(cacheDir, cacheSubdir, cacheSize);
        OkHttpClient.Builder clientBuilder = createClientBuilder(connectTimeout, readTimeout);

        // createCache returns null when cacheDir is null. In that case the builder gets no cache,
        // and every request goes to the network.
        OkHttpClient.Builder cacheClientBuilder = cache != null ? clientBuilder.cache(cache) : clientBuilder;
        if (interceptor == null) {
            // The default logger runs at BODY level, so request and response headers and full
            // bodies are passed line by line to the subclass's logMessage.
            interceptor = new HttpLoggingInterceptor(this::logMessage).setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        // The interceptor is added as an application interceptor on the builder picked above. The
        // same built client then backs every Retrofit call.
        httpClient = cacheClientBuilder.addInterceptor(interceptor).build();

        // Retrofit's own Gson converter is used here, with a default Gson. The gson passed to the
        // constructor is only stored in the field.
        Retrofit restAdapter = new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).client(httpClient).build();
        apiService = restAdapter.create(DeviceQueryApi.class);
    }

    /**
     * Receives the logging interceptor's output and the cache-directory failure note. It can be
     * called before a subclass constructor body has run.
     */
    public abstract void logMessage(String message);
    public abstract void logError(String message, Throwable throwable);

    /**
     * 创建缓存，cacheDir为空时不使用缓存
     */
    private Cache createCache(File cacheDir, String cacheSubdir, long cacheSize) {
        // No directory means no cache, rather than a failure.
        if (cacheDir == null) {
            return null;
        }
        File file = new File(cacheDir, cacheSubdir);
        if (!file.exists()) {
            // If mkdirs fails, this is only logged. A Cache is still created on the same path.
            boolean mkdirs = file.mkdirs();
            if (!mkdirs) {
                logMessage("provideOkHttpCache not mkdirs");
            }
        }
        return new Cache(file, cacheSize);
    }

    /**
     * Delegates to the platform default HostnameVerifier, so the certificate's names are matched
     * against the requested host.
     */
    private static boolean verifyHostname(String host, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }

    /**
     * 创建客户端构造器
     */
    private OkHttpClient.Builder createClientBuilder(long connectTimeout, long readTimeout) {
        /*判断是否为Https链接*/
        boolean https = baseUrl.startsWith("https");
        // The check is case-sensitive. A baseUrl starting with "HTTPS" takes the plain builder at
        // the end.
        if (https) {
            // A trust manager that validates certificate chains against the system's default trust store
            TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
                // A client-side connection checks only the server's chain, so this method's empty
                // body is not reached by this client's outgoing requests.
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // A new factory is built on every server check. Passing a null KeyStore
                        // loads the platform's default trust store, and its first trust manager
                        // does the actual chain validation.
                        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        factory.init((KeyStore) null);
                        ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                    } catch (GeneralSecurityException e) {
                        // Wrapping the error keeps the declared exception type, so a failed lookup
                        // aborts the handshake instead of passing silently.
                        throw new CertificateException(e);
                    }
                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    // Returns an empty array rather than the default store's issuer list.
                    return new java.security.cert.X509Certificate[]{};
                }
            }};

            //使用系统默认的主机名校验器
            HostnameVerifier hostnameVerifier = (hostname, session) -> verifyHostname(hostname, session);

            try {
                // Install the validating trust manager
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered.
                sslContext.init(null, trustManagers, new SecureRandom());

                // Create an ssl socket factory with that trust manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                // Limits this client to HTTP/1.1, so HTTP/2 is never negotiated. It also turns on
                // retryOnConnectionFailure. Timeouts are taken in seconds.
                return new OkHttpClient.Builder()
                        .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                        .sslSocketFactory(sslSocketFactory)
                        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                        .readTimeout(readTimeout, TimeUnit.SECONDS)
                        .hostnameVerifier(hostnameVerifier)
                        .retryOnConnectionFailure(true);
            } catch (Exception e) {
                // Any failure while setting up TLS is logged, and control falls through to the
                // plain builder below, which keeps OkHttp's default TLS and hostname checks.
                logError("getUnsafeOkHttpClient", e);
            }
        }
        // Used for non-https URLs and as the TLS fallback. A connectTimeout of 5 gives a 5-second
        // limit.
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS);
    }
}

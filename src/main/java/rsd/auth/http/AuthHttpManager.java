package rsd.auth.http;

import android.util.Log;

import com.b.a.e;

import d.s;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import okhttp3.x;
import okhttp3.y;

import rsd.auth.http.api.AuthApi;

/**
 * Http管理
 */
public class AuthHttpManager {

    /**
     * 设备api
     */
    public e deviceApi;
    /**
     * httpclient
     */
    public x httpClient;
    /**
     * 服务的根路径
     */
    public String baseUrl;
    /**
     * 服务
     */
    public AuthApi service;

    public AuthHttpManager(String baseUrl, e deviceApi, final long connectTimeout, final long readTimeout) {
        // 设置基础地址
        this.baseUrl = baseUrl;
        this.deviceApi = deviceApi;
        // 设置http，默认进行日志输出
        httpClient = createOkHttpClient(connectTimeout, readTimeout)
                .a(new okhttp3.a.a_2(this::logError).a(okhttp3.a.a_2.a_3.BODY))
                .a();
        // 创建api
        service = new s.a_2().a(baseUrl).a(d.b.a.a_2.a()).a(httpClient).a().a(AuthApi.class);
    }

    private x.a_2 createOkHttpClient(final long connectTimeout, final long readTimeout) {
        // https链接使用系统默认的证书及主机名校验
        if (baseUrl.startsWith("https")) {
            final HostnameVerifier hostnameVerifier = (hostname, session) -> verifyHostname(hostname, session);

            try {
                // 使用系统默认的信任管理器
                final SSLContext sslContext = SSLContext.getInstance("TLS");

                sslContext.init(null, null,
                        new SecureRandom());

                return new x.a_2()
                        .a(Collections.singletonList(y.HTTP_1_1))
                        .a(sslContext.getSocketFactory())
                        .a(connectTimeout, TimeUnit.SECONDS).b(readTimeout, TimeUnit.SECONDS)
                        .a(hostnameVerifier).a(true);
            } catch (Exception e) {
                // app无法正常执行，日志告知
                logException("getUnsafeOkHttpClient", e);
            }
        }
        // 普通请求
        return new x.a_2()
                .a(connectTimeout, TimeUnit.SECONDS).b(readTimeout, TimeUnit.SECONDS);
    }

    private static boolean verifyHostname(String hostname, SSLSession session
    ) {
        /*使用系统默认的hostname校验*/
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    public void logError(String msg) {
        Log.e("AuthHttpManager", msg);
    }

    public void logException(String msg, Throwable throwable) {
        Log.e("AuthHttpManager", msg, throwable);
    }

}

/*
 * HTTP defaults: base URL from system property rsd.hyt.url or a fallback; timeouts in seconds.
 */
package rsd.hytlife.http;

import android.text.TextUtils;

public class ApiConfig {
    public static String baseUrl = System.getProperty("rsd.hyt.url", "https://api.example");
    public static int connectTimeout = 5;
    public static int readTimeout = 5;

    public static String toBearerToken(String accessToken) {
        // Null or empty tokens give null, not a bare "Bearer ".
        if (TextUtils.isEmpty(accessToken)) {
            return null;
        }
        return "Bearer " + accessToken;
    }
}

// Stand-in for iFlytek ys-core's RequestConfig: the app's requests read nothing from it.
package com.iflytek.ys.core.http.config;

public class RequestConfig {
}

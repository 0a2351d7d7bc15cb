/*
 * HTTP request that sends a raw byte body with signed headers and parses the reply as a JSON
 * object. The timestamp is fixed at construction and used both in X-Cur-Time and in the signature,
 * so the two always agree. The appKey itself is never sent; it is only mixed into X-Sign.
 */
package com.iflytek.voiceplatform.request;

import com.iflytek.voiceplatform.SdkConfig;
import com.iflytek.voiceplatform.util.SignUtils;
import com.iflytek.ys.core.http.config.RequestConfig;
import com.iflytek.ys.core.http.request.BaseHttpRequest;
import com.iflytek.ys.core.util.log.Logging;
import com.iflytek.ys.core.util.system.PackageUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadRequest extends BaseHttpRequest {
    private String appId;
    private String appKey;
    private String token;
    private long timestamp;

    public FileUploadRequest(String appId, String appKey, String token, long timestamp) {
        this.appId = appId;
        this.appKey = appKey;
        this.token = token;
        this.timestamp = timestamp;
    }

    private String buildPkgInfo() {
      return "pkgname=" + SdkConfig.getContext().getPackageName() + ";pkgsign="
                + PackageUtils.getSignature(SdkConfig.getContext(), "md5");
    }

    @Override
    protected String getRequestName() {
        return "FileUploadRequest";
    }

    @Override
    protected Map<String, String> buildHeaders(String requestUrl, byte[] body, RequestConfig requestConfig) {
        Map<String, String> headers = new HashMap<>();
        // Headers are built from the body passed in here, so the signature covers exactly the
        // bytes being sent.
        headers.put("X-App-Info", "appid=" + appId + ';' + "portal=android");
        headers.put("X-Token", token);
        headers.put("X-Cur-Time", String.valueOf(timestamp));
        headers.put("X-Pkg-Info", buildPkgInfo());
        headers.put("X-Sign", SignUtils.computeSign(appKey, timestamp, body));
        return headers;
    }

    @Override
    protected byte[] encodeBody(Object origin, RequestConfig requestConfig) {
        // The origin must already be a byte array, since any other type fails the cast; the bytes
        // go out unchanged.
        return identityBody((byte[]) origin, requestConfig);
    }

    protected byte[] identityBody(byte[] body, RequestConfig requestConfig) {
        return body;
    }

    protected JSONObject parseJson(byte[] data, RequestConfig requestConfig) throws UnsupportedEncodingException, JSONException {
        // The reply is decoded as UTF-8, and text that is not a JSON object throws JSONException
        // to the caller.
        JSONObject resultJson = new JSONObject(new String(data, "utf-8"));
        if (Logging.isDebugLogging()) {
            Logging.d(getRequestName(), "result = " + resultJson);
        }
        return resultJson;
    }

    @Override
    protected Object parseResult(byte[] data, RequestConfig requestConfig) throws UnsupportedEncodingException, JSONException {
        return parseJson(data, requestConfig);
    }
}

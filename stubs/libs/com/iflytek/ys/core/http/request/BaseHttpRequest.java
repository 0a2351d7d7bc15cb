// Stand-in for iFlytek ys-core's BaseHttpRequest: an HTTP POST with OkHttp whose headers, body
// and result parsing come from the subclass; the outcome goes to the RequestListener.
package com.iflytek.ys.core.http.request;

import com.iflytek.ys.core.http.config.RequestConfig;
import com.iflytek.ys.core.request.RequestListener;
import com.iflytek.ys.core.util.log.Logging;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class BaseHttpRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final RequestConfig config = new RequestConfig();
    private RequestListener listener;

    protected abstract String getRequestName();

    protected abstract Map<String, String> buildHeaders(String url, byte[] body, RequestConfig config);

    protected abstract byte[] encodeBody(Object origin, RequestConfig config);

    protected abstract Object parseResult(byte[] data, RequestConfig config) throws Exception;

    public void setCallback(RequestListener<?> listener) {
        this.listener = listener;
    }

    /** Posts data to url in the background; seq comes back with the result. */
    @SuppressWarnings("unchecked")
    public void upload(int seq, String url, Object data) {
        byte[] body = encodeBody(data, config);
        Request.Builder builder = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), body));
        Map<String, String> headers = buildHeaders(url, body, config);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logging.e(getRequestName(), "upload failed", e);
                error("-1", String.valueOf(e.getMessage()), seq);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object result;
                try {
                    if (!response.isSuccessful()) {
                        error(String.valueOf(response.code()), response.message(), seq);
                        return;
                    }
                    result = parseResult(response.body().bytes(), config);
                } catch (Exception e) {
                    Logging.e(getRequestName(), "bad response", e);
                    error("-1", String.valueOf(e.getMessage()), seq);
                    return;
                } finally {
                    response.close();
                }
                if (listener != null) {
                    listener.onResponse(result, seq);
                }
            }
        });
    }

    private void error(String code, String desc, long seq) {
        if (listener != null) {
            listener.onUploadError(code, desc, seq);
        }
    }
}

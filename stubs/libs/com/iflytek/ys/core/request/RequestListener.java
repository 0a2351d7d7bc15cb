// Stand-in for iFlytek ys-core's RequestListener: the result of a request, or its error.
package com.iflytek.ys.core.request;

public interface RequestListener<T> {
    void onResponse(T result, long seq);

    void onUploadError(String code, String desc, long seq);
}

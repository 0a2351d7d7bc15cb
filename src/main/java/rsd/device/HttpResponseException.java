package rsd.device;

import android.support.annotation.Nullable;

import d.r;

public class HttpResponseException extends Exception {
    public r mResponse;

    public HttpResponseException(@Nullable r response) {
        super(response ==null ? "unknown": response.a() + ":" + response.b());
        this.mResponse = response;
    }
}

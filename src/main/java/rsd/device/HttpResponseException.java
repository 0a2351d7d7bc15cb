/*
 * Wraps an unsuccessful Retrofit Response, which may be null; the message is the HTTP code and
 * message, e.g. "404:Not Found", or "unknown".
 */
package rsd.device;

import android.support.annotation.Nullable;

import retrofit2.Response;

public class HttpResponseException extends Exception {
    public Response mResponse;

    public HttpResponseException(@Nullable Response response) {
        super(response ==null ? "unknown": response.code() + ":" + response.message());
        this.mResponse = response;
    }
}

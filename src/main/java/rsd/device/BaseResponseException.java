/*
 * Carries a failed BaseResponse, which may be null; the message is "code:msg" taken from it, or
 * "unknown" when it is null.
 */
package rsd.device;

import android.support.annotation.Nullable;

import com.brarevo.http.entity.BaseResponse;

public class BaseResponseException extends Exception {
    public BaseResponse mResponse;

    public BaseResponseException(@Nullable BaseResponse response) {
        super(response ==null ? "unknown": response.code + ":" + response.msg);
        this.mResponse = response;
    }
}

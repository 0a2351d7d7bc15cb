/*
 * Common envelope of HTTP replies: a status code and a message that subclasses extend with payload
 * fields, plus checks on the code.
 */
package com.brarevo.http.entity;

public class BaseResponse {
    public String code;
    public String msg;

    /**
     * No-argument constructor for Gson when it reads replies.
     */
    public BaseResponse() {
    }

    public BaseResponse(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    // 0000表示成功
    public boolean isSuccess() {
        // Comparing from the literal side gives false, not an exception, when the reply has no
        // code.
        return "0000".equals(code);
    }

    // 1001表示token失效，需要重新登录
    public boolean tokenInValid() {
        return "1001".equals(code);
    }

    @Override
    public String toString() {
        return "BaseResponse{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }
}

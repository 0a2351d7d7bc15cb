/*
 * Reply to a code request; exist stays false when the key is missing.
 */
package com.brarevo.http.entity;

public class SendVerifyCodeResponse extends BaseResponse {
    // 手机号已注册
    public boolean exist;

    public boolean isExist() {
        return exist;
    }
}

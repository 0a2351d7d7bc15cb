/*
 * Request body asking for a verification code to be sent to a phone, with type giving its purpose.
 */
package com.brarevo.http.entity;

public class SendVerifyCodeRequest {
    public String phone;
    // 1 注册，2 修改密码
    public int type;

    public SendVerifyCodeRequest(String phone, int type) {
        this.phone = phone;
        this.type = type;
    }
}

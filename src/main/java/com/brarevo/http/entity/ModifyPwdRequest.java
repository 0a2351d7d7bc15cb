/*
 * Password-change request body; Gson writes phone, np, vcode and check under those keys.
 */
package com.brarevo.http.entity;

public class ModifyPwdRequest {
    public String phone;
    // 新密码
    public String np;
    public String vcode;
    public String check;
}

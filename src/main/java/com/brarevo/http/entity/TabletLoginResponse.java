package com.brarevo.http.entity;

import com.b.a.a.c_2;

/**
 * Login reply. The token and other values are stored as plain strings with no checks.
 */
public class TabletLoginResponse {

    @c_2(a = "code")
    private String mCode;
    @c_2(a = "last")
    private String mLast;
    @c_2(a = "msg")
    private String mMsg;
    @c_2(a = "token")
    private String mToken;
    @c_2(a = "u")
    private String mU;
    @c_2(a = "usertype")
    private String mUsertype;

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getLast() {
        return mLast;
    }

    public void setLast(String last) {
        this.mLast = last;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String msg) {
        this.mMsg = msg;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public String getU() {
        return mU;
    }

    public void setU(String u) {
        this.mU = u;
    }

    public String getUsertype() {
        return mUsertype;
    }

    public void setUsertype(String usertype) {
        this.mUsertype = usertype;
    }


    /**
     * 当返回code = 0000 的时候代表成功 ，其他code值 均为失败
     * @return
     */
    public boolean isSuccess(){
        // Compared from the literal side, so a null code yields false instead of throwing.
        return "0000".equals(mCode);
    }
}

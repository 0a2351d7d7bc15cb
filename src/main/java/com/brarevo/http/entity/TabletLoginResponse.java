/*
 * Gson-mapped login reply holding a status code, message, token and the "last", "u" and "usertype"
 * values as strings. Keys missing from the JSON leave their fields null.
 */
package com.brarevo.http.entity;

import com.google.gson.annotations.SerializedName;

public class TabletLoginResponse {

    @SerializedName(value = "code")
    private String mCode;
    @SerializedName(value = "last")
    private String mLast;
    @SerializedName(value = "msg")
    private String mMsg;
    @SerializedName(value = "token")
    private String mToken;
    @SerializedName(value = "u")
    private String mU;
    @SerializedName(value = "usertype")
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
        // Constant-first comparison, so a null code counts as failure instead of throwing.
        return "0000".equals(mCode);
    }
}

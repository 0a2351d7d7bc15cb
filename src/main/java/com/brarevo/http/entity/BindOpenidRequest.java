/*
 * Request body sending the session token with a push client id and a type; each field is written
 * under its own name.
 */
package com.brarevo.http.entity;

public class BindOpenidRequest {
    public String token;
    // 推送的clientid
    public String openid;
    public String type;

    public BindOpenidRequest(String token, String openid, String type) {
        this.token = token;
        this.openid = openid;
        this.type = type;
    }
}

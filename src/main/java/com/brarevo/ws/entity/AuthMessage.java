/*
 * Socket message carrying the access token; the preset code is written along with it.
 */
package com.brarevo.ws.entity;

/**
 * 登录认证消息, code 1000, data 为 access token
 */
public class AuthMessage {
    public int code = 1000;
    public String data;

    public AuthMessage(String accessToken) {
        this.data = accessToken;
    }
}

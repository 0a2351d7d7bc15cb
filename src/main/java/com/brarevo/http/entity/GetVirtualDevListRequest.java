/*
 * Body for the virtual device list: deviceid and token.
 */
package com.brarevo.http.entity;

public class GetVirtualDevListRequest {
    public String deviceid;
    public String token;

    public GetVirtualDevListRequest(String deviceid, String token) {
        this.deviceid = deviceid;
        this.token = token;
    }
}

/*
 * Request body for binding a device, filled once through the constructor; field names are the JSON
 * keys Gson writes.
 */
package com.brarevo.http.entity;

public class BindDeviceRequest {
    public String feedid;
    public String token;
    public String pdid;
    public String key;
    public String ext;

    public BindDeviceRequest(String feedid, String token, String pdid, String key, String ext) {
        this.feedid = feedid;
        this.token = token;
        this.pdid = pdid;
        this.key = key;
        this.ext = ext;
    }
}

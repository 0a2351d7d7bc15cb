/*
 * Request body with a device id and a name; field names become the JSON keys.
 */
package com.brarevo.http.entity;

public class BindModifyRequest {
    public String deviceId;
    public String name;

    public BindModifyRequest(String deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
    }
}

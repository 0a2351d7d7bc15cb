/*
 * Request body carrying token, device id and uuid, written by Gson under these field names.
 */
package com.brarevo.http.entity;

public class DeviceAdminRequest {
    public String token;
    public String deviceid;
    public String uuid;

    public DeviceAdminRequest(String token, String deviceid, String uuid) {
        this.token = token;
        this.deviceid = deviceid;
        this.uuid = uuid;
    }
}

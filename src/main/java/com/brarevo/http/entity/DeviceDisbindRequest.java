/*
 * Request body whose only field is a device id, written under the key deviceId.
 */
package com.brarevo.http.entity;

public class DeviceDisbindRequest {
    public String deviceId;

    public DeviceDisbindRequest(String deviceId) {
        this.deviceId = deviceId;
    }
}

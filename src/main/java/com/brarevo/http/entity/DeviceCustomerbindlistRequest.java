/*
 * Request body holding only the session token, written under the key token.
 */
package com.brarevo.http.entity;

public class DeviceCustomerbindlistRequest {
    public String token;

    public DeviceCustomerbindlistRequest(String token) {
        this.token = token;
    }
}

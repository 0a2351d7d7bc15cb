/*
 * Request body sending tokenData as one string field, not as a nested object.
 */
package com.brarevo.http.entity;

public class TertokenSRequest {
    public String tokenData;

    public TertokenSRequest(String tokenData) {
        this.tokenData = tokenData;
    }
}

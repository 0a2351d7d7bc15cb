/*
 * Holder for one token; TertokenGResponse carries it as a JSON string.
 */
package com.brarevo.http.entity;

public class TertokenData {
    public String hyt_token;

    public TertokenData(String hyt_token) {
        this.hyt_token = hyt_token;
    }
}

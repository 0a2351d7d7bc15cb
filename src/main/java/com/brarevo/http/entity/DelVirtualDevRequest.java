/*
 * Request body naming a virtual device by id, sent with the session token.
 */
package com.brarevo.http.entity;

public class DelVirtualDevRequest {
    public String token;
    public String id;
}

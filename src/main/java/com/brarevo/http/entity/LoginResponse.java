/*
 * Login reply: status plus the session token and the signed-in User.
 */
package com.brarevo.http.entity;

public class LoginResponse extends BaseResponse {
    public String token;
    public User user;
}

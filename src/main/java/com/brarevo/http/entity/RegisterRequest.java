/*
 * Registration request body; every field is a string written under its own name.
 */
package com.brarevo.http.entity;

public class RegisterRequest {
    public String realname;
    public String password;
    public String mobilephone;
    public String vcode;
    public String check;
}

/*
 * Signed-in user as Gson reads it inside LoginResponse; the private fields are filled by
 * reflection, not through setters. Id, login name and phone have only getters, while realname,
 * email, address and icon also have setters, the same four fields UpdateUserInfoRequest sends.
 */
package com.brarevo.http.entity;

public class User {
    private int id;
    private String loginname;
    private String realname;
    private String mobilephone;
    private String email;
    private String address;
    private String icon;

    /**
     * Stays 0 when the reply has no id.
     */
    public int getId() {
        return id;
    }

    public String getLoginname() {
        return loginname;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getMobilephone() {
        return mobilephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}

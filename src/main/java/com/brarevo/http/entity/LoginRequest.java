/*
 * Login request body filled through setters; Gson writes the five public fields and leaves out any
 * that are still null.
 */
package com.brarevo.http.entity;

public class LoginRequest {
    public String machineid;
    public String loginname;
    public String password;
    public String check;
    public String type;

    public void setMachineid(String machineid) {
        this.machineid = machineid;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    /**
     * The password goes into the body as given; nothing in this class changes it.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public void setType(String type) {
        this.type = type;
    }
}

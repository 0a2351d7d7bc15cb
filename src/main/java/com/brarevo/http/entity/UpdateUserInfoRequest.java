/*
 * Request body for updating a profile: the token plus realname, email, address and icon. With the
 * default Gson a null argument is left out of the JSON rather than sent as null.
 */
package com.brarevo.http.entity;

public class UpdateUserInfoRequest {
    public String token;
    public String realname;
    public String email;
    public String address;
    public String icon;

    public UpdateUserInfoRequest(String token, String realname, String email, String address, String icon) {
        this.token = token;
        this.realname = realname;
        this.email = email;
        this.address = address;
        this.icon = icon;
    }
}

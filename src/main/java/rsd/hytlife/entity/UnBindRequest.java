/*
 * Unbind body; account is derived from the user id exactly as BindRequest does.
 */
package rsd.hytlife.entity;

import com.brarevo.http.entity.Md5Utils;

public class UnBindRequest {
    public String type = "unbind";
    public String account;

    public UnBindRequest(int userId) {
        account = Md5Utils.md5(Md5Utils.md5(String.valueOf(userId)));
    }

}

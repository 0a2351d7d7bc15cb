/*
 * Bind body; account is Md5Utils.md5 applied twice to the decimal user id.
 */
package rsd.hytlife.entity;

import com.brarevo.http.entity.Md5Utils;

public class BindRequest {
    public String type = "bind";
    public String account;

    public BindRequest(int userId) {
        account = Md5Utils.md5(Md5Utils.md5(String.valueOf(userId)));
    }
}

/*
 * Reply with BaseResponse's status plus whether the device is bound and an admin phone number.
 */
package com.brarevo.http.entity;

public class DeviceAdminResponse extends BaseResponse {
    // 设备是否已被绑定
    public boolean bind;
    // 管理员手机号
    public String adminphone;

    /**
     * A failed reply without a bind key also gives false, so false alone does not show the request
     * succeeded.
     */
    public boolean isBind() {
        return bind;
    }

    @Override
    public String toString() {
        return "DeviceAdminResponse{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", bind=" + bind +
                ", adminphone='" + adminphone + '\'' +
                '}';
    }
}

/*
 * Unbind reply; disbindSuccess tests code "0000", false when code is null.
 */
package com.brarevo.http.entity;

public class DeviceDisbindResponse extends BaseResponse {

    public DeviceDisbindResponse() {
    }

    public DeviceDisbindResponse(String code, String msg) {
        super(code, msg);
    }

    // 0000表示解绑成功
    public boolean disbindSuccess() {
        return "0000".equals(code);
    }

    @Override
    public String toString() {
        return "BaseResponse{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }
}

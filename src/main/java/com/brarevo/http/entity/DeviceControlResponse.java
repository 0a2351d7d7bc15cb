/*
 * Reply to a device control command, with helpers that check two specific status codes.
 */
package com.brarevo.http.entity;

public class DeviceControlResponse extends BaseResponse {
    public String serial;
    public int feedid;

    public DeviceControlResponse() {
    }

    public DeviceControlResponse(String code, String msg) {
        super(code, msg);
    }

    // 0000表示控制成功
    public boolean controlSuccess() {
        // Checked as "0000".equals(code), so a null code yields false rather than throwing; the
        // same holds for isOffline.
        return "0000".equals(code);
    }

    // 4102表示设备离线
    public boolean isOffline() {
        return "4102".equals(code);
    }

    @Override
    public String toString() {
        return "DeviceControlResponse{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", serial='" + serial + '\'' +
                ", feedid=" + feedid +
                '}';
    }
}

/*
 * Plain holder for a user_devices list whose entries each carry a device_id and a client_id.
 */
package rsd.xiaofei.entity;

import java.util.List;

/**
 * 讯飞用户设备列表
 */
public class XiaofeiDevices {

    public List<UserDevice> user_devices;

    public static class UserDevice {

        public String device_id;
        public String client_id;
    }
}

/*
 * Bundles four device lists into one object so they can be passed around together. The constructor
 * stores each list reference as given, with no copying and no null checks.
 */
package rsd.xiaofei.entity;

import com.brarevo.http.entity.DeviceCustomerbindlistResponse;

import java.util.List;

import rsd.hytlife.entity.DiscoveryResponse;

/**
 * 讯飞设备、rsd 绑定设备、两者映射与宏益通设备的快照
 */
public class XiaoFeiRsdDeviceInfo {

    public List<XiaofeiDevices.UserDevice> userDevices;
    public List<DeviceCustomerbindlistResponse.Result> rsdDevices;
    public List<XiaoFeiRsdDevice> xiaoFeiRsdDevices;
    public List<DiscoveryResponse.Result> hytlifeDevices;

    public XiaoFeiRsdDeviceInfo(List<XiaofeiDevices.UserDevice> userDevices,
                                List<DeviceCustomerbindlistResponse.Result> rsdDevices,
                                List<XiaoFeiRsdDevice> xiaoFeiRsdDevices,
                                List<DiscoveryResponse.Result> hytlifeDevices) {
        // The fields are public and not final, so any holder of this object can replace or change
        // a list after construction.
        this.userDevices = userDevices;
        this.rsdDevices = rsdDevices;
        this.xiaoFeiRsdDevices = xiaoFeiRsdDevices;
        this.hytlifeDevices = hytlifeDevices;
    }
}

package rsd.xiaofei.entity;

import com.brarevo.http.entity.DeviceCustomerbindlistResponse;

import java.util.List;

import rsd.hytlife.entity.DiscoveryResponse;

/**
 * What App holds of the device lists at one moment: iFLYOS devices, RSD bind list, their join and
 * the discovered HYT devices. Any list may be null.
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
        this.userDevices = userDevices;
        this.rsdDevices = rsdDevices;
        this.xiaoFeiRsdDevices = xiaoFeiRsdDevices;
        this.hytlifeDevices = hytlifeDevices;
    }
}

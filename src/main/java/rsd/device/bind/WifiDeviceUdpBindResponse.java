/*
 * Gathers what the UDP bind produced: the raw factory text beside its parsed FactoryInfo, plus the
 * activation and bind replies and the bind-success text. The constructor only stores the
 * references, so any field may be null.
 */
package rsd.device.bind;

import com.brarevo.http.entity.DeviceActivatCommonResponse;
import com.brarevo.http.entity.DeviceBindResponse;

/**
 * wifi设备udp绑定的结果
 */
public class WifiDeviceUdpBindResponse {
    public String factoryDataInfo;
    public FactoryInfo factoryInfo;
    public DeviceActivatCommonResponse activatResponse;
    public String udpBindSuccessData;
    public DeviceBindResponse deviceBindResponse;

    public WifiDeviceUdpBindResponse(String factoryDataInfo, FactoryInfo factoryInfo,
                                     DeviceActivatCommonResponse activatResponse,
                                     String udpBindSuccessData, DeviceBindResponse deviceBindResponse) {
        this.factoryDataInfo = factoryDataInfo;
        this.factoryInfo = factoryInfo;
        this.activatResponse = activatResponse;
        this.udpBindSuccessData = udpBindSuccessData;
        this.deviceBindResponse = deviceBindResponse;
    }
}

/*
 * Groups six string values for a device: serial number, authURL, MAC, code, IP address and port.
 * All are set together through the constructor and stay public and mutable.
 */
package rsd.xiaofei.entity;

/**
 * 小飞智能配置信息
 */
public class XiaoFeiSmartConfigInfo {
    //设备序列号
    public String sn;
    public String authURL;
    public String mac;
    public String code;
    //设备ip地址
    public String ip;
    //设备端口
    public String port;

    public XiaoFeiSmartConfigInfo(String sn, String authURL, String mac, String code, String ip, String port) {
        this.sn = sn;
        this.authURL = authURL;
        this.mac = mac;
        this.code = code;
        this.ip = ip;
        this.port = port;
    }

    /**
     * Includes authURL and code verbatim, so logging the object logs them too.
     */
    @Override
    public String toString() {
        return "XiaoFeiSmartConfigInfo{" +
                "sn='" + sn + '\'' +
                ", authURL='" + authURL + '\'' +
                ", mac='" + mac + '\'' +
                ", code='" + code + '\'' +
                ", ip='" + ip + '\'' +
                ", port='" + port + '\'' +
                '}';
    }
}

// Stand-in for the EspTouch SDK's result class: the IEsptouchResult that EsptouchTask returns.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public class EsptouchResult implements IEsptouchResult {
    private final boolean suc;
    private final String bssid;
    private final InetAddress inetAddress;

    public EsptouchResult(boolean suc, String bssid, InetAddress inetAddress) {
        this.suc = suc;
        this.bssid = bssid;
        this.inetAddress = inetAddress;
    }

    @Override
    public boolean isSuc() {
        return suc;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public InetAddress getInetAddress() {
        return inetAddress;
    }

    @Override
    public String toString() {
        return "EsptouchResult{suc=" + suc + ", bssid=" + bssid + ", inetAddress=" + inetAddress + '}';
    }
}

// Stand-in for the EspTouch SDK's Wi-Fi helper: reads the BSSID of the access point the phone is
// connected to.
package com.espressif.iot.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EspWifiAdminSimple {
    private final Context context;

    public EspWifiAdminSimple(Context context) {
        this.context = context;
    }

    /** "aa:bb:cc:dd:ee:ff", or null when not connected to Wi-Fi. */
    public String getWifiConnectedBssid() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }
}

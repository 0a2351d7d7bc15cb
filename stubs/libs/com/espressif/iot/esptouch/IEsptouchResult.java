// Stand-in for the EspTouch SDK's IEsptouchResult: one device's answer, or a failure.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    /** The device's MAC as 12 lower-case hex digits. */
    String getBssid();

    InetAddress getInetAddress();
}

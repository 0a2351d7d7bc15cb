// Stand-in for Broadcom's Neeze Wi-Fi smart-config sender (obfuscated send name a kept): each call
// sends one UDP packet [ssid length][ssid UTF-8][password length][password UTF-8][IPv4, 4 bytes]
// to system property rsd.device.host (default 127.0.0.1), port rsd.neeze.port (default 7002),
// then waits the packet interval.
package com.broadcom.neeze;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class Neeze {
    private static volatile int packetInterval = 20;

    /** Milliseconds between packets. */
    public static void SetPacketInterval(int ms) {
        packetInterval = ms;
    }

    /** Sends the Wi-Fi name and password once; ip is the phone's address as Android gives it. */
    public static void a(String ssid, String password, int ip) {
        byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] p = password.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(s.length);
        out.write(s, 0, s.length);
        out.write(p.length);
        out.write(p, 0, p.length);
        for (int i = 0; i < 4; i++) {
            out.write(ip >> (8 * i));
        }
        byte[] packet = out.toByteArray();
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress device = InetAddress.getByName(System.getProperty("rsd.device.host", "127.0.0.1"));
            socket.send(new DatagramPacket(packet, packet.length, device, Integer.getInteger("rsd.neeze.port", 7002)));
        } catch (IOException e) {
            // nothing to send to: the next call tries again
        }
        try {
            Thread.sleep(packetInterval);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

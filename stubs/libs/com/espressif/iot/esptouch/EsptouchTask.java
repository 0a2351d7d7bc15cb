// Stand-in for the EspTouch SDK's EsptouchTask: hands the Wi-Fi SSID, BSSID and password to a
// device waiting for provisioning and collects the devices' answers.
//
// Protocol of this stand-in (UDP, resent every 500 ms until answered, interrupted or timed out):
//   request: [ssid length][ssid UTF-8][password length][password UTF-8][AP BSSID, 6 bytes]
//   answer:  [ssid length + password length][device MAC, 6 bytes][device IPv4, 4 bytes]
// The device is at system property rsd.device.host (default 127.0.0.1), port rsd.esptouch.port
// (default 7001); rsd.esptouch.timeout is the wait in ms (default 60000).
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EsptouchTask {
    private static final int RESEND_MS = 500;

    private final byte[] ssid;
    private final byte[] password;
    private final String apBssid;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;
    private IEsptouchListener listener;

    /**
     * isSsidHidden and context are ignored here, unlike the EspTouch SDK, whose task uses them.
     */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        this.ssid = apSsid.getBytes(StandardCharsets.UTF_8);
        this.password = apPassword.getBytes(StandardCharsets.UTF_8);
        this.apBssid = apBssid;
    }

    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    public void interrupt() {
        interrupted = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    /**
     * Blocks until expectTaskResultCount devices answered, interrupt() or the timeout. Without any
     * answer the list holds one failed result.
     */
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        long deadline = System.currentTimeMillis() + Integer.getInteger("rsd.esptouch.timeout", 60000);
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            s.setSoTimeout(RESEND_MS);
            InetAddress device = InetAddress.getByName(System.getProperty("rsd.device.host", "127.0.0.1"));
            byte[] request = buildRequest();
            DatagramPacket out = new DatagramPacket(request, request.length, device, Integer.getInteger("rsd.esptouch.port", 7001));
            byte[] buf = new byte[64];
            while (!interrupted && results.size() < expectTaskResultCount && System.currentTimeMillis() < deadline) {
                s.send(out);
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                IEsptouchResult result = parseAnswer(Arrays.copyOf(in.getData(), in.getLength()));
                if (result != null && !contains(results, result.getBssid())) {
                    results.add(result);
                    if (listener != null) {
                        listener.onEsptouchResultAdded(result);
                    }
                }
            }
        } catch (IOException e) {
            // closed by interrupt(), or no route to the device: what was collected is returned
        } finally {
            socket = null;
        }
        if (results.isEmpty()) {
            results.add(new EsptouchResult(false, null, null));
        }
        return results;
    }

    private byte[] buildRequest() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ssid.length);
        out.write(ssid, 0, ssid.length);
        out.write(password.length);
        out.write(password, 0, password.length);
        // "aa:bb:cc:dd:ee:ff"; an unknown BSSID is sent as zeros
        String[] parts = apBssid == null ? new String[0] : apBssid.split(":");
        for (int i = 0; i < 6; i++) {
            out.write(parts.length == 6 ? Integer.parseInt(parts[i], 16) : 0);
        }
        return out.toByteArray();
    }

    private IEsptouchResult parseAnswer(byte[] data) throws IOException {
        if (data.length != 11 || (data[0] & 0xff) != ((ssid.length + password.length) & 0xff)) {
            return null;
        }
        StringBuilder bssid = new StringBuilder();
        for (int i = 1; i < 7; i++) {
            bssid.append(String.format("%02x", data[i] & 0xff));
        }
        return new EsptouchResult(true, bssid.toString(), InetAddress.getByAddress(Arrays.copyOfRange(data, 7, 11)));
    }

    private static boolean contains(List<IEsptouchResult> results, String bssid) {
        for (IEsptouchResult r : results) {
            if (bssid.equals(r.getBssid())) {
                return true;
            }
        }
        return false;
    }
}

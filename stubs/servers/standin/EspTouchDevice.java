// Stand-in for a Wi-Fi device waiting for EspTouch provisioning: a UDP responder on 127.0.0.1
// that takes the SSID, password and AP BSSID sent by the app's EsptouchTask stand-in and answers
// with its own MAC and address 127.0.0.1 (packet layout in stubs/libs/.../EsptouchTask.java).
// The access point it joins is secured: given an empty password it cannot join and stays silent.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EspTouchDevice {
    /** This device's MAC, as the app reports it (IEsptouchResult.getBssid()). */
    public static final String MAC = "020000a1b2c3";
    private static final byte[] MAC_BYTES = {0x02, 0x00, 0x00, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3};
    private static final byte[] IP_BYTES = {127, 0, 0, 1};

    private DatagramSocket socket;
    /** What the last provisioning packet carried. */
    public volatile String ssid, password, apBssid;

    /** Listens on 127.0.0.1:port (0 picks a free port; see getPort()). */
    public void start(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(IP_BYTES), port));
        Thread thread = new Thread(this::serve, "EspTouchDevice");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(in);
                byte[] answer = answer(in.getData(), in.getLength());
                if (answer != null) {
                    socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private byte[] answer(byte[] data, int length) {
        if (length < 1) {
            return null;
        }
        int ssidLength = data[0] & 0xff;
        if (length < ssidLength + 2) {
            return null;
        }
        int pwdLength = data[1 + ssidLength] & 0xff;
        int bssidAt = 2 + ssidLength + pwdLength;
        if (length != bssidAt + 6) {
            return null;
        }
        ssid = new String(data, 1, ssidLength, StandardCharsets.UTF_8);
        password = new String(data, 2 + ssidLength, pwdLength, StandardCharsets.UTF_8);
        apBssid = String.format("%02x:%02x:%02x:%02x:%02x:%02x", data[bssidAt], data[bssidAt + 1],
                data[bssidAt + 2], data[bssidAt + 3], data[bssidAt + 4], data[bssidAt + 5]);
        if (pwdLength == 0) {
            return null;
        }

        byte[] answer = new byte[11];
        answer[0] = (byte) (ssidLength + pwdLength);
        System.arraycopy(MAC_BYTES, 0, answer, 1, 6);
        System.arraycopy(IP_BYTES, 0, answer, 7, 4);
        return answer;
    }
}

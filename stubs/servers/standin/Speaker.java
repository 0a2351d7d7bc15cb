// Stands in for the smart speaker in smart-config (or, with a serial not starting with "ZX", for
// another device that answers the same way): it listens on 127.0.0.1 for the Neeze sender's
// packets ([length][ssid][length][password][IPv4]). Once it has heard a Wi-Fi name ("_Bb_" and a
// name, or "_XF_NO_encryption") and until an iFLYOS account has added it (through its authURL on
// the iFLYOS stand-in), it announces itself once a second as the JSON that
// XiaoFeiSmartConfigActivity reads ({sn "ZX..", authURL, mac, code, ip, port}) over UDP to
// 127.0.0.1 on the port the app listens on (1222 in the app).
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class Speaker implements Runnable {
    static final String CLIENT_ID = "rsdspeaker";
    public final String sn;
    public final String mac = Server.hex(6);
    final String code = Server.hex(4);
    private final int appPort;
    private final IflyosHome home;
    private final DatagramSocket socket;
    /** What the last smart-config packet carried. */
    public volatile String ssid, password;
    private volatile boolean joined;

    Speaker(IflyosHome home, int appPort, String serialPrefix) throws IOException {
        sn = serialPrefix + String.format("%010d", Server.RANDOM.nextInt(Integer.MAX_VALUE));
        this.home = home;
        this.appPort = appPort;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread thread = new Thread(this, "standin-speaker");
        thread.setDaemon(true);
        thread.start();
        Thread listener = new Thread(this::listen, "standin-speaker-listen");
        listener.setDaemon(true);
        listener.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    /** The iFLYOS device id: client id, a dot, the serial (App.getUuidByXiaofeiDeviceId splits it so). */
    public String deviceId() {
        return CLIENT_ID + "." + sn;
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                if (joined && !home.added(deviceId())) {
                    byte[] announcement = Server.GSON.toJson(Server.obj("sn", sn,
                            "authURL", home.url() + "/device/auth?sn=" + sn + "&code=" + code, "mac", mac, "code", code,
                            "ip", "127.0.0.1", "port", String.valueOf(socket.getLocalPort()))).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(announcement, announcement.length,
                            InetAddress.getByName("127.0.0.1"), appPort));
                }
                Thread.sleep(1000);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private void listen() {
        byte[] data = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(data, data.length);
            try {
                socket.receive(in);
            } catch (IOException e) {
                return;
            }
            int ssidLength = data[0] & 0xff;
            if (in.getLength() < ssidLength + 6 || in.getLength() != ssidLength + (data[1 + ssidLength] & 0xff) + 6) {
                continue;
            }
            ssid = new String(data, 1, ssidLength, StandardCharsets.UTF_8);
            password = new String(data, 2 + ssidLength, in.getLength() - ssidLength - 6, StandardCharsets.UTF_8);
            joined |= ssid.equals("_XF_NO_encryption") || ssid.startsWith("_Bb_") && ssid.length() > 4;
        }
    }
}

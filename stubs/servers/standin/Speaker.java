// Stands in for the smart speaker after smart-config: until an iFLYOS account has added it (through
// its authURL on the iFLYOS stand-in), it announces itself once a second as the JSON that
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
    public final String sn = "ZX" + String.format("%010d", (long) Server.RANDOM.nextInt(Integer.MAX_VALUE));
    public final String mac = Server.hex(6);
    final String code = Server.hex(4);
    private final int appPort;
    private final IflyosHome home;
    private final DatagramSocket socket;

    Speaker(IflyosHome home, int appPort) throws IOException {
        this.home = home;
        this.appPort = appPort;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread thread = new Thread(this, "standin-speaker");
        thread.setDaemon(true);
        thread.start();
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
                if (!home.added(deviceId())) {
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
}

// Stands in for the RSD Wi-Fi smart socket (model ATARW1A2) on UDP 127.0.0.1: it answers the bind
// exchange of rsd/device/WifiDeviceBindObservable (frames of rsd/device/FrameCodec, port 38899 in
// the app) with its factory info, then keeps the feed id, access key and user id the app sends.
// Factory info text as rsd/device/bind/FactoryInfo parses it: "uuid:TAR:A2:W1:mac" and, once the
// socket holds a feed, ":feed_id".
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SmartSocket implements Runnable {
    public final String uuid = "ATARW1A2" + String.format("%08d", Server.RANDOM.nextInt(100000000));
    public final String mac = Server.hex(6);
    private final DatagramSocket socket;
    private String feed;

    SmartSocket() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread thread = new Thread(this, "standin-smart-socket");
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** App frames: BB 44, length, 81, command, text, checksum, 44 BB; replies carry 01 instead of 81. */
    private synchronized byte[] answer(byte[] d) {
        int n = d.length;
        if (n < 8 || d[0] != (byte) 0xBB || d[1] != 0x44 || d[n - 2] != 0x44 || d[n - 1] != (byte) 0xBB
                || (d[2] & 0xFF) != n || d[3] != (byte) 0x81 || d[n - 3] != checksum(d)) {
            return null;
        }
        String text = new String(d, 5, n - 8, StandardCharsets.UTF_8);
        if (d[4] == 1 && text.startsWith("RSDWIFI:") && uuid.startsWith(text.substring(8).split(":")[0])) {
            return frame(1, uuid + ":TAR:A2:W1:" + mac + (feed == null ? "" : ":" + feed.split(":")[0]));
        }
        if (d[4] == 2) {
            if (text.split(":").length != 3) {
                return frame(2, "error: expected feed_id:access_key:user_id");
            }
            String result = text.equals(feed) ? "already binded!" : "success";
            feed = text;
            return frame(2, result);
        }
        return null;
    }

    private static byte[] frame(int command, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[body.length + 8];
        f[0] = (byte) 0xBB;
        f[1] = 0x44;
        f[2] = (byte) f.length;
        f[3] = 0x01;
        f[4] = (byte) command;
        System.arraycopy(body, 0, f, 5, body.length);
        f[f.length - 2] = 0x44;
        f[f.length - 1] = (byte) 0xBB;
        f[f.length - 3] = checksum(f);
        return f;
    }

    /** XOR from the length byte to the byte before the checksum, as FrameCodec computes it. */
    private static byte checksum(byte[] f) {
        byte sum = f[2];
        for (int i = 3; i < f.length - 3; i++) {
            sum ^= f[i];
        }
        return sum;
    }
}

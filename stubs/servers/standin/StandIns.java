// Entry point of the stand-ins (no remote service of its own): starts every stand-in server and
// device on 127.0.0.1 (ephemeral ports) and points the app's settings, the Java system properties
// read where the app's literal addresses stand, at them; stop() ends them and clears the settings.
package standin;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class StandIns {
    private static final String[] PROPERTIES = {"rsd.cloud.url", "rsd.ws.url", "rsd.hyt.url", "rsd.hyt.oauth.url",
            "rsd.iflyos.url", "rsd.trainer.url", "rsd.about.url", "rsd.device.host", "rsd.bind.port", "rsd.speaker.port", "rsd.neeze.port", "rsd.esptouch.port"};

    private static RsdCloud cloud;
    private static HytCloud hyt;
    private static IflyosHome iflyos;
    private static Trainer trainer;
    private static SmartSocket socket;
    private static Speaker speaker;
    private static EspTouchDevice espTouch;
    private static int speakerPort;

    private StandIns() {
    }

    /**
     * Each Robolectric sandbox loads its own copy of the stand-ins, but the settings are one per JVM:
     * every call points them at the calling sandbox's stand-ins.
     */
    public static synchronized void start() throws IOException {
        if (cloud == null) {
            startAll();
        }
        System.setProperty("rsd.cloud.url", cloud.url());
        System.setProperty("rsd.ws.url", cloud.url().replace("http:", "ws:") + "/ws");
        System.setProperty("rsd.hyt.url", hyt.url());
        System.setProperty("rsd.hyt.oauth.url", hyt.url() + HytCloud.AUTHORIZE);
        System.setProperty("rsd.iflyos.url", iflyos.url());
        System.setProperty("rsd.trainer.url", trainer.url());
        System.setProperty("rsd.about.url", cloud.url() + "/html/protocol/136092a66fb348919f532e0228b9655f.html");
        System.setProperty("rsd.device.host", "127.0.0.1");
        System.setProperty("rsd.bind.port", String.valueOf(socket.port()));
        System.setProperty("rsd.speaker.port", String.valueOf(speakerPort));
        System.setProperty("rsd.neeze.port", String.valueOf(speaker.port()));
        System.setProperty("rsd.esptouch.port", String.valueOf(espTouch.getPort()));
    }

    private static void startAll() throws IOException {
        cloud = new RsdCloud();
        cloud.start();
        hyt = new HytCloud();
        hyt.start();
        iflyos = new IflyosHome(cloud);
        iflyos.start();
        trainer = new Trainer();
        trainer.start();
        socket = new SmartSocket();
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))) {
            speakerPort = probe.getLocalPort();
        }
        speaker = new Speaker(iflyos, speakerPort, "ZX");
        iflyos.speaker = speaker;
        espTouch = new EspTouchDevice();
        espTouch.start(0);
    }

    public static synchronized void stop() throws IOException {
        if (cloud == null) {
            return;
        }
        espTouch.stop();
        speaker.stop();
        socket.stop();
        trainer.stop();
        iflyos.stop();
        hyt.stop();
        cloud.stop();
        cloud = null;
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    /** A socket fresh from the factory (its own uuid, mac and port), the one the app's bind reaches. */
    public static synchronized SmartSocket newSmartSocket() throws IOException {
        socket = new SmartSocket();
        System.setProperty("rsd.bind.port", String.valueOf(socket.port()));
        return socket;
    }

    /** A device fresh from the factory with this serial prefix ("ZX" for a speaker), the one the app's smart-config reaches; the earlier one goes quiet. */
    public static synchronized Speaker newSpeaker(String serialPrefix) throws IOException {
        speaker.stop();
        speaker = new Speaker(iflyos, speakerPort, serialPrefix);
        iflyos.speaker = speaker;
        System.setProperty("rsd.neeze.port", String.valueOf(speaker.port()));
        return speaker;
    }

    public static RsdCloud cloud() {
        return cloud;
    }

    public static IflyosHome iflyos() {
        return iflyos;
    }

    public static SmartSocket smartSocket() {
        return socket;
    }

    public static Speaker speaker() {
        return speaker;
    }

    public static EspTouchDevice espTouch() {
        return espTouch;
    }
}

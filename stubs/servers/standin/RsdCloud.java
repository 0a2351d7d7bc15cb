// Stands in for the RSD cloud: the HTTP API of CloudApi, DeviceApi and DeviceQueryApi (App.baseUrl,
// "https://server.example:9283"), the contact upload of PhoneBookActivity, the avatar files, the
// app update download, the service agreement page, and the websocket of SocketClient (App.wsUrl,
// "ws://server.example:3014/ws", served here at /ws). Users, tokens, push ids, verify codes, devices
// and their streams, bindings and virtual devices live in memory.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

public final class RsdCloud extends Server {
    static final String OK = "0000";
    static final String BAD_REQUEST = "1000";
    static final String USER_EXISTS = "1002";
    static final String NO_USER = "1003";
    static final String WRONG_CODE = "1004";
    static final String WRONG_PASSWORD = "1101";
    static final String BOUND_TO_OTHER = "4000";
    /** The code the app reads as "token invalid, log in again" (BaseResponse.tokenInValid). */
    static final String TOKEN_INVALID = "1001";
    static final String NOT_FOUND = "4004";
    static final String OFFLINE = "4102";
    /** The firmware the cloud offers; devices leave the factory with 1.0.0. */
    static final String FIRMWARE = "1.0.1";

    static final class User {
        final int id;
        final String phone;
        String password;
        String realname;
        String email = "";
        String address = "";
        String icon = "";
        String tokenData = "";
        String openid;
        JsonArray contacts = new JsonArray();

        User(int id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    static final class Device {
        String id;
        String uuid;
        String brand;
        String model;
        String device;
        String mac;
        String accessKey;
        String createTime;
        long feedId;
        boolean online = true;
        User owner;
        String name;
        final Map<String, String[]> streams = new LinkedHashMap<>();
        final List<JsonObject> virtuals = new ArrayList<>();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<WebSocket, User> sockets = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String[]> releases = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-cloud");
        t.setDaemon(true);
        return t;
    });
    private int nextUser = 1;
    private long nextFeed = 1000;
    private int nextSerial = 1;
    private int nextId = 1;

    RsdCloud() {
        release("201", 2, "1.1", false);
    }

    @Override
    void stop() throws java.io.IOException {
        timer.shutdownNow();
        super.stop();
    }

    /** The verify code last sent to the phone, or null. */
    public synchronized String verifyCode(String phone) {
        String[] code = codes.get(phone);
        return code == null ? null : code[0];
    }

    /** The uuids of the devices bound to the user with this phone. */
    public synchronized List<String> boundUuids(String phone) {
        List<String> uuids = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.owner != null && d.owner.phone.equals(phone)) {
                uuids.add(d.uuid);
            }
        }
        return uuids;
    }

    /** A stream's current value on the device with this uuid, or null. */
    public synchronized String stream(String uuid, String streamId) {
        Device d = devices.get(uuid);
        String[] value = d == null ? null : d.streams.get(streamId);
        return value == null ? null : value[0];
    }

    /** Takes the device on or off line; the owner's sockets get the "onLine" stream. */
    public synchronized void setOnline(String uuid, boolean online) {
        Device d = devices.get(uuid);
        d.online = online;
        push(d, set(d, "onLine", online ? "1" : "0"));
    }

    /** Publishes an app build for an update category (the app asks for category "201"). */
    public synchronized void release(String category, int versionCode, String versionName, boolean necessary) {
        releases.put(category, new String[]{String.valueOf(versionCode), versionName, necessary ? "1" : "0"});
    }

    /** The push id (BindOpenidRequest.openid) the user with this phone registered last, or null. */
    public synchronized String openid(String phone) {
        return users.get(phone).openid;
    }

    /** How many websockets the user with this phone holds open. */
    public synchronized int sockets(String phone) {
        return Collections.frequency(sockets.values(), users.get(phone));
    }

    /** How many contacts the user with this phone uploaded last. */
    public synchronized int contactCount(String phone) {
        return users.get(phone).contacts.size();
    }

    synchronized boolean validToken(String token) {
        return token != null && tokens.containsKey(token);
    }

    @Override
    MockResponse handle(Req r) {
        switch (r.path) {
            case "/ws":
                return new MockResponse().withWebSocketUpgrade(new Socket());
            case "/m/vcode":
                return sendVerifyCode(r);
            case "/m/exists":
                return json(obj("code", OK, "msg", "ok", "exist", users.containsKey(r.p("mobilephone"))));
            case "/m/register":
                return register(r);
            case "/m/login":
                return login(r);
            case "/m/updatep":
                return resetPassword(r);
            case "/app/version":
                return appVersion(r);
            case "/file/upload":
                return upload(r);
            case "/contact/upload":
                return uploadContacts(r);
        }
        if (r.path.startsWith("/file/") && files.containsKey(r.path)) {
            return bytes(files.get(r.path), r.path.endsWith(".png") ? "image/png" : "image/jpeg");
        }
        if (r.path.startsWith("/app/download/")) {
            return download(r);
        }
        if (r.path.startsWith("/html/protocol/")) {
            return page(200, "Service agreement", "<p>Terms of the RSD smart home service (" + esc(r.path) + ").</p>");
        }
        User u = tokens.get(r.p("token"));
        if (u == null) {
            return fail(TOKEN_INVALID, "token invalid");
        }
        switch (r.path) {
            case "/m/update":
                u.realname = or(r.p("realname"), u.realname);
                u.email = or(r.p("email"), u.email);
                u.address = or(r.p("address"), u.address);
                u.icon = or(r.p("icon"), u.icon);
                return ok();
            case "/m/bind":
                String openid = r.p("openid");
                if (empty(openid)) {
                    return fail(BAD_REQUEST, "openid missing");
                }
                u.openid = openid;
                return ok();
            case "/tertoken/g":
                return json(obj("code", OK, "msg", "ok", "result", obj("tokenData", u.tokenData)));
            case "/tertoken/s":
                String tokenData = r.p("tokenData", "tokendata", "token_data");
                if (tokenData == null) {
                    return fail(BAD_REQUEST, "tokenData missing");
                }
                u.tokenData = tokenData;
                return ok();
            case "/device/activat":
                return activate(r, u);
            case "/device/bind":
                return bind(r, u);
            case "/device/admin":
                Device admin = r.p("uuid") != null ? devices.get(r.p("uuid")) : byId(r.p("deviceid"));
                boolean bound = admin != null && admin.owner != null;
                return json(obj("code", OK, "msg", "ok", "bind", bound, "adminphone", bound ? admin.owner.phone : null));
            case "/device/customerbindlist":
                return bindList(u);
            case "/device/disbind":
                Device gone = owned(u, byId(r.p("deviceId")));
                if (gone == null) {
                    return fail(NOT_FOUND, "no such device");
                }
                gone.owner = null;
                gone.name = null;
                gone.virtuals.clear();
                return ok();
            case "/device/bindmodify":
                Device renamed = owned(u, byId(r.p("deviceId")));
                String name = r.p("name");
                if (renamed == null || empty(name)) {
                    return fail(NOT_FOUND, "no such device");
                }
                renamed.name = name;
                return ok();
            case "/device/control":
                return control(r, u);
            case "/device/stream/get":
                return streams(r, u);
            case "/device/softversion/query":
                return queryFirmware(r, u);
            case "/device/softversion/issue":
                Device updated = owned(u, byFeed(r.p("feedid")));
                if (updated == null) {
                    return fail(NOT_FOUND, "no such device");
                }
                // the device reports its new version a little after the answer, as a real update would
                timer.schedule(() -> upgrade(updated), 500, TimeUnit.MILLISECONDS);
                return ok();
            case "/vd/save":
                return saveVirtual(r, u);
            case "/vd/del":
                return deleteVirtual(r, u);
            case "/vd/list":
                Device irDevice = owned(u, byId(r.p("deviceid", "deviceId")));
                if (irDevice == null) {
                    return fail(NOT_FOUND, "no such device");
                }
                return json(obj("code", OK, "msg", "ok", "resultlist", irDevice.virtuals));
        }
        return null;
    }

    private MockResponse sendVerifyCode(Req r) {
        String phone = r.p("phone", "mobilephone");
        String type = or(r.p("type"), "1");
        if (empty(phone)) {
            return fail(BAD_REQUEST, "phone missing");
        }
        boolean exists = users.containsKey(phone);
        if (type.equals("1") && exists) {
            return json(obj("code", USER_EXISTS, "msg", "phone already registered", "exist", true));
        }
        if (!type.equals("1") && !exists) {
            return json(obj("code", NO_USER, "msg", "phone not registered", "exist", false));
        }
        codes.put(phone, new String[]{String.format("%06d", RANDOM.nextInt(1000000)), type});
        return json(obj("code", OK, "msg", "verify code sent", "exist", exists));
    }

    /** A code is good once, for the purpose (type) it was sent for. */
    private boolean takeCode(String phone, String type, String code) {
        String[] sent = codes.get(phone);
        if (sent == null || !sent[0].equals(code) || !sent[1].equals(type)) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    private MockResponse register(Req r) {
        String name = r.p("realname");
        String password = r.p("password");
        String phone = r.p("mobilephone");
        String code = r.p("vcode");
        if (empty(name) || empty(password) || empty(phone) || empty(code)
                || !md5(name + password + phone + code).equals(r.p("check"))) {
            return fail(BAD_REQUEST, "bad registration data");
        }
        if (users.containsKey(phone)) {
            return json(obj("code", USER_EXISTS, "msg", "phone already registered", "exist", true));
        }
        if (!takeCode(phone, "1", code)) {
            return fail(WRONG_CODE, "wrong verify code");
        }
        User u = new User(nextUser++, phone);
        u.password = password;
        u.realname = name;
        users.put(phone, u);
        return ok();
    }

    private MockResponse login(Req r) {
        String name = r.p("loginname");
        String password = r.p("password");
        if (empty(name) || empty(password) || !md5(name + password).equals(r.p("check"))) {
            return fail(BAD_REQUEST, "bad login data");
        }
        User u = users.get(name);
        if (u == null || !u.password.equals(password)) {
            return fail(WRONG_PASSWORD, "account and password do not match");
        }
        // one session per user: a new login ends the earlier one
        tokens.values().remove(u);
        String token = hex(16);
        tokens.put(token, u);
        return json(obj("code", OK, "msg", "ok", "token", token, "user", obj("id", u.id, "loginname", u.phone,
                "mobilephone", u.phone, "realname", u.realname, "email", u.email, "address", u.address, "icon", u.icon)));
    }

    private MockResponse resetPassword(Req r) {
        String phone = r.p("phone");
        String password = r.p("np");
        User u = phone == null ? null : users.get(phone);
        if (u == null) {
            return fail(NO_USER, "phone not registered");
        }
        if (empty(password) || !takeCode(phone, "2", r.p("vcode"))) {
            return fail(WRONG_CODE, "wrong verify code");
        }
        u.password = password;
        // a new password ends the user's session
        tokens.values().remove(u);
        return ok();
    }

    private MockResponse appVersion(Req r) {
        String[] release = releases.get(r.p("category"));
        if (release == null || toInt(r.p("oldversioncode"), 0) >= toInt(release[0], 0)) {
            return fail(NOT_FOUND, "no newer version");
        }
        byte[] apk = apk(release[0]);
        return json(obj("code", OK, "msg", "ok", "versioncode", release[0], "versionname", release[1],
                "originalname", "rsd-" + release[1] + ".apk", "necessary", toInt(release[2], 0),
                "remark", "Build " + release[1], "appsize", (apk.length / 1024) + "KB", "createDate", now(),
                "resourceurl", url() + "/app/download/" + r.p("category") + "-" + release[0] + ".apk"));
    }

    /** The update file: bytes derived from the version, served whole or from a "Range: bytes=N-". */
    private MockResponse download(Req r) {
        Matcher m = Pattern.compile("/app/download/(.+)-(\\d+)\\.apk").matcher(r.path);
        if (!m.matches() || releases.get(m.group(1)) == null || !releases.get(m.group(1))[0].equals(m.group(2))) {
            return null;
        }
        byte[] apk = apk(m.group(2));
        String range = r.header("Range");
        int from = range != null && range.startsWith("bytes=") ? toInt(range.substring(6).split("-")[0], 0) : 0;
        if (from <= 0 || from >= apk.length) {
            return bytes(apk, "application/vnd.android.package-archive");
        }
        return bytes(java.util.Arrays.copyOfRange(apk, from, apk.length), "application/vnd.android.package-archive")
                .setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
    }

    private static byte[] apk(String versionCode) {
        byte[] seed = ("PK rsd update " + versionCode + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] apk = new byte[64 * 1024];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = seed[i % seed.length];
        }
        return apk;
    }

    /** The avatar upload: the multipart part "image" is kept and served back at the returned path. */
    private MockResponse upload(Req r) {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return fail(BAD_REQUEST, "multipart expected");
        }
        String boundary = type.substring(at + 9).replace("\"", "");
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"image\"")) {
                continue;
            }
            String content = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String path = "/file/" + (nextId++) + "-" + hex(4) + (part.substring(0, headersEnd).contains(".png") ? ".png" : ".jpg");
            files.put(path, content.getBytes(StandardCharsets.ISO_8859_1));
            return json(obj("code", OK, "msg", "ok", "fileurl", path));
        }
        return fail(BAD_REQUEST, "part \"image\" missing");
    }

    /** The token comes encrypted with the app's EncryptUtil, so it is matched against each live token. */
    private MockResponse uploadContacts(Req r) {
        String sealed = r.p("token");
        User u = null;
        for (Map.Entry<String, User> t : tokens.entrySet()) {
            if (rsd.account.EncryptUtil.encrypt(t.getKey()).equals(sealed)) {
                u = t.getValue();
            }
        }
        if (u == null) {
            return json(obj("code", TOKEN_INVALID, "message", "token invalid"));
        }
        JsonArray contacts = null;
        if (r.json != null) {
            for (Map.Entry<String, JsonElement> e : r.json.entrySet()) {
                if (e.getValue().isJsonArray()) {
                    contacts = e.getValue().getAsJsonArray();
                }
            }
        }
        if (contacts == null) {
            return json(obj("code", BAD_REQUEST, "message", "contact list missing"));
        }
        u.contacts = contacts;
        return json(obj("code", OK, "message", contacts.size() + " contacts saved"));
    }

    private MockResponse activate(Req r, User u) {
        String uuid = r.p("uuid");
        if (empty(uuid) || !rsd.account.AccountHelper.encryptPassword(uuid).equals(r.p("secretpw"))) {
            return fail(BAD_REQUEST, "unknown device secret");
        }
        Device d = devices.get(uuid);
        if (d == null) {
            d = new Device();
            d.uuid = uuid;
            d.feedId = nextFeed++;
            d.id = "D" + d.feedId;
            d.accessKey = hex(8);
            d.brand = r.p("brand");
            d.model = r.p("model");
            d.device = r.p("device");
            d.createTime = now();
            set(d, "_soft_version", "1.0.0");
            set(d, "_hard_version", "1.0");
            devices.put(uuid, d);
        }
        d.mac = or(r.p("mac"), d.mac);
        return json(obj("code", OK, "msg", "ok", "result", obj("id", d.id, "creater", u.id, "updater", u.id,
                "createtime", d.createTime, "updatetime", now(), "feed_id", d.feedId, "access_key", d.accessKey,
                "brand", d.brand, "model", d.model, "device", d.device, "type", "1", "uuid", d.uuid, "mac", d.mac)));
    }

    /** GET with query (DeviceQueryApi) or POST with body (CloudApi): the first binder owns the device. */
    private MockResponse bind(Req r, User u) {
        Device d = byId(r.p("device_id", "pdid"));
        String feed = r.p("feed_id", "feedid");
        if (d == null || !String.valueOf(d.feedId).equals(feed)
                || !d.accessKey.equals(r.p("access_key", "key"))) {
            return fail(NOT_FOUND, "unknown device or access key");
        }
        if (d.owner != null && d.owner != u) {
            return fail(BOUND_TO_OTHER, "device is bound to another user");
        }
        if (d.owner == null) {
            d.owner = u;
            d.name = d.device + "-" + d.uuid.substring(Math.max(0, d.uuid.length() - 4));
        }
        return ok();
    }

    private MockResponse bindList(User u) {
        List<Object> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.owner == u) {
                list.add(obj("id", d.id + "-" + u.id, "creater", u.id, "customerId", u.id, "phone", u.phone,
                        "deviceId", d.id, "feedId", d.feedId, "deviceName", d.name, "accessKey", d.accessKey,
                        "device", d.device, "mainSubType", 1, "uuid", d.uuid, "model", d.model, "brand", d.brand,
                        "servertime", now(), "onLine", d.online));
            }
        }
        return json(obj("code", OK, "msg", "ok", "resultlist", list));
    }

    private MockResponse control(Req r, User u) {
        Device d = owned(u, byFeed(r.p("feedid")));
        if (d == null) {
            return fail(NOT_FOUND, "no such device");
        }
        if (!d.online) {
            return json(obj("code", OFFLINE, "msg", "device offline", "feedid", d.feedId));
        }
        List<String> changed = new ArrayList<>();
        JsonElement commands = r.json == null ? null : r.json.get("commands");
        for (JsonElement e : commands != null && commands.isJsonArray() ? commands.getAsJsonArray() : new JsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            String stream = str(e.getAsJsonObject(), "stream_id");
            String value = str(e.getAsJsonObject(), "value");
            if (stream != null && value != null) {
                changed.addAll(set(d, stream, value));
            }
        }
        if (changed.isEmpty()) {
            return fail(BAD_REQUEST, "no command");
        }
        push(d, changed);
        return json(obj("code", OK, "msg", "ok", "serial", String.valueOf(nextSerial++), "feedid", d.feedId));
    }

    private MockResponse streams(Req r, User u) {
        Device d = owned(u, byFeed(r.p("feedid")));
        if (d == null) {
            return fail(NOT_FOUND, "no such device");
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String[]> s : d.streams.entrySet()) {
            list.add(obj("stream_id", s.getKey(), "current_value", s.getValue()[0], "at", s.getValue()[1]));
        }
        return json(obj("code", OK, "msg", "ok", "result", obj("feed_id", d.feedId, "onLine", d.online, "streams", list)));
    }

    private MockResponse queryFirmware(Req r, User u) {
        List<Object> list = new ArrayList<>();
        JsonElement feeds = r.json == null ? null : r.json.get("feedids");
        for (JsonElement feed : feeds != null && feeds.isJsonArray() ? feeds.getAsJsonArray() : new JsonArray()) {
            Device d = owned(u, byFeed(feed.getAsString()));
            if (d != null) {
                list.add(obj("feed_id", d.feedId, "_soft_version", FIRMWARE));
            }
        }
        return json(obj("code", OK, "msg", "ok", "resultlist", list));
    }

    private synchronized void upgrade(Device d) {
        push(d, set(d, "_soft_version", FIRMWARE));
    }

    private MockResponse saveVirtual(Req r, User u) {
        Device d = owned(u, byId(r.p("deviceid")));
        if (d == null) {
            return fail(NOT_FOUND, "no such device");
        }
        String id = r.p("id");
        JsonObject v = id == null ? new JsonObject() : findVirtual(d, id);
        if (v == null) {
            return fail(NOT_FOUND, "no such virtual device");
        }
        if (id == null) {
            id = "V" + (nextId++);
            v.addProperty("id", id);
            d.virtuals.add(v);
        }
        String[][] fields = {{"deviceId", "deviceid"}, {"name", "name"}, {"modelNo", "modelno"},
                {"deviceType", "devicetype"}, {"remark", "remark"}, {"ext1", "ext1"}, {"ext2", "ext2"},
                {"brand", "brand"}, {"codeId", "codeid"}, {"codeType", "codetype"}};
        for (String[] f : fields) {
            v.addProperty(f[0], r.p(f[1]));
        }
        v.addProperty("sortNo", toInt(r.p("sortno"), 0));
        return json(obj("code", OK, "msg", "ok", "id", id));
    }

    private MockResponse deleteVirtual(Req r, User u) {
        String id = r.p("id");
        for (Device d : devices.values()) {
            JsonObject v = d.owner == u ? findVirtual(d, id) : null;
            if (v != null) {
                d.virtuals.remove(v);
                return json(obj("code", OK, "msg", "ok", "virtualId", id));
            }
        }
        return fail(NOT_FOUND, "no such virtual device");
    }

    private static JsonObject findVirtual(Device d, String id) {
        for (JsonObject v : d.virtuals) {
            if (v.get("id").getAsString().equals(id)) {
                return v;
            }
        }
        return null;
    }

    private Device byId(String id) {
        for (Device d : devices.values()) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    private Device byFeed(String feedId) {
        for (Device d : devices.values()) {
            if (String.valueOf(d.feedId).equals(feedId)) {
                return d;
            }
        }
        return null;
    }

    private static Device owned(User u, Device d) {
        return d != null && d.owner == u ? d : null;
    }

    private static List<String> set(Device d, String stream, String value) {
        d.streams.put(stream, new String[]{value, now()});
        List<String> changed = new ArrayList<>();
        changed.add(stream);
        return changed;
    }

    /** The transmission-state push (1005, inner 103) to every socket of the device's owner. */
    private void push(Device d, List<String> changed) {
        List<Object> streams = new ArrayList<>();
        for (String stream : changed) {
            String[] value = d.streams.get(stream);
            List<Object> points = new ArrayList<>();
            points.add(obj("value", value[0], "at", value[1]));
            streams.add(obj("stream_id", stream, "datapoints", points));
        }
        String frame = frame(1005, obj("code", 103, "device", obj("feed_id", d.feedId, "uuid", d.uuid), "streams", streams));
        for (Map.Entry<WebSocket, User> s : sockets.entrySet()) {
            if (s.getValue() == d.owner) {
                s.getKey().send(frame);
            }
        }
    }

    /** A frame as SocketClient parses it: an int code and the inner JSON as a string. */
    private static String frame(int code, Object data) {
        return GSON.toJson(obj("code", code, "data", GSON.toJson(data)));
    }

    /** A message holding a live token authenticates the socket (1000); later ones are pings (1001). */
    private synchronized void onFrame(WebSocket ws, String text) {
        User u = null;
        List<String> strings = new ArrayList<>();
        collect(text, strings);
        for (String s : strings) {
            u = u == null ? tokens.get(s) : u;
        }
        if (u != null) {
            sockets.put(ws, u);
            ws.send(frame(1000, obj("result", "ok", "user_id", u.id)));
        } else if (!sockets.containsKey(ws)) {
            ws.send(frame(1000, obj("result", "fail", "msg", "token invalid")));
            ws.close(1008, "token invalid");
        } else {
            ws.send(frame(1001, obj("result", "pong", "time", now())));
        }
    }

    private static void collect(String text, List<String> out) {
        out.add(text);
        if (text.trim().startsWith("{")) {
            try {
                collect(new JsonParser().parse(text), out);
            } catch (RuntimeException e) {
                // not JSON after all
            }
        }
    }

    private static void collect(JsonElement e, List<String> out) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : e.getAsJsonObject().entrySet()) {
                collect(child.getValue(), out);
            }
        } else if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) {
                collect(child, out);
            }
        } else if (e.isJsonPrimitive()) {
            collect(e.getAsString(), out);
        }
    }

    private synchronized void closed(WebSocket ws) {
        sockets.remove(ws);
    }

    private final class Socket extends WebSocketListener {
        @Override
        public void onMessage(WebSocket ws, String text) {
            onFrame(ws, text);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            closed(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            closed(ws);
        }
    }

    private static MockResponse ok() {
        return json(obj("code", OK, "msg", "ok"));
    }

    private static MockResponse fail(String code, String msg) {
        return json(obj("code", code, "msg", msg));
    }

    private static String or(String value, String otherwise) {
        return empty(value) ? otherwise : value;
    }
}

// Stands in for the iFLYOS home API (https://home.iflyos.cn: com.iflytek.home.sdk.client.*Api and
// rsd.auth.http.api.AuthApi): sign-in page and OAuth token (redirect iflyos://authorize with a
// code), logout, user devices, music groups, songs, collections, play state and control, like and
// unlike, the IoT auth state and auth URL, the web pages /web/{page}, and the page that adds a
// speaker to the account (the speaker's authURL, ending at iflyos://auth_result[?error=...]).
// Accounts, tokens, devices, likes and each speaker's player live in memory.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public final class IflyosHome extends Server {
    static final int GROUPS = 15;
    static final int SONGS = 25;
    static final List<String> WEB_PAGES = Arrays.asList("/web/skills", "/web/accounts", "/web/clocks",
            "/web/controlled-devices", "/web/personal-sounds");

    static final class Account {
        final String password;
        final List<String> devices = new ArrayList<>();
        final List<String> liked = new ArrayList<>();
        String iot;

        Account(String password) {
            this.password = password;
        }
    }

    static final class Player {
        int volume = 50;
        boolean mute;
        boolean playing;
        String music;
        List<String> queue = new ArrayList<>();
    }

    private final RsdCloud cloud;
    Speaker speaker;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Object[]> codes = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> iotStates = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, String> spareSpeakers = new HashMap<>();

    IflyosHome(RsdCloud cloud) {
        this.cloud = cloud;
    }

    /** The device ids ("client.sn") added to the account signed in with this phone. */
    public synchronized List<String> deviceIds(String phone) {
        Account a = accounts.get(phone);
        return a == null ? new ArrayList<>() : new ArrayList<>(a.devices);
    }

    /** The smart-config announcement of one more speaker (its own serial and code) that no account has added. */
    public synchronized String newSpeaker() {
        String sn = "ZX" + String.format("%010d", RANDOM.nextInt(Integer.MAX_VALUE));
        String code = hex(4);
        spareSpeakers.put(sn, code);
        return GSON.toJson(obj("sn", sn, "authURL", url() + "/device/auth?sn=" + sn + "&code=" + code, "mac", hex(6),
                "code", code, "ip", "127.0.0.1", "port", "0"));
    }

    synchronized boolean added(String deviceId) {
        return owner(deviceId) != null;
    }

    @Override
    MockResponse handle(Req r) {
        switch (r.path) {
            case "/oauth/authorize":
                return r.method.equals("POST") ? signIn(r) : signInPage(r, "");
            case "/oauth/token":
                return token(r);
            case "/device/auth":
                return r.method.equals("POST") ? addSpeaker(r) : page(200, "Add speaker",
                        form("/device/auth", obj("sn", r.p("sn"), "code", r.p("code"))));
            case "/web/smart_home/iots/144/authorize":
                Account authorizing = iotStates.remove(or(r.p("state")));
                if (authorizing == null || !cloud.validToken(r.p("rsdtoken"))) {
                    return page(400, "RSD authorization", "<p>Unknown state or RSD token.</p>");
                }
                authorizing.iot = "authorized";
                return page(200, "RSD authorization", "<p>RSD smart home is authorized.</p>");
        }
        Account a = tokens.get(or(r.bearer()));
        if (a == null) {
            return error(401, "unauthorized", "invalid access token");
        }
        if (r.path.equals("/logout")) {
            tokens.remove(r.bearer());
            return json(obj("message", "logged out"));
        }
        if (WEB_PAGES.contains(r.path)) {
            return page(200, r.path.substring(5), "<p>Speakers: " + esc(String.join(", ", a.devices))
                    + "</p><p>RSD smart home: " + (a.iot == null ? "not authorized" : a.iot) + "</p>");
        }
        if (r.path.equals("/sdk/v1/user/devices")) {
            List<Object> list = new ArrayList<>();
            for (String id : a.devices) {
                list.add(obj("device_id", id, "client_id", id.substring(0, id.indexOf('.')), "online", true));
            }
            return json(obj("user_devices", list));
        }
        if (r.path.startsWith("/sdk/v1/user/devices/") && r.method.equals("DELETE")) {
            String id = r.url.pathSegments().get(4);
            return a.devices.remove(id) ? json(obj("device_id", id)) : error(404, "device_not_found", "no such device");
        }
        if (r.path.equals("/sdk/v1/music/groups")) {
            return groups();
        }
        if (r.path.startsWith("/sdk/v1/music/groups/") && r.path.endsWith("/songs")) {
            List<String> songs = groupSongs(r.url.pathSegments().get(4));
            if (songs.isEmpty()) {
                return error(404, "group_not_found", "no such group");
            }
            return json(obj("name", "List " + r.url.pathSegments().get(4), "songs", songsPage(a, songs, r)));
        }
        if (r.path.equals("/sdk/v1/music/collections")) {
            return json(obj("total", a.liked.size(), "collections", songsPage(a, a.liked, r)));
        }
        if (r.path.equals("/sdk/v1/music/like") || r.path.equals("/sdk/v1/music/unlike")) {
            String id = r.p("music_id");
            if (song(id) == null) {
                return error(404, "music_not_found", "no such music");
            }
            a.liked.remove(id);
            if (r.path.endsWith("/like")) {
                a.liked.add(0, id);
            }
            return json(obj("success", true, "message", "success", "music_id", id));
        }
        if (r.path.startsWith("/sdk/v1/music_control/")) {
            return control(r, a, r.path.substring("/sdk/v1/music_control/".length()));
        }
        if (r.path.equals("/web/smart_home/user/iots")) {
            List<Object> list = new ArrayList<>();
            list.add(obj("id", 144, "name", "RSD smart home", "auth_state", a.iot));
            return json(list);
        }
        if (r.path.equals("/web/smart_home/iots/144/auth_url")) {
            String state = hex(8);
            iotStates.put(state, a);
            return json(obj("auth_url", url() + "/web/smart_home/iots/144/authorize?state=" + state));
        }
        return null;
    }

    private MockResponse signInPage(Req r, String message) {
        Map<String, Object> hidden = new LinkedHashMap<>();
        for (String name : new String[]{"client_id", "redirect_uri", "state", "code_challenge", "code_challenge_method"}) {
            hidden.put(name, r.p(name));
        }
        return page(200, "iFLYOS sign-in", "<p>" + esc(message) + "</p>" + form("/oauth/authorize", hidden, "phone", "password"));
    }

    /** A new phone opens an account, a known one needs its password; the code is good once. */
    private MockResponse signIn(Req r) {
        String phone = r.p("phone");
        String password = r.p("password");
        if (empty(phone) || empty(password)) {
            return signInPage(r, "Enter phone and password.");
        }
        Account a = accounts.get(phone);
        if (a == null) {
            a = new Account(password);
            accounts.put(phone, a);
        } else if (!a.password.equals(password)) {
            return signInPage(r, "Wrong password.");
        }
        String redirect = empty(r.p("redirect_uri")) ? "iflyos://authorize" : r.p("redirect_uri");
        String code = hex(8);
        codes.put(code, new Object[]{a, r.p("client_id"), redirect, r.p("code_challenge"), r.p("code_challenge_method")});
        String session = hex(16);
        sessions.put(session, a);
        return redirect(redirect + "?code=" + code + (r.p("state") == null ? "" : "&state=" + encode(r.p("state"))))
                .setHeader("Set-Cookie", "iflyos_session=" + session + "; Path=/");
    }

    private MockResponse token(Req r) {
        Object[] grant = codes.remove(or(r.p("code")));
        String redirect = r.p("redirect_uri");
        if (grant == null || !"authorization_code".equals(r.p("grant_type"))
                || (grant[1] != null && !grant[1].equals(r.p("client_id")))
                || (redirect != null && !redirect.equals(grant[2]))
                || !pkce((String) grant[3], (String) grant[4], r.p("code_verifier"))) {
            return error(400, "invalid_grant", "unknown code or verifier");
        }
        String access = hex(16);
        tokens.put(access, (Account) grant[0]);
        return json(obj("access_token", access, "refresh_token", hex(16), "expires_in", 7200,
                "created_at", System.currentTimeMillis() / 1000, "message", "ok"));
    }

    private static boolean pkce(String challenge, String method, String verifier) {
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        if ("plain".equals(method)) {
            return challenge.equals(verifier);
        }
        // A missing code_challenge_method is checked here as S256, unlike RFC 7636 PKCE, under
        // which an absent method means plain.
        try {
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(sha));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The speaker's authURL form: adds the speaker to the signed-in account (bearer or session cookie). */
    private MockResponse addSpeaker(Req r) {
        Account a = tokens.get(or(r.bearer()));
        if (a == null) {
            a = sessions.get(or(r.cookie("iflyos_session")));
        }
        String sn = or(r.p("sn"));
        String code = speaker != null && speaker.sn.equals(sn) ? speaker.code : spareSpeakers.get(sn);
        String id = Speaker.CLIENT_ID + "." + sn;
        String failure = a == null ? "not signed in"
                : code == null || !code.equals(r.p("code")) ? "unknown device or code"
                : owner(id) != null && owner(id) != a ? "device added by another account"
                : null;
        if (failure != null) {
            return redirect("iflyos://auth_result?error=" + encode(failure));
        }
        if (!a.devices.contains(id)) {
            a.devices.add(id);
        }
        players.putIfAbsent(id, new Player());
        return redirect("iflyos://auth_result");
    }

    private Account owner(String deviceId) {
        for (Account a : accounts.values()) {
            if (a.devices.contains(deviceId)) {
                return a;
            }
        }
        return null;
    }

    private MockResponse control(Req r, Account a, String action) {
        String device = r.p("device_id");
        Player p = a.devices.contains(device) ? players.get(device) : null;
        if (p == null) {
            return error(404, "device_not_found", "no such device");
        }
        switch (action) {
            case "state":
                break;
            case "play":
            case "play_group":
            case "play_collections":
                String music = r.p("music_id", "collection_id");
                String group = action.equals("play") ? (music == null ? "" : music.split("-")[0]) : r.p("group_id");
                List<String> queue = action.equals("play_collections") ? new ArrayList<>(a.liked) : groupSongs(group);
                if (queue.isEmpty() || (action.equals("play") && !queue.contains(music))) {
                    return error(404, "music_not_found", "nothing to play");
                }
                p.queue = queue;
                p.music = queue.contains(music) ? music : queue.get(0);
                p.playing = true;
                break;
            case "resume":
            case "next":
            case "prev":
                if (p.music == null) {
                    return error(400, "no_music", "nothing is playing");
                }
                int step = action.equals("next") ? 1 : action.equals("prev") ? -1 : 0;
                int at = Math.max(0, p.queue.indexOf(p.music));
                p.music = p.queue.get((at + step + p.queue.size()) % p.queue.size());
                p.playing = true;
                break;
            case "stop":
                p.playing = false;
                break;
            case "set_volume":
                int volume = toInt(r.p("volume"), p.volume);
                if (volume < 0 || volume > 100) {
                    return error(400, "invalid_volume", "volume out of range");
                }
                p.volume = volume;
                break;
            default:
                return null;
        }
        Map<String, Object> music = song(p.music);
        if (music != null) {
            boolean liked = a.liked.contains(p.music);
            music.put("liked", liked);
            music.put("is_liked", liked);
            music.put("source", "stand-in");
        }
        return json(obj("speaker", obj("volume", p.volume, "mute", p.mute), "music_player", obj("playing", p.playing),
                "music", music));
    }

    /** The catalogue: lists "1".."15" (charts, genres, languages) of songs "list-n", n = 1..25. */
    private static MockResponse groups() {
        List<Object> groups = new ArrayList<>();
        String[][] kinds = {{"chart", "Charts", "1", "6"}, {"genre", "Genres", "7", "12"}, {"language", "Languages", "13", "15"}};
        for (String[] kind : kinds) {
            List<Object> items = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int g = Integer.parseInt(kind[2]); g <= Integer.parseInt(kind[3]); g++) {
                items.add(obj("id", String.valueOf(g), "name", "List " + g));
                names.add("List " + g);
            }
            groups.add(obj("type", kind[0], "name", kind[1], "items", items, "descriptions", names));
        }
        return json(obj("groups", groups, "banners", new ArrayList<>()));
    }

    private static List<String> groupSongs(String group) {
        List<String> songs = new ArrayList<>();
        int g = group == null ? 0 : toInt(group, 0);
        for (int n = 1; g >= 1 && g <= GROUPS && n <= SONGS; n++) {
            songs.add(g + "-" + n);
        }
        return songs;
    }

    private static Map<String, Object> song(String id) {
        String[] parts = id == null ? new String[0] : id.split("-");
        if (parts.length != 2 || !groupSongs(parts[0]).contains(id)) {
            return null;
        }
        return obj("id", id, "name", "Song " + id, "artist", "Artist " + (toInt(parts[1], 0) % 5 + 1), "available", true);
    }

    /** One page ("page" from 1, "limit") of songs, each with the account's liked flag. */
    private static List<Object> songsPage(Account a, List<String> ids, Req r) {
        int limit = Math.max(1, toInt(or(r.p("limit")), 10));
        int from = (Math.max(1, toInt(or(r.p("page")), 1)) - 1) * limit;
        List<Object> page = new ArrayList<>();
        for (int i = from; i < ids.size() && i < from + limit; i++) {
            Map<String, Object> song = song(ids.get(i));
            song.put("liked", a.liked.contains(ids.get(i)));
            page.add(song);
        }
        return page;
    }

    private static MockResponse error(int status, String code, String message) {
        return json(status, obj("code", code, "message", message));
    }

    private static String or(String s) {
        return s == null ? "" : s;
    }
}

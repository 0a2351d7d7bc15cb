// Stands in for the HYT cloud: HytlifeApi (rsd.hytlife.http.ApiConfig.baseUrl) with its token,
// refresh, discovery, bind, unbind and control calls, and the OAuth sign-in page that
// ThridLoginAcitivy opens (dd.iot.hytlife.com/oauth/authorize.php), whose form redirects to the
// app's redirect_uri with a code. Accounts, tokens and each account's outlets live in memory.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public final class HytCloud extends Server {
    /** The query of the app's authorize URL, kept as the app writes it. */
    static final String AUTHORIZE = "/oauth/authorize.php?redirect_uri=http://www.baidu.com&client_id=YOUR_CLIENT_ID"
            + "&state=16&response_type=code&req=authorize&skey=YOUR_SKEY";
    static final int OK = 0;
    static final int NOT_BOUND = 1;
    static final int NO_DEVICE = 2;
    static final int OFFLINE = 3;

    static final class Account {
        final String name;
        final String password;
        String rsdAccount;
        final List<Outlet> outlets = new ArrayList<>();

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    static final class Outlet {
        String id;
        String name;
        int online = 1;
        int on;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Object[]> codes = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private int nextOutlet = 1;

    @Override
    MockResponse handle(Req r) {
        switch (r.path) {
            case "/oauth/authorize.php":
                return r.method.equals("POST") ? authorize(r) : signInPage(r, "");
            case "/oauth/token.php":
                return token(r);
            case "/thirdplat/ifly":
                return platform(r);
        }
        return null;
    }

    private MockResponse signInPage(Req r, String message) {
        Map<String, Object> hidden = new LinkedHashMap<>();
        for (String name : new String[]{"redirect_uri", "client_id", "state", "response_type", "req", "skey"}) {
            hidden.put(name, r.p(name));
        }
        return page(200, "HYT sign-in", "<p>" + esc(message) + "</p>" + form("/oauth/authorize.php", hidden, "username", "password"));
    }

    /** The sign-in form: a new name opens an account (with one outlet), a known one needs its password. */
    private MockResponse authorize(Req r) {
        String name = r.p("username");
        String password = r.p("password");
        String redirect = r.p("redirect_uri");
        if (empty(redirect) || !"code".equals(r.p("response_type"))) {
            return page(400, "HYT sign-in", "<p>redirect_uri and response_type=code are required.</p>");
        }
        if (empty(name) || empty(password)) {
            return signInPage(r, "Enter name and password.");
        }
        Account a = accounts.get(name);
        if (a == null) {
            a = new Account(name, password);
            Outlet outlet = new Outlet();
            outlet.id = "HYT" + (nextOutlet++);
            outlet.name = "Outlet " + outlet.id;
            a.outlets.add(outlet);
            accounts.put(name, a);
        } else if (!a.password.equals(password)) {
            return signInPage(r, "Wrong password.");
        }
        String code = hex(8);
        codes.put(code, new Object[]{a, redirect});
        return redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state=" + encode(or(r.p("state"))));
    }

    /** Code grant (once, same redirect_uri) or refresh grant; the refresh token stays, the access token is new. */
    private MockResponse token(Req r) {
        String grant = r.p("grant_type");
        Account a = null;
        String refresh = null;
        if ("authorization_code".equals(grant)) {
            Object[] issued = codes.remove(or(r.p("code")));
            if (issued != null && issued[1].equals(r.p("redirect_uri"))) {
                a = (Account) issued[0];
                refresh = hex(16);
                refreshTokens.put(refresh, a);
            }
        } else if ("refresh_token".equals(grant)) {
            refresh = r.p("refresh_token");
            a = refresh == null ? null : refreshTokens.get(refresh);
        }
        if (a == null) {
            return json(400, obj("error", "invalid_grant", "error_description", "unknown code or refresh token"));
        }
        accessTokens.values().remove(a);
        String access = hex(16);
        accessTokens.put(access, a);
        return json(obj("access_token", access, "refresh_token", refresh, "token_type", "Bearer", "expires_in", 3600));
    }

    /** One path for all device calls: the body's "type" says which. */
    private MockResponse platform(Req r) {
        Account a = accessTokens.get(or(r.bearer()));
        if (a == null) {
            return json(401, obj("code", 401, "msg", "invalid access token"));
        }
        String type = or(r.p("type"));
        switch (type) {
            case "bind":
                if (empty(r.p("account"))) {
                    return reply(NOT_BOUND, "account missing");
                }
                a.rsdAccount = r.p("account");
                return reply(OK, "ok");
            case "unbind":
                if (a.rsdAccount == null || !a.rsdAccount.equals(r.p("account"))) {
                    return reply(NOT_BOUND, "account not bound");
                }
                a.rsdAccount = null;
                return reply(OK, "ok");
            case "control":
                for (Outlet o : a.outlets) {
                    if (o.id.equals(r.p("deviceId"))) {
                        if (o.online != 1) {
                            return reply(OFFLINE, "device offline");
                        }
                        o.on = toInt(r.p("switch"), o.on) == 1 ? 1 : 0;
                        return reply(OK, "ok");
                    }
                }
                return reply(NO_DEVICE, "no such device");
            default:
                List<Object> result = new ArrayList<>();
                for (Outlet o : a.outlets) {
                    result.add(obj("deviceType", "outlet", "zone", "home", "deviceId", o.id, "deviceName", o.name,
                            "properties", obj("online", o.online, "switch", o.on)));
                }
                return json(obj("code", OK, "msg", "ok", "result", result));
        }
    }

    private static MockResponse reply(int code, String msg) {
        return json(obj("code", code, "msg", msg));
    }

    private static String or(String s) {
        return s == null ? "" : s;
    }
}

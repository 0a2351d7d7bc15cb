/*
 * Drives the app from launch through the RSD login into the hub, and from there through the iFLYOS
 * sign-in screen, the web screens, speaker authorisation, the SDK's merged WebView clients and the
 * API test screen. The nested Browser does the network side of the WebView: it fetches with OkHttp
 * whatever the WebView was last told to load, posts that page's form, and hands the returned
 * redirect to the WebViewClient the app registered. StandIns.start must run before any test, and
 * each test uses its own phone number. Most tests chain hubAfterRsdLogin, then AppRun.nextOf for
 * the sign-in screen, then signIn.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.brirebex.smarthome.iflyzte.R;
import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.webview.ClientWrapper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import rsd.ui.App;
import rsd.ui.AppRun;
import standin.StandIns;

/** iFLYOS sign-in, web pages, skill-144 authorisation, the SDK client and the API test screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class XiaoFeiWebLoginActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once for the class; every test reaches iflyos() and cloud() through it.
        StandIns.start();
    }


    @Test
    public void signInScreenFromTheHubSignsInThroughTheStandIn() throws Exception {
        // After launch the hub starts the sign-in screen for a result, which nextOf picks up on
        // the next line.
        CenterActivity hub = hubAfterRsdLogin("13800080001");
        XiaoFeiWebLoginActivity login = AppRun.nextOf(XiaoFeiWebLoginActivity.class);
        signIn(new Browser(), login, "13800080001");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(IFlyHome.INSTANCE.isLogin());
        // The result is delivered to the hub by hand through its shadow, with the intent the hub
        // started for result, so the hub goes on to load its speaker list.
        shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // userDevices only needs to be non-null here; an empty list also passes.
        AppRun.until("the hub's iFLYOS speaker list", () -> App.instance.getDeviceInfo().userDevices != null);
    }

    @Test
    public void sdkClientCarriesTheSignedInTokenToTheStandIn() throws Exception {
        CenterActivity hub = hubAfterRsdLogin("13800080007");
        Browser browser = new Browser();
        signIn(browser, AppRun.nextOf(XiaoFeiWebLoginActivity.class), "13800080007");
        String speaker = new JSONObject(StandIns.iflyos().newSpeaker()).getString("authURL");
        assertTrue(browser.post(speaker).startsWith("iflyos://auth_result"));
        shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppRun.until("the account's speakers", () -> App.instance.getDeviceInfo().userDevices != null
                && !App.instance.getDeviceInfo().userDevices.isEmpty());
        // The first device recorded for this phone must be the first in the app's list.
        assertEquals(StandIns.iflyos().deviceIds("13800080007").get(0), App.instance.getDeviceInfo().userDevices.get(0).device_id);
    }

    @Test
    public void refusedCodeEndsInTheSignInFailurePathAndASecondSignInOnTheSameScreenSucceeds() throws Exception {
        hubAfterRsdLogin("13800080002");
        XiaoFeiWebLoginActivity login = AppRun.nextOf(XiaoFeiWebLoginActivity.class);
        Browser browser = new Browser();
        assertTrue(browser.follow(webView(login), "iflyos://authorize?code=refused"));
        AppRun.until("the failure", () -> logged("XiaoFeiWebLogin", "onLoginFailed type = 2"));
        assertFalse(login.isFinishing());
        assertFalse(IFlyHome.INSTANCE.isLogin());

        // The same Browser and screen are reused, so a retry after a failure needs no new screen.
        signIn(browser, login, "13800080002");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(IFlyHome.INSTANCE.isLogin());
    }

    @Test
    public void skillsPageAndSpeakerAuthorisationPageOpenInTheWebScreen() throws Exception {
        CenterActivity hub = hubAfterRsdLogin("13800080003");
        // Clears the sign-in screen the hub started on launch, so the nextOf below finds the one
        // opened from the menu.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        hub.findViewById(R.id.myLayout).performClick();
        // Row 0 of the my menu leads through sign-in to the skills web screen.
        myMenuRow(hub, 0).performClick();
        XiaoFeiWebLoginActivity login = AppRun.nextOf(XiaoFeiWebLoginActivity.class);
        Browser browser = new Browser();
        signIn(browser, login, "13800080003");
        XiaoFeiWebActivity skills = AppRun.nextOf(XiaoFeiWebActivity.class);
        assertEquals("技能", skills.getTitle().toString());
        assertTrue(browser.page(webView(skills)).contains("<h1>skills</h1>"));

        String speaker = StandIns.iflyos().newSpeaker();
        XiaoFeiWebActivity.startBind(hub, speaker, 1);
        XiaoFeiWebActivity bind = AppRun.nextOf(XiaoFeiWebActivity.class);
        // No fields are sent, because the Browser's cookies already carry the sign-in. The
        // redirect goes to the bind screen's client, which finishes with type 1 and the speaker's
        // sn.
        assertTrue(browser.follow(webView(bind), browser.submit(webView(bind))));
        assertTrue(bind.isFinishing());
        assertEquals(1, shadowOf(bind).getResultIntent().getIntExtra("type", 0));
        String sn = new JSONObject(speaker).getString("sn");
        assertEquals(sn, shadowOf(bind).getResultIntent().getStringExtra("sn"));
        assertTrue(StandIns.iflyos().deviceIds("13800080003").get(0).endsWith("." + sn));
    }

    @Test
    public void speakerAuthorisationSignsInFirstAndReturnsTheRefusal() throws Exception {
        CenterActivity hub = hubAfterRsdLogin("13800080008");
        JSONObject speaker = new JSONObject(StandIns.iflyos().newSpeaker());
        // Spoils the code so it is refused; for example "code=abc" becomes "code=0abc".
        speaker.put("authURL", speaker.getString("authURL").replace("code=", "code=0"));
        XiaoFeiWebActivity.startBind(hub, speaker.toString(), 1);
        XiaoFeiWebActivity bind = AppRun.nextOf(XiaoFeiWebActivity.class);
        Browser browser = new Browser();
        // A fresh Browser has no cookies, so the page is the sign-in form, and posting phone and
        // password leads on to the authorisation page.
        assertTrue(browser.follow(webView(bind), browser.submit(webView(bind), "phone", "13800080008", "password", "pw")));
        AppRun.until("the authorisation page", () -> shadowOf(webView(bind)).getLastLoadedUrl().contains("/device/auth"));
        assertTrue(browser.follow(webView(bind), browser.submit(webView(bind))));
        assertTrue(bind.isFinishing());
        // A refused authorisation finishes the screen with type 2 and the refusal text in
        // failed_message.
        assertEquals(2, shadowOf(bind).getResultIntent().getIntExtra("type", 0));
        assertEquals("unknown device or code", shadowOf(bind).getResultIntent().getStringExtra("failed_message"));
    }

    @Test
    public void skillAuthorisationIsReadFromTheStandInAndSignOutClearsIt() throws Exception {
        CenterActivity hub = hubAfterRsdLogin("13800080004");
        signIn(new Browser(), AppRun.nextOf(XiaoFeiWebLoginActivity.class), "13800080004");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.instance);
        // authRsdPhone is written with the phone once skill 144 is authorised.
        AppRun.until("skill 144 authorised", () -> "13800080004".equals(prefs.getString("authRsdPhone", null)));
        // No AuthHttpManager log line may contain "Authorization".
        assertTrue(ShadowLog.getLogsForTag("AuthHttpManager").stream().noneMatch(l -> l.msg.contains("Authorization")));

        hub.findViewById(R.id.myLayout).performClick();
        // Row 4 of the my menu opens AboutActivity, whose logout button signs out of both
        // accounts.
        myMenuRow(hub, 4).performClick();
        AppRun.nextOf(AboutActivity.class).findViewById(R.id.logoutBtn).performClick();
        // Logout leaves authRsdPhone as an empty string rather than removing the key.
        assertEquals("", prefs.getString("authRsdPhone", null));
        AppRun.until("signed out of iFLYOS", () -> !IFlyHome.INSTANCE.isLogin());
    }

    @Test
    public void webViewClientsOfTheScreenAndTheSdkAreMerged() throws Exception {
        hubAfterRsdLogin("13800080005");
        XiaoFeiWebLoginActivity login = AppRun.nextOf(XiaoFeiWebLoginActivity.class);
        WebView webView = webView(login);
        View progressBar = login.findViewById(R.id.progressBar);
        // At 40 the progress bar shows; at 90 it is hidden. Both come from the merged chrome
        // client.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 90);
        assertEquals(View.GONE, progressBar.getVisibility());
        // false means an http page on the iFLYOS host is left for the WebView to load itself.
        assertFalse(new Browser().follow(webView, StandIns.iflyos().url() + "/web/skills"));
    }

    @Test
    public void aHandlerIsAnsweredOnceByTheClientThatOverridesItsCallback() {
        // Indexes 0, 1 and 2 count proceed, cancel or deny, and grant.
        int[] answers = new int[3]; // proceed, cancel, grant
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers[0]++; }
            @Override public void cancel() { answers[1]++; }
        };
        WebViewClient proceeding = new WebViewClient() {
            @Override public void onReceivedSslError(WebView view, SslErrorHandler h, SslError error) { h.proceed(); }
        };
        // The three wrapped calls together must add up to exactly one proceed, one cancel-or-deny
        // and one grant, so no handler or request is answered twice.
        ClientWrapper.INSTANCE.wrapWebViewClient(new WebViewClient(), proceeding).onReceivedSslError(null, handler, null);
        ClientWrapper.INSTANCE.wrapWebViewClient((WebViewClient) null).onReceivedSslError(null, handler, null);
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return null; }
            @Override public String[] getResources() { return new String[0]; }
            @Override public void grant(String[] resources) { answers[2]++; }
            @Override public void deny() { answers[1]++; }
        };
        WebChromeClient granting = new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest r) { r.grant(r.getResources()); }
        };
        ClientWrapper.INSTANCE.wrapWebChromeClient(granting, new WebChromeClient()).onPermissionRequest(request);
        assertArrayEquals(new int[]{1, 1, 1}, answers);
    }

    @Test
    public void apiTestScreenOpensAfterSignInAndCallsTheSdk() throws Exception {
        CenterActivity hub = hubAfterRsdLogin("13800080006");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        XiaoFeiApiTestActivity.start(hub);
        signIn(new Browser(), AppRun.nextOf(XiaoFeiWebLoginActivity.class), "13800080006");
        XiaoFeiApiTestActivity api = AppRun.nextOf(XiaoFeiApiTestActivity.class);
        api.findViewById(R.id.getUserDevices).performClick();
        AppRun.until("the devices", () -> api.devices != null && api.devices.user_devices != null);
        api.findViewById(R.id.getMusicGroups).performClick();
        api.findViewById(R.id.getSongs).performClick();
        AppRun.until("groups and songs", () -> logged("getMusicGroups", "\"groups\"") && logged("getSongs", "\"songs\""));
    }

    /**
     * Registers the account and saves its login, so launch goes straight to the hub.
     */
    private static CenterActivity hubAfterRsdLogin(String phone) throws Exception {
        AppRun.registerAndSaveLogin(phone, "secret");
        AppRun.launch();
        return AppRun.nextOf(CenterActivity.class);
    }

    /** The user signs in on the page the screen shows; the screen finishes once the token is in. */
    private static void signIn(Browser browser, XiaoFeiWebLoginActivity login, String phone) throws Exception {
        String redirect = browser.submit(webView(login), "phone", phone, "password", "pw" + phone);
        assertTrue(redirect, redirect.startsWith("iflyos://authorize?code="));
        // The client swaps the code for a token in the background, so the test waits for the
        // screen to finish rather than checking at once.
        assertTrue(browser.follow(webView(login), redirect));
        AppRun.until("signed in", login::isFinishing);
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    private static View myMenuRow(CenterActivity hub, int position) {
        RecyclerView list = hub.findViewById(R.id.myRecyclerView);
        // Rows are bound after layout, so the view holder is null until the list has run; the wait
        // covers that.
        AppRun.until("my menu", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * true when any log line under tag contains text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Plays the browser's part: loads what the WebView was told to, submits the page's form, hands redirects to the registered client. */
    static final class Browser {
        /**
         * One list for all hosts, kept for the life of the Browser; a new Browser starts signed
         * out.
         */
        private final List<Cookie> cookies = new ArrayList<>();
        private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                cookies.addAll(list);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // Returns every saved cookie for every URL, with no filtering by domain or expiry.
                return cookies;
            }
        }).build();

        String page(WebView webView) throws Exception {
            // Forwards the extra headers the app passed to loadUrl; null when it passed none.
            Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
            Request.Builder request = new Request.Builder().url(shadowOf(webView).getLastLoadedUrl());
            try (Response response = http.newCall(request.headers(Headers.of(headers == null ? Collections.emptyMap() : headers)).build()).execute()) {
                return response.body().string();
            }
        }

        /** Fills and posts the form of the loaded page; returns where the answer redirects. */
        String submit(WebView webView, String... fields) throws Exception {
            String html = page(webView);
            // The pattern needs these exact attributes in this order, and the page is printed if
            // no form is found.
            Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(html);
            assertTrue(html, action.find());
            FormBody.Builder form = new FormBody.Builder();
            Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(html);
            while (hidden.find()) {
                // Only &amp; is unescaped in hidden values.
                form.add(hidden.group(1), hidden.group(2).replace("&amp;", "&"));
            }
            // fields run in name, value pairs; an odd count throws on the missing value.
            for (int i = 0; i < fields.length; i += 2) {
                form.add(fields[i], fields[i + 1]);
            }
            return post(HttpUrl.parse(shadowOf(webView).getLastLoadedUrl()).resolve(action.group(1)).toString(), form);
        }

        String post(String url, FormBody.Builder form) throws Exception {
            try (Response response = http.newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
                // null when the answer is not a redirect.
                return response.header("Location");
            }
        }

        String post(String url) throws Exception {
            return post(url, new FormBody.Builder());
        }

        /** Hands a navigation to the WebViewClient the app registered, as the WebView would on this SDK. */
        boolean follow(WebView webView, String url) {
            // Returns whether the client took over. The request is marked as a main-frame GET
            // redirect with no gesture and no headers.
            return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
                @Override
                public Uri getUrl() {
                    return Uri.parse(url);
                }

                @Override
                public boolean isForMainFrame() {
                    return true;
                }

                @Override
                public boolean isRedirect() {
                    return true;
                }

                @Override
                public boolean hasGesture() {
                    return false;
                }

                @Override
                public String getMethod() {
                    return "GET";
                }

                @Override
                public Map<String, String> getRequestHeaders() {
                    return Collections.emptyMap();
                }
            });
        }
    }
}

/*
 * Exercises linking a third-party account through HytlifeWebLoginViewActivity by playing the
 * browser that the screen's WebView stands for. openSignIn logs in and walks the hub's menus to
 * the sign-in screen. signIn posts credentials to the page the WebView last loaded, and redirect
 * feeds the resulting redirect to the screen's WebViewClient. finishOn waits for the result page
 * and calls the JavaScript bridge as the page's button would. The public static helpers are shared
 * so other tests can link an account with link and count outlets with outletsOnHome.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import com.brirebex.smarthome.iflyzte.R;
import java.util.Collections;
import java.util.Map;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rsd.ui.App;
import rsd.ui.AppRun;
import rsd.ui.adapter.home.DiscoveredDeviceItem;
import rsd.ui.adapter.home.HomeQuickAdapter;
import standin.StandIns;

/** J35: linking the HYT account from the hub's "My" menu through the HYT sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class HytlifeWebLoginViewActivityTest {
    /**
     * Asset pages the screen loads after the code exchange; finishOn tells them apart by exact URL
     * to pick the bridge call.
     */
    static final String SUCCESS = "file:///android_asset/third/third_party_oauth_success.html";
    static final String FAIL = "file:///android_asset/third/third_party_oauth_fail.html";

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** Logs in from a saved login and opens the HYT sign-in screen: hub, "My", third-party accounts, the HYT row. */
    public static HytlifeWebLoginViewActivity openSignIn(String phone) throws Exception {
        // With the login saved, the launch lands on the hub and the test goes on from its "My"
        // tab.
        AppRun.registerAndSaveLogin(phone, "secret");
        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        hub.findViewById(R.id.myLayout).performClick();
        // Row 3 of the "My" menu opens ThridLoginAcitivy, and its row 0 opens the sign-in screen;
        // reordering either menu breaks these positions.
        clickRow(hub.findViewById(R.id.myRecyclerView), 3);
        clickRow(AppRun.nextOf(ThridLoginAcitivy.class).findViewById(R.id.recyclerView), 0);
        return AppRun.nextOf(HytlifeWebLoginViewActivity.class);
    }

    /** Clicks a row of a list as the user would. */
    public static void clickRow(RecyclerView list, int position) {
        // A RecyclerView has holders only after layout, so the row is polled for before the click;
        // a position that is never laid out never appears.
        AppRun.until("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Plays the browser: signs in on the page the screen loaded and hands the redirect to the screen's WebViewClient. */
    public static void signIn(HytlifeWebLoginViewActivity screen, String user) throws Exception {
        // The loaded URL carries the sign-in query; its parameters are copied into the form body,
        // and the POST goes to the same address with the query cleared.
        Uri page = Uri.parse(shadowOf(webView(screen)).getLastLoadedUrl());
        FormBody.Builder form = new FormBody.Builder().add("username", user).add("password", "pw");
        for (String name : page.getQueryParameterNames()) {
            form.add(name, page.getQueryParameter(name));
        }
        Request post = new Request.Builder().url(page.buildUpon().clearQuery().build().toString()).post(form.build()).build();
        // Redirects are not followed, so the Location header carrying the result comes back
        // untouched for the screen.
        try (Response response = new OkHttpClient.Builder().followRedirects(false).build().newCall(post).execute()) {
            redirect(screen, response.header("Location"));
        }
    }

    static void redirect(HytlifeWebLoginViewActivity screen, String url) {
        WebView webView = webView(screen);
        // The hand-built request describes a main-frame GET redirect; the assertion requires the
        // client to claim the URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return true;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        }));
    }

    static WebView webView(HytlifeWebLoginViewActivity screen) {
        return screen.findViewById(R.id.webView);
    }

    /** Waits for the result page, then taps its button (the page calls the rsdloginjs bridge). */
    public static void finishOn(HytlifeWebLoginViewActivity screen, String page) {
        // The result page loads only after the screen's own exchange, so the test waits for the
        // URL before fetching the rsdloginjs interface registered on the WebView.
        AppRun.until(page, () -> page.equals(shadowOf(webView(screen)).getLastLoadedUrl()));
        HytlifeWebLoginViewActivity.LoginJsBridge bridge =
                (HytlifeWebLoginViewActivity.LoginJsBridge) shadowOf(webView(screen)).getJavascriptInterface("rsdloginjs");
        if (page.equals(SUCCESS)) {
            bridge.loginok();
        } else {
            bridge.loginfail();
        }
        // Either bridge call must close the screen.
        AppRun.until("the screen closes", screen::isFinishing);
    }

    /** The home tab's HYT outlets. */
    public static int outletsOnHome(CenterActivity hub) {
        // Only DiscoveredDeviceItem rows count; any other item in the adapter is skipped.
        HomeQuickAdapter adapter = (HomeQuickAdapter) ((RecyclerView) hub.findViewById(R.id.homeRecyclerView)).getAdapter();
        int outlets = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            outlets += adapter.getItem(i) instanceof DiscoveredDeviceItem ? 1 : 0;
        }
        return outlets;
    }

    /** Links a new HYT account (one outlet) from the hub's "My" menu and closes the success page; returns the hub. */
    public static CenterActivity link(String phone) throws Exception {
        HytlifeWebLoginViewActivity screen = openSignIn(phone);
        // The user name is built from the phone, so each test links a different account.
        signIn(screen, "hyt-" + phone);
        finishOn(screen, SUCCESS);
        // openSignIn does not hand back the hub, so it is fetched from App.
        return App.instance.findActivity(CenterActivity.class);
    }

    @Test
    public void linkingShowsTheSuccessPageAndTheHomeTabListsTheOutlets() throws Exception {
        CenterActivity hub = link("13800050001");
        // A successful link must leave the token that App.hasRsdToken reports.
        assertTrue(App.instance.hasRsdToken());
        AppRun.until("the outlet on the home tab", () -> outletsOnHome(hub) == 1);
    }

    @Test
    public void aRefusedCodeShowsTheFailurePage() throws Exception {
        HytlifeWebLoginViewActivity screen = openSignIn("13800050002");
        // Skips the browser and delivers a redirect carrying a code that no sign-in issued; the
        // test expects the FAIL page, no token and no outlets.
        redirect(screen, "http://www.baidu.com/?code=refused&state=16");
        finishOn(screen, FAIL);
        assertFalse(App.instance.hasRsdToken());
        assertEquals(0, outletsOnHome(App.instance.findActivity(CenterActivity.class)));
    }
}

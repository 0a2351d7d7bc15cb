package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.BindDeviceRequest;
import com.brarevo.http.entity.DeviceActivatResponse;
import com.iflytek.home.sdk.IFlyHome;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import rsd.account.AccountHelper;
import rsd.ui.App;
import rsd.ui.AppRun;
import standin.Speaker;
import standin.StandIns;

/** The speaker: Wi-Fi set-up and bind from the hub (J18), its page and menu (J19), its alarm clocks tab (J21). */
@RunWith(RobolectricTestRunner.class)
public class XiaoFeiSpeakerTest {
    /**
     * Redirects are not followed, so the Location header can be given to the app's WebViewClient
     * as a WebView would give it.
     */
    private final OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
    /**
     * Starts empty for each test instance. Only the name=value part of the latest Set-Cookie is
     * kept.
     */
    private String cookie = "";

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void userSetsUpAndBindsASpeakerFromTheHub() throws Exception {
        Speaker speaker = StandIns.newSpeaker("ZX");
        // Signs in at the hub, then provisions the speaker and waits until its bind has finished.
        XiaoFeiSmartConfigActivity config = setUpSpeaker(signInAtTheHub("13800070001"));
        assertEquals("_Bb_home", speaker.ssid);
        assertEquals("wifipass", speaker.password);

        assertEquals(config.getString(R.string.hiflying_smartlinker_bind_success),
                ((TextView) config.findViewById(R.id.bind_alertTV)).getText().toString());
        // The cloud's uuid is "ATARWBA4" followed by the serial, and the speaker is also
        // registered on iFLYOS.
        assertTrue(StandIns.cloud().boundUuids("13800070001").contains("ATARWBA4" + speaker.sn));
        assertTrue(StandIns.iflyos().deviceIds("13800070001").contains(speaker.deviceId()));
    }

    @Test
    public void anAnnouncementWhoseSerialIsNotASpeakersIsPassedOver() throws Exception {
        Speaker other = StandIns.newSpeaker("AB");
        signInAtTheHub("13800070002").findViewById(R.id.xiaofeiTitleAddIv).performClick();
        XiaoFeiSmartConfigActivity config = AppRun.nextOf(XiaoFeiSmartConfigActivity.class);
        config.findViewById(R.id.hasWifiBtn).performClick();
        // Two announcements from the other device in the Listen log show it was heard twice and
        // passed over both times.
        AppRun.until("the other device's second announcement", () -> ShadowLog.getLogsForTag("Listen").stream()
                .filter(log -> log.msg.contains(other.sn)).count() >= 2);
        // Nothing was started for it, and the alert still shows the set-up guide.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(config.getString(R.string.setnet_guide),
                ((TextView) config.findViewById(R.id.bind_alertTV)).getText().toString());

        // Only once a matching speaker appears does the authorisation page open, carrying its
        // serial in the info extra.
        Speaker speaker = StandIns.newSpeaker("ZX");
        XiaoFeiWebActivity auth = AppRun.nextOf(XiaoFeiWebActivity.class);
        assertTrue(auth.getIntent().getStringExtra("info").contains(speaker.sn));
    }

    @Test
    public void aSpeakerBoundToAnotherUserIsRefusedWithThatUsersNumber() throws Exception {
        // Activates the speaker and binds it to a first user through the APIs alone, so the second
        // user's set-up finds it owned.
        Speaker speaker = StandIns.newSpeaker("ZX");
        String uuid = "ATARWBA4" + speaker.sn;
        AppRun.register("13800070005", "secret");
        String token = App.instance.getCloudApi().login(AccountHelper.buildLoginRequest(App.instance, "13800070005", "secret"))
                .blockingFirst().token;
        DeviceActivatResponse.Result activated = App.instance.getHttpService().deviceActivat(uuid, token, "TAR", "A4", "WB",
                speaker.mac, AccountHelper.encryptPassword(uuid)).blockingFirst().result;
        App.instance.getCloudApi().bindDevice(new BindDeviceRequest(String.valueOf(activated.feed_id), token, activated.id,
                activated.access_key, "")).blockingFirst();

        // A second user tries to set up the same speaker with only an SSID typed.
        signInAtTheHub("13800070006").findViewById(R.id.xiaofeiTitleAddIv).performClick();
        XiaoFeiSmartConfigActivity config = AppRun.nextOf(XiaoFeiSmartConfigActivity.class);
        ((EditText) config.findViewById(R.id.ssidEt)).setText("home");
        config.findViewById(R.id.startBtn).performClick();
        TextView alert = config.findViewById(R.id.bind_alertTV);
        AppRun.until("the refusal", () -> alert.getText().toString().equals(config.getString(R.string.hiflying_smartlinker_bind_failure)));
        // The refusal toast names the owner's phone, and no authorisation page is started.
        assertEquals("该设备已经与其他用户(13800070005)绑定!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void ownerOpensTheSpeakersPageRenamesItAsksItsAdministratorReadsItsDetailsAndDeletesIt() throws Exception {
        Speaker speaker = StandIns.newSpeaker("ZX");
        XiaoFeiDeviceActivity page = openSpeakerPage("13800070003");
        TabLayout tabs = page.findViewById(R.id.tabs);
        // Tab 0 is the infrared tab and tab 1 the clocks tab; the infrared fragment is added
        // first.
        assertEquals("红外", tabs.getTabAt(0).getText());
        assertEquals("闹钟", tabs.getTabAt(1).getText());
        assertTrue(page.infraredFragment.isAdded());
        // A second copy of the page, built from the same intent and recreated, must still have its
        // infrared fragment added; it is destroyed right after.
        ActivityController<XiaoFeiDeviceActivity> restored = Robolectric.buildActivity(XiaoFeiDeviceActivity.class,
                page.getIntent()).setup().recreate();
        assertTrue(restored.get().infraredFragment.isAdded());
        restored.destroy();
        Menu menu = ((Toolbar) page.findViewById(R.id.mToolbar)).getMenu();
        assertNull(menu.findItem(R.id.master)); // the owner's menu has no administrator item: it is asked for by its id

        // Opens the rename dialog; the title changes after the cloud answers, hence the wait.
        menu.performIdentifierAction(R.id.rename, 0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editText)).setText("Kitchen");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the new name", () -> "Kitchen".contentEquals(page.getTitle()));

        // Clicking by id reaches the administrator action even though the owner's menu does not
        // list it.
        shadowOf(page).clickMenuItem(R.id.master);
        AppRun.until("the administrator", () -> message(ShadowDialog.getLatestDialog()).equals("管理员：13800070003"));

        menu.performIdentifierAction(R.id.detail, 0);
        // The details dialog shows the uuid built from the serial.
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("设备uuid：ATARWBA4" + speaker.sn));

        menu.performIdentifierAction(R.id.delete, 0);
        // Deleting finishes the page once the cloud unbinds. The iFLYOS delete follows later,
        // hence its own wait.
        AppRun.until("the deleted speaker", page::isFinishing);
        assertTrue(StandIns.cloud().boundUuids("13800070003").isEmpty());
        AppRun.until("the iFLYOS delete", () -> StandIns.iflyos().deviceIds("13800070003").isEmpty());
    }

    @Test
    public void clocksTabOpensTheIflyosClocksPage() throws Exception {
        Speaker speaker = StandIns.newSpeaker("ZX");
        XiaoFeiDeviceActivity page = openSpeakerPage("13800070004");
        ((TabLayout) page.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting tab 1 loads the iFLYOS clocks page into the alarm fragment's WebView.
        WebView webView = page.alarmFragment.webView;
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(StandIns.iflyos().url() + "/web/clocks", url);
        // Replays the WebView's load with the same extra headers, so the page answers as it would
        // to the app.
        Request request = new Request.Builder().url(url).headers(Headers.of(shadowOf(webView).getLastAdditionalHttpHeaders())).build();
        try (Response clocks = browser.newCall(request).execute()) {
            assertTrue(clocks.body().string().contains(speaker.deviceId()));
        }
    }

    /**
     * Reads the text of a dialog's standard message view.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Signs in on the RSD cloud and, in the page the hub opens, on iFLYOS. */
    private CenterActivity signInAtTheHub(String phone) throws Exception {
        App.instance.clearSession(); // the iFLYOS sign-in of an earlier test lives on in the IFlyHome singleton
        // Clearing the session signs out of iFLYOS asynchronously, so the next sign-in starts only
        // after that.
        AppRun.until("the iFLYOS sign-out", () -> !IFlyHome.INSTANCE.isLogin());
        AppRun.registerAndSaveLogin(phone, "secret");
        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        // With a saved RSD login but no iFLYOS sign-in, the hub opens the iFLYOS login page.
        XiaoFeiWebLoginActivity login = AppRun.nextOf(XiaoFeiWebLoginActivity.class);
        passThePage(login.findViewById(R.id.webView), "&phone=" + phone + "&password=secret");
        AppRun.until("the iFLYOS sign-in", login::isFinishing);
        // Robolectric does not deliver results, so the login's result and data are handed to the
        // hub by hand.
        shadowOf(hub).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return hub;
    }

    /** Taps the speaker tab's "+", sends the Wi-Fi, passes the speaker's authorisation page and waits for the bind. */
    private XiaoFeiSmartConfigActivity setUpSpeaker(CenterActivity hub) throws Exception {
        hub.findViewById(R.id.xiaofeiTitleAddIv).performClick();
        XiaoFeiSmartConfigActivity config = AppRun.nextOf(XiaoFeiSmartConfigActivity.class);
        ((EditText) config.findViewById(R.id.ssidEt)).setText("home");
        ((EditText) config.findViewById(R.id.pwdEt)).setText("wifipass");
        // Start sends the Wi-Fi and then opens the speaker's authorisation page.
        config.findViewById(R.id.startBtn).performClick();

        XiaoFeiWebActivity auth = AppRun.nextOf(XiaoFeiWebActivity.class);
        passThePage(auth.findViewById(R.id.webView), "");
        AppRun.until("the authorisation result", auth::isFinishing);
        // The authorisation's result, passed back by hand, lets the config screen go on to the
        // bind.
        shadowOf(config).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        ProgressBar progress = config.findViewById(R.id.progessBar);
        // The progress bar reaches 100 when the bind is done.
        AppRun.until("the bind", () -> progress.getProgress() == 100);
        return config;
    }

    /** Sets up a speaker, then taps its row on the hub. */
    private XiaoFeiDeviceActivity openSpeakerPage(String phone) throws Exception {
        CenterActivity hub = signInAtTheHub(phone);
        // OK closes the config screen, and the hub then lists the new speaker.
        setUpSpeaker(hub).findViewById(R.id.ok).performClick();
        RecyclerView speakers = hub.findViewById(R.id.xiaofeiRecyclerView);
        View[] row = new View[1];
        // The row appears asynchronously; a one-slot array brings it out of the lambda once it is
        // there.
        AppRun.until("the speaker's row", () -> {
            row[0] = speakers.getChildCount() > 0 ? speakers.getChildAt(0).findViewById(R.id.itemView) : null;
            return row[0] != null;
        });
        row[0].performClick();
        return AppRun.nextOf(XiaoFeiDeviceActivity.class);
    }

    /** Does what the WebView does with the page it was asked to load: submits its form with the fields and hands the redirect to the app's WebViewClient. */
    private void passThePage(WebView webView, String fields) throws Exception {
        // The URL the app asked the WebView to load is fetched with the session cookie.
        String url = shadowOf(webView).getLastLoadedUrl();
        String html;
        try (Response page = browser.newCall(new Request.Builder().url(url).header("Cookie", cookie).build()).execute()) {
            html = page.body().string();
        }
        FormBody.Builder form = new FormBody.Builder();
        // Every hidden input is carried over; "&amp;" in a value goes back to "&" as a browser
        // would send it.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            form.add(hidden.group(1), hidden.group(2).replace("&amp;", "&"));
        }
        // The fields come as "&name=value" pairs. For example, "&phone=1&password=secret" splits
        // into "", "phone=1" and "password=secret", and the empty piece is skipped. With "" only
        // the hidden inputs are sent.
        for (String field : fields.split("&")) {
            if (!field.isEmpty()) {
                form.add(field.split("=")[0], field.split("=")[1]);
            }
        }
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
        assertTrue(action.find());
        // The form's action is resolved against the page URL, so a relative action posts to the
        // same host.
        Request submit = new Request.Builder().url(HttpUrl.parse(url).resolve(action.group(1))).header("Cookie", cookie).post(form.build()).build();
        try (Response sent = browser.newCall(submit).execute()) {
            if (sent.header("Set-Cookie") != null) {
                cookie = sent.header("Set-Cookie").split(";")[0];
            }
            // Hands the redirect target to the app's WebViewClient and requires it to take the URL
            // over, as it does for its callback.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, sent.header("Location")));
        }
    }
}

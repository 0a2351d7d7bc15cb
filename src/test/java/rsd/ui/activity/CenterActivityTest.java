/*
 * Drives the hub, CenterActivity, through its home, speaker, find and my tabs after a real app
 * start, each test on its own account against servers that StandIns.start() brings up once.
 * Helpers first prepare server-side state through the app's APIs or raw OkHttp calls: login
 * registers and signs in, bindSocket binds a new smart socket, iflyosSignIn and addSpeaker produce
 * an iFLYOS token and a bound speaker, and saveIflyosToken stores it where the IFlyHome SDK reads
 * it. startLoggedIn then saves credentials, launches and waits for the login. Tests click views
 * and poll through AppRun.until, reading intents and view state through startedScreen, row, text,
 * background and icon. All tests share the JVM-wide IFlyHome object and App.instance.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.brarevo.http.entity.DeviceDisbindRequest;
import com.brarevo.http.entity.DeviceActivatResponse;
import com.brarevo.http.entity.BindDeviceRequest;
import com.brarevo.http.entity.TertokenData;
import com.brarevo.http.entity.TertokenSRequest;
import com.brirebex.smarthome.iflyzte.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.home.sdk.IFlyHome;
import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import rsd.account.AccountHelper;
import rsd.device.WifiDeviceBindObservable;
import rsd.hytlife.entity.DiscoveryRequest;
import rsd.hytlife.http.ApiConfig;
import rsd.ui.activity.device.RsdSlotActivity;
import rsd.ui.activity.hytlife.HytlifeSlotActivity;
import rsd.ui.App;
import rsd.ui.AppRun;
import standin.SmartSocket;
import standin.StandIns;

/** The hub from the app's start: its four tabs against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CenterActivityTest {
    /**
     * Redirects are not followed, so sign-in and auth responses keep their Location header: signIn
     * reads the code from it and addSpeaker checks the auth result.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().followRedirects(false).build();

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** IFlyHome is one object per JVM: it is pointed at this test's App, as the app's start does in a new process. */
    @Before
    public void freshIFlyHome() {
        // Without this re-init, IFlyHome would keep the App it was given in an earlier test.
        IFlyHome.INSTANCE.init(App.instance, "YOUR_IFLYHOME_APP_ID");
    }

    @Test
    public void myTabRowsOpenTheirScreens() throws Exception {
        login("13800030004", "secret4");
        // The iFLYOS token is saved before the start; in the speaker test, where it is missing at
        // start, the hub's first started screen is XiaoFeiWebLoginActivity, which would disturb
        // the next-intent checks here.
        saveIflyosToken(iflyosSignIn("13800030004", "secret4"));
        CenterActivity hub = startLoggedIn("13800030004", "secret4");

        hub.findViewById(R.id.myLayout).performClick();
        assertEquals("user0004", ((TextView) hub.findViewById(R.id.usernameTv)).getText().toString());
        hub.findViewById(R.id.topRL).performClick();
        startedScreen(RsdUserInfoActivity.class);
        RecyclerView list = hub.findViewById(R.id.myRecyclerView);
        // Waiting for row 4 makes sure all five menu rows are bound before the loop clicks rows 0
        // to 4.
        AppRun.until("menu", () -> row(list, 4) != null);
        Class<?>[] screens = {XiaoFeiWebActivity.class, MusicCollectActivity.class, PhoneBookActivity.class,
                ThridLoginAcitivy.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            row(list, i).performClick();
            Intent opened = startedScreen(screens[i].asSubclass(Activity.class));
            // Only row 0, the iFLYOS web page, carries a type extra, "skills"; the other screens
            // get none.
            assertEquals(i == 0 ? "skills" : null, opened.getStringExtra("type"));
        }
    }

    @Test
    public void homeTabListsBoundSocketAndHytOutletAndSwitchesBoth() throws Exception {
        String token = login("13800030001", "secret1");
        // The Hytlife OAuth form is posted directly; its redirect code is traded through the app's
        // Hytlife API for a refresh token.
        String hytCode = signIn(System.getProperty("rsd.hyt.url") + "/oauth/authorize.php", new FormBody.Builder()
                .add("redirect_uri", "http://www.baidu.com").add("response_type", "code")
                .add("username", "hyt30001").add("password", "hytpw").build());
        String hytRefresh = App.instance.getHytlifeApi().fetchToken("application/x-www-form-urlencoded", "http://www.baidu.com",
                "authorization_code", hytCode, "YOUR_HYT_CLIENT_ID", "YOUR_HYT_CLIENT_SECRET").blockingFirst().refresh_token;
        // tertokenS stores that refresh token on the RSD cloud as TertokenData JSON, which is how
        // the hub later finds the Hytlife outlet and lists two devices.
        App.instance.getHttpService().tertokenS(token, new TertokenSRequest(App.instance.getGson()
                .toJson(new TertokenData(hytRefresh)))).blockingFirst();
        CenterActivity hub = startLoggedIn("13800030001", "secret1");

        hub.findViewById(R.id.homeLayout).performClick();
        hub.findViewById(R.id.homeTitleAddIv).performClick();
        Intent add = startedScreen(RsdDeviceAddListActivity.class);
        SmartSocket socket = bindSocket(App.instance.getToken());
        // The socket is bound while the add screen is out; returning RESULT_OK to the hub makes it
        // reload the list, which then holds the socket and the outlet.
        shadowOf(hub).receiveResult(add, Activity.RESULT_OK, null);
        RecyclerView list = hub.findViewById(R.id.homeRecyclerView);
        AppRun.until("socket and outlet", () -> list.getAdapter().getItemCount() == 2 && row(list, 1) != null);
        // The socket row is named "W1-" plus the last four characters of its uuid, so a uuid
        // ending in "ABCD" shows as "W1-ABCD".
        assertEquals("W1-" + socket.uuid.substring(socket.uuid.length() - 4), text(row(list, 0), R.id.deviceNameTv));
        assertTrue(text(row(list, 1), R.id.deviceNameTv).startsWith("Outlet HYT"));
        assertEquals(R.drawable.center_devicelist_bg_online, background(row(list, 0), R.id.onlineStateTv));
        assertEquals(R.drawable.center_devicelist_bg_online, background(row(list, 1), R.id.onlineStateTv));
        // Both devices start switched off, shown by the rsd_device_power_un icon.
        assertEquals(R.drawable.rsd_device_power_un, icon(row(list, 0), R.id.switch1Iv));
        assertEquals(R.drawable.rsd_device_power_un, icon(row(list, 1), R.id.switch1Iv));

        row(list, 0).findViewById(R.id.switch1Iv).performClick();
        AppRun.until("socket switched on", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast())
                && icon(row(list, 0), R.id.switch1Iv) == R.drawable.rsd_device_power);
        // The switch must show both on screen and on the cloud, where the socket's plugseat1
        // stream becomes "1".
        assertEquals("1", StandIns.cloud().stream(socket.uuid, "plugseat1"));

        row(list, 1).findViewById(R.id.switch1Iv).performClick();
        AppRun.until("outlet switched on", () -> icon(row(list, 1), R.id.switch1Iv) == R.drawable.rsd_device_power);
        // The outlet is read back through Hytlife discovery with a bearer token made from the
        // app's RSD token; switch1 of the first result must be 1.
        assertEquals(1, App.instance.getHytlifeApi().discoverDevices(ApiConfig.toBearerToken(App.instance.getRsdToken()),
                new DiscoveryRequest()).blockingFirst().result.get(0).properties.switch1);

        row(list, 0).findViewById(R.id.itemView).performClick();
        // Socket rows open RsdSlotActivity by uuid; Hytlife rows open HytlifeSlotActivity by a
        // device id starting with "HYT".
        assertEquals(socket.uuid, startedScreen(RsdSlotActivity.class).getStringExtra("uuid"));
        row(list, 1).findViewById(R.id.itemView).performClick();
        assertTrue(startedScreen(HytlifeSlotActivity.class).getStringExtra("deviceId").startsWith("HYT"));
    }

    @Test
    public void speakerTabListsTheAccountsSpeakerAndOpensIt() throws Exception {
        String iflyosToken = iflyosSignIn("13800030002", "secret2");
        String speaker = addSpeaker("13800030002", login("13800030002", "secret2"), iflyosToken);
        CenterActivity hub = startLoggedIn("13800030002", "secret2");
        // No iFLYOS token was saved yet, so the hub first opens the sign-in screen; saving the
        // token and returning RESULT_OK makes the hub load the account's speakers.
        Intent signIn = startedScreen(XiaoFeiWebLoginActivity.class);
        saveIflyosToken(iflyosToken);
        shadowOf(hub).receiveResult(signIn, Activity.RESULT_OK, null);

        RecyclerView list = hub.findViewById(R.id.xiaofeiRecyclerView);
        // Two rows: the one speaker, then a trailing add row that opens the smart config screen.
        AppRun.until("speaker and add row", () -> list.getAdapter().getItemCount() == 2 && row(list, 1) != null);
        assertEquals(speakerName(speaker), text(row(list, 0), R.id.deviceNameTv));
        row(list, 0).findViewById(R.id.itemView).performClick();
        Intent opened = startedScreen(XiaoFeiDeviceActivity.class);
        assertEquals(speaker, opened.getStringExtra("xiaofei_deviceid"));
        row(list, 1).performClick();
        startedScreen(XiaoFeiSmartConfigActivity.class);

        // the picked speaker, unbound elsewhere, gives way to the first at the next reload
        String other = addSpeaker("13800030002", App.instance.getToken(), iflyosToken);
        // Both loads are triggered, the hub's speaker load and the static device list reload; the
        // wait then checks that the RSD record of the second speaker has arrived.
        hub.loadXiaofeiDevices();
        CenterActivity.reloadDeviceList();
        AppRun.until("both speakers", () -> App.instance.getRsdDeviceByXiaofeiDeviceId(other) != null);
        // The second speaker is selected and then unbound on the cloud by its RSD device id, so
        // the next reload must fall back to the first speaker.
        App.instance.selectDevice(other);
        App.instance.getHttpService().deviceDisbind(App.instance.getToken(),
                new DeviceDisbindRequest(App.instance.getRsdDeviceByXiaofeiDeviceId(other).deviceId)).blockingFirst();
        CenterActivity.reloadDeviceList();
        AppRun.until("the first speaker selected", () -> speaker.equals(App.instance.getSelectedDeviceId()));
    }

    @Test
    public void findTabOpensACatalogueListAndItsPlayerShowsAndStopsTheSpeakersMusic() throws Exception {
        String iflyosToken = iflyosSignIn("13800030003", "secret3");
        String speaker = addSpeaker("13800030003", login("13800030003", "secret3"), iflyosToken);
        saveIflyosToken(iflyosToken);
        // The speaker is already playing music 3-2 on the iFLYOS server before the hub starts, so
        // the find tab's mini player opens on that song.
        String state = iflyos("/sdk/v1/music_control/play", "{\"device_id\":\"" + speaker + "\",\"music_id\":\"3-2\"}");
        assertTrue(state.contains("\"playing\":true"));
        CenterActivity hub = startLoggedIn("13800030003", "secret3");
        // The hub selects the account's only speaker by itself once its devices load; the find tab
        // shows that selection.
        AppRun.until("selected speaker", () -> speaker.equals(App.instance.getSelectedDeviceId()));

        hub.findViewById(R.id.findLayout).performClick();
        TextView song = hub.findViewById(R.id.playNameTv);
        AppRun.until("playing song", () -> "Song 3-2".equals(song.getText().toString()));
        assertEquals("Artist 3", ((TextView) hub.findViewById(R.id.playerNameTv)).getText().toString());
        assertEquals(speakerName(speaker),
                ((TextView) hub.findViewById(R.id.curXiaoFeiNameTv)).getText().toString());
        // The pause icon stands for playing and the play icon for stopped.
        assertEquals(R.drawable.xiaoda_player_pause, icon(hub.getWindow().getDecorView(), R.id.playControlIv));

        hub.findViewById(R.id.curXiaoFeiTitleView).performClick();
        // Tapping the speaker title opens a popup list whose first item is this speaker's name;
        // picking it must close the popup.
        ListView picker = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(speakerName(speaker), picker.getAdapter().getItem(0));
        picker.performItemClick(null, 0, 0);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Each tap of playControlIv toggles playback; the server's state is checked after each
        // toggle, not only the icon.
        hub.findViewById(R.id.playControlIv).performClick();
        AppRun.until("stopped", () -> icon(hub.getWindow().getDecorView(), R.id.playControlIv) == R.drawable.xiaoda_player_play);
        assertTrue(iflyos("/sdk/v1/music_control/state?device_id=" + speaker, null).contains("\"playing\":false"));
        hub.findViewById(R.id.playControlIv).performClick();
        AppRun.until("playing again", () -> icon(hub.getWindow().getDecorView(), R.id.playControlIv) == R.drawable.xiaoda_player_pause);
        assertTrue(iflyos("/sdk/v1/music_control/state?device_id=" + speaker, null).contains("\"playing\":true"));

        RecyclerView list = hub.findViewById(R.id.findRecyclerView);
        AppRun.until("catalogue", () -> row(list, 2) != null);
        assertEquals("热门榜单", text(row(list, 1), R.id.nameTv));
        assertEquals("最近有什么新歌", text(row(list, 1), R.id.subtitleTv));
        assertEquals("咪咕热歌榜", text(row(list, 2), R.id.nameTv1));
        // The third image of catalogue row 2 opens SongsListActivity with list id "3" and that
        // list's name as extras.
        row(list, 2).findViewById(R.id.imageIv3).performClick();
        Intent songs = startedScreen(SongsListActivity.class);
        assertEquals("3", songs.getStringExtra("id"));
        assertEquals("咪咕华语榜", songs.getStringExtra("name"));
    }

    @Test
    public void miniPlayerFollowsTheSpeakerEveryNineSecondsOnlyWhileTheFindTabShows() throws Exception {
        String iflyosToken = iflyosSignIn("13800030007", "secret7");
        String speaker = addSpeaker("13800030007", login("13800030007", "secret7"), iflyosToken);
        saveIflyosToken(iflyosToken);
        iflyos("/sdk/v1/music_control/play", "{\"device_id\":\"" + speaker + "\",\"music_id\":\"5-1\"}");
        CenterActivity hub = startLoggedIn("13800030007", "secret7");
        AppRun.until("selected speaker", () -> speaker.equals(App.instance.getSelectedDeviceId()));
        TestScheduler clock = new TestScheduler();
        // The handler hands the TestScheduler to the poll that the find tab click starts, so the
        // nine-second poll fires only when the clock advances; reset in finally restores the
        // default schedulers.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            hub.findViewById(R.id.findLayout).performClick();
            View root = hub.getWindow().getDecorView();
            // musicRequesting being false means no request is in flight, so the next icon change
            // can only come from a poll.
            AppRun.until("playing", () -> icon(root, R.id.playControlIv) == R.drawable.xiaoda_player_pause && !hub.musicRequesting);
            iflyos("/sdk/v1/music_control/stop?device_id=" + speaker, "{}");
            // Nine seconds is exactly one poll period, so the stop made on the server shows after
            // this single tick.
            clock.advanceTimeBy(9, TimeUnit.SECONDS);
            AppRun.until("polled stop", () -> icon(root, R.id.playControlIv) == R.drawable.xiaoda_player_play && !hub.musicRequesting);

            // After switching to the home tab, a resume on the server and two poll periods, 18
            // seconds, must leave the icon unchanged: polling runs only while the find tab shows.
            hub.findViewById(R.id.homeLayout).performClick();
            iflyos("/sdk/v1/music_control/resume?device_id=" + speaker, "{}");
            clock.advanceTimeBy(18, TimeUnit.SECONDS);
            // Idling runs anything the ticks posted to the main thread before the asserts.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(hub.musicRequesting);
            assertEquals(R.drawable.xiaoda_player_play, icon(root, R.id.playControlIv));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void loggedOutMyRowsThatNeedAnAccountOpenTheLogin() throws Exception {
        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        // Logged out, the hub opens the login screen at once; consuming that intent here keeps it
        // from being read by the later checks.
        startedScreen(LoginActivity.class);

        hub.findViewById(R.id.myLayout).performClick();
        hub.findViewById(R.id.topRL).performClick();
        startedScreen(LoginActivity.class);
        RecyclerView list = hub.findViewById(R.id.myRecyclerView);
        AppRun.until("menu", () -> row(list, 4) != null);
        // Logged out, row 0 opens the iFLYOS web login, rows 1 to 3 open the login screen and only
        // the about row opens as usual.
        Class<?>[] screens = {XiaoFeiWebLoginActivity.class, LoginActivity.class, LoginActivity.class,
                LoginActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            row(list, i).performClick();
            startedScreen(screens[i].asSubclass(Activity.class));
        }

        // a pull on the home list, with no account to load it for, ends its spinner
        hub.findViewById(R.id.homeLayout).performClick();
        SwipeRefreshLayout home = hub.findViewById(R.id.homeSwipeRefreshLayout);
        AppRun.pull(home);
        // The assertion comes right after the pull, so with no account the spinner must stop
        // without waiting for a load.
        assertFalse(home.isRefreshing());
    }

    @Test
    public void tokenTheCloudNoLongerKnowsBringsTheReloginDialog() throws Exception {
        login("13800030005", "secret5");
        CenterActivity hub = startLoggedIn("13800030005", "secret5");
        // A second login through the API starts a new session and ends the hub's, so the hub's
        // token is no longer known to the cloud.
        App.instance.getCloudApi().login(AccountHelper.buildLoginRequest(App.instance, "13800030005", "secret5")).blockingFirst();

        hub.findViewById(R.id.homeLayout).performClick();
        hub.findViewById(R.id.homeTitleAddIv).performClick();
        // The reload on RESULT_OK uses the stale token; the cloud's refusal brings up a
        // non-cancelable dialog and logs the app out, and its positive button opens the login
        // screen.
        shadowOf(hub).receiveResult(startedScreen(RsdDeviceAddListActivity.class), Activity.RESULT_OK, null);
        AppRun.until("relogin dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("访问过期,重新登录", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(App.instance.isLoggedIn());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        startedScreen(LoginActivity.class);
    }

    @Test
    public void switchOfAnOfflineSocketShowsTheCloudsRefusalAndKeepsItsState() throws Exception {
        SmartSocket socket = bindSocket(login("13800030006", "secret6"));
        // The socket is marked offline before the start, so its row shows the offline background
        // and the switch gets the cloud's refusal, leaving plugseat1 unset and the icon off.
        StandIns.cloud().setOnline(socket.uuid, false);
        CenterActivity hub = startLoggedIn("13800030006", "secret6");

        hub.findViewById(R.id.homeLayout).performClick();
        RecyclerView list = hub.findViewById(R.id.homeRecyclerView);
        AppRun.until("socket", () -> row(list, 0) != null && row(list, 0).findViewById(R.id.switch1Iv) != null);
        assertEquals(R.drawable.center_devicelist_bg_offline, background(row(list, 0), R.id.onlineStateTv));
        row(list, 0).findViewById(R.id.switch1Iv).performClick();
        AppRun.until("refusal", () -> "device offline".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(StandIns.cloud().stream(socket.uuid, "plugseat1"));
        assertEquals(R.drawable.rsd_device_power_un, icon(row(list, 0), R.id.switch1Iv));
    }

    /** Logs in through the app's API (the stand-in keeps one session per user: the app's own login ends it). */
    private static String login(String phone, String password) {
        AppRun.register(phone, password);
        // blockingFirst waits on this thread for the login answer and returns its RSD token.
        return App.instance.getCloudApi().login(AccountHelper.buildLoginRequest(App.instance, phone, password)).blockingFirst().token;
    }

    private static SmartSocket bindSocket(String token) throws IOException {
        SmartSocket socket = StandIns.newSmartSocket();
        Observable.create(new WifiDeviceBindObservable(App.instance.getHttpApi(), "127.0.0.1", Integer.getInteger("rsd.bind.port"),
                "ATARW1A2", socket.mac, token, 0)).blockingFirst();
        return socket;
    }

    /** Signs in on the iFLYOS stand-in's form and trades the code for a token, as the IFlyHome SDK does. */
    private static String iflyosSignIn(String phone, String password) throws IOException {
        String iflyos = System.getProperty("rsd.iflyos.url");
        // The code from the authorize redirect is traded at /oauth/token as an authorization_code
        // grant, and access_token is read from the JSON reply.
        String code = signIn(iflyos + "/oauth/authorize", new FormBody.Builder().add("phone", phone).add("password", password).build());
        try (Response response = HTTP.newCall(new Request.Builder().url(iflyos + "/oauth/token").post(new FormBody.Builder()
                .add("grant_type", "authorization_code").add("code", code).build()).build()).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject().get("access_token").getAsString();
        }
    }

    /** Keeps the iFLYOS token where the IFlyHome SDK keeps it after its sign-in. */
    private static void saveIflyosToken(String iflyosToken) {
        PreferenceManager.getDefaultSharedPreferences(App.instance).edit().putString("accessToken", iflyosToken).commit();
    }

    /**
     * A fresh speaker (the iFLYOS stand-in's announcement of it) added to the iFLYOS account through its
     * authURL and bound on the RSD cloud as its set-up does; returns its iFLYOS device id.
     */
    private static String addSpeaker(String phone, String token, String iflyosToken) throws IOException {
        JsonObject announced = new JsonParser().parse(StandIns.iflyos().newSpeaker()).getAsJsonObject();
        try (Response response = HTTP.newCall(new Request.Builder().url(announced.get("authURL").getAsString())
                .header("Authorization", "Bearer " + iflyosToken).post(new FormBody.Builder().build()).build()).execute()) {
            assertEquals("iflyos://auth_result", response.header("Location"));
        }
        // The RSD uuid is "ATARWBA4" followed by the speaker's sn; activation sends the kind codes
        // TAR, A4 and WB and the encrypted uuid, and bindDevice then uses the feed id, id and
        // access key from the activation.
        String uuid = "ATARWBA4" + announced.get("sn").getAsString();
        DeviceActivatResponse activated = App.instance.getHttpService().deviceActivat(uuid, token, "TAR", "A4", "WB",
                announced.get("mac").getAsString(), AccountHelper.encryptPassword(uuid)).blockingFirst();
        assertTrue(App.instance.getCloudApi().bindDevice(new BindDeviceRequest(String.valueOf(activated.result.feed_id), token,
                activated.result.id, activated.result.access_key, "")).blockingFirst().isSuccess());
        List<String> speakers = StandIns.iflyos().deviceIds(phone);
        // The speaker just added is the last entry in the account's device list.
        return speakers.get(speakers.size() - 1);
    }

    private static CenterActivity startLoggedIn(String phone, String password) throws Exception {
        // Credentials are saved before the launch so the start logs in; login finishes
        // asynchronously, so isLoggedIn is polled.
        AccountHelper.saveCredentials(App.instance, AccountHelper.buildLoginRequest(App.instance, phone, password));
        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        AppRun.until("login", () -> App.instance.isLoggedIn());
        return hub;
    }

    /** Posts a stand-in's sign-in form; returns the code of the redirect it answers with. */
    private static String signIn(String url, FormBody form) throws IOException {
        try (Response response = HTTP.newCall(new Request.Builder().url(url).post(form).build()).execute()) {
            // String.valueOf turns a missing Location into "null", so no code is found and the
            // assertion names the URL instead of a NullPointerException; a Location of
            // "x?state=1&code=abc" gives "abc".
            Matcher code = Pattern.compile("[?&]code=([^&]+)").matcher(String.valueOf(response.header("Location")));
            assertTrue("signed in at " + url, code.find());
            return code.group(1);
        }
    }

    /** A call on the iFLYOS stand-in with the token the app keeps (GET without body, else POST of the JSON). */
    private static String iflyos(String path, String json) throws IOException {
        // The token comes from the default preferences key "accessToken", the key saveIflyosToken
        // writes; a null json sends a GET.
        Request.Builder request = new Request.Builder().url(System.getProperty("rsd.iflyos.url") + path).header("Authorization",
                "Bearer " + PreferenceManager.getDefaultSharedPreferences(App.instance).getString("accessToken", null));
        if (json != null) {
            request.post(RequestBody.create(MediaType.parse("application/json"), json));
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** The screen the app asked Android to start last; it must be of the given class. */
    private static Intent startedScreen(Class<? extends Activity> cls) {
        // Idling first lets work posted by the last click start its activity;
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive screens, and a missing intent fails as a null class name.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Returns null while the position has no bound view holder, so callers can poll it through
        // AppRun.until.
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which is
        // compared with R.drawable ids.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The name the RSD cloud gives a bound speaker: its device kind and the end of its uuid. */
    private static String speakerName(String speaker) {
        // A speaker id ending in "1234" gives "WB-1234", the "WB" matching the kind code sent in
        // addSpeaker's activation.
        return "WB-" + speaker.substring(speaker.length() - 4);
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}

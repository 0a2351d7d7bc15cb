/*
 * Shared steps for the infrared screen tests. open builds a signed-in user whose speaker is
 * activated, bound, and added to their iFLYOS account, and lands on that speaker's
 * XiaoFeiDeviceActivity. match, enterName and resultsBack then take an appliance through the add
 * flow. press watches the codes a screen sends through StandIns.cloud().stream, and click finds
 * list rows by their text. Results between screens are handed over by resultTo, because under
 * Robolectric a finished activity does not deliver its result to its caller by itself.
 */
package rsd.ui.activity.kk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.brarevo.http.cache.api.CloudApi;
import com.brarevo.http.entity.AddVirtualDevRequest;
import com.brarevo.http.entity.BindDeviceRequest;
import com.brarevo.http.entity.DeviceActivatResponse;
import com.broadcom.neeze.Neeze;
import com.brirebex.smarthome.iflyzte.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.home.sdk.IFlyHome;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.robolectric.shadows.ShadowAlertDialog;
import rsd.account.AccountHelper;
import rsd.ui.App;
import rsd.ui.AppRun;
import rsd.ui.activity.CenterActivity;
import rsd.ui.activity.XiaoFeiDeviceActivity;
import rsd.ui.activity.XiaoFeiWebLoginActivity;
import rsd.version.ProductModel;
import standin.Speaker;
import standin.StandIns;

/** Test support for the infrared screens: a user with a speaker of their own, and taps on list rows. */
public final class SpeakerPage {
    /**
     * One password serves the registration, the API login and the iFLYOS web sign-in, so all three
     * must match.
     */
    private static final String PASSWORD = "secret9";

    private SpeakerPage() {
    }

    /** Work on the user's account before the app starts: the user's token and the speaker's device id. */
    public interface Before {
        /**
         * Runs after the speaker is bound but before the app launches, so whatever it saves is
         * already there when the screens first load.
         */
        void run(String token, String deviceId) throws Exception;
    }

    public static XiaoFeiDeviceActivity open(String phone) throws Exception {
        // A Before that does nothing, for tests that need no saved appliances.
        return open(phone, (token, deviceId) -> {
        });
    }

    /** Saves a virtual device under the speaker through the app's API, as the add screens do. */
    public static void saveAppliance(String token, String deviceId, String name, String type, String brand, int remoteId) {
        // modelno, codetype and sortno are fixed. The remote id goes in as codeid, and in these
        // tests the type is 1 for a TV and 2 for an AC.
        AddVirtualDevRequest request = new AddVirtualDevRequest();
        request.token = token;
        request.deviceid = deviceId;
        request.name = name;
        request.brand = brand;
        request.modelno = "A4";
        request.codetype = "1";
        request.devicetype = type;
        request.sortno = "0";
        request.codeid = String.valueOf(remoteId);
        // Any reply code other than 0000 fails the test.
        assertEquals("0000", App.instance.getCloudApi().addVirtualDev(request).blockingFirst().code);
    }

    /**
     * Registers the phone, adds a fresh speaker to its RSD bind list (activate and bind through the
     * app's API, as the speaker set-up does) and to its iFLYOS account (the speaker's authURL page,
     * signed in), then starts the app, signs in to iFLYOS where the hub asks for it and opens the
     * speaker's row on the hub.
     */
    public static XiaoFeiDeviceActivity open(String phone, Before before) throws Exception {
        // The phone is registered first so that the API login below can succeed.
        AppRun.registerAndSaveLogin(phone, PASSWORD);
        Speaker speaker = StandIns.newSpeaker("ZX");
        // The announcement is read as soon as the speaker exists, because its authURL is needed
        // for the iFLYOS step later on.
        JsonObject announced = announcement();
        // Activation uses this uuid together with the password that encryptPassword derives from
        // it.
        String uuid = ProductModel.ATARWBA4.prefix + speaker.sn;
        CloudApi api = App.instance.getCloudApi();
        String token = api.login(AccountHelper.buildLoginRequest(App.instance, phone, PASSWORD)).blockingFirst().token;
        DeviceActivatResponse.Result device = App.instance.getHttpService().deviceActivat(uuid, token, "TAR", "A4", "WB",
                speaker.mac, AccountHelper.encryptPassword(uuid)).blockingFirst().result;
        // Binding reuses the feed id, id and access key from activation. device.id is also the
        // device id that Before receives.
        assertEquals("0000", api.bindDevice(new BindDeviceRequest(String.valueOf(device.feed_id), token, device.id,
                device.access_key, "")).blockingFirst().code);
        before.run(token, device.id);

        // IFlyHome is a process-wide object that outlives each test's application: start it anew, as a new process would.
        IFlyHome.INSTANCE.init(App.instance, "YOUR_IFLYHOME_APP_ID");
        // Launch opens the hub, and the hub opens the iFLYOS web login, so the two screens are
        // taken in that order.
        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        XiaoFeiWebLoginActivity login = AppRun.nextOf(XiaoFeiWebLoginActivity.class);
        WebView webView = login.findViewById(R.id.webView);
        // The login page's query parameters are copied into the form alongside phone and password,
        // and the form is posted to the same URL with its query removed.
        HttpUrl page = HttpUrl.parse(shadowOf(webView).getLastLoadedUrl());
        FormBody.Builder form = new FormBody.Builder().add("phone", phone).add("password", PASSWORD);
        for (String name : page.queryParameterNames()) {
            form.add(name, page.queryParameter(name));
        }
        // Redirects are not followed so that the reply's Location and Set-Cookie can be read. Only
        // the first cookie pair, the part before ';', is kept as the session.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        String redirect;
        String session;
        try (Response signedIn = http.newCall(new Request.Builder().url(page.newBuilder().query(null).build())
                .post(form.build()).build()).execute()) {
            redirect = signedIn.header("Location");
            session = signedIn.header("Set-Cookie").split(";")[0];
        }
        HttpUrl auth = HttpUrl.parse(announced.get("authURL").getAsString());
        try (Response added = http.newCall(new Request.Builder().url(auth).header("Cookie", session)
                .post(new FormBody.Builder().build()).build()).execute()) {
            assertEquals("iflyos://auth_result", added.header("Location"));
        }
        // Handing the sign-in redirect to the WebView's client plays the navigation a real page
        // load would make. After it, the login screen finishes and its result goes to the hub.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        resultTo(hub, login);

        // The hub names the speaker WB- plus the last four characters of its serial, so a serial
        // ending in 1234 shows as WB-1234.
        click(hub.findViewById(R.id.xiaofeiRecyclerView), "WB-" + speaker.sn.substring(speaker.sn.length() - 4));
        return AppRun.nextOf(XiaoFeiDeviceActivity.class);
    }

    /**
     * Taps the key until the stand-in cloud has a new code for the speaker's IR blaster (a screen
     * sends nothing until it has read its remote) and returns it.
     */
    public static String press(View key, String uuid) {
        // Any change from before ends the wait, whatever the new code is. A key that sends the
        // same code as the last one is therefore never seen.
        String before = StandIns.cloud().stream(uuid, "sendcontrol1");
        // The array lets the lambda update the time, and starting at 0 makes the first poll tap at
        // once.
        long[] pressed = {0};
        AppRun.until("a code from the key " + key.getId(), () -> {
            if (!Objects.equals(before, StandIns.cloud().stream(uuid, "sendcontrol1"))) {
                return true;
            }
            // The key is tapped again at most once a second, so an early tap is retried without
            // flooding the screen. For example, polls at 0, 400 and 1100 ms tap only at 0 and
            // 1100.
            if (System.currentTimeMillis() - pressed[0] > 1000) {
                key.performClick();
                pressed[0] = System.currentTimeMillis();
            }
            return false;
        });
        return StandIns.cloud().stream(uuid, "sendcontrol1");
    }

    /**
     * Adds an appliance the user's way up to its name dialog: the add tile, the type, the brand, and
     * the brand's first remote confirmed on both test keys. Returns the screens, the speaker page first.
     */
    public static List<Activity> match(XiaoFeiDeviceActivity page, String uuid, String type, String brand,
            Class<? extends Activity> addScreen) throws Exception {
        // Both confirmations are given on the first set shown, so the remote added is always the
        // brand's first remote.
        click(page.findViewById(R.id.recyclerView), "添加家电");
        KKDeviceTypeSelectActivity select = AppRun.nextOf(KKDeviceTypeSelectActivity.class);
        click(select.findViewById(R.id.recyclerView), type);
        click(select.findViewById(R.id.brandRecyclerView), brand);
        KKDeviceMatchActivity match = AppRun.nextOf(KKDeviceMatchActivity.class);
        press(match.findViewById(R.id.click_match), uuid);
        match.findViewById(R.id.response_yes).performClick();
        press(match.findViewById(R.id.click_match), uuid);
        match.findViewById(R.id.response_yes).performClick();
        // The order of this list matters to resultsBack and to the tests' use of index 3 as the
        // add screen.
        return Arrays.asList(page, select, match, AppRun.nextOf(addScreen));
    }

    /** Types the name into the open name dialog and confirms it. */
    public static AlertDialog enterName(String name) {
        // Takes the latest AlertDialog, so it must be called after the dialog to fill has opened
        // and before any other dialog shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Hands each finished screen's result back to the one before it, last first. */
    public static void resultsBack(List<Activity> screens) {
        // Pairs run from the end. For the list page, select, match, add, the add screen hands to
        // match, match to select, and select to page.
        for (int i = screens.size() - 1; i > 0; i--) {
            resultTo(screens.get(i - 1), screens.get(i));
        }
    }

    /** Waits until the screen has finished and hands its result to the screen that started it, as Android would. */
    public static void resultTo(Activity caller, Activity finished) {
        AppRun.until(finished.getClass().getSimpleName() + " finishing", finished::isFinishing);
        // The caller receives the finished screen's starting intent, result code and result data,
        // as onActivityResult would get them.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The speaker's announcement, as the speaker set-up receives it once it has sent the Wi-Fi. */
    private static JsonObject announcement() throws Exception {
        // Binds to the loopback port named by the rsd.speaker.port property. Without that
        // property, getInteger returns null and unboxing it throws.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                Integer.getInteger("rsd.speaker.port")))) {
            // receive waits at most 5 s, then throws SocketTimeoutException and fails open.
            socket.setSoTimeout(5000);
            // The socket is bound before this call, so a reply that follows it cannot be missed.
            Neeze.a("_Bb_home", "wifipass", 0);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            socket.receive(packet);
            // Only getLength() bytes are decoded. A datagram longer than the 2048-byte buffer
            // would be cut short.
            return new JsonParser().parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    /** Waits for the row of the list that shows this text, then taps it. */
    public static void click(RecyclerView list, String text) {
        View[] row = new View[1];
        // Each poll lays the list out and scans it again, since rows appear as data arrives.
        // row[0] persists between polls, and when several rows show the text, the last one found
        // is tapped.
        AppRun.until("the row " + text, () -> {
            layOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        row[0].performClick();
    }

    /** The texts of the view with this id in each row of the list. */
    public static List<String> texts(RecyclerView list, int textId) {
        // Only children laid out on screen are counted, so rows beyond the list's visible height
        // are left out.
        layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Lays the list out at its size on screen, as the next frame would. */
    private static void layOut(RecyclerView list) {
        // The list is measured at its current width and height with EXACTLY, so the layout never
        // resizes it.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /**
     * Searches depth-first for a TextView whose text equals text. contentEquals also compares
     * styled CharSequence text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

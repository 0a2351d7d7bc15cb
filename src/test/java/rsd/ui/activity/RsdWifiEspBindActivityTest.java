package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.brarevo.http.entity.LoginResponse;
import com.brirebex.smarthome.iflyzte.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import io.reactivex.Observable;
import java.util.Collections;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import rsd.account.AccountHelper;
import rsd.device.WifiDeviceBindObservable;
import rsd.ui.App;
import rsd.ui.AppRun;
import rsd.ui.adapter.home.BoundDeviceItem;
import standin.SmartSocket;
import standin.StandIns;

/** J25 + J26: from the hub's "+", the add-device list and the socket's Wi-Fi set-up and bind. */
@RunWith(RobolectricTestRunner.class)
public class RsdWifiEspBindActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void hubPlusProvisionsAndBindsANewSocketThenListsIt() throws Exception {
        // A saved login, so launch goes straight to the hub.
        AppRun.registerAndSaveLogin("13800060001", "pw60001");
        SmartSocket socket = StandIns.newSmartSocket();
        RsdWifiEspBindActivity bind = openBindScreen();
        // The hub and the list stay open under the bind screen; they are fetched now to take the
        // results later.
        CenterActivity hub = App.instance.findActivity(CenterActivity.class);
        RsdDeviceAddListActivity list = App.instance.findActivity(RsdDeviceAddListActivity.class);
        // The SSID field is filled from the Wi-Fi set in openBindScreen.
        assertEquals("RsdHome", ((EditText) bind.findViewById(R.id.ssidEt)).getText().toString());

        ((EditText) bind.findViewById(R.id.pwdEt)).setText("wifi-secret");
        bind.findViewById(R.id.startBtn).performClick();
        // The OK button shows only when provisioning ends, whether it succeeded, timed out or was
        // refused.
        AppRun.until("the bind", () -> bind.findViewById(R.id.ok).getVisibility() == View.VISIBLE);
        assertEquals(bind.getString(R.string.hiflying_smartlinker_bind_success), alert(bind));
        assertEquals("RsdHome wifi-secret aa:bb:cc:00:11:22", StandIns.espTouch().ssid + " "
                + StandIns.espTouch().password + " " + StandIns.espTouch().apBssid);
        // The new account now has exactly this one socket bound.
        assertEquals(Collections.singletonList(socket.uuid), StandIns.cloud().boundUuids("13800060001"));
        // A one-element array, so the anonymous listener can count into a local.
        int[] successes = {0};
        // Replaces the screen's listener, so any success reported after the bind would be counted
        // here.
        bind.bindStatusHelper.setListener(new SmartLinkerManager.SmartLinkerListener() {
            @Override public void onProgress(int progress) { }
            @Override public void onFailed() { }
            @Override public void onSuccess() { successes[0]++; }
        });
        // 3500 ms reaches past the next progress tick, 3 s apart. The count staying 0 shows no
        // second success once the bind is done.
        long tick = System.currentTimeMillis() + 3500; // past the next 3 s progress tick
        AppRun.until("the next progress tick", () -> System.currentTimeMillis() > tick);
        assertEquals(0, successes[0]);

        // OK finishes the bind screen. Its result, and then the list's, is handed up by hand
        // because Robolectric does not deliver results.
        bind.findViewById(R.id.ok).performClick();
        assertTrue(bind.isFinishing());
        shadowOf(list).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), null);
        assertTrue(list.isFinishing());
        shadowOf(hub).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), null);
        RecyclerView home = hub.findViewById(R.id.homeRecyclerView);
        // The hub's home list must show the bound socket as its first item, with the same uuid.
        AppRun.until("the socket on the hub", () -> ((BaseQuickAdapter<?, ?>) home.getAdapter()).getItem(0) instanceof BoundDeviceItem
                && socket.uuid.equals(((BoundDeviceItem) ((BaseQuickAdapter<?, ?>) home.getAdapter()).getItem(0)).device.uuid));
    }

    @Test
    public void emptyPasswordTimesOutAndASocketOfAnotherAccountIsRefused() throws Exception {
        // The socket is bound to a first account, so the second one's bind must be refused.
        SmartSocket socket = StandIns.newSmartSocket();
        AppRun.register("13800060002", "pw60002");
        bindDirectly("13800060002", "pw60002", socket);
        AppRun.registerAndSaveLogin("13800060003", "pw60003");
        RsdWifiEspBindActivity bind = openBindScreen();

        // Shortens the EspTouch time-out to 1000 ms for this run. The finally block clears it, so
        // later tests get the default even if the wait fails.
        System.setProperty("rsd.esptouch.timeout", "1000");
        try {
            // The password field is still empty here; with no answer the attempt runs into the
            // time-out.
            bind.findViewById(R.id.startBtn).performClick();
            AppRun.until("the time-out", () -> bind.findViewById(R.id.ok).getVisibility() == View.VISIBLE);
        } finally {
            System.clearProperty("rsd.esptouch.timeout");
        }
        assertEquals(bind.getString(R.string.hiflying_smartlinker_timeout), alert(bind));

        // OK clears the time-out alert, so the screen can start again with a password.
        bind.findViewById(R.id.ok).performClick();
        ((EditText) bind.findViewById(R.id.pwdEt)).setText("wifi-secret");
        bind.findViewById(R.id.startBtn).performClick();
        AppRun.until("the refusal", () -> bind.findViewById(R.id.ok).getVisibility() == View.VISIBLE);
        assertEquals(bind.getString(R.string.hiflying_smartlinker_bind_failure), alert(bind));
        // The refusal toast names the owner's phone.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("13800060002"));
        // The refused bind leaves the socket with its first owner.
        assertEquals(Collections.singletonList(socket.uuid), StandIns.cloud().boundUuids("13800060002"));

        // started without a model code, the screen finishes at once and closes cleanly
        Robolectric.buildActivity(RsdWifiEspBindActivity.class, new Intent()).setup().destroy();
    }

    /** The phone on Wi-Fi "RsdHome", then from the launcher to the hub, its "+" and the socket row. */
    private static RsdWifiEspBindActivity openBindScreen() throws Exception {
        // Sets up the Wi-Fi and connectivity shadows before launch, so the screens see the phone
        // on "RsdHome".
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("RsdHome");
        shadowOf(wifi).setBSSID("aa:bb:cc:00:11:22");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sticky, so receivers registered after this still get the connected state when they
        // register.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        hub.findViewById(R.id.homeLayout).performClick();
        hub.findViewById(R.id.homeTitleAddIv).performClick();
        RsdDeviceAddListActivity list = AppRun.nextOf(RsdDeviceAddListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // The add-device list loads asynchronously; exactly one row, the socket, is expected.
        AppRun.until("the socket row", () -> rows.getChildCount() == 1);
        assertEquals("插座RSD-YCZ001W", ((TextView) rows.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());
        // Tapping the socket row opens its bind screen.
        rows.getChildAt(0).performClick();
        return AppRun.nextOf(RsdWifiEspBindActivity.class);
    }

    private static String alert(RsdWifiEspBindActivity bind) {
        return ((TextView) bind.findViewById(R.id.bind_alertTV)).getText().toString();
    }

    /** Binds the socket to an account without the app's screens, as its owner's phone did before. */
    private static void bindDirectly(String phone, String password, SmartSocket socket) {
        // Logs in through the API to get the token and user id that the bind needs.
        LoginResponse login = App.instance.getCloudApi().login(AccountHelper.buildLoginRequest(App.instance, phone, password))
                .blockingFirst();
        // Runs the app's bind observable directly against the local bind port given by the
        // rsd.bind.port property, and blocks until it emits.
        Observable.create(new WifiDeviceBindObservable(App.instance.getHttpApi(), "127.0.0.1",
                Integer.getInteger("rsd.bind.port"), "ATARW1A2", socket.mac, login.token, login.user.getId())).blockingFirst();
    }
}

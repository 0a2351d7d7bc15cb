/*
 * Launches the app cold under Robolectric with native graphics, against servers that
 * StandIns.start() brings up once for the class. Each test starts through AppRun, waits for the
 * hub activity and checks login state on App.instance. The last test also binds a socket over UDP,
 * switches it through the HTTP service and waits for the websocket push to reach the app's stream
 * cache.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.brarevo.http.entity.DeviceControlRequest;
import io.reactivex.Observable;
import java.util.Collections;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import rsd.device.WifiDeviceBindObservable;
import rsd.device.bind.WifiDeviceUdpBindResponse;
import rsd.ui.App;
import rsd.ui.AppRun;
import standin.SmartSocket;
import standin.StandIns;

/** The app's start: splash, then the hub, logged out or logged in from the saved login. Saves each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once before all tests, so they share the same servers and accounts; each test
        // therefore registers its own phone number.
        StandIns.start();
    }

    @Test
    public void withoutSavedLoginSplashLeadsToLoggedOutHub() throws Exception {
        Activity splash = AppRun.launch();
        assertTrue(splash instanceof FirstActivity);
        AppRun.screenshot(splash, "start-splash");
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        AppRun.screenshot(hub, "start-hub-logged-out");
        // Nothing was saved before this launch, so reaching the hub must leave the app logged out.
        assertFalse(App.instance.isLoggedIn());
    }

    @Test
    public void savedLoginLogsInBeforeTheHub() throws Exception {
        // Credentials are registered and saved before the launch, so the start path finds them and
        // logs in before the hub is checked.
        AppRun.registerAndSaveLogin("13800001001", "secret1");
        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        assertTrue(App.instance.isLoggedIn());
        assertEquals("13800001001", App.instance.getLoginName());
        // The push id appears on the cloud's record for this phone some time after login, so it is
        // polled for before the screenshot is taken.
        AppRun.until("the push id", () -> StandIns.cloud().openid("13800001001") != null);
        AppRun.screenshot(hub, "start-hub-logged-in");
    }

    @Test
    public void websocketAppliesThePushedStateOfAControlledSocket() throws Exception {
        AppRun.registerAndSaveLogin("13800001002", "secret2");
        AppRun.launch();
        AppRun.nextOf(CenterActivity.class);
        String token = App.instance.getToken();
        SmartSocket socket = StandIns.newSmartSocket();
        // blockingFirst runs the bind to its first response on this thread; the activation in that
        // response supplies the feed id that addresses the socket in both the control and the
        // push.
        WifiDeviceUdpBindResponse bound = Observable.create(new WifiDeviceBindObservable(App.instance.getHttpApi(),
                "127.0.0.1", Integer.getInteger("rsd.bind.port"), "ATARW1A2", socket.mac, token, App.instance.getUserId())).blockingFirst();
        long feedId = bound.activatResponse.getFeed_id();

        // The command bypasses the UI, so the only way the app can learn the new power1 value is
        // the websocket push.
        App.instance.getHttpService().deviceControl(token, new DeviceControlRequest(feedId,
                Collections.singletonList(new DeviceControlRequest.Command("power1", "1")))).blockingFirst();
        // Polled because the push arrives asynchronously; the null check comes first because the
        // stream value may be absent until a push has arrived.
        AppRun.until("the pushed power1", () -> App.instance.getStreamValue(feedId, "power1") != null
                && "1".equals(App.instance.getStreamValue(feedId, "power1").value));
    }
}

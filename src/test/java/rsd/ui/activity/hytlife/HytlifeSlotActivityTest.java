/*
 * Drives a HYT outlet from end to end. HytlifeWebLoginViewActivityTest.link links the account, the
 * outlet's row on the home tab is opened, and its device image is tapped twice. After each tap the
 * test checks that both the screen's state text and the cloud's switch1 value follow.
 * StandIns.start runs once for the class before the test.
 */
package rsd.ui.activity.hytlife;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rsd.hytlife.entity.DiscoveryRequest;
import rsd.hytlife.http.ApiConfig;
import rsd.ui.App;
import rsd.ui.AppRun;
import rsd.ui.activity.CenterActivity;
import rsd.ui.activity.HytlifeWebLoginViewActivityTest;
import standin.StandIns;

/** J28: a HYT outlet from the home tab opens in its own screen and switches on and off. */
@RunWith(RobolectricTestRunner.class)
public class HytlifeSlotActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void anOutletOpensFromTheHomeTabAndSwitchesOnAndOff() throws Exception {
        CenterActivity hub = HytlifeWebLoginViewActivityTest.link("13800050004");
        hub.findViewById(R.id.homeLayout).performClick();
        // AppRun.until polls until the home tab shows exactly one outlet, since tapping row 0 any
        // earlier could hit a list that is not yet filled.
        AppRun.until("the outlet on the home tab", () -> HytlifeWebLoginViewActivityTest.outletsOnHome(hub) == 1);
        HytlifeWebLoginViewActivityTest.clickRow(hub.findViewById(R.id.homeRecyclerView), 0);
        HytlifeSlotActivity slot = AppRun.nextOf(HytlifeSlotActivity.class);
        TextView state = slot.findViewById(R.id.stateTv);
        // A freshly linked outlet starts in the closed state.
        assertEquals(slot.getString(R.string.device_slot_state_close), state.getText().toString());

        slot.findViewById(R.id.deviceIv).performClick();
        AppRun.until("on", () -> slot.getString(R.string.device_slot_state_open).equals(state.getText().toString()));
        // The cloud is asked only after the screen has changed, so this confirms the tap reached
        // the cloud, with 1 for on and 0 for off.
        assertEquals(1, cloudSwitch());
        slot.findViewById(R.id.deviceIv).performClick();
        AppRun.until("off", () -> slot.getString(R.string.device_slot_state_close).equals(state.getText().toString()));
        assertEquals(0, cloudSwitch());
    }

    /** The outlet's switch as the HYT cloud reports it. */
    private static int cloudSwitch() {
        // Queries the cloud directly with the app's own RSD token turned into a bearer token, and
        // reads switch1 of the first discovered device. blockingFirst waits for the reply on the
        // test thread. The account is expected to have its one device at index 0.
        return App.instance.getHytlifeApi().discoverDevices(ApiConfig.toBearerToken(App.instance.getRsdToken()),
                new DiscoveryRequest()).blockingFirst().result.get(0).properties.switch1;
    }
}

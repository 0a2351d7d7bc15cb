/*
 * Tests the air-conditioner remote screen KKACActivity through SpeakerPage. One test adds an AC by
 * matching and naming, then checks that each key sends a code whose decoded state changes only in
 * the expected field. The other test opens a saved AC and checks the keys that the current state
 * refuses. Codes are read from the speaker's sendcontrol1 stream and decoded by state().
 * noSavedAcState runs before every test so that each one starts with no saved AC state.
 */
package rsd.ui.activity.kk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import rsd.ui.AppRun;
import rsd.ui.activity.XiaoFeiDeviceActivity;
import standin.StandIns;

/** J30: adding an air conditioner, and its power, mode, temperature and wind keys. */
@RunWith(RobolectricTestRunner.class)
public class KKACActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** The Kookong stand-in keeps the AC state for the whole process; a fresh install has none. */
    @Before
    public void noSavedAcState() {
        // This runs before each test rather than once per class, because the outcome of the first
        // power press depends on starting with nothing saved.
        com.hzy.tvmao.c.a_2.a().a("AC_STATE", "");
    }

    /** The state a code carries (the stand-in's pattern): remote id, on, mode, temperature, wind speed, wind direction. */
    private static List<Integer> state(String code) {
        // A code is a comma-separated list of hex pulse entries. The first four entries are
        // skipped, and each bit takes two entries, so byte b starts at entry 4 + b*16.
        String[] pulses = code.split(",");
        List<Integer> bytes = new ArrayList<>();
        for (int b = 0; b < 7; b++) {
            int value = 0;
            for (int bit = 0; bit < 8; bit++) {
                // A bit is 1 when its entry parses in hex to 1690 (the text 69a), and bits fill
                // from the lowest up. For example, 69a at bits 0 and 3 of a byte gives 9.
                if (Integer.parseInt(pulses[4 + b * 16 + bit * 2], 16) == 1690) {
                    value |= 1 << bit;
                }
            }
            bytes.add(value);
        }
        // Bytes 0 and 1 form a little-endian remote id, so bytes 201 and 0 give 201. Bytes 2 to 6
        // map one each to on, mode, temperature, wind speed and wind direction.
        return Arrays.asList(bytes.get(0) | bytes.get(1) << 8, bytes.get(2), bytes.get(3), bytes.get(4), bytes.get(5), bytes.get(6));
    }

    /** Waits until the screen shows the state of the remote it has read. */
    private static void untilShown(KKACActivity ac) {
        // The screen counts as showing a state once the temperature flag is hidden or the mode
        // text is no longer empty.
        AppRun.until("the AC state shown", () -> ac.findViewById(R.id.tempFlagTv).getVisibility() == View.GONE
                || ((TextView) ac.findViewById(R.id.modeTv)).getText().length() > 0);
    }

    @Test
    public void aMatchedAcIsNamedThenPowerModeTemperatureAndWindSendItsState() throws Exception {
        XiaoFeiDeviceActivity page = SpeakerPage.open("13800090007");
        String uuid = StandIns.cloud().boundUuids("13800090007").get(0);
        // The list holds the speaker page, the type select, the match screen and the new
        // KKACActivity. Index 3, the add screen, must show its state before the name is entered.
        List<Activity> screens = SpeakerPage.match(page, uuid, "空调", "星河", KKACActivity.class);
        untilShown((KKACActivity) screens.get(3));
        SpeakerPage.enterName("卧室空调");
        // The success toast is read only after each screen's result has been handed back down to
        // the speaker page.
        SpeakerPage.resultsBack(screens);
        assertEquals("添加家电成功", ShadowToast.getTextOfLatestToast());
        SpeakerPage.click(page.findViewById(R.id.recyclerView), "卧室空调");

        KKACActivity ac = AppRun.nextOf(KKACActivity.class);
        // matching left the AC on in heat mode (its test keys are next mode and power)
        assertEquals(Arrays.asList(201, 0, 0, 26, 0, 0), state(SpeakerPage.press(ac.findViewById(R.id.powerBtn), uuid)));
        // Each press returns the newest code. Power flips on from 0 to 1, the mode key then moves
        // mode from 0 to 1, and the next key raises the temperature from 26 to 27.
        assertEquals(Arrays.asList(201, 1, 0, 26, 0, 0), state(SpeakerPage.press(ac.findViewById(R.id.powerBtn), uuid)));
        assertEquals(Arrays.asList(201, 1, 1, 26, 0, 0), state(SpeakerPage.press(ac.findViewById(R.id.modeBtn), uuid)));
        assertEquals("制热", ((TextView) ac.findViewById(R.id.modeTv)).getText().toString());
        assertEquals(Arrays.asList(201, 1, 1, 27, 0, 0), state(SpeakerPage.press(ac.findViewById(R.id.tempUpIv), uuid)));
        // unitText holds only the last digit of the temperature, 7 for 27.
        assertEquals("7", ((TextView) ac.findViewById(R.id.unitText)).getText().toString());
        assertEquals(Arrays.asList(201, 1, 1, 27, 1, 0), state(SpeakerPage.press(ac.findViewById(R.id.windRateBtn), uuid)));
        assertEquals(Arrays.asList(201, 1, 1, 27, 1, 1), state(SpeakerPage.press(ac.findViewById(R.id.windDirecBtn), uuid)));

        // a name confirmed before the matched remote has loaded is added too
        TestScheduler io = new TestScheduler();
        // The handler makes every io scheduler this TestScheduler, so the new screen's io work
        // waits for triggerActions. The name is therefore confirmed while the remote read is still
        // pending.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            // A second add screen is built from the first one's intent, so it carries the same
            // remote.
            Robolectric.buildActivity(KKACActivity.class, screens.get(3).getIntent()).setup();
            SpeakerPage.enterName("客厅空调");
            // Clearing the first add's toast keeps the wait below from passing on that earlier
            // toast.
            ShadowToast.reset();
            io.triggerActions();
        } finally {
            // The scheduler handler is process-wide, so it is reset in finally even when a step
            // throws; otherwise it would leak into later tests.
            RxJavaPlugins.reset();
        }
        AppRun.until("the second AC added", () -> "添加家电成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void keysThatTheStateDoesNotAllowSendNothing() throws Exception {
        // Remote 202 is saved before the app starts, so the AC opens straight from its tile
        // without matching.
        XiaoFeiDeviceActivity page = SpeakerPage.open("13800090008",
                (token, deviceId) -> SpeakerPage.saveAppliance(token, deviceId, "卧室空调", "2", "星河", 202));
        String uuid = StandIns.cloud().boundUuids("13800090008").get(0);
        SpeakerPage.click(page.findViewById(R.id.recyclerView), "卧室空调");
        KKACActivity ac = AppRun.nextOf(KKACActivity.class);
        untilShown(ac);

        // performClick is used instead of press for refused keys, because press keeps tapping
        // until a new code arrives, and a refused key never sends one.
        ac.findViewById(R.id.modeBtn).performClick();
        assertEquals("请按电源键打开空调", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(202, 1, 0, 26, 0, 0), state(SpeakerPage.press(ac.findViewById(R.id.powerBtn), uuid)));
        // From mode 0 after power-on, these two presses reach mode 2, so the third press gives 3.
        SpeakerPage.press(ac.findViewById(R.id.modeBtn), uuid);
        SpeakerPage.press(ac.findViewById(R.id.modeBtn), uuid);
        assertEquals(3, (int) state(SpeakerPage.press(ac.findViewById(R.id.modeBtn), uuid)).get(2));
        // In mode 3 the temperature key is refused with a toast.
        ac.findViewById(R.id.tempUpIv).performClick();
        assertEquals("在该模式下温度不能调节", ShadowToast.getTextOfLatestToast());
        assertEquals(4, (int) state(SpeakerPage.press(ac.findViewById(R.id.modeBtn), uuid)).get(2));
        // dry keeps the last code so that the refused wind-speed press can be shown to leave the
        // stream unchanged.
        String dry = StandIns.cloud().stream(uuid, "sendcontrol1");
        ac.findViewById(R.id.windRateBtn).performClick();
        assertEquals("该模式下风速不能调节", ShadowToast.getTextOfLatestToast());
        assertEquals(dry, StandIns.cloud().stream(uuid, "sendcontrol1"));
    }
}

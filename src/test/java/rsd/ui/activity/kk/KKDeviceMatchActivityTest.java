/*
 * Walks the match screen KKDeviceMatchActivity for a TV brand. Each test-key press must reach the
 * speaker's sendcontrol1 stream, and a press while the speaker is offline must end in a failure
 * toast. Stepping to the next set and confirming both of its test keys must then open
 * KKCommonDeviceActivity with that set's remote id and the brand as its title.
 */
package rsd.ui.activity.kk;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import rsd.ui.AppRun;
import rsd.ui.activity.XiaoFeiDeviceActivity;
import standin.StandIns;

/** J29: stepping through a brand's remotes, test keys through the speaker's IR blaster, confirming one. */
@RunWith(RobolectricTestRunner.class)
public class KKDeviceMatchActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void testKeysGoThroughTheSpeakerAndTheConfirmedRemoteIsAdded() throws Exception {
        XiaoFeiDeviceActivity page = SpeakerPage.open("13800090003");
        String uuid = StandIns.cloud().boundUuids("13800090003").get(0);
        SpeakerPage.click(page.findViewById(R.id.recyclerView), "添加家电");
        KKDeviceTypeSelectActivity select = AppRun.nextOf(KKDeviceTypeSelectActivity.class);
        SpeakerPage.click(select.findViewById(R.id.recyclerView), "电视");
        SpeakerPage.click(select.findViewById(R.id.brandRecyclerView), "星河");
        KKDeviceMatchActivity match = AppRun.nextOf(KKDeviceMatchActivity.class);
        View test = match.findViewById(R.id.click_match);

        // set 1 is remote 101: its power key
        assertEquals("9470,2328,1194,230,230,230,230,230,230,230,230,230,230,230,230,230,230,230,230,230",
                SpeakerPage.press(test, uuid));
        // a key the offline speaker does not send is told, so the set is not judged on it
        StandIns.cloud().setOnline(uuid, false);
        // performClick is used instead of press, because press would keep tapping until a code
        // arrived, and none comes while the speaker is offline. The speaker is set back online
        // before the next set.
        test.performClick();
        AppRun.until("the failed key", () -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        StandIns.cloud().setOnline(uuid, true);

        // image_right moves to the next set. The main looper is then idled for a second so that
        // work posted up to a second ahead runs before the counter text is read.
        match.findViewById(R.id.image_right).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("正在匹配第2/2套", ((TextView) match.findViewById(R.id.curr_match_text)).getText().toString());
        // set 2 is remote 102: power, confirmed, then volume up, confirmed
        assertEquals("9470,2328,1194,230,230,230,230,230,230,230,230,230,230,230,69a,230,230,230,230,230",
                SpeakerPage.press(test, uuid));
        // Confirming the first key makes the same click_match view send the next test key, which
        // is why the next press gives a different code.
        match.findViewById(R.id.response_yes).performClick();
        assertEquals("9470,2328,1194,230,230,230,230,230,230,230,69a,230,230,230,69a,230,230,230,230,230",
                SpeakerPage.press(test, uuid));
        match.findViewById(R.id.response_yes).performClick();

        // Confirming the second key opens the add screen.
        KKCommonDeviceActivity add = AppRun.nextOf(KKCommonDeviceActivity.class);
        // A value of 102 shows that the chosen set, not the first one, was passed on. A value of 0
        // would mean the extra is missing.
        assertEquals(102, add.getIntent().getIntExtra("remotecontroller_id", 0));
        assertEquals("星河", add.getTitle().toString());
    }
}

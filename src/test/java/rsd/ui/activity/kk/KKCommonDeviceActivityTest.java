/*
 * Tests the general remote screen KKCommonDeviceActivity with a TV. The first test adds one by
 * matching and naming it, checks that its keys send the expected codes to the speaker's
 * sendcontrol1 stream, then renames and deletes it from the menu. The second test checks that the
 * name dialog refuses an empty name and a name already saved. Both tests build on SpeakerPage.open
 * and SpeakerPage.match.
 */
package rsd.ui.activity.kk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import com.brirebex.smarthome.iflyzte.R;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import rsd.ui.AppRun;
import rsd.ui.activity.XiaoFeiDeviceActivity;
import standin.StandIns;

/** J31: adding a TV by matching and naming it, its remote's keys, renaming and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class KKCommonDeviceActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void aMatchedTvIsNamedThenItsKeysWorkAndItIsRenamedAndDeleted() throws Exception {
        XiaoFeiDeviceActivity page = SpeakerPage.open("13800090004");
        String uuid = StandIns.cloud().boundUuids("13800090004").get(0);
        List<Activity> screens = SpeakerPage.match(page, uuid, "电视", "星河", KKCommonDeviceActivity.class);
        SpeakerPage.enterName("客厅电视");
        // Results flow from the add screen through the match screen and the type select back to
        // the speaker page before the toast is read.
        SpeakerPage.resultsBack(screens);
        assertEquals("添加家电成功", ShadowToast.getTextOfLatestToast());
        // grid is kept so that the tile count can be checked after the deletion.
        RecyclerView grid = page.findViewById(R.id.recyclerView);
        SpeakerPage.click(grid, "客厅电视");

        KKCommonDeviceActivity tv = AppRun.nextOf(KKCommonDeviceActivity.class);
        String power = "9470,2328,1194,230,230,230,230,230,230,230,230,230,230,230,230,230,230,230,230,230";
        // press returns only a code that differs from the previous one, so consecutive keys here
        // must send different codes or the wait would never end.
        assertEquals(power, SpeakerPage.press(tv.findViewById(R.id.kkProPowerIv), uuid));
        // the power key's "560&1690" entry takes its alternatives in turn
        assertEquals(power.replaceFirst("230,230", "230,69a"), SpeakerPage.press(tv.findViewById(R.id.kkProPowerIv), uuid));
        // Volume up sets entry 10 to 69a, and OK sets entries 10 and 12.
        assertEquals("9470,2328,1194,230,230,230,230,230,230,230,69a,230,230,230,230,230,230,230,230,230",
                SpeakerPage.press(tv.findViewById(R.id.voice_addBtn), uuid));
        assertEquals("9470,2328,1194,230,230,230,230,230,230,230,69a,230,69a,230,230,230,230,230,230,230",
                SpeakerPage.press(tv.findViewById(R.id.okBtn), uuid));

        // clickMenuItem fires the menu item directly. The title is polled because it may change
        // only after the rename has completed.
        shadowOf(tv).clickMenuItem(R.id.menuRename);
        SpeakerPage.enterName("卧室电视");
        AppRun.until("the new title", () -> "卧室电视".contentEquals(tv.getTitle()));
        shadowOf(tv).clickMenuItem(R.id.menuDelete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is confirmed through the v7 dialog's positive button. The finished TV
        // screen then hands its result to the speaker page, after which the grid holds only the
        // add tile, a count of 1.
        SpeakerPage.resultTo(page, tv);
        AppRun.until("the tile gone", () -> grid.getAdapter().getItemCount() == 1);
    }

    @Test
    public void emptyOrTakenNamesAreRefused() throws Exception {
        // A TV with this name is saved beforehand, so entering the same name clashes.
        XiaoFeiDeviceActivity page = SpeakerPage.open("13800090006",
                (token, deviceId) -> SpeakerPage.saveAppliance(token, deviceId, "客厅电视", "1", "星河", 101));
        String uuid = StandIns.cloud().boundUuids("13800090006").get(0);
        List<Activity> screens = SpeakerPage.match(page, uuid, "电视", "星河", KKCommonDeviceActivity.class);
        // An empty name keeps the dialog open and puts the error on textInputIL.
        AlertDialog dialog = SpeakerPage.enterName("");
        assertTrue(dialog.isShowing());
        assertEquals("请输入内容", ((TextInputLayout) dialog.findViewById(R.id.textInputIL)).getError().toString());
        SpeakerPage.enterName("客厅电视");
        // A taken name is refused with a toast, and the add screen at index 3 does not finish.
        assertEquals("设备名称已存在", ShadowToast.getTextOfLatestToast());
        assertFalse(screens.get(3).isFinishing());

        SpeakerPage.click(page.findViewById(R.id.recyclerView), "客厅电视");
        KKCommonDeviceActivity tv = AppRun.nextOf(KKCommonDeviceActivity.class);
        // The rename dialog on the saved TV refuses an empty name in the same way.
        shadowOf(tv).clickMenuItem(R.id.menuRename);
        dialog = SpeakerPage.enterName("");
        assertTrue(dialog.isShowing());
        assertEquals("请输入内容", ((TextInputLayout) dialog.findViewById(R.id.textInputIL)).getError().toString());
    }
}

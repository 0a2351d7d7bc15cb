/*
 * Checks the infrared tab's grid on the speaker page. Two appliances are saved before the app
 * starts. Tapping each tile must open the remote screen for its type with the tile's name as the
 * title, and the add tile must open the type list. The grid must hold the two tiles plus the add
 * tile.
 */
package rsd.ui.xiaoda;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import com.brirebex.smarthome.iflyzte.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rsd.ui.AppRun;
import rsd.ui.activity.XiaoFeiDeviceActivity;
import rsd.ui.activity.kk.KKACActivity;
import rsd.ui.activity.kk.KKCommonDeviceActivity;
import rsd.ui.activity.kk.KKDeviceTypeSelectActivity;
import rsd.ui.activity.kk.SpeakerPage;
import standin.StandIns;

/** J20: the speaker's infrared tab, a grid of the user's appliances with an add tile last. */
@RunWith(RobolectricTestRunner.class)
public class InfraredFragmentTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void tilesOpenTheirRemotesAndTheAddTileOpensTheTypeList() throws Exception {
        // Type 1 with remote 101 opens KKCommonDeviceActivity, and type 2 with remote 201 opens
        // KKACActivity, as the asserts below show.
        XiaoFeiDeviceActivity page = SpeakerPage.open("13800090001", (token, deviceId) -> {
            SpeakerPage.saveAppliance(token, deviceId, "客厅电视", "1", "星河", 101);
            SpeakerPage.saveAppliance(token, deviceId, "卧室空调", "2", "星河", 201);
        });
        RecyclerView grid = page.findViewById(R.id.recyclerView);
        SpeakerPage.click(grid, "卧室空调");
        assertEquals("卧室空调", AppRun.nextOf(KKACActivity.class).getTitle().toString());
        SpeakerPage.click(grid, "客厅电视");
        assertEquals("客厅电视", AppRun.nextOf(KKCommonDeviceActivity.class).getTitle().toString());
        SpeakerPage.click(grid, "添加家电");
        AppRun.nextOf(KKDeviceTypeSelectActivity.class);
        // Three items: the two saved appliances and the add tile.
        assertEquals(3, grid.getAdapter().getItemCount());
    }
}

/*
 * Checks KKDeviceTypeSelectActivity opened from the speaker page's add tile. It checks the order
 * of the device types, the brands of the AC type, and that tapping a brand opens
 * KKDeviceMatchActivity. The match screen must have the brand as its title, the AC DeviceType, the
 * brand's remote ids in order, and a counter starting at set 1 of 2.
 */
package rsd.ui.activity.kk;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rsd.kk.entity.BrandRemoteRel;
import rsd.kk.entity.DeviceType;
import rsd.ui.AppRun;
import rsd.ui.activity.XiaoFeiDeviceActivity;
import standin.StandIns;

/** J32: the add tile's device types, a type's brands, and a brand's remotes handed to matching. */
@RunWith(RobolectricTestRunner.class)
public class KKDeviceTypeSelectActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void aTypeListsItsBrandsAndABrandOpensMatchingWithItsRemotes() throws Exception {
        XiaoFeiDeviceActivity page = SpeakerPage.open("13800090002");
        SpeakerPage.click(page.findViewById(R.id.recyclerView), "添加家电");
        KKDeviceTypeSelectActivity select = AppRun.nextOf(KKDeviceTypeSelectActivity.class);
        RecyclerView types = select.findViewById(R.id.recyclerView);
        RecyclerView brands = select.findViewById(R.id.brandRecyclerView);
        // A type is selected before the lists are read so that the brand list is filled. texts()
        // lays out each list itself.
        SpeakerPage.click(types, "空调");
        assertEquals(Arrays.asList("机顶盒", "电视", "网络机顶盒", "空调", "投影仪"), SpeakerPage.texts(types, R.id.itemTv));
        assertEquals(Arrays.asList("星河", "明远"), SpeakerPage.texts(brands, R.id.itemTextTv));
        assertEquals("空调", select.getTitle().toString());

        SpeakerPage.click(brands, "星河");
        KKDeviceMatchActivity match = AppRun.nextOf(KKDeviceMatchActivity.class);
        assertEquals("星河", match.getTitle().toString());
        // The type travels as the Parcelable extra devicetype, and its name must be TYPE_AC.
        assertEquals(DeviceType.TYPE_AC, ((DeviceType) match.getIntent().getParcelableExtra("devicetype")).name);
        List<Integer> remotes = new ArrayList<>();
        // Remote ids are collected in extra order, and their count of two matches the 1/2 counter.
        for (BrandRemoteRel rel : match.getIntent().<BrandRemoteRel>getParcelableArrayListExtra("brandRemoteRels")) {
            remotes.add(rel.remote_id);
        }
        assertEquals(Arrays.asList(201, 202), remotes);
        assertEquals("正在匹配第1/2套", ((TextView) match.findViewById(R.id.curr_match_text)).getText().toString());
    }
}

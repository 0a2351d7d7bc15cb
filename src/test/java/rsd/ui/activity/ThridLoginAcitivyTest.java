/*
 * Links an HYT account to a fresh user through HytlifeWebLoginViewActivityTest's helpers, which
 * leave the third-party accounts screen open. Unlinking it from that screen's first row must drop
 * the token and the outlets on the hub's home tab.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import rsd.ui.App;
import rsd.ui.AppRun;
import standin.StandIns;

/** J34: the third-party accounts list shows the linked HYT account; unlinking it clears its outlets. */
@RunWith(RobolectricTestRunner.class)
public class ThridLoginAcitivyTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void unlinkingTheHytAccountClearsItsOutlets() throws Exception {
        // The link helper returns the hub. The accounts screen it opened is then found through
        // App.instance.
        CenterActivity hub = HytlifeWebLoginViewActivityTest.link("13800050003");
        AppRun.until("the outlet on the home tab", () -> HytlifeWebLoginViewActivityTest.outletsOnHome(hub) == 1);
        RecyclerView accounts = App.instance.findActivity(ThridLoginAcitivy.class).findViewById(R.id.recyclerView);
        AppRun.until("the row shows bound", () -> "已绑定".equals(state(accounts)));

        HytlifeWebLoginViewActivityTest.clickRow(accounts, 0);
        // Confirms the unlink dialog that the row's tap opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.until("the row shows unbound", () -> "未绑定".equals(state(accounts)));
        // Unlinking removes the RSD token, and the hub's outlet count falls to 0.
        assertFalse(App.instance.hasRsdToken());
        assertEquals(0, HytlifeWebLoginViewActivityTest.outletsOnHome(hub));
    }

    /**
     * Returns null until row 0 is laid out, so the waits keep polling instead of failing.
     */
    private static String state(RecyclerView accounts) {
        RecyclerView.ViewHolder row = accounts.findViewHolderForAdapterPosition(0);
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.stateTv)).getText().toString();
    }
}

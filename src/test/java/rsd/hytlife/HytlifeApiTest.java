/*
 * Links the HYT account, logs out of the app and logs back in, then checks that the link still
 * works. Success means the home tab lists the outlet again, the rsd token differs from the one
 * held at linking, and no HytlifeHttpManager log line contains refresh_token.
 */
package rsd.hytlife;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.brirebex.smarthome.iflyzte.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import rsd.ui.App;
import rsd.ui.AppRun;
import rsd.ui.activity.CenterActivity;
import rsd.ui.activity.HytlifeWebLoginViewActivityTest;
import rsd.ui.activity.LoginActivity;
import rsd.ui.activity.RsdUserInfoActivity;
import standin.StandIns;

/** J36: the HYT link outlives a logout: the next login trades the stored refresh token for a new access token. */
@RunWith(RobolectricTestRunner.class)
public class HytlifeApiTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void loggingInAgainRefreshesTheHytTokenAndListsTheOutlets() throws Exception {
        // HytlifeWebLoginViewActivityTest.link returns the hub once the account is linked; the rsd
        // token at that moment is kept for comparison.
        CenterActivity hub = HytlifeWebLoginViewActivityTest.link("13800050005");
        String linkedToken = App.instance.getRsdToken();
        hub.findViewById(R.id.topRL).performClick();
        // Logging out must drop the rsd token, so the later login cannot reuse it.
        AppRun.nextOf(RsdUserInfoActivity.class).findViewById(R.id.logoutBtn).performClick();
        assertFalse(App.instance.hasRsdToken());

        // Now logged out, tapping the same top area opens LoginActivity instead of the user info
        // screen.
        hub.findViewById(R.id.topRL).performClick();
        LoginActivity login = AppRun.nextOf(LoginActivity.class);
        ((EditText) login.findViewById(R.id.usernameEt)).setText("13800050005");
        ((EditText) login.findViewById(R.id.pwdEt)).setText("secret");
        login.findViewById(R.id.loginBtn).performClick();
        // Waits until exactly one outlet shows on the home tab, which covers both the asynchronous
        // login and the device listing.
        AppRun.until("the outlet on the home tab", () -> HytlifeWebLoginViewActivityTest.outletsOnHome(hub) == 1);
        assertNotEquals(linkedToken, App.instance.getRsdToken());
        // The refresh token must never appear in a log message under that tag.
        assertTrue(ShadowLog.getLogsForTag("HytlifeHttpManager").stream().noneMatch(l -> l.msg.contains("refresh_token")));
    }
}

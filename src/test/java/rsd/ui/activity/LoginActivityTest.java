/*
 * Drives LoginActivity from a fresh launch, where the hub opens the login screen, and checks both
 * the form's local validation and the cloud's answer. A successful login must start
 * XiaoFeiWebLoginActivity. The test returns RESULT_OK for it by hand, then expects the hub to open
 * and the login screen to finish.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.brirebex.smarthome.iflyzte.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import rsd.account.AccountHelper;
import rsd.ui.App;
import rsd.ui.AppRun;
import standin.StandIns;

/** J07: the login screen that the logged-out hub opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    private static LoginActivity loginScreen() throws Exception {
        AppRun.launch();
        AppRun.nextOf(CenterActivity.class);
        return AppRun.nextOf(LoginActivity.class);
    }

    /**
     * Fills both fields and taps login; validation toasts appear at once, while server answers
     * need until.
     */
    private static void login(LoginActivity login, String phone, String pwd) {
        ((EditText) login.findViewById(R.id.usernameEt)).setText(phone);
        ((EditText) login.findViewById(R.id.pwdEt)).setText(pwd);
        login.findViewById(R.id.loginBtn).performClick();
    }

    @Test
    public void loginGoesThroughTheIflyosSignInToTheHub() throws Exception {
        AppRun.register("13800020001", "secret01");
        LoginActivity login = loginScreen();
        login(login, "13800020001", "secret01");

        AppRun.nextOf(XiaoFeiWebLoginActivity.class);
        // The app is already logged in and the login saved while the second sign-in screen is
        // still open.
        assertTrue(App.instance.isLoggedIn());
        assertEquals("13800020001", AccountHelper.getSavedLoginRequest(App.instance).loginname);
        // Hands LoginActivity the result XiaoFeiWebLoginActivity would return, which is what moves
        // the app on to the hub.
        shadowOf(login).receiveResult(new Intent(login, XiaoFeiWebLoginActivity.class), Activity.RESULT_OK, null);
        AppRun.nextOf(CenterActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusesAnEmptyOrMalformedPhoneAShortPasswordAndAWrongOne() throws Exception {
        AppRun.register("13800020002", "secret02");
        LoginActivity login = loginScreen();
        // Each invalid form is refused locally, in order: empty phone, a number starting with 12,
        // empty password, and a five-character password one short of the minimum of six.
        login(login, "", "secret02");
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        login(login, "12800020002", "secret02");
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        login(login, "13800020002", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        login(login, "13800020002", "12345");
        assertEquals("密码长度应为6到20位", ShadowToast.getTextOfLatestToast());

        // A well-formed but wrong password reaches the server, whose later refusal must leave the
        // app logged out.
        login(login, "13800020002", "secret03");
        AppRun.until("the refusal", () -> "帐号密码不匹配".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(App.instance.isLoggedIn());
    }
}

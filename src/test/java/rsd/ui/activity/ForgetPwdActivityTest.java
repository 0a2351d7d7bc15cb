/*
 * Drives the password reset end to end through the running app. loginScreen reaches LoginActivity
 * by way of the hub, forgetScreen and modifyScreen click through ForgetPwdActivity to
 * ModifyPwdActivity and request a code, and fill submits the new-password form. Each step waits on
 * AppRun.nextOf or AppRun.until, so the helpers only work in that order from the same open
 * LoginActivity. Results are checked on screen and also against the cloud API through logsIn,
 * which tries the credentials without going through any screen.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import com.brarevo.http.entity.LoginResponse;
import com.brirebex.smarthome.iflyzte.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import rsd.account.AccountHelper;
import rsd.ui.App;
import rsd.ui.AppRun;
import standin.StandIns;

/** J09: the forgotten password, reset with a verify code, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {
    /**
     * Runs StandIns.start once for the class, before any test registers or logs in.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * A logged-out launch opens CenterActivity first and that hub starts LoginActivity, so both
     * nextOf calls are needed, in this order.
     */
    private static LoginActivity loginScreen() throws Exception {
        AppRun.launch();
        AppRun.nextOf(CenterActivity.class);
        return AppRun.nextOf(LoginActivity.class);
    }

    /**
     * Taps forgot-password and returns the screen it starts; the login screen stays open
     * underneath, which reopened relies on later.
     */
    private static ForgetPwdActivity forgetScreen(LoginActivity login) throws Exception {
        login.findViewById(R.id.forgetPwdBtn).performClick();
        return AppRun.nextOf(ForgetPwdActivity.class);
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns only after the code-sent toast appears, so callers ask StandIns.cloud().verifyCode
     * only after the app has requested a code.
     */
    private static ModifyPwdActivity modifyScreen(LoginActivity login, String phone) throws Exception {
        ForgetPwdActivity forget = forgetScreen(login);
        set(forget, R.id.phoneEt, phone);
        forget.findViewById(R.id.nextBtn).performClick();
        ModifyPwdActivity modify = AppRun.nextOf(ModifyPwdActivity.class);
        // Handing over to ModifyPwdActivity must also finish ForgetPwdActivity.
        assertTrue(forget.isFinishing());
        modify.findViewById(R.id.sendVycodeTv).performClick();
        // Sending the code is asynchronous, so the wait is on the toast shown for the server's
        // answer rather than on the click.
        AppRun.until("the verify code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        return modify;
    }

    /**
     * Commits without checking anything; a mismatch is refused at once, while a wrong code is
     * refused only after a server reply, so callers check differently.
     */
    private static void fill(ModifyPwdActivity modify, String pwd, String confirm, String code) {
        set(modify, R.id.pwdEt, pwd);
        set(modify, R.id.confirmPwdEt, confirm);
        set(modify, R.id.vycodeEt, code);
        modify.findViewById(R.id.commitBtn).performClick();
    }

    /**
     * Blocks on the first login response for these credentials; the tests use it to prove which
     * password the account holds.
     */
    private static boolean logsIn(String phone, String pwd) {
        LoginResponse response = App.instance.getCloudApi()
                .login(AccountHelper.buildLoginRequest(App.instance, phone, pwd)).blockingFirst();
        return response.isSuccess();
    }

    /** The app's next start of LoginActivity, delivered as Android would: a singleTask screen already open gets it as a new intent. */
    private static LoginActivity reopened(LoginActivity open) throws Exception {
        // Reads LoginActivity's manifest launch mode; in standard mode a fresh instance is started
        // and nextOf picks it up.
        ActivityInfo info = App.instance.getPackageManager()
                .getActivityInfo(new ComponentName(App.instance, LoginActivity.class), 0);
        if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
            return AppRun.nextOf(LoginActivity.class);
        }
        // One-element array lets the lambda pass the polled intent out of until.
        Intent[] again = new Intent[1];
        AppRun.until("the login screen", () -> (again[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), again[0].getComponent().getClassName());
        // Robolectric only records the start, so the test hands the intent to the already open
        // screen itself.
        open.onNewIntent(again[0]);
        return open;
    }

    @Test
    public void resetsTheForgottenPasswordAndLogsInWithTheNewOne() throws Exception {
        String phone = "13800020201";
        AppRun.register(phone, "oldpass1");
        LoginActivity login = loginScreen();
        ModifyPwdActivity modify = modifyScreen(login, phone);
        // Commits a matching pair with the code the cloud issued for this phone; the app must then
        // close the reset screen and return to login.
        fill(modify, "newpass1", "newpass1", StandIns.cloud().verifyCode(phone));
        login = reopened(login);
        assertTrue(modify.isFinishing());
        // The reset must carry the phone back into the username field.
        assertEquals(phone, ((EditText) login.findViewById(R.id.usernameEt)).getText().toString());
        set(login, R.id.pwdEt, "newpass1");
        login.findViewById(R.id.loginBtn).performClick();
        AppRun.until("logged in", () -> App.instance.isLoggedIn());
        // The old password must now be refused by the cloud.
        assertFalse(logsIn(phone, "oldpass1"));
    }

    @Test
    public void refusesABadOrUnknownPhoneAMismatchAndAWrongCode() throws Exception {
        String phone = "13800020202";
        AppRun.register(phone, "oldpass2");
        LoginActivity login = loginScreen();
        ForgetPwdActivity forget = forgetScreen(login);
        // An empty phone is refused on the spot, so the toast is checked without waiting.
        forget.findViewById(R.id.nextBtn).performClick();
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        set(forget, R.id.phoneEt, "23800020202");
        forget.findViewById(R.id.nextBtn).performClick();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        set(forget, R.id.phoneEt, "13800020203");
        forget.findViewById(R.id.nextBtn).performClick();
        // A well-formed but unregistered number needs the server's answer, hence until, and the
        // screen must stay open for a correction.
        AppRun.until("the unknown phone", () -> "手机号13800020203尚未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forget.isFinishing());

        // modifyScreen opens a fresh ForgetPwdActivity from the same login screen.
        ModifyPwdActivity modify = modifyScreen(login, phone);
        fill(modify, "newpass2", "newpass3", StandIns.cloud().verifyCode(phone));
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // Picks a code sure to differ from the issued one: 000000, or 000001 when 000000 is the
        // real code.
        fill(modify, "newpass2", "newpass2", "000000".equals(StandIns.cloud().verifyCode(phone)) ? "000001" : "000000");
        // The wrong-code refusal arrives later from the server, so the test waits for the mismatch
        // toast to be replaced before reading it.
        AppRun.until("the refusal", () -> !"两次输入的密码不一致".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wrong verify code", ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());
        // Both refusals must leave the old password working.
        assertTrue(logsIn(phone, "oldpass2"));
    }
}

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
import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import rsd.ui.App;
import rsd.ui.AppRun;
import standin.StandIns;

/** J08: registering from the login screen with a verify code from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Launch opens the hub first. The login screen is taken only after it, so the screen returned
     * is the one the hub started.
     */
    private static LoginActivity loginScreen() throws Exception {
        AppRun.launch();
        AppRun.nextOf(CenterActivity.class);
        return AppRun.nextOf(LoginActivity.class);
    }

    /**
     * Taps the login screen's register button and returns the RegisterActivity that the tap
     * started.
     */
    private static RegisterActivity registerScreen(LoginActivity login) throws Exception {
        login.findViewById(R.id.registerBtn).performClick();
        return AppRun.nextOf(RegisterActivity.class);
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The name is always "Ann". The other four fields are set in the form's order, so one call can
     * refill a form that was already filled.
     */
    private static void fill(RegisterActivity register, String phone, String pwd, String confirm, String code) {
        set(register, R.id.nameEt, "Ann");
        set(register, R.id.phoneEt, phone);
        set(register, R.id.pwdEt, pwd);
        set(register, R.id.confirmPwdEt, confirm);
        set(register, R.id.vycodeEt, code);
    }

    /**
     * Asks the cloud API directly and blocks for its first answer. This lets a test check the
     * account store without going through any screen.
     */
    private static boolean exists(String phone) {
        return App.instance.getCloudApi().userIsExists(phone).blockingFirst().isExist();
    }

    /** The app's next start of LoginActivity, delivered as Android would: a singleTask screen already open gets it as a new intent. */
    private static LoginActivity reopened(LoginActivity open) throws Exception {
        // Reads the launch mode from the manifest as the package manager reports it. The test then
        // follows whichever delivery Android would use.
        ActivityInfo info = App.instance.getPackageManager()
                .getActivityInfo(new ComponentName(App.instance, LoginActivity.class), 0);
        // Without singleTask, the start creates a fresh LoginActivity. That new instance is the
        // one the registration returns to.
        if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
            return AppRun.nextOf(LoginActivity.class);
        }
        // A one-slot array, because the lambda below can only capture effectively final locals but
        // has to hand the intent out.
        Intent[] again = new Intent[1];
        // Robolectric does not route a start to the open singleTask instance. The intent is
        // instead taken from the application's queue of started activities once the wait sees one.
        AppRun.until("the login screen", () -> (again[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), again[0].getComponent().getClassName());
        // Delivers the intent by hand, as Android would for a singleTask screen already on the
        // stack. The same open instance is returned.
        open.onNewIntent(again[0]);
        return open;
    }

    @Test
    public void registersWithTheSentCodeAndLogsInOnTheLoginScreenItReturnsTo() throws Exception {
        String phone = "13800020101";
        LoginActivity login = loginScreen();
        RegisterActivity register = registerScreen(login);
        set(register, R.id.phoneEt, phone);
        register.findViewById(R.id.sendVycodeTv).performClick();
        // Sending the code is asynchronous, so the test waits for the sent-code toast instead of
        // asserting at once.
        AppRun.until("the verify code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        String label = ((TextView) register.findViewById(R.id.sendVycodeTv)).getText().toString();
        // After sending, the button shows a countdown of up to two digits (0 to 69) before fixed
        // text; for example "59秒后重发" matches. The label is the assertion message if it fails.
        assertTrue(label, label.matches("[1-6]?\\d秒后重发"));
        fill(register, phone, "secret01", "secret01", StandIns.cloud().verifyCode(phone));
        register.findViewById(R.id.registerBtn).performClick();
        // Registration has to bring the login screen back; reopened returns it however Android
        // would deliver the start.
        login = reopened(login);
        assertTrue(register.isFinishing());
        // The login screen comes back with the new phone already filled in as the user name, so
        // only the password is typed.
        assertEquals(phone, ((EditText) login.findViewById(R.id.usernameEt)).getText().toString());
        set(login, R.id.pwdEt, "secret01");
        login.findViewById(R.id.loginBtn).performClick();
        // Login is asynchronous, so the test waits on the app's logged-in state before reading the
        // login name.
        AppRun.until("logged in", () -> App.instance.isLoggedIn());
        assertEquals(phone, App.instance.getLoginName());
    }

    @Test
    public void refusesABadPhoneARegisteredOneAMismatchAndAWrongCode() throws Exception {
        // Registers this phone through AppRun first, so the form's already-registered check has an
        // account to find.
        AppRun.register("13800020102", "secret02");
        RegisterActivity register = registerScreen(loginScreen());
        set(register, R.id.phoneEt, "");
        register.findViewById(R.id.sendVycodeTv).performClick();
        // An empty phone is refused before any network call: the toast is there right after the
        // click, with no wait.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        set(register, R.id.phoneEt, "1380002010");
        register.findViewById(R.id.sendVycodeTv).performClick();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        set(register, R.id.phoneEt, "13800020102");
        register.findViewById(R.id.sendVycodeTv).performClick();
        // The already-registered answer comes from the cloud asynchronously, hence the wait rather
        // than a direct assert.
        AppRun.until("the registered phone", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));

        // Different passwords are refused on the screen itself, synchronously, before the verify
        // code is ever checked.
        fill(register, "13800020103", "secret03", "secret04", "123456");
        register.findViewById(R.id.registerBtn).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // The same form with matching passwords but a code that was never sent for this phone.
        fill(register, "13800020103", "secret03", "secret03", "123456");
        register.findViewById(R.id.registerBtn).performClick();
        // Waits until the toast is no longer the mismatch one, meaning the cloud's answer has
        // arrived, and then checks that answer's exact text.
        AppRun.until("the refusal", () -> !"两次输入的密码不一致".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wrong verify code", ShadowToast.getTextOfLatestToast());
        // A refused code keeps the form open and creates no account for the phone.
        assertFalse(register.isFinishing());
        assertFalse(exists("13800020103"));
    }
}

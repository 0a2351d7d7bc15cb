/*
 * Checks that a login made on the login screen is saved and used to log in automatically at the
 * next launch, and that a saved login the server later refuses is removed. Each launch goes
 * through AppRun, which resets process statics first. Accounts are created through the app's own
 * CloudApi and AccountHelper builders, with verify codes read back from StandIns.cloud().
 */
package rsd.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.brarevo.http.cache.api.CloudApi;
import com.brarevo.http.entity.LoginRequest;
import com.brarevo.http.entity.SendVerifyCodeRequest;
import com.brirebex.smarthome.iflyzte.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rsd.ui.App;
import rsd.ui.AppRun;
import rsd.ui.activity.CenterActivity;
import rsd.ui.activity.LoginActivity;
import standin.StandIns;

/** J44: the login the account helper keeps, and what the next start does with it. */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void theLoginScreensLoginLogsInAgainAtTheNextStart() throws Exception {
        // The account is created directly through the API, so the login screen is the first place
        // it is used.
        AppRun.register("13800020301", "secret01");
        AppRun.launch();
        // The launcher leads to CenterActivity, which then starts LoginActivity because nothing is
        // logged in yet.
        AppRun.nextOf(CenterActivity.class);
        LoginActivity login = AppRun.nextOf(LoginActivity.class);
        ((EditText) login.findViewById(R.id.usernameEt)).setText("13800020301");
        ((EditText) login.findViewById(R.id.pwdEt)).setText("secret01");
        login.findViewById(R.id.loginBtn).performClick();
        // The login completes asynchronously, so the test waits for the session rather than
        // asserting straight after the click.
        AppRun.until("logged in", () -> App.instance.isLoggedIn());

        // the next start is a new process: the session in memory ends, the preferences stay
        LoginRequest saved = AccountHelper.getSavedLoginRequest(App.instance);
        // The request is read before clearSession and written back after it, so the credentials
        // are present for the next launch whatever clearSession removes.
        App.instance.clearSession();
        AccountHelper.saveCredentials(App.instance, saved);
        AppRun.launch();
        AppRun.nextOf(CenterActivity.class);
        // The second launch logs in from the saved request alone, with no screen input, under the
        // registered name.
        assertTrue(App.instance.isLoggedIn());
        assertEquals("13800020301", App.instance.getLoginName());
    }

    @Test
    public void aSavedLoginRefusedAfterAPasswordChangeIsForgotten() throws Exception {
        AppRun.registerAndSaveLogin("13800020302", "secret02");
        CloudApi api = App.instance.getCloudApi();
        // The code sent for this request is read back from StandIns.cloud() and used to change the
        // password, so the saved password no longer matches.
        api.sendVerifyCode(new SendVerifyCodeRequest("13800020302", 2)).blockingFirst();
        api.modifyPwd(AccountHelper.buildModifyPwdRequest("13800020302", "secret03",
                StandIns.cloud().verifyCode("13800020302"))).blockingFirst();

        // At launch the saved login is refused; the app opens LoginActivity, stays logged out and
        // drops the saved request, so getSavedLoginRequest returns null.
        AppRun.launch();
        AppRun.nextOf(CenterActivity.class);
        AppRun.nextOf(LoginActivity.class);
        assertFalse(App.instance.isLoggedIn());
        assertNull(AccountHelper.getSavedLoginRequest(App.instance));
    }
}

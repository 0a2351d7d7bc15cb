/*
 * Drives the app the way the system would. launch finds the launcher activity through the package
 * manager and starts it with Robolectric, nextOf waits for the next activity the app starts and
 * builds it, and until runs the main looper while polling a condition. launch always calls
 * freshProcess first, which clears statics the test JVM would otherwise carry between tests. The
 * register helpers create accounts through the app's own CloudApi and AccountHelper, and
 * screenshot writes the decor view to a PNG file.
 */
package rsd.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import com.brarevo.http.cache.api.CloudApi;
import com.brarevo.http.entity.SendVerifyCodeRequest;
import com.iflytek.home.sdk.IFlyHome;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import rsd.account.AccountHelper;
import rsd.auth.AuthHttpManager;
import standin.StandIns;

/** Runs the app as Android would: its launcher, the screens it starts, the main looper; saves screens. */
public final class AppRun {
    private AppRun() {
    }

    /** Starts the launcher activity that the manifest names, in a fresh process. */
    public static Activity launch() throws Exception {
        freshProcess();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Matches the MAIN and LAUNCHER intent, restricted to this package.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The first result is taken, so if the manifest declares several launchers, whichever the
        // package manager lists first is started.
        Class<? extends Activity> cls = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup drives create, start, resume and visible, so the returned activity is fully shown.
        return Robolectric.buildActivity(cls, main).setup().get();
    }

    /**
     * A process starts with its objects fresh, but the test JVM keeps statics between tests: the
     * iFLYOS SDK object, the auth manager and the file provider's paths start over.
     */
    public static void freshProcess() throws Exception {
        // FileProvider caches path strategies per authority in a private static map; clearing it
        // makes the next lookup read the paths again.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // client and instance are set back to null, the state a new process starts with.
        Field client = IFlyHome.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        Field auth = AuthHttpManager.class.getDeclaredField("instance");
        auth.setAccessible(true);
        auth.set(null, null);
    }

    /** Runs the main looper until the condition holds (background work runs on its own threads). */
    public static void until(String what, BooleanSupplier condition) {
        // A 15-second wall-clock deadline; the condition is checked right after each idle, so one
        // that already holds returns without any sleep.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle runs only what is already due on the main looper; work posted later from other
            // threads is picked up in later rounds, after the 20 ms sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here once the deadline has passed.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }


    /** Starts the layout's refresh as a user's pull does. */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener has no public getter, so it is read from the private mListener
        // field; setRefreshing(true) comes first to leave the layout in the state a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Waits for the app to start the given screen, then starts it. */
    public static <T extends Activity> T nextOf(Class<T> cls) throws Exception {
        // A one-element array lets the lambda keep the matching intent.
        Intent[] started = new Intent[1];
        until(cls.getSimpleName(), () -> {
            // getNextStartedActivity removes each intent it returns, so intents for other screens
            // are consumed and lost while waiting.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && cls.getName().equals(intent.getComponent().getClassName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        // The activity is built from the intent the app sent, so its extras reach onCreate.
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** Registers an account on the stand-in cloud through the app's own API and request builders. */
    public static void register(String phone, String password) {
        CloudApi api = App.instance.getCloudApi();
        // A verify code is requested first, then read back from StandIns.cloud() for the register
        // call.
        api.sendVerifyCode(new SendVerifyCodeRequest(phone, 1)).blockingFirst();
        // The user name is "user" plus everything from index 7, e.g. 13800020301 gives user0301; a
        // phone shorter than seven characters throws.
        api.register(AccountHelper.buildRegisterRequest("user" + phone.substring(7), phone, password,
                StandIns.cloud().verifyCode(phone))).blockingFirst();
    }

    /** Registers an account and keeps its login as the app does after a successful login. */
    public static void registerAndSaveLogin(String phone, String password) {
        register(phone, password);
        // Nothing here logs in; the saved request is all the next launch has to work with.
        AccountHelper.saveCredentials(App.instance,
                AccountHelper.buildLoginRequest(App.instance, phone, password));
    }

    /** Saves what the activity shows as target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Drawing needs a laid-out view; an activity that is not yet visible has zero size and
        // fails here.
        assertTrue("laid out", root.getWidth() > 0 && root.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and missing parent directories are
        // created.
        File out = new File("target/screens", name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG at quality 100; if compress returns false, the test fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
    }
}

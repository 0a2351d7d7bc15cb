/*
 * Covers the about screen's update check: the offer dialog, the mobile-data warning, the download
 * service with its notification and installer intent, the no-update toast, an already downloaded
 * package and a refused forced update. Tests reach AboutActivity through the hub's my tab or build
 * it directly, then use checkForUpdate, message and click, which wait for a new showing dialog,
 * read its text and press a button before draining the main looper. The forced-update test swaps
 * the cloud's release and restores it in finally, because the other tests expect version code 2
 * named 1.1. exitStatus catches the app's System.exit through a temporary SecurityManager.
 */
package rsd.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.brirebex.smarthome.iflyzte.R;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import rsd.ui.AppRun;
import rsd.ui.service.UpdateDownloadService;
import standin.StandIns;

/** J40: the update check of the about screen, its dialogs and the download service. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }


    @Test
    public void newerVersionIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        hub.findViewById(R.id.myLayout).performClick();
        // Row 4 of the my tab's menu opens the about screen; row waits until that position has a
        // bound view holder.
        row(hub.findViewById(R.id.myRecyclerView), 4).performClick();
        AboutActivity about = AppRun.nextOf(AboutActivity.class);

        AlertDialog offer = checkForUpdate(about);
        // The cloud's release of version code 2, named 1.1, is newer than the installed app, so a
        // dialog offers it.
        assertTrue(message(offer).contains("1.1"));
        click(offer, AlertDialog.BUTTON_POSITIVE);
        // on mobile data the app warns first
        AlertDialog mobileData = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(mobileData != offer && mobileData.isShowing());
        click(mobileData, AlertDialog.BUTTON_POSITIVE);

        // Robolectric only records the started service, so the test builds UpdateDownloadService
        // itself from that intent and runs its start command; the installer appears later, hence
        // the poll.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpdateDownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildIntentService(UpdateDownloadService.class, download).create().startCommand(0, 1);
        // A one-element array lets the lambda hand back the intent it found, since lambdas can
        // only capture effectively final locals.
        Intent[] installer = new Intent[1];
        AppRun.until("the installer", () -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The package is offered through the app's content provider with a read grant, and its
        // file name carries the version code 2.
        assertEquals(Uri.parse("content://com.brirebex.smarthome.iflyzte.provider/downloads/ifly3_2.apk"), installer[0].getData());
        assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // getApkFile(app, "2") is the file behind that URI; comparing its bytes with a fresh fetch
        // of the intent's url extra shows the whole body was saved.
        File apk = UpdateDownloadService.getApkFile(app, "2");
        try (Response served = new OkHttpClient().newCall(new Request.Builder().url(download.getStringExtra("url")).build()).execute()) {
            assertArrayEquals(served.body().bytes(), Files.readAllBytes(apk.toPath()));
        }
        // Notification id 0 on the default channel ends at progress 100 with the finished-download
        // text.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("default", done.getChannelId());
        assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("下载完成，点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void noNewerVersionSaysSoAndADownloadedOneIsOfferedForInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.freshProcess();
        // With the installed version code raised to 2, the release of code 2 is no longer newer,
        // so the check answers with a toast instead of a dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        row(about.findViewById(R.id.recyclerView), 2).performClick();
        AppRun.until("the answer", () -> "暂无更新！".equals(ShadowToast.getTextOfLatestToast()));

        // Back at code 1 the release is newer again; because a file already sits at the version-2
        // path, the offer mentions the saved package, and confirming opens the installer on it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1;
        File apk = UpdateDownloadService.getApkFile(app, "2");
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        AlertDialog offer = checkForUpdate(about);
        assertTrue(message(offer).contains("已在不消耗手机流量情况下下载更新包"));
        click(offer, AlertDialog.BUTTON_POSITIVE);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.brirebex.smarthome.iflyzte.provider/downloads/ifly3_2.apk"), installer.getData());
    }

    @Test
    public void refusedForcedUpdateClosesTheApp() throws Exception {
        // Publishes a forced release, version code 3 named 1.2; finally restores code 2, named 1.1
        // and not forced, so later tests see the usual offer.
        StandIns.cloud().release("201", 3, "1.2", true);
        try {
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            AlertDialog offer = checkForUpdate(about);
            assertTrue(message(offer).contains("此版本包含关键更新"));
            // Declining a forced update must make the app ask to exit with status 0 and finish the
            // screen; exitStatus returns that status so the JVM keeps running.
            assertEquals(0, exitStatus(() -> click(offer, AlertDialog.BUTTON_NEGATIVE)));
            assertTrue(about.isFinishing());
        } finally {
            StandIns.cloud().release("201", 2, "1.1", false);
        }
    }

    /** Taps "check for updates" and waits for the offer. */
    private static AlertDialog checkForUpdate(AboutActivity about) {
        // Remembering the previous latest dialog lets the wait tell a new offer from one left by
        // an earlier check or test.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(about.findViewById(R.id.recyclerView), 2).performClick();
        AppRun.until("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as showing the next dialog
        // or starting a service, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView rows, int position) {
        AppRun.until("row " + position, () -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the action and returns the status it asked the JVM to exit with (the exit is refused). */
    @SuppressWarnings("removal")
    private static int exitStatus(Runnable action) {
        // -1 means no exit was requested; if a SecurityException arrives while it is still -1,
        // something other than checkExit refused and the assertion fails.
        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exits are intercepted and the action
            // otherwise runs as usual.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing prevents the exit; the exception unwinds out of action.run and is
                // caught below.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            assertFalse(status[0] == -1);
        } finally {
            // The previous manager is restored even when the action fails, so later tests run
            // without the interceptor.
            System.setSecurityManager(before);
        }
        return status[0];
    }
}

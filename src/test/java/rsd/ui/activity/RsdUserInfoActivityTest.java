package rsd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.brarevo.http.entity.LoginResponse;
import com.brirebex.smarthome.iflyzte.R;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import rsd.account.AccountHelper;
import rsd.ui.App;
import rsd.ui.AppRun;
import rsd.ui.adapter.userinfo.RsdUserInfoQuickAdapter;
import rsd.ui.adapter.userinfo.UserIconItem;
import standin.StandIns;

/** J10: the profile from the hub's "My" header: edits, the avatar from the camera, logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RsdUserInfoActivityTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }


    @Test
    public void userEditsProfileTakesAvatarAndLogsOut() throws Exception {
        // Registers and saves the login, so the launch below opens the hub already signed in.
        AppRun.registerAndSaveLogin("13800040001", "secret40");
        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        // Switches the hub to its "My" tab, then taps the header that opens the profile.
        hub.findViewById(R.id.myLayout).performClick();
        hub.findViewById(R.id.topRL).performClick();
        RsdUserInfoActivity profile = AppRun.nextOf(RsdUserInfoActivity.class);
        RecyclerView rows = profile.findViewById(R.id.recyclerView);

        // Row 1 holds the nickname. The hub is checked right after, so the edit must also reach
        // the "My" header.
        input(row(rows, 1), "Neo");
        AppRun.until("the new nickname", () -> "Neo".equals(text(row(rows, 1), R.id.nameTv)));
        assertEquals("Neo", ((TextView) hub.findViewById(R.id.usernameTv)).getText().toString());
        // "neo@" has no domain and is refused synchronously with a toast, before anything is sent.
        input(row(rows, 3), "neo@");
        assertEquals("邮箱含有不合法字符", ShadowToast.getTextOfLatestToast());
        input(row(rows, 3), "neo@example.com");
        AppRun.until("the new e-mail", () -> "neo@example.com".equals(text(row(rows, 3), R.id.nameTv)));
        input(row(rows, 4), "1 Main Street");
        AppRun.until("the new address", () -> "1 Main Street".equals(text(row(rows, 4), R.id.nameTv)));

        // the phone's camera and cropper, as Android would offer them; the camera permission is granted
        installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE);
        installApp("cropper", "com.android.camera.action.CROP");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Option 0 of the avatar dialog is the camera, which is now both installed and permitted.
        chooseAvatar(rows, 0);
        // The camera intent the screen started; its EXTRA_OUTPUT uri is where the screen expects
        // the photo.
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 1200 by 900 blue photo, written where the camera would write it. Its colour differs
        // from the crop's, so the hub check below proves that the cropped picture is the one
        // shown.
        writeJpeg(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 1200, 900, Color.BLUE);
        // The result carries no data intent, so the screen must read the photo from the uri it
        // handed out itself.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(profile).getNextStartedActivity();
        // The cropper writes a 300 by 300 red square to the uri the screen gave it. This red is
        // what showsRed looks for in the hub.
        writeJpeg(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 300, 300, Color.RED);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);

        RsdUserSetIconActivity setIcon = AppRun.nextOf(RsdUserSetIconActivity.class);
        // Saving uploads the picture and updates the profile; the screen finishes only when both
        // have happened.
        shadowOf(setIcon).clickMenuItem(R.id.save);
        AppRun.until("the upload and the profile update", setIcon::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setIcon).getResultCode());
        // Robolectric does not deliver results between activities, so the set-icon screen's result
        // is handed to the profile by hand.
        shadowOf(profile).receiveResult(setIcon.getIntent(), Activity.RESULT_OK, null);
        String iconUrl = App.instance.getUserIconUrl();
        assertTrue(iconUrl, iconUrl.startsWith(System.getProperty("rsd.cloud.url") + "/file/"));
        // The avatar row is item 0 of the adapter; the wait ends once it holds the new URL.
        AppRun.until("the avatar row", () -> iconUrl.equals(((UserIconItem) ((RsdUserInfoQuickAdapter) rows.getAdapter())
                .getItem(0)).iconUrl));
        // A plain HTTP fetch proves the uploaded file is really served at that URL.
        try (Response served = new OkHttpClient().newCall(new Request.Builder().url(iconUrl).build()).execute()) {
            assertTrue(served.isSuccessful());
        }
        AppRun.until("the cropped picture in the hub", () -> showsRed(hub.findViewById(R.id.userIv)));

        AppRun.until("the push socket", () -> StandIns.cloud().sockets("13800040001") == 1);
        // Logout finishes the profile and clears the login at once; the socket closes later, hence
        // the wait after it.
        profile.findViewById(R.id.logoutBtn).performClick();
        assertTrue(profile.isFinishing());
        assertFalse(App.instance.isLoggedIn());
        AppRun.until("the push socket closed", () -> StandIns.cloud().sockets("13800040001") == 0);
        assertEquals("未登录", ((TextView) hub.findViewById(R.id.usernameTv)).getText().toString());

        // Logs in again through the API alone to read the profile the cloud stored, without any
        // screen.
        LoginResponse saved = App.instance.getCloudApi().login(AccountHelper.buildLoginRequest(App.instance,
                "13800040001", "secret40")).blockingFirst();
        assertEquals("Neo", saved.user.getRealname());
        assertEquals("neo@example.com", saved.user.getEmail());
        assertEquals("1 Main Street", saved.user.getAddress());
        // The stored icon is a path relative to the cloud URL, so prefixing rsd.cloud.url gives
        // back the URL the app shows.
        assertEquals(iconUrl, System.getProperty("rsd.cloud.url") + saved.user.getIcon());
    }

    @Test
    public void avatarStopsWithoutCameraOrItsPermissionAndWithoutAGalleryPicture() throws Exception {
        // Registers the account and logs the app in without screens. The profile is then built
        // directly, without the hub.
        AppRun.register("13800040002", "secret40");
        App.instance.onLogin(App.instance.getCloudApi().login(AccountHelper.buildLoginRequest(App.instance,
                "13800040002", "secret40")).blockingFirst());
        RsdUserInfoActivity profile = Robolectric.buildActivity(RsdUserInfoActivity.class).setup().get();
        RecyclerView rows = profile.findViewById(R.id.recyclerView);

        // No app handles the capture intent yet, so choosing the camera only shows the
        // cannot-open-camera toast.
        chooseAvatar(rows, 0);
        assertEquals("无法打开照相机！", ShadowToast.getTextOfLatestToast());
        // With a camera but no permission granted, choosing it asks for CAMERA instead of starting
        // the camera.
        installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE);
        chooseAvatar(rows, 0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        // Takes the permission prompt off the queue of started activities, so the null check below
        // sees only what the screen starts afterwards.
        shadowOf(profile).getNextStartedActivity(); // the permission prompt
        // Answers the request as denied; the screen then only shows the go-to-settings toast.
        profile.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("已被禁止使用相机权限,请到设置中打开", ShadowToast.getTextOfLatestToast());
        // A denied permission leaves nothing started.
        assertNull(shadowOf(profile).getNextStartedActivity());

        // The gallery filter needs a content scheme, so it matches a pick intent that carries
        // content data.
        installApp("gallery", Intent.ACTION_PICK);
        chooseAvatar(rows, 1);
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        // An OK result whose intent has no data uri: the screen finds no gallery file and stops
        // with a toast.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent());
        assertEquals("未获取图册文件！", ShadowToast.getTextOfLatestToast());
        // Without a picture, the cropper is never started.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    /**
     * Tapping the avatar row opens a choice dialog. Idling the main looper lets it show before the
     * dialog is read. Option 0 is the camera and 1 the gallery.
     */
    private static void chooseAvatar(RecyclerView rows, int option) {
        row(rows, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /**
     * The ImageView may still hold a placeholder that is not a bitmap, so a non-bitmap drawable
     * counts as not red yet.
     */
    private static boolean showsRed(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples the centre pixel. The red crop gives a red channel near 255, while the blue
        // photo's is near 0, so a threshold of 200 tells them apart despite JPEG loss.
        return Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200;
    }

    /** The list row at the position, laid out. */
    private static View row(RecyclerView rows, int position) {
        // RecyclerView lays out rows lazily, and findViewHolderForAdapterPosition gives null until
        // the row exists, so the wait ends only once it has a holder.
        AppRun.until("row " + position, () -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row and answers the screen's input dialog. */
    private static void input(View row, String value) {
        // The tap opens the screen's input dialog synchronously, so the latest dialog right after
        // it is that row's.
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        // The positive button submits the value. A failing check shows its toast right away, while
        // a valid value is saved asynchronously.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** An app of the phone that handles the action (the gallery on content, the cropper on images). */
    private static void installApp(String name, String action) throws Exception {
        // A made-up package per app name. Only the intent filter matters to the package manager's
        // resolution.
        ComponentName app = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Pick needs a content scheme and capture needs no data at all. Any other action, here the
        // cropper's, needs image data.
        if (action.equals(Intent.ACTION_PICK)) {
            filter.addDataScheme("content");
        } else if (!action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            filter.addDataType("image/*");
        }
        // The activity is registered before its filter, since the filter is added for that
        // activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The camera's or cropper's picture, written through the uri the app handed over. */
    private static void writeJpeg(Uri uri, int width, int height, int color) throws Exception {
        // ARGB_8888 at the given size, filled in one colour so a single pixel tells which picture
        // is shown.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            // The stream is resolved from the uri the app handed over. compress returns false if
            // the JPEG could not be written, which fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
    }

    /**
     * Closes a file descriptor through java.io: Robolectric's own way needs java.io opened to it
     * (--add-opens), which the build does not pass; picture files are read and written through them.
     */
    @Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
    public static class ShadowIoBridge {
        /**
         * Null or already invalid descriptors are skipped. Otherwise, closing a FileInputStream
         * wrapped around the descriptor closes the descriptor itself.
         */
        @Implementation
        protected static void closeAndSignalBlockedThreads(FileDescriptor fd) throws IOException {
            if (fd != null && fd.valid()) {
                new FileInputStream(fd).close();
            }
        }
    }
}

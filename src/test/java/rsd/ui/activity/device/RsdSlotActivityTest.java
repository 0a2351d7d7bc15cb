/*
 * Runs one long scenario on a bound smart socket's screen. It registers an account, binds a new
 * SmartSocket to it without the app's screens, saves the credentials and launches the app. It then
 * opens the socket from the hub's home tab and goes through switching, renaming, the administrator
 * dialog, a firmware update and deletion, in that order, each step waiting on the app's
 * asynchronous results. StandIns must be started first.
 */
package rsd.ui.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import com.brarevo.http.entity.DeviceControlRequest;
import com.brarevo.http.entity.LoginResponse;
import com.brirebex.smarthome.iflyzte.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import io.reactivex.Observable;
import java.util.Collections;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import rsd.account.AccountHelper;
import rsd.device.WifiDeviceBindObservable;
import rsd.ui.App;
import rsd.ui.AppRun;
import rsd.ui.activity.CenterActivity;
import standin.SmartSocket;
import standin.StandIns;

/** J27: a bound socket's own screen, opened from the hub's home tab. */
@RunWith(RobolectricTestRunner.class)
public class RsdSlotActivityTest {
    /**
     * Used for registration, sign-in and the expected administrator text.
     */
    private static final String PHONE = "13800060010";

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void switchesRenamesNamesTheAdminUpdatesAndDeletesTheSocket() throws Exception {
        AppRun.register(PHONE, "pw60010");
        SmartSocket socket = StandIns.newSmartSocket();
        // Binding before launch gives the home list exactly one row.
        bindDirectly(PHONE, "pw60010", socket);
        // With saved credentials, launch signs in by itself and opens the hub.
        AccountHelper.saveCredentials(App.instance, AccountHelper.buildLoginRequest(App.instance, PHONE, "pw60010"));
        AppRun.launch();
        CenterActivity hub = AppRun.nextOf(CenterActivity.class);
        hub.findViewById(R.id.homeLayout).performClick();
        RecyclerView home = hub.findViewById(R.id.homeRecyclerView);
        AppRun.until("the socket row", () -> home.getChildCount() == 1 && home.getChildAt(0).findViewById(R.id.itemView) != null);
        home.getChildAt(0).findViewById(R.id.itemView).performClick();
        RsdSlotActivity slot = AppRun.nextOf(RsdSlotActivity.class);
        TextView state = slot.findViewById(R.id.stateTv);
        // The feedId from the bind record addresses both the control command and the stream value
        // checked later.
        long feedId = App.instance.findBindByUuid(socket.uuid).feedId;

        // switched on from another phone of the account: the screen learns it from the push
        App.instance.getHttpService().deviceControl(App.instance.getToken(), new DeviceControlRequest(feedId,
                Collections.singletonList(new DeviceControlRequest.Command("plugseat1", "1")))).blockingFirst();
        AppRun.until("on", () -> slot.getString(R.string.device_slot_state_open).equals(state.getText().toString()));
        // each tap waits for the cloud's answer (its toast) too, not only for the push
        int toasts = ShadowToast.shownToastCount();
        slot.findViewById(R.id.deviceIv).performClick();
        AppRun.until("off", () -> ShadowToast.shownToastCount() > toasts
                && slot.getString(R.string.device_slot_state_close).equals(state.getText().toString()));
        int toastsOff = ShadowToast.shownToastCount();
        slot.findViewById(R.id.deviceIv).performClick();
        AppRun.until("on again", () -> ShadowToast.shownToastCount() > toastsOff
                && slot.getString(R.string.device_slot_state_open).equals(state.getText().toString()));

        shadowOf(slot).clickMenuItem(R.id.rename);
        android.app.AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // With an empty name the dialog stays open and shows an error instead of renaming.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(rename.isShowing());
        assertEquals(slot.getString(R.string.please_input_word),
                ((TextInputLayout) rename.findViewById(R.id.textInputIL)).getError().toString());
        ((EditText) rename.findViewById(R.id.editText)).setText("Desk lamp");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the new name", () -> "Desk lamp".contentEquals(slot.getTitle()));

        shadowOf(slot).clickMenuItem(R.id.master);
        // Waits until a dialog other than the rename dialog is shown.
        AppRun.until("the administrator", () -> ShadowDialog.getLatestDialog() != rename);
        assertEquals(slot.getString(R.string.master_tips_format, PHONE),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        shadowOf(slot).clickMenuItem(R.id.check_soft_update);
        // The offer must be an AlertDialog whose message names version 1.0.1.
        AppRun.until("the firmware offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("1.0.1"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until("the update", () -> "更新成功！".equals(ShadowToast.getTextOfLatestToast()));
        // After the update the _soft_version stream of the feed reads 1.0.1.
        assertEquals("1.0.1", App.instance.getStreamValue(feedId, "_soft_version").value);

        shadowOf(slot).clickMenuItem(R.id.delete);
        AppRun.until("the screen to close", slot::isFinishing);
        // An empty list has no item 0, so getItem(0) returns null.
        AppRun.until("the hub without it", () -> ((BaseQuickAdapter<?, ?>) home.getAdapter()).getItem(0) == null);
        // The cloud must hold no bound uuids for the phone.
        assertEquals(Collections.emptyList(), StandIns.cloud().boundUuids(PHONE));
    }

    /** Binds the socket to the account without the app's screens, as its set-up did before. */
    private static void bindDirectly(String phone, String password, SmartSocket socket) {
        // Signs in through the cloud API with the same request the app would build; the token and
        // user id are used for the bind.
        LoginResponse login = App.instance.getCloudApi().login(AccountHelper.buildLoginRequest(App.instance, phone, password))
                .blockingFirst();
        // blockingFirst waits for the first emission of the bind, using the local host and the
        // port from the rsd.bind.port property.
        Observable.create(new WifiDeviceBindObservable(App.instance.getHttpApi(), "127.0.0.1",
                Integer.getInteger("rsd.bind.port"), "ATARW1A2", socket.mac, login.token, login.user.getId())).blockingFirst();
    }
}

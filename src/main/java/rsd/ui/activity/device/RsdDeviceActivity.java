/*
 * Base screen for one bound device. A subclass reads the device uuid from its launch intent
 * through loadExtras and looks up the bound record, whose feedId, uuid and deviceId every later
 * request uses. Stream values take one path whether they come from a pushed transmission message,
 * a stream query or a successful control command: all of them pass through onDatapoint. The class
 * also runs the menu actions shared by devices: rename, unbind, admin phone query, the info dialog
 * and a two-step firmware check-and-issue flow. That flow treats the upgrade as finished when a
 * new _soft_version datapoint arrives. Each request sits in its own Disposable field, and
 * onDestroy disposes them and closes open dialogs, so subclasses must call super.onDestroy.
 */
package rsd.ui.activity.device;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.BindModifyRequest;
import com.brarevo.http.entity.DeviceAdminRequest;
import com.brarevo.http.entity.DeviceAdminResponse;
import com.brarevo.http.entity.DeviceControlRequest;
import com.brarevo.http.entity.DeviceControlResponse;
import com.brarevo.http.entity.DeviceCustomerbindlistResponse;
import com.brarevo.http.entity.DeviceDisbindRequest;
import com.brarevo.http.entity.DeviceDisbindResponse;
import com.brarevo.http.entity.DeviceSoftversionIssueResponse;
import com.brarevo.http.entity.DeviceSoftversionQueryRequest;
import com.brarevo.http.entity.DeviceSoftversionQueryResponse;
import com.brarevo.http.entity.GetDeviceStreamResponse;
import com.brarevo.ws.entity.TransmissionStateMessage;

import java.util.ArrayList;
import java.util.List;

import rsd.version.ProductModel;
import rsd.version.VersionUtils;
import rsd.ui.App;
import rsd.ui.activity.BaseActivity;
import rsd.ui.activity.CenterActivity;

public abstract class RsdDeviceActivity extends BaseActivity {

    /**
     * Opens the detail screen for the product model decoded from the uuid. Only ATARW1A2 maps to a
     * screen, so any other or unknown model returns without starting anything.
     */
    public static void launch(Context context, String uuid) {
        ProductModel productModel = ProductModel.fromModelCode(uuid);
        // A null uuid returns here, before any intent is built.
        if (uuid == null) {
            return;
        }

        // 插座
        Intent intent = null;
        if (productModel == ProductModel.ATARW1A2) {
            intent = new Intent(context, RsdSlotActivity.class);
        }

        if (intent == null) {
            return;
        }
        // This key must match the one loadExtras reads back.
        intent.putExtra("uuid", uuid);
        context.startActivity(intent);
    }


    /**
     * 当前界面的模型
     */
    protected DeviceCustomerbindlistResponse.Result device;

    /**
     * 当前界面的设备uuid
     */
    protected String uuid;
    /**
     * 当前界面的设备id
     */
    protected String deviceId;
    /**
     * 当前界面的设备feedId
     */
    protected long feedId;

    /**
     * 取到模型和当前uuid，如果失败就finish
     */
    protected boolean loadExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }
        String myuuid = bundle.getString("uuid");
        if (TextUtils.isEmpty(myuuid)) {
            return false;
        }
        // Looks the uuid up among the bound devices. An unknown uuid fails, so the screen only
        // opens for devices in the bind list.
        device = App.DeviceManager.findBindByUuid(myuuid);
        if (device == null) {
            return false;
        }

        // The cached fields are copied from the stored record, not from the extra, so later
        // requests use the record's feedId, uuid and deviceId.
        feedId = device.feedId;
        uuid = device.uuid;
        deviceId = device.deviceId;
        return true;
    }

    /**
     * Returns a listener tied to this activity. The subclass registers it and must remove that
     * same instance when it is destroyed.
     */
    protected App.TransmissionListener createTransmissionListener() {
        return this::onTransmissionState;
    }

    /**
     * Drops a pushed message when any required part is null or when its device feed_id differs
     * from the current device. For example, a push for feed 42 is ignored on the screen for feed
     * 17. For each stream with a non-empty id, every non-null datapoint value then goes to
     * onDatapoint in stream order.
     */
    private void onTransmissionState(TransmissionStateMessage transmissionStateMessage) {
        if (device == null) {
            return;
        }
        if (transmissionStateMessage == null || transmissionStateMessage.data == null || transmissionStateMessage.data.streams == null ||
                transmissionStateMessage.data.device == null) {
            return;
        }
        long pushFeedId = transmissionStateMessage.data.device.feed_id;
        if (device.feedId != pushFeedId) {
            return;
        }
        for (TransmissionStateMessage.Streams stream : transmissionStateMessage.data.streams) {
            if (stream == null || TextUtils.isEmpty(stream.stream_id)) {
                continue;
            }
            if (stream.datapoints == null) {
                continue;
            }
            for (TransmissionStateMessage.Datapoints point : stream.datapoints) {
                if (point == null) {
                    continue;
                }
                onDatapoint(stream.stream_id, point.value);
            }
        }
    }

    /**
     * Single entry point for incoming values. Subclasses override it to update their views and
     * should call super so that applyDatapoint still handles the shared streams.
     */
    protected void onDatapoint(String streamId, String value) {
        applyDatapoint(streamId, value);
    }

    /**
     * Handles streams common to all devices; streamId must not be null here.
     */
    protected void applyDatapoint(String streamId, String value) {
        // 处理通用的特殊数据点
        if (streamId.equals("_soft_version")) {
            // softVersion stays empty until an upgrade is issued, so an ordinary _soft_version
            // report does nothing here. After onSoftIssueResponse stores the old version, the
            // first differing value closes the progress dialog and becomes the new stored version.
            // A value equal to the stored one is ignored.
            if (!TextUtils.isEmpty(softVersion) && !softVersion.equals(value)) {
                dismissUpdating();
                showShortToast("更新成功！");
                softVersion = value;
            }
        }
    }

    /* **************************** 流查询相关 **************************** */

    Disposable streamSubscription;

    /**
     * Cancels a pending stream query. The field is cleared only after disposing, the same pattern
     * as the other dispose helpers.
     */
    private void disposeStreamQuery() {
        if (streamSubscription != null && !streamSubscription.isDisposed()) {
            streamSubscription.dispose();
            streamSubscription = null;
        }
    }

    /**
     * Fetches the current value of every stream for feedId and replays each value through
     * onDatapoint, so the screen shows state before any push arrives. Without a token it returns
     * silently. Unlike the other requests, no subscribeOn or observeOn is applied here, so the
     * callbacks run on whatever scheduler the observable from getDeviceStream uses.
     */
    protected void loadStreams() {
        String token = App.DeviceManager.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        streamSubscription = App.DeviceManager.getDeviceStream(token, feedId)
                .subscribe(this::onStreamResponse, RsdDeviceActivity::ignoreStreamError);
    }

    /**
     * A failed response, a null result or an empty stream list leaves the view unchanged.
     * Otherwise each stream's current_value is passed to onDatapoint.
     */
    private void onStreamResponse(GetDeviceStreamResponse getDeviceStreamResponse) throws Exception {
        if (getDeviceStreamResponse.isSuccess()) {
            if (getDeviceStreamResponse.result == null) {
                return;
            }
            if (getDeviceStreamResponse.result.streams == null || getDeviceStreamResponse.result.streams.isEmpty()) {
                return;
            }
            for (GetDeviceStreamResponse.Stream stream : getDeviceStreamResponse.result.streams) {
                onDatapoint(stream.stream_id, stream.current_value);
            }
        }
    }

    /**
     * Query errors are dropped, so the screen keeps the values it already shows.
     */
    private static void ignoreStreamError(Throwable throwable) throws Exception {

    }
    /* **************************** 流查询相关 **************************** */



    /* **************************** 控制相关 **************************** */

    /**
     * 控制指令订阅源，用于管理生命周期
     */
    private Disposable controlSubscription;

    private void disposeControl() {
        if (controlSubscription != null && !controlSubscription.isDisposed()) {
            controlSubscription.dispose();
            controlSubscription = null;
        }
    }



    /**
     * Sends a single command that sets streamId to value on feedId. The request runs on the io
     * scheduler, and its result is handled on the main thread.
     */
    public void sendControl(String streamId, String value) {
        String token = App.DeviceManager.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        List<DeviceControlRequest.Command> commandList = new ArrayList<>();
        DeviceControlRequest.Command command = new DeviceControlRequest.Command(streamId, value);
        commandList.add(command);

        DeviceControlRequest deviceControlRequest = new DeviceControlRequest(feedId, commandList);

        controlSubscription = getApiService().deviceControl(token, deviceControlRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deviceControlResponse -> onControlResponse(streamId, value, deviceControlResponse), this::onControlError);
    }

    /**
     * On success the value is written into the DeviceManager cache before onDatapoint runs, so
     * later getStreamValue reads, such as the ones in the info dialog, see it without waiting for
     * a push. On failure the server msg is shown if it has text; otherwise a generic failure toast
     * appears.
     */
    private void onControlResponse(String streamId, String value, DeviceControlResponse deviceControlResponse) throws Exception {
        if (deviceControlResponse.isSuccess()) {
            App.DeviceManager.setStreamValue(feedId, streamId, value, null, null);
            onDatapoint(streamId, value);
            showShortToast("操作成功");
        } else {
            if (!TextUtils.isEmpty(deviceControlResponse.msg)) {
                showShortToast(deviceControlResponse.msg);
            } else {
                showShortToast("操作失败");
            }
        }
    }

    /**
     * 控制失败结果回调处理
     */
    private void onControlError(Throwable throwable) throws Exception {
        showShortToast("操作失败");
    }

    /* **************************** 控制相关 **************************** */


    @Override
    protected void onDestroy() {
        // Disposes every pending request and dismisses every dialog so that no callback touches a
        // finished activity. super.onDestroy runs last.
        disposeControl();
        disposeStreamQuery();
        disposeRename();
        disposeDisbind();
        disposeSoftIssue();
        dismissMasterDialog();
        dismissUpdating();
        disposeAdmin();
        dismissDetail();
        disposeSoftVersionQuery();
        super.onDestroy();
    }

    /**
     * True when mainSubType equals 1; false when no device is loaded.
     */
    protected boolean isMainSubType() {
        return device != null && device.mainSubType == 1;
    }

    Disposable renameSubscription;

    private void disposeRename() {
        if (renameSubscription != null && !renameSubscription.isDisposed()) {
            renameSubscription.dispose();
            renameSubscription = null;
        }
    }

    /**
     * Hands requestRename to the base-class rename dialog as the callback that receives the
     * entered name.
     */
    protected void showRenameDialog() {
        showRenameDialog(this::requestRename);
    }

    /**
     * An empty name or a missing token is ignored. The method reads device without a null check,
     * so loadExtras must have succeeded before it runs.
     */
    private void requestRename(String name) throws Exception {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        String token = App.DeviceManager.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }

        String deviceId = device.deviceId;

        renameSubscription = getApiService().bindModify(token, new BindModifyRequest(deviceId, name))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> onRenameResponse(name, baseResponse), RsdDeviceActivity::ignoreRenameError);
    }

    /**
     * A failed response shows nothing. Success sets the title to the new name and asks
     * CenterActivity to reload its device list.
     */
    private void onRenameResponse(String name, BaseResponse baseResponse) throws Exception {
        if (baseResponse.isSuccess()) {
            setTitle(name);
            showShortToastRes(R.string.rename_success);
            CenterActivity.reloadDeviceList();
        }
    }

    private static void ignoreRenameError(Throwable throwable) throws Exception {

    }

    protected void deleteDevice() {
        requestDisbind();
    }

    Disposable disbindSubscription;

    private void disposeDisbind() {
        if (disbindSubscription != null && !disbindSubscription.isDisposed()) {
            disbindSubscription.dispose();
            disbindSubscription = null;
        }
    }

    /**
     * Needs a loaded device with a non-empty deviceId and a token.
     */
    private void requestDisbind() {
        if (device == null || TextUtils.isEmpty(device.deviceId)) {
            return;
        }
        String token = App.DeviceManager.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }

        disbindSubscription = App.DeviceManager.disbindDevice(true, token, new DeviceDisbindRequest(device.deviceId))
                .subscribe(this::onDisbindResponse, this::onDisbindError);
    }

    /**
     * Success closes this screen after the device is unbound. A failed response and an error both
     * show the same failure toast.
     */
    private void onDisbindResponse(DeviceDisbindResponse deviceDisbindResponse) throws Exception {
        if (deviceDisbindResponse.isSuccess()) {
            showShortToast("删除设备成功");
            finish();
        } else {
            showShortToast("删除设备失败");
        }
    }

    private void onDisbindError(Throwable throwable) throws Exception {
        showShortToast("删除设备失败");
    }

    /* **************************** 设备版本正常升级相关 **************************** */

    Disposable softVersionSubscription;

    private void disposeSoftVersionQuery() {
        if (softVersionSubscription != null && !softVersionSubscription.isDisposed()) {
            softVersionSubscription.dispose();
            softVersionSubscription = null;
        }
    }

    /**
     * First step of the upgrade flow: asks the server for the latest program version for this
     * feed. The local feedId is passed on to the callback, which uses it to read the cached
     * version.
     */
    protected void requestSoftVersion() {
        String token = App.DeviceManager.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (device == null) {
            return;
        }
        long feedId = device.feedId;

        DeviceSoftversionQueryRequest request = new DeviceSoftversionQueryRequest(feedId);

        softVersionSubscription = getApiService().querySoftversion(token, request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deviceSoftversionQueryResponse -> onSoftVersionQuery(feedId, deviceSoftversionQueryResponse), this::onSoftVersionError);
    }

    /**
     * Compares the server version in the first result with the cached _soft_version stream. If the
     * cache holds a value and isNewerVersion returns false, only an information dialog appears.
     * Otherwise, including when the device version is missing or empty, the user is offered the
     * update.
     */
    private void onSoftVersionQuery(long feedId, DeviceSoftversionQueryResponse deviceSoftversionQueryResponse) throws Exception {
        if (deviceSoftversionQueryResponse.isSuccess()) {
            if (deviceSoftversionQueryResponse.resultlist == null || deviceSoftversionQueryResponse.resultlist.isEmpty()) {
                showShortToastRes(R.string.fail);
                return;
            }
            // Only the first entry of resultlist is used; a null entry or an empty version shows
            // the failure toast.
            DeviceSoftversionQueryResponse.Result result = deviceSoftversionQueryResponse.resultlist.get(0);
            if (result == null || TextUtils.isEmpty(result._soft_version)) {
                showShortToastRes(R.string.fail);
                return;
            }
            App.StreamValue deviceSoftVersion = App.DeviceManager.getStreamValue(feedId, "_soft_version");

            if (deviceSoftVersion != null && !TextUtils.isEmpty(deviceSoftVersion.value) &&
                    !VersionUtils.isNewerVersion(result._soft_version, deviceSoftVersion.value)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("设备程序版本（" + deviceSoftVersion.value + "）已经是最新版本，不需要更新！");
                builder.setPositiveButton("确定", RsdDeviceActivity::onUpdateCancelled);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("设备程序最新版本为（" + result._soft_version + "），是否更新？");
                builder.setPositiveButton("更新", this::onUpdateConfirmed);
                builder.setNegativeButton("暂不更新", RsdDeviceActivity::onUpdateCancelled);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            showShortToastRes(R.string.fail);
        }
    }

    /**
     * Confirming the dialog starts the second step, requestSoftIssue.
     */
    private void onUpdateConfirmed(DialogInterface dialog, int which) {
        requestSoftIssue();
    }

    private static void onUpdateCancelled(DialogInterface dialog, int which) {

    }

    private void onSoftVersionError(Throwable throwable) throws Exception {
        showShortToastRes(R.string.fail);
    }
    /* **************************** 设备版本正常升级相关 **************************** */


    /* **************************** 设备版本手动升级相关 **************************** */
    ProgressDialog updateProgress;
    /**
     * Holds the version that was current when an upgrade was issued. It stays empty otherwise,
     * which keeps applyDatapoint from reporting success.
     */
    private String softVersion = "";

    /**
     * Reuses one ProgressDialog and creates it on first use. dismissUpdating drops the dialog
     * after closing it, so the next call builds a new one.
     */
    public void showUpdating() {
        if (updateProgress == null) {
            updateProgress = new ProgressDialog(this);
        }
        updateProgress.setMessage(getString(R.string.device_soft_updating));
        updateProgress.show();
    }

    public void dismissUpdating() {
        if (updateProgress != null && updateProgress.isShowing()) {
            updateProgress.dismiss();
            updateProgress = null;
        }
    }

    Disposable softIssueSubscription;

    private void disposeSoftIssue() {
        if (softIssueSubscription != null && !softIssueSubscription.isDisposed()) {
            softIssueSubscription.dispose();
            softIssueSubscription = null;
        }
    }

    /**
     * Second step: asks the server to issue the latest program to this feed. The feedId is sent as
     * a string.
     */
    private void requestSoftIssue() {
        String token = App.DeviceManager.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (device == null) {
            return;
        }
        long feedId = device.feedId;

        softIssueSubscription = getApiService().issueSoftversion(token, String.valueOf(feedId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deviceSoftversionIssueResponse -> onSoftIssueResponse(feedId, deviceSoftversionIssueResponse), this::onSoftIssueError);
    }

    /**
     * On success the current cached _soft_version is saved in softVersion and the progress dialog
     * opens. The dialog stays open until a _soft_version datapoint with a different value reaches
     * applyDatapoint. If no cached value exists, softVersion stays empty and applyDatapoint does
     * not close the dialog.
     */
    private void onSoftIssueResponse(long feedId, DeviceSoftversionIssueResponse deviceSoftversionIssueResponse) throws Exception {
        if (deviceSoftversionIssueResponse.isSuccess()) {
            App.StreamValue deviceSoftVersion = App.DeviceManager.getStreamValue(feedId, "_soft_version");
            softVersion = deviceSoftVersion == null ? "" : deviceSoftVersion.value;
            showUpdating();
        } else {
            showShortToastRes(R.string.fail);
        }
    }

    private void onSoftIssueError(Throwable throwable) throws Exception {
        showShortToastRes(R.string.fail);
    }
    /* **************************** 设备版本手动升级相关 **************************** */




    protected void showDeviceInfo() {
        // Builds a multi-line text from the bound record, the model decoded from the uuid, the
        // online flag and the cached stream values. The text is shown in a dialog that replaces
        // any earlier one. Nothing is shown when no device is loaded or the uuid does not decode
        // to a model.
        if (device == null) {
            return;
        }
        ProductModel productModel = ProductModel.fromModelCode(device.uuid);
        if (productModel == null) {
            return;
        }
        long feedId = device.feedId;
        dismissDetail();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设备信息");
        String info = "设备名称：" + device.deviceName;
        info += "\n设备uuid：";
        info += device.uuid;
        info += "\n设备feedid：";
        info += device.feedId;
        info += "\n设备pfeedid：";
        info += device.pFeedId;
        info += "\nuuid版本号：";
        info += productModel.version;
        info += "\n厂家代码：";
        info += productModel.brand;
        info += "\n设备类型：";
        info += productModel.device;
        info += "\n设备型号：";
        info += productModel.model;
        info += "\n是否WiFi设备：";
        info += productModel.sourceLinkType == 1 ? "是" : "否";
        info += "\n是否在线：";
        String onlineValue = App.DeviceManager.getOnlineValue(device.feedId);
        // Only the exact string "1" counts as online; null or any other value shows offline.
        info += TextUtils.equals(onlineValue, "1") ? "在线" : "不在线";
        // The version lines depend on sourceLinkType. Type 1 adds program and hardware; type 7
        // adds program, module and hardware. Type 5 adds those three only for the three ATARS1A
        // models, type 4 adds the module line, and other types add none.
        switch (productModel.sourceLinkType) {
            case 1:
                // wifi
                info += buildInfoLine("设备程序版本号", feedId, "_soft_version");
                info += buildInfoLine("设备硬件版本号", feedId, "_hard_version");
                break;
            case 5:
                if (productModel == ProductModel.ATARS1Aa || productModel == ProductModel.ATARS1Ab || productModel == ProductModel.ATARS1Ac) {
                    info += buildInfoLine("设备程序版本号", feedId, "_soft_version");
                    info += buildInfoLine("模块版本号", feedId, "_module_version");
                    info += buildInfoLine("设备硬件版本号", feedId, "_hard_version");
                }
                break;
            case 7:
                info += buildInfoLine("设备程序版本号", feedId, "_soft_version");
                info += buildInfoLine("模块版本号", feedId, "_module_version");
                info += buildInfoLine("设备硬件版本号", feedId, "_hard_version");
                break;
            case 4:
                info += buildInfoLine("模块版本号", feedId, "_module_version");
                break;
        }
        builder.setMessage(info);
        builder.setPositiveButton("确定", RsdDeviceActivity::onDeviceInfoConfirmed);
        detailDialog = builder.create();
        detailDialog.show();
    }

    private static void onDeviceInfoConfirmed(DialogInterface dialog, int which) {

    }

    /**
     * Always returns a new line with the label. The value is appended only when the cached stream
     * has non-empty text, so a missing _hard_version gives the label with nothing after the colon.
     */
    private String buildInfoLine(String streamName, long feedId, String streamId) {
        App.StreamValue streamValue = App.DeviceManager.getStreamValue(feedId, streamId);
        if (streamValue != null && !TextUtils.isEmpty(streamValue.value)) {
            return "\n" + streamName + "：" + streamValue.value;
        } else {
            return "\n" + streamName + "：";
        }
    }

    private AlertDialog detailDialog;

    /**
     * Clears the field only after a showing dialog has been dismissed.
     */
    private void dismissDetail() {
        if (detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
            detailDialog = null;
        }
    }



    /* **************************** 查询管理员号码 **************************** */

    private Disposable adminSubscription;

    private void disposeAdmin() {
        if (adminSubscription != null && !adminSubscription.isDisposed()) {
            adminSubscription.dispose();
            adminSubscription = null;
        }
    }

    /**
     * Needs a token and a non-empty device uuid. The token goes in the request body, and the query
     * uses getApiClient, not getApiService.
     */
    protected void queryMaster() {
        String token = App.DeviceManager.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (device == null) {
            return;
        }
        // A missing or empty uuid ends the query before any request is made.
        String deviceuuid = device.uuid;
        if (TextUtils.isEmpty(deviceuuid)) {
            return;
        }
        DeviceAdminRequest deviceAdminRequest = new DeviceAdminRequest(token, null, deviceuuid);
        adminSubscription = getApiClient().deviceAdmin(deviceAdminRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMasterResponse, this::onMasterError);
    }

    /**
     * The admin phone is shown only when the call succeeds and the response reports the device as
     * bound. Any other answer shows the not-found text, and transport errors show the poor-network
     * text.
     */
    private void onMasterResponse(DeviceAdminResponse deviceAdminResponse) throws Exception {
        if (deviceAdminResponse.isSuccess() && deviceAdminResponse.isBind()) {
            showMasterDialog(deviceAdminResponse.adminphone);
        } else {
            showShortToast(getResources().getString(R.string.master_not_get));
        }
    }

    private void onMasterError(Throwable throwable) throws Exception {
        showShortToast(getResources().getString(R.string.network_poor));
    }

    private void dismissMasterDialog() {
        if (masterDialog != null && masterDialog.isShowing()) {
            masterDialog.dismiss();
            masterDialog = null;
        }
    }

    /**
     * Closes any open admin dialog first, so masterDialog holds the single instance that onDestroy
     * dismisses.
     */
    private void showMasterDialog(String adminphone) {
        dismissMasterDialog();
        masterDialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.master_tips_format, adminphone))
                .setPositiveButton(R.string.ok, null)
                .create();
        masterDialog.show();
    }

    private AlertDialog masterDialog;
    /* **************************** 查询管理员号码 **************************** */
}

package rsd.ui.activity.kk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;

import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.AddVirtualDevRequest;
import com.brarevo.http.entity.AddVirtualDevResponse;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.DelVirtualDevRequest;
import com.brarevo.http.entity.DeviceControlRequest;
import com.brarevo.http.entity.DeviceControlResponse;
import com.brarevo.http.entity.DeviceCustomerbindlistResponse;
import com.brarevo.http.entity.VirtualDeviceInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import infrared.CodeFormatter;
import infrared.RemoteParser;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import rsd.kk.entity.DeviceType;
import rsd.kk.entity.Key;
import rsd.kk.entity.RemoteController;
import rsd.ui.App;
import rsd.ui.activity.BaseActivity;
import rsd.version.ProductModel;

/**
 * 电视、机顶盒、网络机顶盒、投影仪遥控器。The view is the delegate of the device type; like
 * KKACActivity it adds a matched remote (FUNCTION_REMOTE) or works a saved virtual device.
 */
public class KKCommonDeviceActivity extends BaseActivity {

    private static final int FUNCTION_VIRTUAL_DEVICE = 1;
    private static final int FUNCTION_REMOTE = 2;
    private static final String EXTRA_NAME = "cname";

    public static void start(Activity context, String uuid, String vId, int requestCode) {
        Intent intent = new Intent(context, KKCommonDeviceActivity.class);
        intent.putExtra("function", FUNCTION_VIRTUAL_DEVICE);
        intent.putExtra("uuid", uuid);
        intent.putExtra("vId", vId);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startAddDevice(Activity context, String uuid, DeviceType deviceType, String name, int remoteController_id, int requestCode) {
        Intent intent = new Intent(context, KKCommonDeviceActivity.class);
        intent.putExtra("function", FUNCTION_REMOTE);
        intent.putExtra("uuid", uuid);
        intent.putExtra("devicetype", deviceType);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra("remotecontroller_id", remoteController_id);
        context.startActivityForResult(intent, requestCode);
    }

    String uuid;
    DeviceCustomerbindlistResponse.Result bindResult;
    int function, remoteControllerId;
    /**
     * The virtual device type as saved: "1" TV, "3" set-top box, "4" network box, "5" projector.
     */
    String virtualType;

    //FUNCTION_VIRTUAL_DEVICE
    VirtualDeviceInfo virtualDevice;

    //FUNCTION_REMOTE
    String deviceName;

    KKDeviceContract.ViewCallback viewCallback;

    private boolean loadArguments() {
        Intent intent = getIntent();
        Bundle arguments = intent == null ? null : intent.getExtras();
        if (arguments == null) {
            return false;
        }
        uuid = arguments.getString("uuid");
        bindResult = TextUtils.isEmpty(uuid) ? null : App.instance.findBindByUuid(uuid);
        if (bindResult == null) {
            return false;
        }
        function = arguments.getInt("function");
        switch (function) {
            case FUNCTION_REMOTE:
                DeviceType deviceType = arguments.getParcelable("devicetype");
                deviceName = arguments.getString(EXTRA_NAME);
                if (deviceType == null || TextUtils.isEmpty(deviceName) || !arguments.containsKey("remotecontroller_id")) {
                    return false;
                }
                virtualType = toVirtualType(deviceType.name);
                remoteControllerId = arguments.getInt("remotecontroller_id", 0);
                break;
            case FUNCTION_VIRTUAL_DEVICE:
                String vId = arguments.getString("vId");
                virtualDevice = TextUtils.isEmpty(vId) ? null : App.instance.findVirtualDevice(bindResult.deviceId, vId);
                if (virtualDevice == null) {
                    return false;
                }
                virtualType = virtualDevice.deviceType;
                try {
                    remoteControllerId = Integer.parseInt(virtualDevice.codeId);
                } catch (Exception e) {
                    return false;
                }
                break;
            default:
                return false;
        }
        viewCallback = createViewCallback(virtualType);
        return viewCallback != null;
    }

    private static String toVirtualType(String deviceTypeName) {
        switch (deviceTypeName) {
            case DeviceType.TYPE_TV:
                return "1";
            case DeviceType.TYPE_STB:
                return "3";
            case DeviceType.TYPE_BOX:
                return "4";
            case DeviceType.TYPE_Pro:
                return "5";
        }
        return null;
    }

    private static KKDeviceContract.ViewCallback createViewCallback(String virtualType) {
        if (virtualType == null) {
            return null;
        }
        switch (virtualType) {
            case "1":
                return new TvViewDelegate();
            case "3":
                return new StbViewDelegate();
            case "4":
                return new NetStbViewDelegate();
            case "5":
                return new ProRemoteViewDelegate();
        }
        return null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!loadArguments()) {
            finish();
            return;
        }
        viewCallback.attach(this);
        if (function == FUNCTION_REMOTE) {
            setTitle(deviceName);
            showNameDialog(false);
        } else {
            setTitle(TextUtils.isEmpty(virtualDevice.name) ? "设备" : virtualDevice.name);
        }
        loadRemoteController(getApplicationContext(), remoteControllerId);
    }

    @Override
    protected void onDestroy() {
        dispose(loadDisposable);
        dispose(controlDisposable);
        dispose(requestDisposable);
        dismissInputDialog();
        super.onDestroy();
    }

    private static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onBackPressed() {
        // An open sub-panel of the delegate closes first; in FUNCTION_REMOTE back goes through the
        // save-name dialog, like KKACActivity.
        if (viewCallback != null && viewCallback.onBackPressed()) {
            return;
        }
        if (function == FUNCTION_REMOTE) {
            showNameDialog(true);
        } else {
            super.onBackPressed();
        }
    }

    //=========================遥控器加载===========================================================

    RemoteController remoteController;
    private Disposable loadDisposable;

    private void loadRemoteController(Context context, int remoteControllerId) {
        loadDisposable = Observable.fromCallable(() -> readRemoteController(context, remoteControllerId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onControllerLoaded, KKCommonDeviceActivity::logError);
    }

    private static Pair<RemoteController, SparseArray<Key>> readRemoteController(Context context, int remoteControllerId) throws Exception {
        try (InputStream controllers = context.getAssets().open("kk/IrRemoteController.xml");
             InputStream keys = context.getAssets().open("kk/IrKey.xml")) {
            return Pair.create(RemoteParser.parseRemoteController(controllers, remoteControllerId), RemoteParser.parseKeys(keys));
        }
    }

    private void onControllerLoaded(Pair<RemoteController, SparseArray<Key>> loaded) throws Exception {
        remoteController = loaded.first;
        viewCallback.bindRemoteController(loaded.first, loaded.second);
    }

    private static void logError(Throwable throwable) throws Exception {
        Log.e("KKMain", "", throwable);
    }

    //=========================发送按键===========================================================

    /**
     * Per key id, the alternative last taken at each position of an "a&b" pulse.
     */
    private SparseArray<SparseIntArray> codeCycles = new SparseArray<>();
    private Disposable controlDisposable;

    /**
     * Sends the pulse of this key of the loaded remote; a key the remote lacks sends nothing.
     */
    public void sendKey(int keyId) {
        if (remoteController == null || remoteController.keys == null) {
            return;
        }
        for (RemoteController.Key key : remoteController.keys) {
            if (key.id == keyId && !TextUtils.isEmpty(key.pulse)) {
                SparseIntArray cycle = codeCycles.get(keyId);
                if (cycle == null) {
                    cycle = new SparseIntArray();
                    codeCycles.put(keyId, cycle);
                }
                sendControl(bindResult.feedId, CodeFormatter.formatCodesWithCycle(remoteController.frequency, key.pulse, cycle));
                return;
            }
        }
    }

    private void sendControl(long feedId, String hexString) {
        String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        List<DeviceControlRequest.Command> commands = new ArrayList<>();
        commands.add(new DeviceControlRequest.Command("sendcontrol1", hexString));
        DeviceControlRequest request = new DeviceControlRequest(feedId, commands);
        dispose(controlDisposable);
        controlDisposable = getApiService().deviceControl(token, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onControlResponse, KKCommonDeviceActivity::logError);
    }

    private void onControlResponse(DeviceControlResponse deviceControlResponse) throws Exception {
        if (deviceControlResponse.isSuccess()) {
            showShortToast("发送成功");
        }
    }

    //=========================新增、重命名、删除======================================================

    private Disposable requestDisposable;

    private void showNameDialog(boolean fromUser) {
        showSaveDialog(fromUser, this::checkNameAndAdd);
    }

    private void checkNameAndAdd(String s) throws Exception {
        if (App.instance.hasVirtualDevice(bindResult.deviceId, s)) {
            showShortToastRes(R.string.irtual_devicename_is_exists);
            return;
        }
        String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        AddVirtualDevRequest request = new AddVirtualDevRequest();
        request.brand = deviceName;
        request.token = token;
        request.name = s;
        ProductModel productModel = ProductModel.fromModelCode(uuid);
        request.modelno = productModel == null ? "*" : productModel.model;
        request.deviceid = bindResult.deviceId;
        request.codetype = "1";
        request.devicetype = virtualType;
        request.sortno = String.valueOf(0);
        request.codeid = String.valueOf(remoteControllerId);
        dispose(requestDisposable);
        requestDisposable = getApiClient().addVirtualDev(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAddResponse, throwable -> showShortToast("添加家电失败"));
    }

    private void onAddResponse(AddVirtualDevResponse response) throws Exception {
        if (response.isSuccess()) {
            showShortToast("添加家电成功");
            setResult(RESULT_OK);
            finish();
        } else {
            showShortToast(TextUtils.isEmpty(response.msg) ? "添加家电失败" : response.msg);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (function == FUNCTION_VIRTUAL_DEVICE) {
            getMenuInflater().inflate(R.menu.menu_ir_key_opr_kk, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuDelete:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.delete_tips)
                        .setPositiveButton(R.string.ok, (dialog, which) -> deleteVirtualDevice())
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            case R.id.menuRename:
                showRenameDialog(this::renameDevice);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteVirtualDevice() {
        String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        DelVirtualDevRequest request = new DelVirtualDevRequest();
        request.token = token;
        request.id = virtualDevice.id;
        dispose(requestDisposable);
        requestDisposable = getApiClient().delVirtualDev(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDeleteResponse, throwable -> showShortToastRes(R.string.delete_failure));
    }

    private void onDeleteResponse(BaseResponse response) throws Exception {
        if (response.isSuccess()) {
            showShortToastRes(R.string.delete_success);
            Intent intent = new Intent();
            intent.putExtra("retType", 1);
            intent.putExtra("vId", virtualDevice.id);
            setResult(RESULT_OK, intent);
            finish();
        } else if (TextUtils.isEmpty(response.msg)) {
            showShortToastRes(R.string.delete_failure);
        } else {
            showShortToast(response.msg);
        }
    }

    private void renameDevice(String s) throws Exception {
        // Rename saves the stored device again under its id with only the name changed.
        AddVirtualDevRequest request = new AddVirtualDevRequest();
        request.id = virtualDevice.id;
        request.token = App.instance.getToken();
        request.deviceid = virtualDevice.deviceId;
        request.name = s;
        request.modelno = virtualDevice.modelNo;
        request.devicetype = virtualDevice.deviceType;
        request.remark = virtualDevice.remark;
        request.sortno = String.valueOf(virtualDevice.sortNo);
        request.ext1 = virtualDevice.ext1;
        request.ext2 = virtualDevice.ext2;
        request.brand = virtualDevice.brand;
        request.codeid = virtualDevice.codeId;
        request.codetype = virtualDevice.codeType;
        dispose(requestDisposable);
        requestDisposable = getApiClient().addVirtualDev(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onRenameResponse(request, response), throwable -> showShortToastRes(R.string.rename_failure));
    }

    private void onRenameResponse(AddVirtualDevRequest request, AddVirtualDevResponse response) throws Exception {
        if (response.isSuccess()) {
            showShortToastRes(R.string.rename_success);
            Intent intent = new Intent();
            intent.putExtra("retType", 2);
            intent.putExtra("vId", virtualDevice.id);
            intent.putExtra("name", request.name);
            setResult(RESULT_OK, intent);
            setTitle(request.name);
        } else {
            showShortToastRes(R.string.rename_failure);
        }
    }
}

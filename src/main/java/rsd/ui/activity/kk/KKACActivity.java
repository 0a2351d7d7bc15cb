/*
 * Shows an air-conditioner remote for one bound device and sends each button press to that device
 * as an infrared code. It runs in one of two functions chosen by the "function" extra: adding a
 * new virtual device under a name the user enters, or operating, renaming and deleting an existing
 * one. onCreate validates the extras and finishes early on any gap; setupViews then wires the
 * buttons and icons and parses the controller from an XML asset on an IO thread. When parsing
 * finishes, bindAcManager either reuses a manager cached in App under uuid and virtual id, or
 * configures the fresh one and caches it. Each click copies the local powerState, mode,
 * windDirection, windSpeed and temperature fields into acManager, redraws the views, formats the
 * manager's pattern with the controller frequency and posts it to the device-control API. Each
 * request keeps its own Disposable, and onDestroy releases all of them.
 */
package rsd.ui.activity.kk;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brirebex.smarthome.base.ui.widget.DrawableTopTextView;
import com.brirebex.smarthome.base.ui.widget.TemperatureView;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.AddVirtualDevRequest;
import com.brarevo.http.entity.AddVirtualDevResponse;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.DelVirtualDevRequest;
import com.brarevo.http.entity.DeviceControlRequest;
import com.brarevo.http.entity.DeviceControlResponse;
import com.brarevo.http.entity.DeviceCustomerbindlistResponse;
import com.brarevo.http.entity.VirtualDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import infrared.CodeFormatter;
import infrared.RemoteParser;
import rsd.kk.entity.DeviceType;
import rsd.kk.entity.RemoteController;
import rsd.version.ProductModel;
import rsd.ui.App;
import rsd.ui.activity.BaseActivity;

/**
 * 空调遥控器
 */
public class KKACActivity extends BaseActivity {

    /**
     * Values of the "function" extra. loadArguments reads it with getInt, so a missing extra
     * yields 0, matches neither case, and makes onCreate finish.
     */
    private static final int FUNCTION_VIRTUAL_DEVICE = 1;
    private static final int FUNCTION_REMOTE = 2;
    /**
     * Extra key for the display name, written by startForRemote and read back in loadArguments.
     */
    private static final String EXTRA_NAME = "cname";

    /**
     * Starts the add flow. The name becomes the title and the request brand, and
     * remoteController_id picks the controller to parse. After a successful add the activity
     * finishes with RESULT_OK and no data intent.
     */
    public static void startForRemote(Activity context, String uuid, DeviceType deviceType, String name, int remoteController_id, int requestCode) {
        Intent intent = new Intent(context, KKACActivity.class);
        intent.putExtra("function", FUNCTION_REMOTE);
        intent.putExtra("uuid", uuid);
        intent.putExtra("devicetype", deviceType);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra("remotecontroller_id", remoteController_id);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the operate flow for an existing virtual device. The controller id comes from that
     * device's codeId; delete returns retType 1 and rename returns retType 2.
     */
    public static void startForVirtualDevice(Activity context, String uuid, String vId, int requestCode) {
        Intent intent = new Intent(context, KKACActivity.class);
        intent.putExtra("function", FUNCTION_VIRTUAL_DEVICE);
        intent.putExtra("uuid", uuid);
        intent.putExtra("vId", vId);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Besides finding the binding, uuid is combined with the virtual device id as the cache key in
     * App and is passed to ProductModel.fromModelCode when adding.
     */
    String uuid;
    /**
     * Supplies deviceId for virtual-device lookups and add requests, and feedId as the target of
     * every control request.
     */
    DeviceCustomerbindlistResponse.Result bindResult;
    /**
     * remoteControllerId comes straight from the extra in remote mode and is parsed from
     * virtualDevice.codeId in virtual-device mode.
     */
    int function, remoteControllerId;

    //FUNCTION_VIRTUAL_DEVICE
    VirtualDeviceInfo virtualDevice;

    //FUNCTION_REMOTE
    String deviceName;
    DeviceType deviceType;

    /**
     * Returns false at the first missing or invalid value, which makes onCreate finish before any
     * layout exists. uuid is checked first because the binding lookup needs it, and the binding
     * must exist before the switch because the virtual branch reads bindResult.deviceId.
     */
    private boolean loadArguments() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        Bundle arguments = intent.getExtras();
        if (arguments == null) {
            return false;
        }
        uuid = arguments.getString("uuid");
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        bindResult = App.instance.findBindByUuid(uuid);
        if (bindResult == null) {
            return false;
        }
        function = arguments.getInt("function");
        switch (function) {
            case FUNCTION_REMOTE:
                deviceType = arguments.getParcelable("devicetype");
                if (deviceType == null) {
                    return false;
                }
                deviceName = arguments.getString(EXTRA_NAME);
                if (TextUtils.isEmpty(deviceName)) {
                    return false;
                }
                // getInt would return the default 0 for an absent key, so the key's presence is
                // checked first. An id of 0 is accepted only when the caller passed it explicitly.
                if (!arguments.containsKey("remotecontroller_id")) {
                    return false;
                }
                remoteControllerId = arguments.getInt("remotecontroller_id", 0);
                return true;
            case FUNCTION_VIRTUAL_DEVICE:
                String vId = arguments.getString("vId");
                if (TextUtils.isEmpty(vId)) {
                    return false;
                }
                virtualDevice = App.instance.findVirtualDevice(bindResult.deviceId, vId);
                if (virtualDevice == null) {
                    return false;
                }
                // codeId must parse as an int: "1234" gives 1234, while a non-numeric or null
                // codeId throws and the activity finishes.
                try {
                    remoteControllerId = Integer.parseInt(virtualDevice.codeId);
                } catch (Exception e) {
                    return false;
                }
                return true;
        }
        // Reached only for a function value other than the two constants.
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish keeps setupViews from running with unset fields.
        if (!loadArguments()) {
            finish();
            return;
        }
        setContentView(R.layout.kk_activty_ac);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // Each dispose helper cancels its request so no result callback touches views after
        // destruction; the order among them does not matter because each clears only its own
        // field.
        disposeControl();
        disposeDelete();
        disposeLoad();
        disposeAdd();
        disposeRename();
        dismissInputDialog();
        super.onDestroy();
    }

    /**
     * Local copy of the settings that the click handlers edit and write back into acManager.
     * powerState is set to 1 whenever acManager.c() returns 1, the state in which refreshState
     * unselects the power button and hides the temperature digits. The defaults match the reset
     * values in bindAcManager.
     */
    int powerState = 1, mode = 0, windDirection = 0, windSpeed = 0, temperature = 26;
    /**
     * This fresh instance is kept only when no cached manager exists; otherwise bindAcManager
     * replaces it with the instance stored in App.
     */
    private com.hzy.tvmao.b_2 acManager = new com.hzy.tvmao.b_2();

    /**
     * Worked values: 26 gives 10/14*100 = 71.43, rounded to 71; 17 gives 7; 30 gives 100; 35 gives
     * 136, clamped to 100.
     */
    public int toPercent(int value) {
        // Maps 16..30 degrees onto a 0..100 gauge value (never below 3)
        int ret = Math.round((value - 16) / 14f * 100);
        if(ret < 0){
            ret = 0;
        }
        // Runs after the negative clamp, so both 16 (exactly 0) and anything below 16 (clamped to
        // 0) end up at 3.
        if(ret == 0){
            ret = 3;
        }
        if(ret > 100){
            ret = 100;
        }
        return ret;
    }

    TextView modeText, windDirectionText, windSpeedText, tempFlagText, decadeText, unitText;
    TemperatureView temperatureView;
    DrawableTopTextView powerButton;

    /**
     * Must run after setContentView because every view lookup below depends on the inflated
     * layout. All six buttons share onViewClicked, which branches on the view id.
     */
    private void setupViews() {
        modeText = findViewById(R.id.modeTv);
        windDirectionText = findViewById(R.id.windDirecTv);
        windSpeedText = findViewById(R.id.windSpeedTv);
        temperatureView = findViewById(R.id.tempView);
        tempFlagText = findViewById(R.id.tempFlagTv);
        decadeText = findViewById(R.id.decadeText);
        unitText = findViewById(R.id.unitText);
        powerButton = findViewById(R.id.powerBtn);

        findViewById(R.id.tempUpIv).setOnClickListener(this::onViewClicked);
        findViewById(R.id.tempDownIv).setOnClickListener(this::onViewClicked);
        findViewById(R.id.powerBtn).setOnClickListener(this::onViewClicked);
        findViewById(R.id.modeBtn).setOnClickListener(this::onViewClicked);
        findViewById(R.id.windDirecBtn).setOnClickListener(this::onViewClicked);
        findViewById(R.id.windRateBtn).setOnClickListener(this::onViewClicked);


        // Each drawable's argument position becomes its level, so here level 0 is the auto icon, 1
        // cool, 2 dry, 3 wind and 4 heat; refreshMode selects among these numbers.
        modeText.setCompoundDrawables(null, buildLevelDrawable(R.drawable.air_wind_speed_auto, R.drawable.air_mode_cool, R.drawable.air_mode_dry, R.drawable.air_mode_wind, R.drawable.air_mode_heat), null, null);
        // Levels 0 to 3 are top, middle, bottom and auto; refreshWindDirection maps the manager's
        // direction value to these numbers.
        windDirectionText.setCompoundDrawables(null, buildLevelDrawable(R.drawable.wind_direc_top, R.drawable.wind_direc_middle, R.drawable.wind_direc_bottom, R.drawable.air_wind_speed_auto), null, null);
        windSpeedText.setCompoundDrawables(null, buildLevelDrawable(R.drawable.air_wind_speed_auto, R.drawable.wind_speed_low, R.drawable.wind_speed_middle, R.drawable.wind_speed_max), null, null);

        switch (function) {
            case FUNCTION_REMOTE:
                setTitle(deviceName);
                // In remote mode the name prompt appears immediately with fromUser false, and
                // onBackPressed shows it again with fromUser true.
                showNameDialog(false);
                break;
            case FUNCTION_VIRTUAL_DEVICE:
                setTitle(TextUtils.isEmpty(virtualDevice.name) ? "设备" : virtualDevice.name);
                break;
        }

        // The parse runs on the IO thread and reports back through onControllerLoaded, so buttons
        // pressed before it finishes work with an unconfigured acManager and no controller.
        loadRemoteController(getApplicationContext(), remoteControllerId);

        // The verify result is only logged; nothing branches on it.
        Log.e("KKDeviceActivity", "Verify result is " + com.hzy.tvmao.KookongSDK.init(this, "YOUR_APP_KEY"));
    }

    @Override
    public void onBackPressed() {
        // In remote mode back does not call super, so it does not leave the activity directly; it
        // reopens the name prompt instead.
        if (function == FUNCTION_REMOTE) {
            showNameDialog(true);
        } else {
            super.onBackPressed();
        }
    }

    //=========================弹框(新增设备)===========================================================

    private void showNameDialog(boolean fromUser) {
        // The entered name is handed to checkNameAndAdd, which gates the add request.
        showSaveDialog(fromUser, this::checkNameAndAdd);
    }

    private void checkNameAndAdd(String s) throws Exception {
        // A name already used under the same bound device is rejected with a toast, and no request
        // is sent.
        if (App.instance.hasVirtualDevice(bindResult.deviceId, s)) {
            showShortToastRes(R.string.irtual_devicename_is_exists);
            return;
        }
        addDevice(s);
    }

    private Disposable addDisposable;

    private void disposeAdd() {
        // Clears the field only after disposing a live request; an already-disposed handle stays
        // in the field until the next request overwrites it.
        if (addDisposable != null && !addDisposable.isDisposed()) {
            addDisposable.dispose();
            addDisposable = null;
        }
    }

    private void addDevice(String s) {
        String token = App.instance.getToken();
        // With no token the add is dropped silently, with no toast.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        AddVirtualDevRequest request = new AddVirtualDevRequest();
        request.brand = deviceName;
        request.token = token;
        request.name = s;
        ProductModel productModel = ProductModel.fromModelCode(uuid);
        // When uuid maps to no product model, the request carries "*" as modelno.
        request.modelno = productModel == null ? "*" : productModel.model;
        request.deviceid = bindResult.deviceId;
        request.codetype = "1";
        request.devicetype = "2";
        request.sortno = String.valueOf(0);
        // The id the controller is loaded with, so a name confirmed before the load ends is added
        // too.
        request.codeid = String.valueOf(remoteControllerId);
        // The request runs on the IO scheduler and results arrive on the main thread, so the
        // toast, setResult and finish calls in the callbacks run on the UI thread.
        addDisposable = getApiClient().addVirtualDev(request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onAddResponse, this::onAddError);
    }

    private void onAddResponse(AddVirtualDevResponse addVirtualDevResponse) throws Exception {
            if (addVirtualDevResponse.isSuccess()) {
                showShortToast("添加家电成功");
                // No data intent is attached; the delete and rename results carry retType instead.
                setResult(RESULT_OK);
                finish();
            } else {
                // The server's message is shown when present; otherwise a generic failure text is
                // shown.
                if (TextUtils.isEmpty(addVirtualDevResponse.msg)) {
                    showShortToast("添加家电失败");
                } else {
                    showShortToast(addVirtualDevResponse.msg);
                }
            }
    }

    private void onAddError(Throwable throwable) throws Exception {
        showShortToast("添加家电失败");
    }

    //===========================================================================

    private LevelListDrawable buildLevelDrawable(int... resIds) {
        // Each resource occupies a single level equal to its index. The bounds cover the largest
        // intrinsic width and height among them; for example, children of 48x48 and 64x40 give
        // 0,0,64,48. setCompoundDrawables draws with the bounds already set, so this step is
        // needed.
        LevelListDrawable drawable = new LevelListDrawable();

        int maxW = 0;
        int maxH = 0;
        final int N = resIds.length;
        for (int level = 0; level < N; ++level) {
            Drawable child = ContextCompat.getDrawable(this, resIds[level]);
            if(maxW < child.getIntrinsicWidth()){
                maxW = child.getIntrinsicWidth();
            }
            if(maxH < child.getIntrinsicHeight()){
                maxH = child.getIntrinsicHeight();
            }
            drawable.addLevel(level, level, child);
        }
        drawable.setBounds(0, 0, maxW, maxH);
        return drawable;
    }

    private void setLevelIcon(TextView text, int level) {
        // Index 1 of getCompoundDrawables is the top drawable, where setupViews placed the level
        // list. A view without one is left untouched.
        Drawable drawable = text.getCompoundDrawables()[1];
        if(drawable == null || !(drawable instanceof LevelListDrawable)){
            return;
        }
        drawable.setLevel(level);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    private void refreshMode() {
        // Maps the manager's mode value 0..4 to a label and to icon level 1, 4, 0, 3 or 2; any
        // other value leaves the label and icon as they were.
        switch (acManager.d()) {
            case 0:
                modeText.setText("制冷");
                setLevelIcon(modeText, 1);
                break;
            case 1:
                modeText.setText("制热");
                setLevelIcon(modeText, 4);
                break;
            case 2:
                modeText.setText("自动");
                setLevelIcon(modeText, 0);
                break;
            case 3:
                modeText.setText("送风");
                setLevelIcon(modeText, 3);
                break;
            case 4:
                modeText.setText("除湿");
                setLevelIcon(modeText, 2);
                break;
        }
    }

    private void refreshWindDirection() {
        // For the swing-only case the icon is fixed at level 0. For the full and fix-only cases
        // the value of g() selects the icon: 0, 1, 2 and 3 map to levels 0, 3, 2 and 1. Other enum
        // constants change nothing.
        com.hzy.tvmao.ir.a.d_2.a_2 direct = acManager.f();
        switch (direct) {
            case UDDIRECT_ONLY_SWING:
                windDirectionText.setText("风向");
                setLevelIcon(windDirectionText, 0);
                break;
            case UDDIRECT_FULL:
            case UDDIRECT_ONLY_FIX:
                windDirectionText.setText("风向");
                int curUDDirect = acManager.g();
                if(curUDDirect == 0){
                    setLevelIcon(windDirectionText, 0);
                }else if(curUDDirect == 1){
                    setLevelIcon(windDirectionText, 3);
                }else if(curUDDirect == 2){
                    setLevelIcon(windDirectionText, 2);
                }else if(curUDDirect == 3){
                    setLevelIcon(windDirectionText, 1);
                }
                break;
        }
    }

    private void refreshWindSpeed() {
        // When j() is false the speed label and icon keep whatever they last showed.
        if (!acManager.j()) {
            return;
        }
        // The mapping runs in reverse: value 0 shows level 3 and value 3 shows level 0.
        switch (acManager.k()) {
            case 0:
                windSpeedText.setText("风速");
                setLevelIcon(windSpeedText, 3);
                break;
            case 1:
                windSpeedText.setText("风速");
                setLevelIcon(windSpeedText, 2);
                break;
            case 2:
                windSpeedText.setText("风速");
                setLevelIcon(windSpeedText, 1);
                break;
            case 3:
                windSpeedText.setText("风速");
                setLevelIcon(windSpeedText, 0);
                break;
        }
    }

    private void refreshTemperature() {
        // The three views are made visible again because refreshState hides them in its other
        // branch.
        tempFlagText.setVisibility(View.VISIBLE);
        decadeText.setVisibility(View.VISIBLE);
        unitText.setVisibility(View.VISIBLE);
        if (acManager.h()) {
            int t = acManager.i();
            // Splits the value into digits: 26 shows "2" and "6", and a single-digit value such as
            // 9 shows "0" and "9".
            decadeText.setText(String.valueOf(t / 10));
            unitText.setText(String.valueOf(t % 10));
            temperatureView.setValue(toPercent(t));
        } else {
            // When h() is false the digits read "N" and "A", and the gauge is set to 0 directly,
            // bypassing the floor of 3 that toPercent applies.
            decadeText.setText("N");
            unitText.setText("A");
            temperatureView.setValue(0);
        }
    }

    private void refreshState() {
        // When c() returns 1 only the power button and the temperature views change; the mode,
        // direction and speed labels keep their last content.
        if (acManager.c() == 1) {
            powerButton.setSelected(false);
            tempFlagText.setVisibility(View.GONE);
            decadeText.setVisibility(View.GONE);
            unitText.setVisibility(View.GONE);
        } else {
            powerButton.setSelected(true);
            refreshMode();
            refreshWindDirection();
            refreshWindSpeed();
            refreshTemperature();
        }
    }

    /**
     * Remains null until onControllerLoaded runs, and buildHexCode checks for that.
     */
    RemoteController remoteController;
    private Disposable loadDisposable;

    private void disposeLoad() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
    }

    private void loadRemoteController(final Context context, final int remoteControllerId) {
        // A parse failure reaches logLoadError only, so acManager stays unconfigured and
        // remoteController stays null for the rest of the activity's life.
        this.loadDisposable = Observable.<RemoteController>create(emitter -> {
            readRemoteController(context, remoteControllerId, emitter);
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onControllerLoaded, KKACActivity::logLoadError);
    }

    /**
     * Static, so the background work holds no reference to the activity. The asset is opened on
     * every call and parsed for the requested id.
     */
    private static void readRemoteController(Context context, int remoteControllerId, ObservableEmitter<RemoteController> emitter) throws Exception {
        try {
            RemoteController remoteController = RemoteParser.parseRemoteController(context.getAssets().open("kk/IrRemoteController.xml"), remoteControllerId);
            emitter.onNext(remoteController);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    private void onControllerLoaded(RemoteController remoteController) throws Exception {
        Log.e("KKMain", "" + remoteController);

        // Stored so buildHexCode can read the carrier frequency.
        this.remoteController = remoteController;
        // Binding happens on the main thread, because observeOn delivers here, so the views
        // refreshed by bindAcManager are touched only from that thread.
        bindAcManager(remoteController);
    }

    private static void logLoadError(Throwable throwable) throws Exception {
        // The failure is only logged; the user gets no message.
        Log.e("KKMain", "", throwable);
    }

    /**
     * 加载完成后
     *
     * @param remoteController
     */
    private void bindAcManager(RemoteController remoteController) {


        // A cached manager is looked for only with a uuid and a virtual device id, so remote mode,
        // which never sets virtualDevice, always takes the fresh-configuration path below.
        com.hzy.tvmao.b_2 remote = null;
        if (!TextUtils.isEmpty(uuid) && virtualDevice != null && !TextUtils.isEmpty(virtualDevice.id)) {
            remote = App.instance.getRemote(uuid, virtualDevice.id);
        }
        Log.e("KKAC", "manager = " + remote);

        //添加过设备 , 从缓存返回
        if (remote != null) {
            acManager = remote;
            // When the cached manager reports c() == 1 the local fields fall back to the defaults;
            // otherwise each one is read back from the manager.
            if (acManager.c() == 1) {
                powerState = 1;
                mode = 0;
                windDirection = 0;
                windSpeed = 0;
                temperature = 26;
            } else {
                powerState = 0;
                // Values 0..4 are copied through unchanged, and anything else becomes 0. The
                // direction and speed switches below follow the same rule for 0..3.
                switch (acManager.d()) {
                    case 0:
                        mode = 0;
                        break;
                    case 1:
                        mode = 1;
                        break;
                    case 2:
                        mode = 2;
                        break;
                    case 3:
                        mode = 3;
                        break;
                    case 4:
                        mode = 4;
                        break;
                    default:
                        mode = 0;
                        break;
                }
                // With swing-only direction, g() is not read at all and the direction is taken as
                // 0.
                if(acManager.f() == com.hzy.tvmao.ir.a.d_2.a_2.UDDIRECT_ONLY_SWING){
                    windDirection = 0;
                }else{
                    switch (acManager.g()) {
                        case 0:
                            windDirection = 0;
                            break;
                        case 1:
                            windDirection = 1;
                            break;
                        case 2:
                            windDirection = 2;
                            break;
                        case 3:
                            windDirection = 3;
                            break;
                        default:
                            windDirection = 0;
                            break;
                    }
                }
                if (acManager.j()) {
                    switch (acManager.k()) {
                        case 0:
                            windSpeed = 0;
                            break;
                        case 1:
                            windSpeed = 1;
                            break;
                        case 2:
                            windSpeed = 2;
                            break;
                        case 3:
                            windSpeed = 3;
                            break;
                        default:
                            windSpeed = 0;
                            break;
                    }
                } else {
                    windSpeed = 0;
                }
                // The temperature is read from i() only while h() is true; otherwise it falls back
                // to 26.
                if (acManager.h()) {
                    temperature = acManager.i();
                } else {
                    temperature = 26;
                }
            }
            // Returning here keeps the cached manager from being reconfigured and from losing its
            // state.
            refreshState();
            return;
        }

        HashMap<Integer, String> exts = new HashMap<>();
        // Ext entries are keyed by tag, so a repeated tag keeps the value that appears last in the
        // list.
        for (RemoteController.Ext ext : remoteController.exts) {
            exts.put(ext.tag, ext.value);
        }

        acManager.a(remoteController.id, exts, null);

        try {
            // The "AC_STATE" value is read with "" as the default; any exception while reading or
            // applying it falls back to a("").
            String acState = com.hzy.tvmao.c.a_2.a().b("AC_STATE", "");
            Log.e("KKACActivity", "acState = " + acState);
            acManager.a(acState);
        } catch (Exception e) {
            Log.e("KKACActivity", "", e);
            acManager.a("");
        }

        // After the restore the local fields start from the same defaults as their declarations.
        powerState = 1;
        mode = 0;
        windDirection = 0;
        windSpeed = 0;
        temperature = 26;

        // Only virtual-device mode caches the configured manager, keyed by uuid and the virtual
        // id, so a later visit takes the cached path above.
        if (!TextUtils.isEmpty(uuid) && virtualDevice != null && !TextUtils.isEmpty(virtualDevice.id)) {
            App.instance.putRemote(uuid, virtualDevice.id, acManager);
        }
        refreshState();
    }


    public void onViewClicked(View view) {
        // When a() returns true every click is ignored, with no toast and no code sent.
        if (acManager.a()) {
            return;
        }

        switch (view.getId()) {
            case R.id.tempUpIv:
                // Every button except power refuses to act while c() returns 1, shows a toast and
                // sends nothing.
                if (acManager.c() == 1) {
                    showShortToast("请按电源键打开空调");
                    return;
                }

                if (!acManager.h()) {
                    showShortToast("在该模式下温度不能调节");
                    return;
                }

                // The temperature is held within 16..30: 29 becomes 30, while pressing again at 30
                // leaves 30 but still writes the settings and sends a code.
                if (temperature < 30) {
                    temperature++;
                }
                // Each handler writes all four settings back before redrawing, so the manager
                // matches the local fields when the code is built.
                acManager.a(mode);
                acManager.b(windDirection);
                acManager.d(windSpeed);
                acManager.c(temperature);
                refreshState();
                break;
            case R.id.tempDownIv:
                if (acManager.c() == 1) {
                    showShortToast("请按电源键打开空调");
                    return;
                }

                if (!acManager.h()) {
                    showShortToast("在该模式下温度不能调节");
                    return;
                }

                if (temperature > 16) {
                    temperature--;
                }
                acManager.a(mode);
                acManager.b(windDirection);
                acManager.d(windSpeed);
                acManager.c(temperature);
                refreshState();
                break;
            case R.id.powerBtn:
                // The toggle follows the local powerState rather than acManager.c(). Going from 1
                // calls b() and then writes the four settings; going from 0 calls only b().
                if (powerState == 1) {
                    acManager.b();
                    powerState = 0;

                    acManager.a(mode);
                    acManager.b(windDirection);
                    acManager.d(windSpeed);
                    acManager.c(temperature);
                } else {
                    acManager.b();
                    powerState = 1;
                }
                Log.e("KKAC", "PowerState = " + acManager.c());

                refreshState();
                break;
            case R.id.modeBtn:
                if (acManager.c() == 1) {
                    showShortToast("请按电源键打开空调");
                    return;
                }
                // The mode comes from the manager after e() rather than being cycled locally, so
                // the write of mode is skipped here.
                acManager.e();

                switch (acManager.d()) {
                    case 0:
                        mode = 0;
                        break;
                    case 1:
                        mode = 1;
                        break;
                    case 2:
                        mode = 2;
                        break;
                    case 3:
                        mode = 3;
                        break;
                    case 4:
                        mode = 4;
                        break;
                    default:
                        mode = 0;
                        break;
                }

                acManager.b(windDirection);
                acManager.d(windSpeed);
                acManager.c(temperature);
                refreshState();
                break;
            case R.id.windDirecBtn:
                if (acManager.c() == 1) {
                    showShortToast("请按电源键打开空调");
                    return;
                }

                // In the swing-only case the toast is shown, yet the branch still reaches
                // refreshState and the code send after the switch.
                if(acManager.f() == com.hzy.tvmao.ir.a.d_2.a_2.UDDIRECT_ONLY_SWING){
                    showShortToast("没有风向可调节");
                } else {
                    acManager.a(mode);
                    // The direction cycles 0 to 1 to 2 to 3 and back to 0. If the manager then
                    // reports a different g(), for example 1 after setting 3, the direction is
                    // reset to 0 and written again.
                    switch (windDirection) {
                        case 0:
                            windDirection = 1;
                            break;
                        case 1:
                            windDirection = 2;
                            break;
                        case 2:
                            windDirection = 3;
                            break;
                        case 3:
                            windDirection = 0;
                            break;
                        default:
                            windDirection = 0;
                            break;
                    }
                    acManager.b(windDirection);
                    int curUDDirect = acManager.g();
                    Log.e("KKAC", "mAcWindDirection = " + windDirection + ", curUDDirect = " + curUDDirect);
                    if (curUDDirect != windDirection) { //异常时恢复.
                        windDirection = 0;
                        acManager.b(windDirection);
                    }
                    acManager.d(windSpeed);
                    acManager.c(temperature);
                }
                refreshState();
                break;
            case R.id.windRateBtn:
                if (acManager.c() == 1) {
                    showShortToast("请按电源键打开空调");
                    return;
                }

                if (!acManager.j()) {
                    showShortToast("该模式下风速不能调节");
                    return;
                }

                // The speed cycles 0 to 1 to 2 to 3 and back to 0 and is written last, after
                // temperature, mode and direction.
                switch (windSpeed) {
                    case 0:
                        windSpeed = 1;
                        break;
                    case 1:
                        windSpeed = 2;
                        break;
                    case 2:
                        windSpeed = 3;
                        break;
                    case 3:
                        windSpeed = 0;
                        break;
                    default:
                        windSpeed = 0;
                        break;
                }
                acManager.c(temperature);
                acManager.a(mode);
                acManager.b(windDirection);
                acManager.d(windSpeed);
                refreshState();
                break;
            // Clicks from any other view return here without sending a code.
            default:
                return;
        }

        // Reached by every handled button after its redraw; the early returns that show a toast
        // skip it.
        sendIrCode();
    }

    /**
     * 发送控制码
     */
    private void sendIrCode() {
        // The result is passed on unchanged, including null when no controller has loaded.
        String hexCode = buildHexCode();
        sendControl(bindResult.feedId, hexCode);
    }

    private String buildHexCode() {
        if (remoteController == null) {
            return null;
        }
        // The manager's pattern is combined with the carrier frequency of the loaded controller.
        int[] pattern = acManager.n();
        String hexString = CodeFormatter.formatCodes(remoteController.frequency, pattern);
        Log.e("KKAC", "hexString = " + hexString);
        return hexString;
    }

    private Disposable controlDisposable;

    private void disposeControl() {
        if (controlDisposable != null && !controlDisposable.isDisposed()) {
            controlDisposable.dispose();
            controlDisposable = null;
        }
    }

    private void sendControl(long feedId, String hexString) {
        String token = App.instance.getToken();
        // Each request carries exactly one command, "sendcontrol1", whose value is the hex string,
        // sent to the binding's feedId.
        DeviceControlRequest.Command sendControl = new DeviceControlRequest.Command("sendcontrol1", hexString);
        List<DeviceControlRequest.Command> commands = new ArrayList<>();
        commands.add(sendControl);
        DeviceControlRequest request = new DeviceControlRequest(feedId, commands);
        Log.e("KKDeviceMatch", "request:" + request);
        controlDisposable = getApiService().deviceControl(token, request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onControlResponse, KKACActivity::logControlError);
    }

    private void onControlResponse(DeviceControlResponse deviceControlResponse) throws Exception {
        // Only success produces a toast; a failed response and a request error are both silent.
        if (deviceControlResponse.isSuccess()) {
            showShortToast("发送成功");
        }
    }

    private static void logControlError(Throwable throwable) throws Exception {
        //什么都不提示
    }

    //===================菜单===============================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete and rename items exist only in virtual-device mode; remote mode gets the base
        // menu.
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
                showDeleteConfirm();
                return true;

            case R.id.menuRename:
                showRenameDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // =================删除虚拟设备===========================================================

    private void showDeleteConfirm() {
        // The positive button calls deleteVirtualDevice with the dialog still open; it is
        // dismissed only after the id and token checks pass.
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_tips)
                .setPositiveButton(R.string.ok, this::deleteVirtualDevice)
                .setNegativeButton(R.string.cancel, KKACActivity::dismissDialog)
                .create()
                .show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private Disposable deleteDisposable;

    private void disposeDelete() {
        if (deleteDisposable != null && !deleteDisposable.isDisposed()) {
            deleteDisposable.dispose();
            deleteDisposable = null;
        }
    }

    private void deleteVirtualDevice(DialogInterface dialog, int which) {
        // These early returns leave the confirm dialog open and send nothing.
        if (virtualDevice == null || TextUtils.isEmpty(virtualDevice.id)) {
            return;
        }
        String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }

        dialog.dismiss();

        DelVirtualDevRequest request = new DelVirtualDevRequest();
        request.token = token;
        request.id = virtualDevice.id;

        Observable<BaseResponse> observable = getApiClient().delVirtualDev(request);
        // The progress dialog appears before subscribing, and both the success and error callbacks
        // hide it.
        showDeleteProgress();
        deleteDisposable = observable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onDeleteResponse, this::onDeleteError);
    }

    private void onDeleteResponse(BaseResponse response) throws Exception {
        hideDeleteProgress();
        if (response.isSuccess()) {
            Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            // retType 1 together with vId tells the caller which virtual device was removed.
            intent.putExtra("retType", 1);
            intent.putExtra("vId", virtualDevice.id);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            if (TextUtils.isEmpty(response.msg)) {
                Toast.makeText(this, R.string.delete_failure, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onDeleteError(Throwable throwable) throws Exception {
        hideDeleteProgress();
        Toast.makeText(this, R.string.delete_failure, Toast.LENGTH_SHORT).show();
    }

    private ProgressDialog progressDialog;

    private void showDeleteProgress() {
        // Any earlier dialog is hidden first so only one stays on screen. Back can close the new
        // one, but a touch outside cannot.
        hideDeleteProgress();
        progressDialog = new ProgressDialog(this, R.style.Ui_Progress_Theme);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在删除...");
        progressDialog.show();
    }


    private void hideDeleteProgress() {
        // The field is not cleared, so it keeps referring to the last dialog shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // ======重命名===========================================================

    private Disposable renameDisposable;

    private void disposeRename() {
        if (renameDisposable != null && !renameDisposable.isDisposed()) {
            renameDisposable.dispose();
            renameDisposable = null;
        }
    }


    private void showRenameDialog() {
        if (virtualDevice == null) {
            return;
        }

        showRenameDialog(this::renameDevice);
    }

    /**
     * Sends the whole record through addVirtualDev with its id set, copying every field from
     * virtualDevice and replacing only the name.
     */
    private void renameDevice(String s) throws Exception {
        AddVirtualDevRequest request = new AddVirtualDevRequest();
        request.id = virtualDevice.id;
        request.token = App.instance.getToken();
        request.deviceid = virtualDevice.deviceId;
        request.name = s;
        request.modelno = virtualDevice.modelNo;
        request.devicetype = String.valueOf(virtualDevice.deviceType);
        request.remark = virtualDevice.remark;
        request.sortno = String.valueOf(virtualDevice.sortNo);
        request.ext1 = virtualDevice.ext1;
        request.ext2 = virtualDevice.ext2;
        request.brand = virtualDevice.brand;
        request.codeid = virtualDevice.codeId;
        request.codetype = virtualDevice.codeType;

        renameDisposable = getApiClient().addVirtualDev(request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> onRenameResponse(request, response), this::onRenameError);
    }

    /**
     * The request is passed in to recover the new name. On success the result and title are
     * updated but the activity stays open, and virtualDevice.name keeps the old value.
     */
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

    private void onRenameError(Throwable throwable) throws Exception {
        // Network or parsing errors show the same failure text as a rejected response.
        showShortToastRes(R.string.rename_failure);
    }

}

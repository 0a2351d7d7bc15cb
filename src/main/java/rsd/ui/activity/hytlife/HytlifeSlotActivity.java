package rsd.ui.activity.hytlife;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.smarthome.iflyzte.R;

import rsd.hytlife.entity.BaseResponse;
import rsd.hytlife.entity.ControlRequest;
import rsd.hytlife.entity.DiscoveryResponse;
import rsd.hytlife.http.ApiConfig;
import rsd.ui.App;
import rsd.ui.activity.BaseActivity;
import rsd.ui.activity.CenterActivity;

/**
 * 宏益通插座详情
 */
public class HytlifeSlotActivity extends BaseActivity {

    public static void start(Activity activity, String deviceId) {
        Intent intent = new Intent(activity, HytlifeSlotActivity.class);
        intent.putExtra("deviceId", deviceId);
        activity.startActivity(intent);
    }

    private DiscoveryResponse.Result device;

    private TextView stateText;

    // 图片
    private ImageView deviceImage;

    private Disposable controlSubscription;

    /**
     * The outlet is looked up among the devices the last discovery returned; an unknown id closes
     * the screen before any view is inflated.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = App.instance.findDiscoveredDevice(getIntent().getStringExtra("deviceId"));
        if (device == null) {
            finish();
            return;
        }
        setContentView(R.layout.rsd_device_slot_act);
        setTitle(device.deviceName);
        deviceImage = findViewById(R.id.deviceIv);
        stateText = findViewById(R.id.stateTv);
        deviceImage.setOnClickListener(this::onDeviceImageClick);
        showState(device.properties != null && device.properties.switch1 == DiscoveryResponse.switch_open);
    }

    private void showState(boolean state) {
        // The tag must track the image, because the click handler chooses the command from it.
        deviceImage.setTag(state);
        deviceImage.setImageResource(state ? R.drawable.device_slot_open_large : R.drawable.device_slot_close_large);
        stateText.setText(state ? R.string.device_slot_state_open : R.string.device_slot_state_close);
    }

    // 发送控制: the opposite of the state shown
    private void onDeviceImageClick(View view) {
        String auth = ApiConfig.toBearerToken(App.instance.getRsdToken());
        if (TextUtils.isEmpty(auth)) {
            return;
        }
        int switch1 = (boolean) deviceImage.getTag() ? DiscoveryResponse.switch_close : DiscoveryResponse.switch_open;
        disposeControl();
        controlSubscription = App.instance.getHytlifeApi().controlDevice(auth, new ControlRequest(device.deviceId, switch1))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onControlResult(switch1, response), this::onControlError);
    }

    /**
     * The discovered record is shared with the home list, so it takes the new state and the list
     * is redrawn from it.
     */
    private void onControlResult(int switch1, BaseResponse response) throws Exception {
        if (response.isSuccess()) {
            if (device.properties != null) {
                device.properties.switch1 = switch1;
            }
            showState(switch1 == DiscoveryResponse.switch_open);
            CenterActivity.refreshHomeAdapter();
        } else if (TextUtils.isEmpty(response.msg)) {
            showShortToast("操作失败");
        } else {
            showShortToast(response.msg);
        }
    }

    private void onControlError(Throwable throwable) throws Exception {
        showShortToast("操作失败");
    }

    private void disposeControl() {
        if (controlSubscription != null && !controlSubscription.isDisposed()) {
            controlSubscription.dispose();
            controlSubscription = null;
        }
    }

    @Override
    protected void onDestroy() {
        disposeControl();
        super.onDestroy();
    }
}

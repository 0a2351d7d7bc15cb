/*
 * Detail screen for the plug-seat device: it shows the on/off state of the plugseat1 stream, and
 * tapping the image toggles it. onCreate loads the device, builds the views from the cached value,
 * registers a push listener and queries the current streams. Every later value flows through
 * onDatapoint into showState. The image's tag holds the displayed state and decides which command
 * a tap sends, while the options menu exposes the base-class actions.
 */
package rsd.ui.activity.device;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.smarthome.iflyzte.R;

import rsd.ui.App;

/**
 * 插座详情
 */
public class RsdSlotActivity extends RsdDeviceActivity {

    private TextView stateText;

    // 图片
    private ImageView deviceImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a valid bound device the screen closes before inflating, so later code can rely
        // on device and feedId being set.
        if (!loadExtras()) {
            finish();
            return;
        }
        setContentView(R.layout.rsd_device_slot_act);
        initViews();
        // Kept in a field so that onDestroy removes the same listener instance.
        stateListener = createTransmissionListener();
        App.DeviceManager.addTransmissionListener(stateListener);
        loadStreams();
    }

    private App.TransmissionListener stateListener;

    private void initViews() {
        deviceImage = findViewById(R.id.deviceIv);
        stateText = findViewById(R.id.stateTv);
        deviceImage.setOnClickListener(this::onDeviceImageClick);
        // The initial state comes from the cache: only "1" shows open, and a missing or other
        // value shows closed.
        App.StreamValue streamValue = App.DeviceManager.getStreamValue(feedId, "plugseat1");
        if (streamValue == null) {
            showState(false);
        } else if ("1".equals(streamValue.value)) {
            showState(true);
        } else {
            showState(false);
        }
    }

    /**
     * Toggles from the state on screen: open sends "2", while closed or untagged sends "1". The
     * view changes only when the response or a push arrives through onDatapoint.
     */
    private void onDeviceImageClick(View view) {
        Object tagValue = deviceImage.getTag();
        if (tagValue != null) {
            boolean tag = (boolean) tagValue;
            if (tag) {
                // 控制操作
                sendControl("plugseat1", "2");
            } else {
                sendControl("plugseat1", "1");
            }
        } else {
            sendControl("plugseat1", "1");
        }
    }

    private void showState(boolean state) {
        // The tag mirrors the displayed state for onDeviceImageClick.
        deviceImage.setTag(Boolean.valueOf(state));
        deviceImage.setImageResource(state ? R.drawable.device_slot_open_large : R.drawable.device_slot_close_large);
        stateText.setText(state ? R.string.device_slot_state_open : R.string.device_slot_state_close);
    }

    private void onPlugStateChanged(String streamId, String value) {
        if (TextUtils.isEmpty(streamId)) {
            return;
        }
        if (streamId.equals("plugseat1")) {
            if ("1".equals(value)) {
                showState(true);
            } else {
                showState(false);
            }
        }
    }

    @Override
    protected void onDatapoint(String streamId, String value) {
        // super runs first so that shared streams such as _soft_version are still handled.
        super.onDatapoint(streamId, value);
        onPlugStateChanged(streamId, value);
    }

    @Override
    protected void onDestroy() {
        if (stateListener != null) {
            App.DeviceManager.removeTransmissionListener(stateListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rsd_device_slot, menu);
        // Main-subtype devices keep rename and delete but lose the admin query; other devices lose
        // rename and delete instead.
        if (isMainSubType()) {
            menu.removeItem(R.id.master);
        } else {
            menu.removeItem(R.id.rename);
            menu.removeItem(R.id.delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.rename) {
            showRenameDialog();
            return true;
        }
        if (itemId == R.id.delete) {
            deleteDevice();
            return true;
        }
        if (itemId == R.id.master) {
            queryMaster();
            return true;
        }
        if (itemId == R.id.detail) {
            showDeviceInfo();
            return true;
        }
        if (itemId == R.id.check_soft_update) {
            requestSoftVersion();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

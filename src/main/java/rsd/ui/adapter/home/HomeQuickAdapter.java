/*
 * Shows bound and discovered devices in one multi-type list. The constructor registers a layout
 * for each view type, and convert sends each item through bindItem to the binding for its kind.
 * Bound rows read their state from App.DeviceStateCache by feedId, while discovered rows read it
 * from their own result.properties. Click listeners capture that state at bind time and pass the
 * action to the abstract hooks the subclass implements. removeDiscoveredItems,
 * removeItemByDeviceId and updateSwitchState edit mData in place and then call
 * notifyDataSetChanged.
 */
package rsd.ui.adapter.home;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.List;

import rsd.hytlife.entity.DiscoveryResponse;
import rsd.ui.App;
import rsd.ui.adapter.AdapterItem;
import rsd.version.ProductModel;

public abstract class HomeQuickAdapter extends BaseMultiItemQuickAdapter {

    public HomeQuickAdapter(List data) {
        super(data);

        // Each key must equal a value returned by one of the two item classes' getItemType;
        // 18041703 is the fallback layout for both.
        addItemType(18041703, R.layout.rsd_device_item_base);
        addItemType(18041705, R.layout.rsd_device_item_device_switch1);
        addItemType(18041706, R.layout.rsd_device_item_device_switch2);
        addItemType(18041707, R.layout.rsd_device_item_device_switch3);
        addItemType(18041708, R.layout.rsd_device_item_device_curtain);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        // The cast assumes every element of the list is an AdapterItem; any other object throws
        // ClassCastException here.
        bindItem(helper, (AdapterItem) item);
    }

    /**
     * An AdapterItem of any other class is left unbound.
     */
    protected void bindItem(BaseViewHolder holder, AdapterItem item) {
        if (item instanceof BoundDeviceItem) {
            bindBoundItem(holder, (BoundDeviceItem) item);
        } else if (item instanceof DiscoveredDeviceItem) {
            bindDiscoveredItem(holder, (DiscoveredDeviceItem) item);
        }
    }

    public void removeDiscoveredItems() {
        if (mData == null || mData.isEmpty()) return;

        boolean removed = false;
        // Walking from the end means a removal does not shift the elements still to be visited.
        for (int i = mData.size() - 1; i >= 0; i--) {
            AdapterItem item = (AdapterItem) mData.get(i);
            if (item instanceof DiscoveredDeviceItem) {
                mData.remove(item);
                removed = true;
            }
        }
        // All removals share one refresh, and the refresh is skipped when nothing was removed.
        if (removed) {
            notifyDataSetChanged();
        }
    }

    private void bindDiscoveredItem(final BaseViewHolder holder, final DiscoveredDeviceItem discoveredItem) {

        // A tap on the whole row goes to handleDiscoveredItemClick.
        holder.getView(R.id.itemView).setOnClickListener(v -> onDiscoveredItemClick(discoveredItem, v));

        // The check, share and update indicators get false here, the same as in bound rows.
        holder.setGone(R.id.checkIv, false);
        holder.setGone(R.id.shareStateIv, false);
        holder.setGone(R.id.updateStateIv, false);

        // The row shows online only when properties exist and online is 1; missing properties show
        // offline.
        if (discoveredItem.result.properties != null && discoveredItem.result.properties.online == 1) {
            holder.setBackgroundRes(R.id.onlineStateTv, R.drawable.center_devicelist_bg_online);
        } else {
            holder.setBackgroundRes(R.id.onlineStateTv, R.drawable.center_devicelist_bg_offline);
        }

        // Every discovered row gets the ATARW1A2 icon and the wifi link icon, whatever the device
        // actually is.
        holder.setImageResource(R.id.iconIv, ProductModel.ATARW1A2.iconResId);
        holder.setImageResource(R.id.linktypeStateIv, R.drawable.device_wifi);

        holder.setText(R.id.deviceNameTv, discoveredItem.result.deviceName);

        // Because create admits only outlets, this branch runs for every item create produced.
        if (TextUtils.equals("outlet", discoveredItem.result.deviceType)) {
            //开关1用于显示状态
            ImageView switch1Iv = holder.getView(R.id.switch1Iv);
            if (discoveredItem.result.properties != null && discoveredItem.result.properties.switch1 == 1) {
                switch1Iv.setImageResource(R.drawable.rsd_device_power);
            } else {
                switch1Iv.setImageResource(R.drawable.rsd_device_power_un);
            }
            // Tapping the switch of a discovered device asks the subclass to add the device; no
            // command is sent.
            holder.getView(R.id.switch1Iv).setOnClickListener(v -> onDiscoveredSwitchClick(discoveredItem, v));
        }
    }

    private void onDiscoveredItemClick(DiscoveredDeviceItem discoveredItem, View v) {
        handleDiscoveredItemClick(discoveredItem);
    }

    protected abstract void handleDiscoveredItemClick(DiscoveredDeviceItem discoveredItem);

    private void onDiscoveredSwitchClick(final DiscoveredDeviceItem discoveredItem, View v) {
        addDiscoveredDevice(discoveredItem);
    }

    public abstract void addDiscoveredDevice(DiscoveredDeviceItem discoveredItem);

    private void bindBoundItem(final BaseViewHolder holder, final BoundDeviceItem boundItem) {

        holder.getView(R.id.itemView).setOnClickListener(v -> onBoundItemClick(boundItem, v));

        holder.setGone(R.id.checkIv, false);
        holder.setGone(R.id.shareStateIv, false);
        holder.setGone(R.id.updateStateIv, false);

        holder.setImageResource(R.id.iconIv, boundItem.type.iconResId);

        // The cached value is a string, so "1" means online; "0", null and anything else all
        // render offline.
        final String online = App.DeviceStateCache.getOnlineValue(boundItem.device.feedId);

        if ("1".equals(online)) {
            //在线
            holder.setBackgroundRes(R.id.onlineStateTv, R.drawable.center_devicelist_bg_online);

        } else if ("0".equals(online)) {
            //不在线
            holder.setBackgroundRes(R.id.onlineStateTv, R.drawable.center_devicelist_bg_offline);

        } else {
            holder.setBackgroundRes(R.id.onlineStateTv, R.drawable.center_devicelist_bg_offline);
        }

        // Link types not listed, such as 3, leave linktypeStateIv untouched by this bind.
        switch (boundItem.type.sourceLinkType) {
            case 1://wifi
                holder.setImageResource(R.id.linktypeStateIv, R.drawable.device_wifi);
                break;
            case 2://直接
                holder.setImageResource(R.id.linktypeStateIv, R.drawable.device_direct);
                break;
            case 4://zigbee
                holder.setImageResource(R.id.linktypeStateIv, R.drawable.device_zigbee);
                break;
            case 5://433
                holder.setImageResource(R.id.linktypeStateIv, R.drawable.device_433);
                break;
            // Types 5 and 6 share the same 433 icon.
            case 6://433
                holder.setImageResource(R.id.linktypeStateIv, R.drawable.device_433);
                break;
            case 7://nb-iot
                holder.setImageResource(R.id.linktypeStateIv, R.drawable.device_nb);
                break;
        }

        holder.setText(R.id.deviceNameTv, boundItem.device.deviceName);

        if (boundItem.type == ProductModel.ATARW1A2) {
            final ImageView switch1Iv = holder.getView(R.id.switch1Iv);
            //开关状态
            final App.StreamValue onoff = App.DeviceStateCache.getStreamValue(boundItem.device.feedId, "plugseat1");
            // The plug counts as on only when the cached plugseat1 value is exactly "1"; a missing
            // stream counts as off.
            final boolean on = onoff != null && TextUtils.equals(onoff.value, "1");
            switch1Iv.setImageResource(on ? R.drawable.rsd_device_power : R.drawable.rsd_device_power_un);

            // The state is captured now, so a tap acts on the state shown at the last bind, even
            // if the cache has since changed.
            switch1Iv.setOnClickListener(v -> onPlugSwitchClick(boundItem, on, v));

        } else if (boundItem.type == ProductModel.ATARS1Aa) {
            bindSwitch1(holder, boundItem);

        } else if (boundItem.type == ProductModel.ATARS1Ab) {
            bindSwitch1(holder, boundItem);
            bindSwitch2(holder, boundItem);

        } else if (boundItem.type == ProductModel.ATARS1Ac) {
            bindSwitch1(holder, boundItem);
            bindSwitch2(holder, boundItem);
            bindSwitch3(holder, boundItem);

        } else if (boundItem.type == ProductModel.ATARS4A1) {
            // Curtain rows get three buttons that send the work1 values 1 (open), 3 (pause) and 2
            // (close).
            holder.getView(R.id.openIv).setOnClickListener(v -> onOpenClick(boundItem, v));
            holder.getView(R.id.pauseIv).setOnClickListener(v -> onPauseClick(boundItem, v));
            holder.getView(R.id.closeIv).setOnClickListener(v -> onCloseClick(boundItem, v));
        }
    }

    private void onBoundItemClick(BoundDeviceItem boundItem, View v) {
        handleBoundItemClick(boundItem);
    }

    protected abstract void handleBoundItemClick(BoundDeviceItem boundItem);

    private void onPlugSwitchClick(final BoundDeviceItem boundItem, boolean on, View v) {
        // Sends the opposite state. For example, a cached "1" gives on=true, so "2" is sent; a
        // missing value gives on=false, so "1" is sent.
        sendBoundItemCommand(boundItem, "plugseat1", on ? "2" : "1");
    }

    private void onOpenClick(final BoundDeviceItem boundItem, View v) {
        //1@开 2@关 3@暂停
        sendBoundItemCommand(boundItem, "work1", "1");
    }

    private void onPauseClick(final BoundDeviceItem boundItem, View v) {
        //1@开 2@关 3@暂停
        sendBoundItemCommand(boundItem, "work1", "3");
    }

    private void onCloseClick(final BoundDeviceItem boundItem, View v) {
        //1@开 2@关 3@暂停
        sendBoundItemCommand(boundItem, "work1", "2");
    }

    /**
     * bindSwitch1, bindSwitch2 and bindSwitch3 repeat one pattern for the streams power1 to power3
     * and the views switch1Iv to switch3Iv. ATARS1Aa binds the first switch, ATARS1Ab the first
     * two and ATARS1Ac all three.
     */
    private void bindSwitch1(final BaseViewHolder holder, final BoundDeviceItem boundItem) {
        final ImageView switch1Iv = holder.getView(R.id.switch1Iv);
        //开关状态
        final App.StreamValue power1 = App.DeviceStateCache.getStreamValue(boundItem.device.feedId, "power1");
        final boolean switch1 = power1 != null && TextUtils.equals(power1.value, "1");
        switch1Iv.setImageResource(switch1 ? R.drawable.rsd_device_power : R.drawable.rsd_device_power_un);
        switch1Iv.setOnClickListener(v -> onSwitch1Click(boundItem, switch1, v));
    }

    private void onSwitch1Click(final BoundDeviceItem boundItem, boolean switch1, View v) {
        // Same encoding as the plug: "2" turns an on switch off and "1" turns an off switch on.
        sendBoundItemCommand(boundItem, "power1", switch1 ? "2" : "1");
    }

    private void bindSwitch2(final BaseViewHolder holder, final BoundDeviceItem boundItem) {
        final ImageView switch2Iv = holder.getView(R.id.switch2Iv);
        //开关状态
        final App.StreamValue power2 = App.DeviceStateCache.getStreamValue(boundItem.device.feedId, "power2");
        final boolean switch2 = power2 != null && TextUtils.equals(power2.value, "1");
        switch2Iv.setImageResource(switch2 ? R.drawable.rsd_device_power : R.drawable.rsd_device_power_un);
        switch2Iv.setOnClickListener(v -> onSwitch2Click(boundItem, switch2, v));
    }

    private void onSwitch2Click(final BoundDeviceItem boundItem, boolean switch2, View v) {
        sendBoundItemCommand(boundItem, "power2", switch2 ? "2" : "1");
    }

    private void bindSwitch3(final BaseViewHolder holder, final BoundDeviceItem boundItem) {
        final ImageView switch3Iv = holder.getView(R.id.switch3Iv);
        //开关状态
        final App.StreamValue power3 = App.DeviceStateCache.getStreamValue(boundItem.device.feedId, "power3");
        final boolean switch3 = power3 != null && TextUtils.equals(power3.value, "1");
        switch3Iv.setImageResource(switch3 ? R.drawable.rsd_device_power : R.drawable.rsd_device_power_un);
        switch3Iv.setOnClickListener(v -> onSwitch3Click(boundItem, switch3, v));
    }

    private void onSwitch3Click(final BoundDeviceItem boundItem, boolean switch3, View v) {
        sendBoundItemCommand(boundItem, "power3", switch3 ? "2" : "1");
    }

    /**
     * The subclass delivers the value to the named stream of the device. Nothing here updates the
     * cache or re-binds the row, so the icon changes only when the list is refreshed.
     */
    public abstract void sendBoundItemCommand(BoundDeviceItem boundItem, String streamId, String value);

    /**
     * Removes only the first bound item whose device.deviceId equals deviceId. A null deviceId
     * matches an item whose deviceId is also null.
     */
    public void removeItemByDeviceId(String deviceId) {
        if (mData == null || mData.isEmpty()) return;

        for (Object obj : mData) {
            if (obj != null && (obj instanceof BoundDeviceItem)) {
                final BoundDeviceItem boundItem = (BoundDeviceItem) obj;
                if (boundItem.device != null && TextUtils.equals(deviceId, boundItem.device.deviceId)) {
                    mData.remove(boundItem);
                    notifyDataSetChanged();
                    // The break ends the for-each right after the removal, so the iterator never
                    // advances over the list it has just changed.
                    break;
                }
            }
        }
    }

    /**
     * Sets switch1 on the first discovered item whose result.deviceId matches. For example, a
     * switchState of 1 makes the next bind show rsd_device_power. A null or empty id returns
     * early.
     */
    public void updateSwitchState(DiscoveryResponse.Result result, int switchState) {
        if (mData == null || mData.isEmpty()) return;

        if (result == null) return;

        String deviceId = result.deviceId;
        if (TextUtils.isEmpty(deviceId)) return;

        for (Object obj : mData) {
            if (obj instanceof DiscoveredDeviceItem) {
                final DiscoveredDeviceItem discoveredItem = (DiscoveredDeviceItem) obj;
                if (TextUtils.equals(deviceId, discoveredItem.result.deviceId)) {
                    // When properties is null, nothing is set and no refresh happens, but the
                    // search still stops at this match.
                    if (discoveredItem.result.properties != null) {
                        discoveredItem.result.properties.switch1 = switchState;
                        notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }
}

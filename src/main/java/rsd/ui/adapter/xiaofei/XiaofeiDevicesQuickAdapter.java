/*
 * Binds a list of device rows plus an "add" row through the multi-item quick adapter, which picks
 * a layout from each item's type code: 18121701 for AddItem and 18121703 for XiaofeiDeviceItem.
 * convert passes each row to bindItem. For device rows, bindItem sets the icon, the name and an
 * online-state background. It also wires clicks to onDeviceSelected and onAddSelected, which a
 * subclass must supply. removeDeviceById edits the adapter's own data list and then refreshes the
 * whole list.
 */
package rsd.ui.adapter.xiaofei;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.List;

import rsd.ui.App;
import rsd.ui.adapter.AdapterItem;
import rsd.xiaofei.entity.XiaofeiDevices;

public abstract class XiaofeiDevicesQuickAdapter extends BaseMultiItemQuickAdapter<AdapterItem, BaseViewHolder> {

    public XiaofeiDevicesQuickAdapter(List<AdapterItem> data) {
        super(data);
        addItemType(18121701, R.layout.rsd_device_item_add);
        addItemType(18121703, R.layout.rsd_device_item_xiaofei);
    }

    @Override
    protected void convert(BaseViewHolder helper, AdapterItem item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder holder, AdapterItem abstractItem) {
        int viewType = holder.getItemViewType();
        // The view type and the item class must both agree; a row that fails either check is left
        // unbound.
        if (viewType == 18121703 && abstractItem instanceof XiaofeiDeviceItem) {
            bindDeviceItem(holder, (XiaofeiDeviceItem) abstractItem);
        } else if (viewType == 18121701) {
            holder.itemView.setOnClickListener(view -> onAddSelected());
        }
    }


    public void removeDeviceById(String deviceId) {
        List<AdapterItem> data = mData;
        if (data == null || data.isEmpty()) return;

        // Only the first item whose device_id matches is removed, and rows that are not device
        // items are skipped. TextUtils.equals makes a null deviceId match only a null device_id.
        for (AdapterItem adapterItem : data) {
            if (adapterItem == null || !(adapterItem instanceof XiaofeiDeviceItem)) {
                continue;
            }

            XiaofeiDeviceItem item = (XiaofeiDeviceItem) adapterItem;
            if (item.device != null && TextUtils.equals(deviceId, item.device.xiaofeiDevice.device_id)) {
                // Leaving the loop right after the removal matters: for the usual list types,
                // continuing a for-each over a list changed this way throws
                // ConcurrentModificationException.
                mData.remove(item);
                notifyDataSetChanged();
                break;
            }
        }
    }


    private void bindDeviceItem(BaseViewHolder holder, XiaofeiDeviceItem deviceItem) {
        String onlineValue = App.instance.getOnlineValue(deviceItem.device.rsdDevice.feedId);
        // Only "1" gives the online background; "0", null or any other value from getOnlineValue
        // shows the offline one.
        if ("1".equals(onlineValue)) {
            holder.setBackgroundRes(R.id.onlineStateTv, R.drawable.center_devicelist_bg_online);
        } else if ("0".equals(onlineValue)) {
            holder.setBackgroundRes(R.id.onlineStateTv, R.drawable.center_devicelist_bg_offline);
        } else {
            holder.setBackgroundRes(R.id.onlineStateTv, R.drawable.center_devicelist_bg_offline);
        }

        holder.setImageResource(R.id.iconIv, R.drawable.rsd_xiaofei_device_bg);
        holder.setText(R.id.deviceNameTv, deviceItem.device.rsdDevice.deviceName);
        // The listener goes on the child view with id itemView, not on holder.itemView, and passes
        // the device's xiaofeiDevice to onDeviceSelected.
        holder.getView(R.id.itemView).setOnClickListener(view -> onDeviceClicked(deviceItem, view));
    }

    /**
     * 点击设备
     */
    private void onDeviceClicked(XiaofeiDeviceItem item, View itemView) {
        onDeviceSelected(item.device.xiaofeiDevice);
    }

    /**
     * 选择好了设备
     */
    public abstract void onDeviceSelected(XiaofeiDevices.UserDevice device);

    /**
     * The "add" row was tapped.
     */
    public abstract void onAddSelected();

    /**
     * The "add" row after the speakers.
     */
    public static class AddItem implements AdapterItem {
        @Override
        public int getItemType() {
            return 18121701;
        }
    }
}

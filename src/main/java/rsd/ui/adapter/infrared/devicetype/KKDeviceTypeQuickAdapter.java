/*
 * Shows device types as icon-and-label tiles and passes a tapped tile on to onDeviceTypeItemClick.
 * convert sends each item through bindItem, which checks the view type and the class before
 * bindDeviceType fills the tile.
 */
package rsd.ui.adapter.infrared.devicetype;

import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.List;

import rsd.ui.adapter.AdapterItem;

/**
 * 设备类型适配器
 */
public abstract class KKDeviceTypeQuickAdapter extends BaseMultiItemQuickAdapter {

    public KKDeviceTypeQuickAdapter(List data) {
        super(data);
        addItemType(DeviceTypeItem.TYPE, R.layout.rsd_kk_device_type_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (AdapterItem) item);
    }

    protected void bindItem(BaseViewHolder helper, AdapterItem item) {
        int viewType = helper.getItemViewType();
        switch (viewType) {
            case DeviceTypeItem.TYPE:
                if (item instanceof DeviceTypeItem) {
                    bindDeviceType(helper, (DeviceTypeItem) item);
                }
                break;
            default:
                break;
        }
    }

    private void bindDeviceType(BaseViewHolder helper, DeviceTypeItem item) {
        // A new state drawable is built on each bind. When it is null, the image view is left as
        // it is and keeps whatever image it already has.
        StateListDrawable stateDrawable = item.getStateDrawable();
        if (stateDrawable != null) {
            helper.setImageDrawable(R.id.itemIv, stateDrawable);
        }
        // The label, not the name, is the text shown on the tile.
        helper.setText(R.id.itemTv, item.label);

        // Set again on every bind so that a recycled tile reports the item it now shows.
        helper.getView(R.id.itemView).setOnClickListener(view -> onDeviceTypeClick(item, view));
    }

    private void onDeviceTypeClick(DeviceTypeItem item, View view) {
        onDeviceTypeItemClick(item);
    }

    // ----------------------item点击事件------------------------------------------------

    public abstract void onDeviceTypeItemClick(DeviceTypeItem item);
}

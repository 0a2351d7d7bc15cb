/*
 * Shows selectable devices as rows with an icon and a name, and passes a tap on a row to the
 * subclass. The constructor registers the one row layout. convert hands each item to bindItem,
 * which checks the view type and class before bindDeviceItem fills the views and sets the click
 * listener. A tap goes through onDeviceClick to the abstract onDeviceSelected.
 */
package rsd.ui.adapter.adddevice;

import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;
import rsd.ui.adapter.AdapterItem;

import java.util.List;

/**
 * 添加设备列表
 */
public abstract class RsdAddDeviceQuickAdapter extends BaseMultiItemQuickAdapter<AdapterItem, BaseViewHolder> {

    public RsdAddDeviceQuickAdapter(List data) {
        super(data);

        addItemType(AddDeviceItem.ITEM_TYPE, R.layout.rsd_add_device_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, AdapterItem item) {

        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder holder, AdapterItem item) {
        switch (holder.getItemViewType()) {
            case AddDeviceItem.ITEM_TYPE:
                if (item instanceof AddDeviceItem) {
                    bindDeviceItem(holder, ((AddDeviceItem) item));
                }
                break;
            default:
                break;

        }
    }

    private void bindDeviceItem(BaseViewHolder holder, final AddDeviceItem item) {
        holder.setImageResource(R.id.iconIv, item.iconRes);

        holder.setText(R.id.nameTv, item.name);

        // The listener is set again on each bind and replaces the one left on a recycled row, so a
        // tap reports the item last bound to that view.
        holder.getView(R.id.itemView).setOnClickListener((v) -> {
            onDeviceClick(item, v);
        });
    }

    abstract public void onDeviceSelected(AddDeviceItem item);

    private void onDeviceClick(AddDeviceItem item, View v) {
        onDeviceSelected(item);
    }
}

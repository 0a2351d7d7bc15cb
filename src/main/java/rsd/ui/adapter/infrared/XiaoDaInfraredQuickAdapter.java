/*
 * Binds a list that mixes device rows and one add row to two layouts, routed by the view type each
 * item reports. convert casts every item to AdapterItem, and bindItem dispatches on the holder's
 * view type, so a row is filled only when its view type and its class agree. Taps are passed on to
 * the abstract onDeviceItemClick and onAddItemClick, which a subclass supplies.
 */
package rsd.ui.adapter.infrared;

import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.List;

import rsd.ui.adapter.AdapterItem;

public abstract class XiaoDaInfraredQuickAdapter extends BaseMultiItemQuickAdapter {

    public XiaoDaInfraredQuickAdapter(List data) {
        super(data);
        // Maps each item TYPE to the layout inflated for it.
        addItemType(DeviceItem.TYPE, R.layout.center_item_view_xiaoda_infrare_item);
        addItemType(AddDeviceItem.TYPE, R.layout.center_item_view_xiaoda_infrare_add);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (AdapterItem) item);
    }

    protected void bindItem(BaseViewHolder helper, AdapterItem item) {
        int viewType = helper.getItemViewType();
        switch (viewType) {
            case DeviceItem.TYPE:
                // Checking the class as well as the view type leaves a mismatched item unbound
                // instead of throwing a ClassCastException.
                if (item instanceof DeviceItem) {
                    bindDevice(helper, (DeviceItem) item);
                }
                break;
            case AddDeviceItem.TYPE:
                if (item instanceof AddDeviceItem) {
                    bindAddItem(helper, (AddDeviceItem) item);
                }
                break;
            default:
                break;
        }
    }

    private void bindDevice(BaseViewHolder helper, DeviceItem item) {
        helper.setText(R.id.nameTv, item.device.name);
        helper.setImageResource(R.id.iconIv, item.iconResId);
        // The listener is set again on every bind, so a recycled view always reports the item it
        // now shows.
        helper.getView(R.id.itemView).setOnClickListener(view -> onDeviceClick(item, view));
        // The end line shows except on the fourth item of each group of four: position 3 gives 3 %
        // 4 = 3 and is hidden, while position 5 gives 1 and is shown. setVisible keeps the space
        // of a hidden line.
        helper.setVisible(R.id.endLine, item.position % 4 != 3);
    }

    private void onDeviceClick(DeviceItem item, View view) {
        onDeviceItemClick(item);
    }

    private void bindAddItem(BaseViewHolder helper, AddDeviceItem item) {
        // The add row always gets this fixed label and icon, whatever its index.
        helper.setText(R.id.nameTv, "添加家电");
        helper.setImageResource(R.id.iconIv, R.drawable.xiaoda_add_icon);
        helper.getView(R.id.itemView).setOnClickListener(view -> onAddClick(item, view));
        helper.setVisible(R.id.endLine, item.index % 4 != 3);
    }

    private void onAddClick(AddDeviceItem item, View view) {
        onAddItemClick(item);
    }

    public abstract void onDeviceItemClick(DeviceItem item);
    public abstract void onAddItemClick(AddDeviceItem item);
}

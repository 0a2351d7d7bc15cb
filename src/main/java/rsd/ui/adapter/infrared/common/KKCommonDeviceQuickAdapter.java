/*
 * Lists remote keys as tappable rows, names each key through the keys lookup, and passes taps on
 * to onKeyItemClick. The protected bindItem dispatches on the view type to a private overload that
 * takes a KeyItem, chosen by the static type of the cast argument.
 */
package rsd.ui.adapter.infrared.common;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.List;

import rsd.kk.entity.Key;
import rsd.ui.adapter.AdapterItem;

/**
 * 通用列表适配器
 *  用于更多按键列表
 */
public abstract class KKCommonDeviceQuickAdapter extends BaseMultiItemQuickAdapter {

    /**
     * 方便key->显示名用
     */
    public SparseArray<Key> keys;

    public KKCommonDeviceQuickAdapter(List data) {
        super(data);
        addItemType(KeyItem.TYPE, R.layout.device_kk_more_item_key_view);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (AdapterItem) item);
    }

    protected void bindItem(BaseViewHolder helper, AdapterItem item) {
        int viewType = helper.getItemViewType();
        switch (viewType) {
            case KeyItem.TYPE:
                if (item instanceof KeyItem) {
                    bindItem(helper, (KeyItem) item);
                }
                break;
            default:
                break;
        }
    }

    private void bindItem(BaseViewHolder helper, KeyItem item) {
        // The label falls back to the key id when the map is null, has no entry for the id, or
        // holds an empty name. For example, id 7 with no entry shows "7".
        String display_name = null;
        if (keys != null) {
            Key key = keys.get(item.key.id);
            if (key != null) {
                display_name = key.display_name;
            }
        }
        helper.setText(R.id.nameTv, TextUtils.isEmpty(display_name) ? String.valueOf(item.key.id) : display_name);
        // setGone with false hides this view and drops its space on every row.
        helper.setGone(R.id.nameTv_redTv, false);

        // Set on each bind so that a recycled view reports the key it now shows.
        helper.getView(R.id.itemView).setOnClickListener(view -> onKeyClick(item, view));
    }

    private void onKeyClick(KeyItem item, View view) {
        onKeyItemClick(item);
    }

    public abstract void onKeyItemClick(KeyItem item);

}

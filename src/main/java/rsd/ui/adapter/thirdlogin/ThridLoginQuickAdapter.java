/*
 * Lists third-party login entries in three layouts and shows each entry's label and bound state.
 * Callers find a row by login type with findItemByType and change it. They must then redraw it
 * themselves, because no method here calls notify.
 */
package rsd.ui.adapter.thirdlogin;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.List;

import rsd.ui.adapter.AdapterItem;

public class ThridLoginQuickAdapter extends BaseMultiItemQuickAdapter<AdapterItem, BaseViewHolder> {
    public ThridLoginQuickAdapter(List<AdapterItem> data) {
        super(data);
        addItemType(ThirdLoginItem.THRID_LOGIN, R.layout.center_item_thrid_login_base);
        // Each type key maps to one layout, so the keys of all three row classes must differ to
        // keep their layouts apart.
        addItemType(ThirdLoginSingleItem.TYPE, R.layout.center_item_thrid_login_base_single_bottom);
        addItemType(ThirdLoginSpaceItem.TYPE, R.layout.center_item_thrid_login_base_with_space);
    }

    @Override
    protected void convert(BaseViewHolder helper, AdapterItem item) {
        bindItem(helper, item);
    }

    /**
     * Searches only plain ThirdLoginItem rows, in list order, and returns the first match, so
     * single and space rows are never returned. Returns null when the list is empty or nothing
     * matches.
     */
    public ThirdLoginItem findItemByType(int loginType) {
        if (mData == null || mData.isEmpty()) {
            return null;
        }

        for (AdapterItem item : mData) {
            if (item instanceof ThirdLoginItem) {
                ThirdLoginItem loginItem = (ThirdLoginItem) item;
                if (loginItem.loginType == loginType) {
                    return loginItem;
                }
            }
        }
        return null;
    }

    protected void bindItem(BaseViewHolder helper, AdapterItem item) {
        // The three cases fill the same two views in the same way and differ only in the item
        // class they accept. A mismatched item binds nothing.
        switch (helper.getItemViewType()) {
            case ThirdLoginItem.THRID_LOGIN: {
                if (item instanceof ThirdLoginItem) {
                    ThirdLoginItem loginItem = (ThirdLoginItem) item;
                    helper.setText(R.id.iconTv, loginItem.label);
                    // Picks one of two fixed state texts from the bound flag.
                    helper.setText(R.id.stateTv, loginItem.bound ? "已绑定" : "未绑定");
                }
                break;
            }
            case ThirdLoginSingleItem.TYPE: {
                if (item instanceof ThirdLoginSingleItem) {
                    ThirdLoginSingleItem singleItem = (ThirdLoginSingleItem) item;
                    helper.setText(R.id.iconTv, singleItem.label);
                    helper.setText(R.id.stateTv, singleItem.bound ? "已绑定" : "未绑定");
                }
                break;
            }
            case ThirdLoginSpaceItem.TYPE: {
                if (item instanceof ThirdLoginSpaceItem) {
                    ThirdLoginSpaceItem spaceItem = (ThirdLoginSpaceItem) item;
                    helper.setText(R.id.iconTv, spaceItem.label);
                    helper.setText(R.id.stateTv, spaceItem.bound ? "已绑定" : "未绑定");
                }
                break;
            }
        }
    }
}

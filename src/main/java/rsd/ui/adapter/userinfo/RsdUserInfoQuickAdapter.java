/*
 * Shows a user profile as a list: an avatar row loaded from a URL, and text rows that each have a
 * title and a value. Binding dispatches on the row type. Taps on either kind of row go to abstract
 * handlers, so every subclass must define what a click does.
 */
package rsd.ui.adapter.userinfo;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.List;

import rsd.glide.GlideImageLoader;
import rsd.ui.adapter.AdapterItem;

public abstract class RsdUserInfoQuickAdapter extends BaseMultiItemQuickAdapter<AdapterItem, BaseViewHolder> {
    public RsdUserInfoQuickAdapter(List<AdapterItem> data) {
        super(data);
        addItemType(UserIconItem.USER_ICON, R.layout.rsd_user_icon);
        addItemType(UserInfoItem.USER_INFO, R.layout.rsd_user_info);
    }

    @Override
    protected void convert(BaseViewHolder helper, AdapterItem item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, AdapterItem item) {
        // Unknown types and items of the wrong class fall through, leaving whatever the recycled
        // row last showed.
        switch (helper.getItemViewType()) {
            case UserIconItem.USER_ICON: {
                if (item instanceof UserIconItem) {
                    bindIcon(helper, (UserIconItem) item);
                }
                break;
            }
            case UserInfoItem.USER_INFO: {
                if (item instanceof UserInfoItem) {
                    bindInfo(helper, (UserInfoItem) item);
                }
                break;
            }
        }
    }

    private void bindIcon(BaseViewHolder helper, UserIconItem item) {
        ImageView iconView = helper.getView(R.id.iconIv);
        // The image is loaded again on each bind, so a recycled row shows the avatar of the item
        // it currently holds.
        GlideImageLoader.getInstance().loadImage(iconView, item.iconUrl, iconView);
        helper.getView(R.id.itemView).setOnClickListener(v -> onIconViewClick(item, v));
    }

    private void onIconViewClick(UserIconItem item, View v) {
        onIconClick(item);
    }

    public abstract void onIconClick(UserIconItem item);

    private void bindInfo(BaseViewHolder helper, UserInfoItem item) {
        helper.setText(R.id.titleTv, item.title);
        helper.setText(R.id.nameTv, item.name);

        // The listener is reset on each bind, so the handler always receives the item now shown in
        // the row.
        helper.getView(R.id.itemView).setOnClickListener(v -> onInfoViewClick(item, v));
    }

    private void onInfoViewClick(UserInfoItem item, View v) {
        onInfoClick(item);
    }

    public abstract void onInfoClick(UserInfoItem item);
}

/*
 * Fills menu rows of three kinds, each with its own layout, from MyMenuItem and its two
 * subclasses. bindItem picks a branch by the holder's view type, which comes from each item's
 * getItemType. Every branch binds the same way: it sets the text, then either hides the icon or
 * shows it with the item's resource. Unlike the infrared adapters, it sets no click listeners.
 */
package rsd.ui.adapter.my;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.List;

import rsd.ui.adapter.AdapterItem;

public class MyQuickAdapter extends BaseMultiItemQuickAdapter {

    public MyQuickAdapter(List data) {
        super(data);
        // One registration per TYPE. All three branches bind the same ids, iconTV and iconIV, so
        // each of these layouts must contain both.
        addItemType(MyMenuItem.TYPE, R.layout.center_item_my_base);
        addItemType(SingleBottomMenuItem.TYPE, R.layout.center_item_my_base_single_bottom);
        addItemType(SpacedMenuItem.TYPE, R.layout.center_item_my_base_with_space);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (AdapterItem) item);
    }

    protected void bindItem(BaseViewHolder helper, AdapterItem item) {
        int viewType = helper.getItemViewType();
        switch (viewType) {
            // Subclasses also pass instanceof MyMenuItem, so rows are routed by view type, which
            // each subclass overrides.
            case MyMenuItem.TYPE:
                if (item instanceof MyMenuItem) {
                    final MyMenuItem menuItem = (MyMenuItem) item;
                    helper.setText(R.id.iconTV, menuItem.text);
                    // -1 marks a row with no icon, and setGone with false removes the icon view
                    // along with its space.
                    if (menuItem.iconRes == -1) {
                        helper.setGone(R.id.iconIV, false);
                    } else {
                        // The icon is shown again on purpose, because a recycled row may have had
                        // its icon hidden by an earlier item with -1.
                        helper.setGone(R.id.iconIV, true);
                        helper.setImageResource(R.id.iconIV, menuItem.iconRes);
                    }
                }
                break;
            case SingleBottomMenuItem.TYPE:
                if (item instanceof SingleBottomMenuItem) {
                    final SingleBottomMenuItem singleBottomMenuItem = (SingleBottomMenuItem) item;
                    helper.setText(R.id.iconTV, singleBottomMenuItem.text);
                    // Same -1 rule as the base menu row.
                    if (singleBottomMenuItem.iconRes == -1) {
                        helper.setGone(R.id.iconIV, false);
                    } else {
                        helper.setGone(R.id.iconIV, true);
                        helper.setImageResource(R.id.iconIV, singleBottomMenuItem.iconRes);
                    }
                }
                break;
            case SpacedMenuItem.TYPE:
                if (item instanceof SpacedMenuItem) {
                    final SpacedMenuItem spacedMenuItem = (SpacedMenuItem) item;
                    helper.setText(R.id.iconTV, spacedMenuItem.text);
                    // Same -1 rule as the base menu row.
                    if (spacedMenuItem.iconRes == -1) {
                        helper.setGone(R.id.iconIV, false);
                    } else {
                        helper.setGone(R.id.iconIV, true);
                        helper.setImageResource(R.id.iconIV, spacedMenuItem.iconRes);
                    }
                }
                break;
            default:
                break;
        }
    }

}

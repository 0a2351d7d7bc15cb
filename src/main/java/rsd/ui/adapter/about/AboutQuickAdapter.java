/*
 * Binds a list of about rows to three layouts, one for each registered view type, and fills the
 * text view of each row. The constructor maps each type constant to a layout. On bind, convert
 * hands the holder and item to setItemText, where the holder's view type picks the branch.
 */
package rsd.ui.adapter.about;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;
import rsd.ui.adapter.AdapterItem;

import java.util.List;

public class AboutQuickAdapter extends BaseMultiItemQuickAdapter<AdapterItem, BaseViewHolder> {

    public AboutQuickAdapter(List data) {
        super(data);

        addItemType(AboutItem.ITEM_TYPE, R.layout.about_item_my_base);
        addItemType(SingleBottomAboutItem.ITEM_TYPE_SINGLE_BOTTOM, R.layout.about_item_my_base_single_bottom);
        addItemType(SpacedAboutItem.ITEM_TYPE_WITH_SPACE, R.layout.about_item_my_base_with_space);
    }

    @Override
    protected void convert(BaseViewHolder helper, AdapterItem item) {

        setItemText(helper, item);
    }

    /**
     * Sets the row text for each about item type.
     */
    protected void setItemText(BaseViewHolder helper, AdapterItem item) {
        // The holder's view type comes from the item's getItemType, so a SingleBottomAboutItem
        // lands in its own branch even though it is also an AboutItem. The instanceof check guards
        // each cast, and a mismatched item leaves the text unset.
        switch (helper.getItemViewType()) {
            case AboutItem.ITEM_TYPE:
                if (item instanceof AboutItem) {
                    helper.setText(R.id.iconTV, ((AboutItem) item).text);
                }
                break;
            case SpacedAboutItem.ITEM_TYPE_WITH_SPACE:
                if (item instanceof SpacedAboutItem) {
                    helper.setText(R.id.iconTV, ((SpacedAboutItem) item).text);
                }
                break;
            case SingleBottomAboutItem.ITEM_TYPE_SINGLE_BOTTOM:
                if (item instanceof SingleBottomAboutItem) {
                    helper.setText(R.id.iconTV, ((SingleBottomAboutItem) item).text);
                }
                break;
            default:
                break;

        }
    }
}

/*
 * List row that holds the banner image URLs. FindQuickAdapter shows one image view for each URL,
 * in list order.
 */
package rsd.ui.adapter.finder;

import java.util.List;

import rsd.ui.adapter.AdapterItem;

public class BannerItem implements AdapterItem {
    public static final int ITEM_TYPE_BANNER = 18121303;

    public BannerItem(List<String> images) {
        this.images = images;
    }

    @Override
    public int getItemType() {
        return ITEM_TYPE_BANNER;
    }

    public List<String> images;
}

/*
 * One row of discovery tiles. FindDataProvider fills it with at most three entries, and the
 * adapter shows one tile for each entry.
 */
package rsd.ui.adapter.finder;

import java.util.List;

import rsd.ui.adapter.AdapterItem;

public class ImageGroupItem implements AdapterItem {
    public static final int ITEM_TYPE_IMAGE_GROUP = 18121302;

    public ImageGroupItem(List<FindEntry> items) {
        this.items = items;
    }

    @Override
    public int getItemType() {
        return ITEM_TYPE_IMAGE_GROUP;
    }

    public List<FindEntry> items;
}

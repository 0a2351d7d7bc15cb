/*
 * Wraps a brand in a BrandInfo so that a brand list row can report its own view type to the brand
 * adapter.
 */
package rsd.ui.adapter.infrared.brand;

import rsd.kk.entity.Brand;
import rsd.ui.adapter.AdapterItem;

/**
 * 品牌选择-品牌
 */
public class BrandItem implements AdapterItem {
    public static final int TYPE = 18121802;

    /**
     * The adapter reads item.brand.name, so neither this field nor its brand may be null when the
     * row is bound.
     */
    public BrandInfo item;

    public BrandItem(BrandInfo item) {
        this.item = item;
    }

    @Override
    public int getItemType() {
        return TYPE;
    }

    /**
     * 品牌信息类
     */
    public static class BrandInfo extends com.othershe.groupindexlib.a.a_2 {
        public Brand brand;

        public BrandInfo(Brand brand) {
            this.brand = brand;
        }
    }

}

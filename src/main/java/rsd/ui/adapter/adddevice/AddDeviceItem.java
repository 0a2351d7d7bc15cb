/*
 * Row for the add-device list that pairs a product model with the icon resource and display name
 * shown for it. Its fixed view type selects the device row layout.
 */
package rsd.ui.adapter.adddevice;

import rsd.ui.adapter.AdapterItem;
import rsd.version.ProductModel;

public class AddDeviceItem implements AdapterItem {
    public static final int ITEM_TYPE = 18122201;

    public ProductModel device;
    public int iconRes;
    public String name;

    public AddDeviceItem(ProductModel device, int iconRes, String name) {
        this.device = device;
        this.iconRes = iconRes;
        this.name = name;
    }

    @Override
    public int getItemType() {
        return ITEM_TYPE;
    }

}

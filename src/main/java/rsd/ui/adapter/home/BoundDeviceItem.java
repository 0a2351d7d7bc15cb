/*
 * Wraps one bound-device entry with the product model looked up from its uuid, so the home list
 * can choose a row layout for it. create returns null for a null entry, an unknown model or
 * ATARWBA4, and callers are expected to skip those nulls. getItemType gives the view type that
 * HomeQuickAdapter maps to a layout.
 */
package rsd.ui.adapter.home;

import com.brarevo.http.entity.DeviceCustomerbindlistResponse;

import rsd.ui.adapter.AdapterItem;
import rsd.version.ProductModel;

/**
 * 绑定的设备
 */
public class BoundDeviceItem implements AdapterItem {

    public ProductModel type;
    public DeviceCustomerbindlistResponse.Result device;

    public static BoundDeviceItem create(DeviceCustomerbindlistResponse.Result result) {
        if (result == null) return null;

        // The model is found from the entry's uuid field, not from its deviceId or feedId.
        final ProductModel deviceType = ProductModel.fromModelCode(result.uuid);
        if (deviceType == null) return null;
        if (deviceType == ProductModel.ATARWBA4) return null;

        return new BoundDeviceItem(deviceType, result);
    }

    private BoundDeviceItem(ProductModel type, DeviceCustomerbindlistResponse.Result device) {
        this.type = type;
        this.device = device;
    }

    @Override
    public int getItemType() {

        // ATARW1A2 and ATARS1Aa share the single-switch layout, and any model not listed falls
        // back to the base layout.
        if (type == ProductModel.ATARW1A2 || type == ProductModel.ATARS1Aa) {
            return 18041705;

        } else if (type == ProductModel.ATARS1Ab) {
            return 18041706;

        } else if (type == ProductModel.ATARS1Ac) {
            return 18041707;

        } else if (type == ProductModel.ATARS4A1) {
            return 18041708;
        }
        return 18041703;
    }
}

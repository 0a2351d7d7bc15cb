/*
 * Wraps one discovery result for the home list. create admits only results whose deviceType is
 * "outlet" and returns null for all others, including a null result.
 */
package rsd.ui.adapter.home;

import android.text.TextUtils;

import rsd.hytlife.entity.DiscoveryResponse;
import rsd.ui.adapter.AdapterItem;

/**
 * 发现的设备
 */
public class DiscoveredDeviceItem implements AdapterItem {

    public DiscoveryResponse.Result result;

    public static DiscoveredDeviceItem create(DiscoveryResponse.Result result) {
        if (result == null) return null;

        if (TextUtils.equals("outlet", result.deviceType)) {
            return new DiscoveredDeviceItem(result);
        }
        return null;
    }

    private DiscoveredDeviceItem(DiscoveryResponse.Result result) {
        this.result = result;
    }

    @Override
    public int getItemType() {
        // Since create admits only outlets, this normally yields the single-switch type. The base
        // type appears only if the public result's deviceType changes after creation.
        if (TextUtils.equals("outlet", result.deviceType)) {
            return 18041705;
        }
        return 18041703;
    }
}

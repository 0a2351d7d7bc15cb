/*
 * Holds one device row for the infrared list: the device whose name is shown, its icon resource
 * and its position in the list.
 */
package rsd.ui.adapter.infrared;

import com.brarevo.http.entity.VirtualDeviceInfo;

import rsd.ui.adapter.AdapterItem;

public class DeviceItem implements AdapterItem {
    public static final int TYPE = 18071022;

    public VirtualDeviceInfo device;
    public int iconResId;
    /**
     * When position % 4 equals 3 the adapter hides this row's end line, for example at positions 3
     * and 7.
     */
    int position;

    public DeviceItem(VirtualDeviceInfo device, int iconResId, int position) {
        this.device = device;
        this.iconResId = iconResId;
        this.position = position;
    }

    @Override
    public int getItemType() {
        return TYPE;
    }

}

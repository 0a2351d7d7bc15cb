/*
 * Marks the extra add row in the infrared device list, carrying only its index.
 */
package rsd.ui.adapter.infrared;

import rsd.ui.adapter.AdapterItem;

public class AddDeviceItem implements AdapterItem {
    public static final int TYPE = 18071021;

    /**
     * Position among the rows; the adapter hides the end line when index % 4 is 3.
     */
    int index;

    public AddDeviceItem(int index) {
        this.index = index;
    }

    @Override
    public int getItemType() {
        return TYPE;
    }
}

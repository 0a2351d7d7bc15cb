/*
 * Wraps one XiaoFeiRsdDevice as a list row whose type code 18121703 makes the adapter use the
 * device layout.
 */
package rsd.ui.adapter.xiaofei;

import rsd.ui.adapter.AdapterItem;
import rsd.xiaofei.entity.XiaoFeiRsdDevice;

public class XiaofeiDeviceItem implements AdapterItem {
    public XiaoFeiRsdDevice device;

    public XiaofeiDeviceItem(XiaoFeiRsdDevice device) {
        this.device = device;
    }


    @Override
    public int getItemType() {
        return 18121703;
    }
}

/*
 * A third-party login row. It holds a label, a login type used to find the row later, and a bound
 * flag that the adapter shows.
 */
package rsd.ui.adapter.thirdlogin;

import rsd.ui.adapter.AdapterItem;

public class ThirdLoginItem implements AdapterItem {
    public static final int THRID_LOGIN = 18122401;

    public boolean bound;
    public String label;
    public int loginType;

    @Override
    public int getItemType() {
        return THRID_LOGIN;
    }

    public ThirdLoginItem(String label, int loginType) {
        this.label = label;
        this.loginType = loginType;
    }
}

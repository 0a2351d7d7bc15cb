/*
 * Holds the avatar URL for the profile list's icon row; the adapter loads it each time the row is
 * bound.
 */
package rsd.ui.adapter.userinfo;

import rsd.ui.adapter.AdapterItem;

public class UserIconItem implements AdapterItem {
    public static final int USER_ICON = 18122202;

    public String iconUrl;

    public UserIconItem(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public int getItemType() {
        return USER_ICON;
    }
}

/*
 * A profile text row: the adapter shows title and name and passes the whole item to the click
 * handler. kind travels with the item but is never read here.
 */
package rsd.ui.adapter.userinfo;

import rsd.ui.adapter.AdapterItem;

/**
 * 用户资料项
 */
public class UserInfoItem implements AdapterItem {
    public static final int USER_INFO = 18122203;

    public int kind;
    public String title;
    public String name;

    public UserInfoItem(int kind, String title, String name) {
        this.kind = kind;
        this.title = title;
        this.name = name;
    }

    @Override
    public int getItemType() {
        return USER_INFO;
    }
}

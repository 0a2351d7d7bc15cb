/*
 * A menu row with text, an icon resource and an extra int. An iconRes of -1 tells the adapter to
 * hide the icon.
 */
package rsd.ui.adapter.my;

import rsd.ui.adapter.AdapterItem;

public class MyMenuItem implements AdapterItem {
    public static final int TYPE = 18041898;

    public String text;
    public int iconRes;
    public int extra;

    @Override
    public int getItemType() {
        return TYPE;
    }

    public MyMenuItem(String text, int iconRes, int extra) {
        this.text = text;
        this.iconRes = iconRes;
        this.extra = extra;
    }
}

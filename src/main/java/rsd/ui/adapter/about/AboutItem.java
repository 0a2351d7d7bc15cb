/*
 * Data row for the about list: holds the row text and an icon resource, and reports a fixed view
 * type that selects its layout.
 */
package rsd.ui.adapter.about;

import rsd.ui.adapter.AdapterItem;

public class AboutItem implements AdapterItem {

    public static final int ITEM_TYPE = 18041898;

    public AboutItem(String text, int iconRes) {
        this.text = text;
        this.iconRes = iconRes;
    }

    @Override
    public int getItemType() {
        return ITEM_TYPE;
    }

    public String text;
    public int iconRes;
}

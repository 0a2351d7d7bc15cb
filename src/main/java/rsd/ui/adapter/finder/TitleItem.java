/*
 * Section heading row with a title and subtitles. The adapter shows only the first subtitle, or
 * clears the subtitle when the list is null or empty.
 */
package rsd.ui.adapter.finder;

import java.util.List;

import rsd.ui.adapter.AdapterItem;

public class TitleItem implements AdapterItem {
    public static final int ITEM_TYPE_TITLE = 18121301;

    public TitleItem(String title, List<String> subtitles) {
        this.title = title;
        this.subtitles = subtitles;
    }

    @Override
    public int getItemType() {
        return ITEM_TYPE_TITLE;
    }

    public String title;
    public List<String> subtitles;
}

/*
 * Wraps a music collection as a list row. The songs adapter registers this row type with the same
 * layout as a song row.
 */
package rsd.ui.adapter.songs;

import rsd.ui.adapter.AdapterItem;
import rsd.xiaofei.entity.MusicCollections;

public class CollectionItem implements AdapterItem {
    public static final int SONGLIST_ITEM = 18122001;

    public MusicCollections.Collection collection;

    public CollectionItem(MusicCollections.Collection collection) {
        this.collection = collection;
    }

    @Override
    public int getItemType() {
        return SONGLIST_ITEM;
    }
}

/*
 * Wraps one song as a list row; the songs adapter binds it and reads its id in getFirstSongId.
 */
package rsd.ui.adapter.songs;

import rsd.ui.adapter.AdapterItem;
import rsd.xiaofei.entity.Songs;

public class SongItem implements AdapterItem {
    public static final int SONG_ITEM = 18121401;

    public Songs.Song song;

    public SongItem(Songs.Song song) {
        this.song = song;
    }

    @Override
    public int getItemType() {
        return SONG_ITEM;
    }
}

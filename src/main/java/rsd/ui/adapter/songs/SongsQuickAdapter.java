/*
 * Lists songs and music collections in one list, both drawn with the same row layout. The add
 * methods fill or extend the shared list page by page and then redraw. bindItem picks a binder by
 * row type, and each binder wires row taps and collect-button taps to hooks that do nothing unless
 * a subclass overrides them.
 */
package rsd.ui.adapter.songs;

import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.List;

import rsd.ui.adapter.AdapterItem;
import rsd.xiaofei.entity.MusicCollections;
import rsd.xiaofei.entity.Songs;

public abstract class SongsQuickAdapter extends BaseMultiItemQuickAdapter<AdapterItem, BaseViewHolder> {
    public SongsQuickAdapter(List<AdapterItem> data) {
        super(data);
        addItemType(SongItem.SONG_ITEM, R.layout.rsd_songs_item);
        // Both types use the same layout, so the two binders fill the same views: index, name,
        // artist and the collect icon.
        addItemType(CollectionItem.SONGLIST_ITEM, R.layout.rsd_songs_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, AdapterItem item) {
        bindItem(helper, item);
    }

    /**
     * Walks the list in order and skips collection rows, so a list holding only collections gives
     * null, as does an empty list.
     */
    public String getFirstSongId() {
        if (mData == null || mData.isEmpty()) {
            return null;
        }

        for (AdapterItem item : mData) {
            if (item instanceof SongItem) {
                return ((SongItem) item).song.id;
            }
        }
        return null;
    }

    public void addSongs(int page, Songs songs) {
        // Page 1 replaces the list, even with no songs. Any other page appends to the existing
        // rows.
        if (page == 1) {
            mData.clear();
        }
        // Null or empty songs still trigger a redraw, so a cleared page 1 shows as empty rather
        // than leaving stale rows.
        if (songs == null || songs.songs == null || songs.songs.isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        // Example: with 10 rows shown, page 2 bringing 3 songs adds rows that show indexes 11 to
        // 13.
        for (Songs.Song song : songs.songs) {
            mData.add(new SongItem(song));
        }
        notifyDataSetChanged();
    }

    public void addCollections(int page, MusicCollections collections) {
        if (page == 1) {
            mData.clear();
        }
        if (collections == null || collections.collections == null || collections.collections.isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        for (MusicCollections.Collection collection : collections.collections) {
            // Collections not marked available are dropped, so a page of 5 with 2 unavailable adds
            // 3 rows. A page with none available adds nothing but still redraws.
            if (collection.available) {
                mData.add(new CollectionItem(collection));
            }
        }
        notifyDataSetChanged();
    }


    protected void bindItem(BaseViewHolder helper, AdapterItem item) {
        // Dispatches on the holder's view type and also checks the item's class, so a mismatched
        // pair binds nothing instead of failing a cast. Unknown types are ignored.
        switch (helper.getItemViewType()) {
            case SongItem.SONG_ITEM: {
                if (item instanceof SongItem) {
                    bindSong(helper, (SongItem) item);
                }
                break;
            }
            case CollectionItem.SONGLIST_ITEM: {
                if (item instanceof CollectionItem) {
                    bindCollection(helper, (CollectionItem) item);
                }
                break;
            }
        }
    }

    private void bindSong(BaseViewHolder helper, SongItem item) {
        helper.setImageResource(R.id.collectIv, item.song.liked ?R.drawable.xiaofei_song_collected : R.drawable.xiaofei_song_collect_un);
        // The shown index is the position plus one, so the first row reads 1. It only changes when
        // the row is rebound.
        helper.setText(R.id.indexTv, String.valueOf(helper.getAdapterPosition() + 1));
        helper.setText(R.id.songNameTv, item.song.name);
        helper.setText(R.id.singerName, item.song.artist);

        helper.getView(R.id.itemView).setOnClickListener(v -> onSongItemClick(item, v));
        helper.getView(R.id.collectView).setOnClickListener(v -> onSongCollectClick(item, v));
    }

    private void onSongItemClick(SongItem item, View v) {
        onSongClick(item);
    }

    private void onSongCollectClick(SongItem item, View v) {
        onSongCollect(item);
    }

    /**
     * Empty by default, like the other three hooks; subclasses override them to act on taps.
     */
    public void onSongClick(SongItem songItem) {}

    public void onSongCollect(SongItem songItem) {}

    private void bindCollection(BaseViewHolder helper, CollectionItem item) {
        // The filled icon follows the available flag. Rows added by addCollections always have it
        // set, so they always show the filled icon.
        helper.setImageResource(R.id.collectIv, item.collection.available ?R.drawable.xiaofei_song_collected : R.drawable.xiaofei_song_collect_un);
        helper.setText(R.id.indexTv, String.valueOf(helper.getAdapterPosition() + 1));
        helper.setText(R.id.songNameTv, item.collection.name);
        helper.setText(R.id.singerName, item.collection.artist);

        helper.getView(R.id.itemView).setOnClickListener(v -> onCollectionItemClick(item, v));
        helper.getView(R.id.collectView).setOnClickListener(v -> onCollectionCollectClick(item, v));
    }

    private void onCollectionItemClick(CollectionItem item, View v) {
        onCollectionClick(item);
    }

    private void onCollectionCollectClick(CollectionItem item, View v) {
        onCollectionCollect(item);
    }

    public void onCollectionClick(CollectionItem collectionItem) {}

    public void onCollectionCollect(CollectionItem collectionItem) {}
}

/*
 * Builds the item list for the discovery screen and maps image URLs to bundled drawables. The
 * constructor fills two maps once. Banner URLs go straight into iconResIds, while putEntry records
 * each numeric id's icon URL in titles and that URL's drawable in iconResIds. buildItems emits one
 * banner, then, for each of three sections, a title followed by image-group rows made by
 * buildSections. FindQuickAdapter calls getIconResId to set a local resource for each URL.
 */
package rsd.ui.adapter.finder;

import android.util.ArrayMap;

import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.TextUtils;
import rsd.ui.adapter.AdapterItem;

import java.util.ArrayList;
import java.util.List;

public final class FindDataProvider {
    /**
     * Created on the first getInstance call and returned by every later call, so the maps are
     * built only once.
     */
    private static FindDataProvider instance;

    public static FindDataProvider getInstance() {
        if (instance == null) {
            instance = new FindDataProvider();
        }

        return instance;
    }

    /**
     * Keyed by entry id such as "3", valued by that entry's icon URL. The URL in turn is the key
     * into iconResIds.
     */
    private ArrayMap<String, String> titles = new ArrayMap<>();
    private ArrayMap<String, Integer> iconResIds = new ArrayMap<>();


    private FindDataProvider() {
        iconResIds.put("https://cdn.iflyos.cn/public/home/banners/migu1.png", R.drawable.xiaofei_migu1);
        iconResIds.put("https://cdn.iflyos.cn/public/home/banners/migu2.png", R.drawable.xiaofei_migu2);
        iconResIds.put("https://cdn.iflyos.cn/public/home/banners/migu3.png", R.drawable.xiaofei_migu3);

        putEntry("1", R.drawable.xiaofei_find_id_1, "https://home.iflyos.cn/images/music_icons/%E5%92%AA%E5%92%95%E7%83%AD%E6%AD%8C%E6%A6%9C.png");
        putEntry("2", R.drawable.xiaofei_find_id_2, "https://home.iflyos.cn/images/music_icons/%E5%92%AA%E5%92%95%E6%96%B0%E6%AD%8C%E6%A6%9C.png");
        putEntry("3", R.drawable.xiaofei_find_id_3, "https://home.iflyos.cn/images/music_icons/%E5%92%AA%E5%92%95%E5%8D%8E%E8%AF%AD%E6%A6%9C.png");
        putEntry("4", R.drawable.xiaofei_find_id_4, "https://home.iflyos.cn/images/music_icons/%E5%92%AA%E5%92%95%E6%AC%A7%E7%BE%8E%E6%A6%9C.png");
        putEntry("5", R.drawable.xiaofei_find_id_5, "https://home.iflyos.cn/images/music_icons/%E5%92%AA%E5%92%95%E5%BD%B1%E8%A7%86%E6%A6%9C.png");
        putEntry("6", R.drawable.xiaofei_find_id_6, "https://home.iflyos.cn/images/music_icons/%E5%92%AA%E5%92%95KTV%E6%A6%9C.png");
        putEntry("7", R.drawable.xiaofei_find_id_7, "https://home.iflyos.cn/images/music_icons/%E8%BD%BB%E9%9F%B3%E4%B9%90.png");
        putEntry("8", R.drawable.xiaofei_find_id_8, "https://home.iflyos.cn/images/music_icons/%E6%91%87%E6%BB%9A.png");
        putEntry("9", R.drawable.xiaofei_find_id_9, "https://home.iflyos.cn/images/music_icons/%E6%B5%81%E8%A1%8C.png");
        putEntry("10", R.drawable.xiaofei_find_id_10, "https://home.iflyos.cn/images/music_icons/%E6%B0%91%E8%B0%A3.png");
        putEntry("11", R.drawable.xiaofei_find_id_11, "https://home.iflyos.cn/images/music_icons/Hip%20-%20Hop.png");
        putEntry("12", R.drawable.xiaofei_find_id_12, "https://home.iflyos.cn/images/music_icons/%E7%88%B5%E5%A3%AB.png");
        putEntry("13", R.drawable.xiaofei_find_id_13, "https://home.iflyos.cn/images/music_icons/%E8%8B%B1%E8%AF%AD.png");
        putEntry("14", R.drawable.xiaofei_find_id_14, "https://home.iflyos.cn/images/music_icons/%E7%B2%A4%E8%AF%AD.png");
        putEntry("15", R.drawable.xiaofei_find_id_15, "https://home.iflyos.cn/images/music_icons/%E5%8D%8E%E8%AF%AD.png");

    }

    /**
     * The URL links the two maps: the id finds the URL, and the URL finds the drawable. Putting
     * the same id or URL again overwrites the earlier mapping.
     */
    private void putEntry(String title, int resId, String key) {
        this.titles.put(title, key);
        this.iconResIds.put(key, resId);
    }

    /**
     * Returns null for a URL that TextUtils.isEmpty treats as empty, and for any URL not
     * registered in the constructor. Callers must check for null before unboxing.
     */
    public Integer getIconResId(String iconUrl) {
        if (TextUtils.isEmpty(iconUrl)) {
            return null;
        }
        return this.iconResIds.get(iconUrl);
    }

    private String getTitle(String key) {
        return titles.get(key);

    }

    /**
     * The middle argument is the icon URL registered for the id, not a title. An id with no entry
     * gives null there.
     */
    private FindEntry createItem(String title, String id) {
        return new FindEntry(title, getTitle(id), id);
    }


    /**
     * Returns a new list on each call. With the data shown, the order is banner, title, two groups
     * for ids 1 to 6, title, two groups for ids 7 to 12, title, and one group for ids 13 to 15,
     * which makes nine items. Each TitleItem carries two subtitles.
     */
    public List<AdapterItem> buildItems() {
        List<AdapterItem> adapterItems = new ArrayList<>();

        List<String> images = new ArrayList<>();

        images.add("https://cdn.iflyos.cn/public/home/banners/migu1.png");
        images.add("https://cdn.iflyos.cn/public/home/banners/migu2.png");
        images.add("https://cdn.iflyos.cn/public/home/banners/migu3.png");

        adapterItems.add(new BannerItem(images));

        List<String> hotItemSubtitles = new ArrayList<>();
        hotItemSubtitles.add("最近有什么新歌");
        hotItemSubtitles.add("最近有什么热门歌");

        adapterItems.add(new TitleItem("热门榜单", hotItemSubtitles));

        List<FindEntry> hotItemEntries = new ArrayList<>();
        hotItemEntries.add(createItem("咪咕热歌榜", "1"));
        hotItemEntries.add(createItem("咪咕新歌榜", "2"));
        hotItemEntries.add(createItem("咪咕华语榜", "3"));
        hotItemEntries.add(createItem("咪咕欧美榜", "4"));
        hotItemEntries.add(createItem("咪咕影视榜", "5"));
        hotItemEntries.add(createItem("咪咕KTV榜", "6"));
        buildSections(adapterItems, hotItemEntries);

        List<String> channelSubtitles = new ArrayList<>();
        channelSubtitles.add("播放轻音乐");
        channelSubtitles.add("播放摇滚音乐");

        adapterItems.add(new TitleItem("音乐流派", channelSubtitles));

        List<FindEntry> channelEntries = new ArrayList<>();
        channelEntries.add(createItem("轻音乐", "7"));
        channelEntries.add(createItem("摇滚", "8"));
        channelEntries.add(createItem("流行", "9"));
        channelEntries.add(createItem("民谣", "10"));
        channelEntries.add(createItem("Hip - Hop", "11"));
        channelEntries.add(createItem("爵士", "12"));
        buildSections(adapterItems, channelEntries);

        List<String> languageSubtitles = new ArrayList<>();
        languageSubtitles.add("我要听粤语歌");
        languageSubtitles.add("我要听英语歌");

        adapterItems.add(new TitleItem("语言地区", languageSubtitles));

        List<FindEntry> languageEntries = new ArrayList<>();
        languageEntries.add(createItem("英语", "13"));
        languageEntries.add(createItem("粤语", "14"));
        languageEntries.add(createItem("华语", "15"));
        buildSections(adapterItems, languageEntries);

        return adapterItems;
    }

    // Groups the entries into rows of three image items.
    private void buildSections(List<AdapterItem> adapterItems, List<FindEntry> entries) {
        // Each group is added to adapterItems as soon as its first entry is reached, then filled
        // through the same list reference, so rows keep the entries' order. With six entries, i =
        // 0 and i = 3 start groups, giving two full rows; four entries would give rows of three
        // and one. An empty entry list adds nothing.
        List<FindEntry> section = null;
        for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
            // This is true on the first pass, so section is set before any add into it.
            if (i % 3 == 0) {
                section = new ArrayList<>();
                adapterItems.add(new ImageGroupItem(section));
            }
            section.add(entries.get(i));
        }
    }

}

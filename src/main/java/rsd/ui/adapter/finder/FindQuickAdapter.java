/*
 * Binds the discovery list to three layouts: section titles, rows of up to three icon-and-name
 * tiles, and a banner strip. convert forwards to bindItem, which dispatches on the holder's view
 * type and checks the item's class before binding. Images are resolved through FindDataProvider's
 * URL-to-drawable map. A tap on a tile goes to the abstract onItemSelected, which subclasses
 * implement.
 */
package rsd.ui.adapter.finder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;
import rsd.ui.adapter.AdapterItem;

import java.util.List;

public abstract class FindQuickAdapter extends BaseMultiItemQuickAdapter<AdapterItem, BaseViewHolder> {

    public FindQuickAdapter(List data) {
        super(data);

        addItemType(TitleItem.ITEM_TYPE_TITLE, R.layout.rsd_find_title);
        addItemType(ImageGroupItem.ITEM_TYPE_IMAGE_GROUP, R.layout.rsd_find_item3);
        addItemType(BannerItem.ITEM_TYPE_BANNER, R.layout.rsd_find_banner);
    }

    @Override
    protected void convert(BaseViewHolder helper, AdapterItem item) {

        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder holder, AdapterItem item) {
        switch (holder.getItemViewType()) {
            case TitleItem.ITEM_TYPE_TITLE:
                if (item instanceof TitleItem) {
                    TitleItem titleItem = (TitleItem) item;
                    holder.setText(R.id.nameTv, titleItem.title);

                    // Null or empty subtitles set the subtitle text to null. Otherwise only the
                    // first subtitle is shown.
                    if (titleItem.subtitles == null || titleItem.subtitles.isEmpty()) {
                        holder.setText(R.id.subtitleTv, null);
                    } else {
                        holder.setText(R.id.subtitleTv, titleItem.subtitles.get(0));
                    }
                }
                break;

            case ImageGroupItem.ITEM_TYPE_IMAGE_GROUP:
                if (item instanceof ImageGroupItem) {
                    bindImageGroup(holder, (ImageGroupItem) item);
                }
                break;

            case BannerItem.ITEM_TYPE_BANNER:
                if (item instanceof BannerItem) {
                    bindImages(holder, (BannerItem) item);
                }
                break;

            default:
                break;

        }
    }

    /**
     * Reuses the image views already in the strip and only adds or removes the difference, so a
     * recycled holder matches the new image count. With three children and two URLs it removes one
     * view at index 2; with no children and three URLs it inflates three. Each child is then
     * loaded with the URL at its index.
     */
    private void bindImages(BaseViewHolder holder, BannerItem banner) {
        LinearLayout imagesLL = holder.getView(R.id.imagesLL);

        int bannerSize = banner.images.size();
        int oldCount = imagesLL.getChildCount();

        if (bannerSize < oldCount) {
            // Removes from the end, so the first bannerSize children stay in place for the loading
            // loop.
            imagesLL.removeViews(bannerSize, oldCount - bannerSize);
        } else if (bannerSize > oldCount) {
            for (int i = oldCount; i < bannerSize; i++) {
                ImageView imageView ;
                if (i == 0) {
                    // Inflated with attachToRoot false so the view takes the strip's layout params
                    // but is attached only by the addView call below.
                    imageView = (ImageView) LayoutInflater.from(imagesLL.getContext()).inflate(R.layout.rsd_find_banner_image_first, imagesLL, false);
                } else {
                    imageView = (ImageView) LayoutInflater.from(imagesLL.getContext()).inflate(R.layout.rsd_find_banner_image_first, imagesLL, false);
                }
                imagesLL.addView(imageView);
            }
        }

        for (int i = 0, len = bannerSize; i < len; i++) {
            ImageView imageView = (ImageView) imagesLL.getChildAt(i);

            loadIcon(imageView, banner.images.get(i));
        }
    }

    /**
     * The layout has three fixed slots, and entry i fills slot i. Slots past the entry count
     * become INVISIBLE, so they keep their space in the row; a group with one entry shows slot 1
     * and hides slots 2 and 3.
     */
    private void bindImageGroup(BaseViewHolder holder, final ImageGroupItem item) {
        ImageView imageIv1 = holder.getView(R.id.imageIv1);
        ImageView imageIv2 = holder.getView(R.id.imageIv2);
        ImageView imageIv3 = holder.getView(R.id.imageIv3);

        TextView nameTv1 = holder.getView(R.id.nameTv1);
        TextView nameTv2 = holder.getView(R.id.nameTv2);
        TextView nameTv3 = holder.getView(R.id.nameTv3);

        int itemSize = item.items.size();
        for (int i = 0; i < 3; i++) {
            ImageView imageIv;
            TextView nameTv;
            switch (i) {
                case 0:
                    imageIv = imageIv1;
                    nameTv = nameTv1;
                    break;
                case 1:
                    imageIv = imageIv2;
                    nameTv = nameTv2;
                    break;
                case 2:
                    imageIv = imageIv3;
                    nameTv = nameTv3;
                    break;
                default:
                    continue;
            }

            if (itemSize > i) {
                final FindEntry findEntry = item.items.get(i);
                // Set back to VISIBLE because a recycled row may have had this slot hidden.
                imageIv.setVisibility(View.VISIBLE);
                nameTv.setVisibility(View.VISIBLE);

                loadIcon(imageIv, findEntry.iconUrl);

                nameTv.setText(findEntry.name);

                imageIv.setOnClickListener((v) -> {
                    onItemClick(findEntry, v);
                });
            } else {
                imageIv.setVisibility(View.INVISIBLE);
                nameTv.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void onItemClick(FindEntry findEntry, View v) {
        onItemSelected(findEntry);
    }

    abstract public void onItemSelected(FindEntry findEntry);

    /**
     * Sets an image only when the provider has a drawable for the URL. Otherwise the view keeps
     * the image it already shows.
     */
    private void loadIcon(ImageView imageIv, String iconUrl) {
        Integer iconResId = FindDataProvider.getInstance().getIconResId(iconUrl);
        if (iconResId != null) {
            imageIv.setImageResource(iconResId);
        }
    }

}

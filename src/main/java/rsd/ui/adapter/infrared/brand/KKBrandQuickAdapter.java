/*
 * Shows brands as single text rows and passes a tapped row to the abstract onBrandItemClick.
 * setBrands turns BrandInfo values into BrandItem rows and replaces the adapter's data. convert
 * then sends each row through bindItem, which checks the view type and the class before bindBrand
 * fills the row.
 */
package rsd.ui.adapter.infrared.brand;

import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.ArrayList;
import java.util.List;

import rsd.ui.adapter.AdapterItem;

/**
 * 品牌选择列表适配器
 */
public abstract class KKBrandQuickAdapter extends BaseMultiItemQuickAdapter {

    public KKBrandQuickAdapter(List data) {
        super(data);
        addItemType(BrandItem.TYPE, R.layout.rsd_kk_brand_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (AdapterItem) item);
    }

    protected void bindItem(BaseViewHolder helper, AdapterItem item) {
        int viewType = helper.getItemViewType();
        switch (viewType) {
            case BrandItem.TYPE:
                if (item instanceof BrandItem) {
                    bindBrand(helper, (BrandItem) item);
                }
                break;
            default:
                break;
        }
    }

    private void bindBrand(BaseViewHolder helper, BrandItem item) {
        // Reads the name through two levels, so a BrandItem whose item or brand is null fails
        // here.
        helper.setText(R.id.itemTextTv, item.item.brand.name);

        // Set again on every bind so that a recycled view reports the brand it now shows.
        helper.getView(R.id.itemView).setOnClickListener(view -> onBrandClick(item, view));
    }

    private void onBrandClick(BrandItem item, View view) {
        onBrandItemClick(item);
    }

    /**
     * 设置品牌列表
     */
    public void setBrands(List<BrandItem.BrandInfo> brands) {
        // A null list and an empty list both reach setNewData as null, not as an empty list.
        if(brands==null || brands.isEmpty()) {
            setNewData(null);

        } else {
            // A new list is built with one BrandItem per BrandInfo, in the given order, so the
            // caller's list is not kept as the adapter's data.
            List<AdapterItem> items = new ArrayList<>();

            for (BrandItem.BrandInfo brandInfo : brands) {
                BrandItem item = new BrandItem(brandInfo);
                items.add(item);
            }

            setNewData(items);
        }
    }

    // ----------------------item点击事件------------------------------------------------

    public abstract void onBrandItemClick(BrandItem item);
}

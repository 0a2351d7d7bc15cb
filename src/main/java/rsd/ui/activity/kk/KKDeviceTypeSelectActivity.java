package rsd.ui.activity.kk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brirebex.smarthome.iflyzte.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import infrared.RemoteParser;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import rsd.kk.entity.Brand;
import rsd.kk.entity.BrandRemoteRel;
import rsd.kk.entity.DeviceType;
import rsd.ui.activity.BaseActivity;
import rsd.ui.adapter.AdapterItem;
import rsd.ui.adapter.infrared.brand.BrandItem;
import rsd.ui.adapter.infrared.brand.KKBrandQuickAdapter;
import rsd.ui.adapter.infrared.devicetype.DeviceTypeItem;
import rsd.ui.adapter.infrared.devicetype.KKDeviceTypeQuickAdapter;

/**
 * 添加家电：选择设备类型和品牌，然后匹配该品牌的遥控器 (request code 1). A confirmed match returns
 * RESULT_OK to the caller.
 */
public class KKDeviceTypeSelectActivity extends BaseActivity {

    public static void start(Activity activity, String uuid, int requestCode) {
        Intent intent = new Intent(activity, KKDeviceTypeSelectActivity.class);
        intent.putExtra("uuid", uuid);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The code database in assets/kk, read once per screen.
     */
    private static class Catalog {
        List<DeviceType> deviceTypes;
        SparseArray<Brand> brands;
        List<BrandRemoteRel> brandRemoteRels;
    }

    String uuid;
    Catalog catalog;
    DeviceType selectedType;
    KKDeviceTypeQuickAdapter typeAdapter;
    KKBrandQuickAdapter brandAdapter;
    private Disposable loadDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra("uuid");
        if (TextUtils.isEmpty(uuid)) {
            finish();
            return;
        }
        setContentView(R.layout.rsd_kk_device_type_select);
        setTitle("添加家电");

        typeAdapter = new KKDeviceTypeQuickAdapter(null) {
            @Override
            public void onDeviceTypeItemClick(DeviceTypeItem item) {
                showBrands(item);
            }
        };
        RecyclerView typeList = findViewById(R.id.recyclerView);
        typeList.setLayoutManager(new GridLayoutManager(this, 4));
        typeList.setAdapter(typeAdapter);

        brandAdapter = new KKBrandQuickAdapter(null) {
            @Override
            public void onBrandItemClick(BrandItem item) {
                matchBrand(item.item.brand);
            }
        };
        RecyclerView brandList = findViewById(R.id.brandRecyclerView);
        brandList.setLayoutManager(new LinearLayoutManager(this));
        brandList.setAdapter(brandAdapter);

        Context context = getApplicationContext();
        loadDisposable = Observable.fromCallable(() -> readCatalog(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCatalogLoaded, throwable -> Log.e("KKMain", "", throwable));
    }

    @Override
    protected void onDestroy() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        super.onDestroy();
    }

    private static Catalog readCatalog(Context context) throws Exception {
        Catalog catalog = new Catalog();
        try (InputStream deviceTypes = context.getAssets().open("kk/IrDeviceType.xml");
             InputStream brands = context.getAssets().open("kk/IrBrand.xml");
             InputStream rels = context.getAssets().open("kk/IrBrandRemoteRel.xml")) {
            catalog.deviceTypes = RemoteParser.parseDeviceTypes(deviceTypes);
            catalog.brands = RemoteParser.parseBrands(brands);
            catalog.brandRemoteRels = RemoteParser.parseBrandRemoteRels(rels);
        }
        return catalog;
    }

    /**
     * One tile per device type that has a remote screen; others are left out.
     */
    private void onCatalogLoaded(Catalog catalog) throws Exception {
        this.catalog = catalog;
        List<AdapterItem> items = new ArrayList<>();
        for (DeviceType deviceType : catalog.deviceTypes) {
            // The tile shows the same icon selected or not.
            String label;
            int icon;
            switch (deviceType.name) {
                case DeviceType.TYPE_TV:
                    label = DeviceType.TYPE_TV_NAME;
                    icon = R.drawable.xiaoda_infared_tv;
                    break;
                case DeviceType.TYPE_AC:
                    label = DeviceType.TYPE_AC_NAME;
                    icon = R.drawable.xiaoda_infared_air;
                    break;
                case DeviceType.TYPE_STB:
                    label = DeviceType.TYPE_STB_NAME;
                    icon = R.drawable.xiaoda_infared_stb;
                    break;
                case DeviceType.TYPE_BOX:
                    label = DeviceType.TYPE_BOX_NAME;
                    icon = R.drawable.xiaoda_infared_stb;
                    break;
                case DeviceType.TYPE_Pro:
                    label = DeviceType.TYPE_Pro_NAME;
                    icon = R.drawable.xiaoda_infared_projector;
                    break;
                default:
                    continue;
            }
            DeviceTypeItem item = new DeviceTypeItem(deviceType.name, label, icon, icon);
            item.deviceType = deviceType;
            items.add(item);
        }
        typeAdapter.setNewData(items);
    }

    /**
     * The brands that have remotes of this type, in the order of the relation table.
     */
    private void showBrands(DeviceTypeItem item) {
        selectedType = item.deviceType;
        setTitle(item.label);
        List<BrandItem.BrandInfo> brands = new ArrayList<>();
        List<Integer> brandIds = new ArrayList<>();
        for (BrandRemoteRel rel : catalog.brandRemoteRels) {
            Brand brand = catalog.brands.get(rel.brand_id);
            if (rel.device_type_id == selectedType.id && brand != null && !brandIds.contains(brand.id)) {
                brandIds.add(brand.id);
                brands.add(new BrandItem.BrandInfo(brand));
            }
        }
        brandAdapter.setBrands(brands);
    }

    /**
     * Matches among the brand's remotes of the selected type, by rank.
     */
    private void matchBrand(Brand brand) {
        ArrayList<BrandRemoteRel> rels = new ArrayList<>();
        for (BrandRemoteRel rel : catalog.brandRemoteRels) {
            if (rel.device_type_id == selectedType.id && rel.brand_id == brand.id) {
                rels.add(rel);
            }
        }
        Collections.sort(rels, (a, b) -> a.rank - b.rank);
        KKDeviceMatchActivity.start(this, uuid, selectedType, brand.name, rels, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}

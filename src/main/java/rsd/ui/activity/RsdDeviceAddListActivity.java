/*
 * Lists the device models the user can add, currently one entry built in createItems. Selecting
 * the supported model opens the Wi-Fi binding screen with that model's prefix under request code
 * 2; any other model gets a not-implemented toast. When binding returns RESULT_OK, this screen
 * sets RESULT_OK itself and finishes, so success reaches whatever started it through launch.
 */
package rsd.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brirebex.smarthome.iflyzte.R;

import java.util.ArrayList;
import java.util.List;

import rsd.version.ProductModel;
import rsd.ui.adapter.AdapterItem;
import rsd.ui.adapter.adddevice.AddDeviceItem;
import rsd.ui.adapter.adddevice.RsdAddDeviceQuickAdapter;

/**
 * 添加设备
 */
public class RsdDeviceAddListActivity extends BaseActivity {

    public static void launch(Activity activity, int requestCode) {
        // Started for a result, so the caller learns whether a device was added.
        activity.startActivityForResult(new Intent(activity, RsdDeviceAddListActivity.class), requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsd_device_add_list_act);
        initViews();
    }

    private void initViews() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        RsdAddDeviceQuickAdapter quickAdapter = new RsdAddDeviceQuickAdapter(createItems()) {
            @Override
            public void onDeviceSelected(final AddDeviceItem item) {
                // Compares the enum constant by identity; only this model has a binding flow.
                if (item.device == ProductModel.ATARW1A2) {
                    openWifiBind(item.device.prefix);
                } else {
                    showShortToast("暂未实现");
                }
            }

        };
        recyclerView.setAdapter(quickAdapter);
    }

    private void openWifiBind(String prefix) {
        // Request code 2 must match the case in onActivityResult.
        RsdWifiEspBindActivity.start(this, prefix, 2);
    }

    private List<AdapterItem> createItems() {
        List<AdapterItem> items = new ArrayList<>();
        items.add(new AddDeviceItem(ProductModel.ATARW1A2, ProductModel.ATARW1A2.addIconResId, "插座RSD-YCZ001W"));
        return items;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed binding leaves this list open.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 2:
                // Passes the success back to the caller of launch before closing.
                setResult(Activity.RESULT_OK);
                finish();
                break;

        }
    }


}

/*
 * Lists the infrared virtual devices attached to one device as a four-column grid that always ends
 * in an "add device" tile, and opens a control screen when one is tapped. newInstance stores
 * feedId, uuid and deviceId in the arguments, and onViewCreated reads them back, builds the swipe
 * refresh and grid, shows an add-tile-only list and starts loading. loadDevices needs a token and
 * a deviceId, cancels any earlier request and subscribes; a successful response is sorted by
 * sortNo and rebuilt into adapter items by showDevices. The single pending request is shared by
 * loadDevices and cancelRequest and is disposed in onDestroy.
 */
package rsd.ui.xiaoda;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.GetVirtualDevListRequest;
import com.brarevo.http.entity.GetVirtualDevListResponse;
import com.brarevo.http.entity.VirtualDeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.disposables.Disposable;
import rsd.ui.App;
import rsd.ui.activity.kk.KKACActivity;
import rsd.ui.activity.kk.KKCommonDeviceActivity;
import rsd.ui.activity.kk.KKDeviceTypeSelectActivity;
import rsd.ui.adapter.AdapterItem;
import rsd.ui.adapter.infrared.AddDeviceItem;
import rsd.ui.adapter.infrared.DeviceItem;
import rsd.ui.adapter.infrared.XiaoDaInfraredQuickAdapter;

public class InfraredFragment extends ToastFragment {
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    XiaoDaInfraredQuickAdapter adapter;

    /**
     * Arguments are the only way these values reach the fragment; onViewCreated reads them under
     * the same keys.
     */
    public static InfraredFragment newInstance(long feedId, String uuid, String did) {
        Bundle args = new Bundle();
        args.putLong("feedId", feedId);
        args.putString("uuid", uuid);
        args.putString("deviceId", did);

        InfraredFragment fragment = new InfraredFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.xiaoda_fragment_infrared, container, false);
    }

    /**
     * Guards against a call before the layout has been bound.
     */
    private void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * feedId is read from the arguments but not used anywhere in this class.
     */
    long feedId;
    String uuid;
    String deviceId;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments is used without a null check, so the fragment must be created through
        // newInstance.
        feedId = getArguments().getLong("feedId", 0);
        uuid = getArguments().getString("uuid");
        deviceId = getArguments().getString("deviceId");

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(this::refresh);

        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));


        adapter = new XiaoDaInfraredQuickAdapter(null) {
            @Override
            public void onDeviceItemClick(DeviceItem item) {
                // deviceType is a string code: "2" opens the air-conditioner screen, "1", "3", "4"
                // and "5" open the common device screen, and any other code does nothing.
                switch (item.device.deviceType) {
                    case "1": {
                        KKCommonDeviceActivity.start(getActivity(), uuid, item.device.id, 2);
                        break;
                    }
                    case "2": {
                        //空调
                        KKACActivity.startForVirtualDevice(getActivity(), uuid, item.device.id, 2);
                        break;
                    }
                    case "5":
                    case "4":
                    case "3": {
                        KKCommonDeviceActivity.start(getActivity(), uuid, item.device.id, 2);
                        break;
                    }
                }

            }

            @Override
            public void onAddItemClick(AddDeviceItem addItem) {
                // The add tile starts type selection for the same uuid.
                KKDeviceTypeSelectActivity.start(getActivity(), uuid, 1);
            }
        };
        recyclerView.setAdapter(adapter);

        // Shows only the add tile until the network result arrives, so the grid is never empty.
        showDevices(null);
        loadDevices();
    }

    private void refresh() {
        loadDevices();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        cancelRequest();
        super.onDestroy();
    }

    Disposable pendingRequest;

    /**
     * Disposes and clears a live request; a request that has already finished is disposed and is
     * left in the field.
     */
    public void cancelRequest() {
        if (pendingRequest != null && !pendingRequest.isDisposed()) {
            pendingRequest.dispose();
            pendingRequest = null;
        }
    }

    //fetch devices

    public void loadDevices() {
        String token = App.instance.getToken();
        // With no token or no deviceId nothing is sent; the spinner is stopped so a
        // pull-to-refresh does not hang.
        if (TextUtils.isEmpty(token)) {
            setRefreshing(false);
            return;
        }

        if (TextUtils.isEmpty(deviceId)) {
            setRefreshing(false);
            return;
        }

        // Cancelling first keeps an older, slower response from overwriting a newer one.
        cancelRequest();

        GetVirtualDevListRequest request = new GetVirtualDevListRequest(deviceId, token);
        // The subscription is kept so cancelRequest and onDestroy can stop it; both results end
        // the refresh spinner.
        pendingRequest = App.instance.fetchVirtualDevList(request).subscribe(this::onDevicesLoaded, this::onLoadFailed);
    }

    private void onDevicesLoaded(GetVirtualDevListResponse response) throws Exception {
        setRefreshing(false);
        // An unsuccessful response leaves the grid as it was; only the spinner stops.
        if (response.isSuccess()) {


            if (response.resultlist != null && !response.resultlist.isEmpty()) {
                Collections.sort(response.resultlist, InfraredFragment::compareBySortNo);
            }

            showDevices(response.resultlist);
        }
    }

    private static int compareBySortNo(VirtualDeviceInfo first, VirtualDeviceInfo second) {
        // Sorts ascending by sortNo: for 3 and 7 it returns -4, so the device with 3 comes first.
        return first.sortNo - second.sortNo;
    }

    /**
     * Failures are swallowed; the current grid stays and only the spinner stops.
     */
    private void onLoadFailed(Throwable throwable) throws Exception {
        setRefreshing(false);
    }

    /**
     * pos counts only the devices that are shown, so a skipped unknown type uses no position:
     * types "1", "9", "2" get positions 0 and 1, and the add tile gets 2.
     */
    private void showDevices(List<VirtualDeviceInfo> devices) {
        List<AdapterItem> items = new ArrayList<>();
        int pos = 0;

        if (devices != null && !devices.isEmpty()) {
            for (VirtualDeviceInfo device : devices) {

                switch (device.deviceType) {
                    case "1": {
                        items.add(new DeviceItem(device, R.drawable.xiaoda_infared_tv, pos++));
                        break;
                    }
                    case "2": {
                        //空调
                        items.add(new DeviceItem(device, R.drawable.xiaoda_infared_air, pos++));
                        break;
                    }
                    case "3": {
                        items.add(new DeviceItem(device, R.drawable.xiaoda_infared_stb, pos++));
                        break;
                    }
                    // Types "3" and "4" share the set-top box icon.
                    case "4": {
                        items.add(new DeviceItem(device, R.drawable.xiaoda_infared_stb, pos++));
                        break;
                    }
                    case "5": {
                        items.add(new DeviceItem(device, R.drawable.xiaoda_infared_projector, pos++));
                        break;
                    }
                }

            }
        }

        // Always added last, even when devices is null or empty.
        items.add(new AddDeviceItem(pos));

        // Replaces the adapter's whole list rather than merging into it.
        adapter.setNewData(items);

    }
}

/*
 * Pairs each XiaofeiDevices.UserDevice with the app's bound device that shares its uuid.
 * getXiaoFeiRsdDevices first indexes bound devices by uuid, keeping only those whose uuid starts
 * with the ATARWBA4 model prefix. It then resolves each device_id to a uuid through App and looks
 * that uuid up in the index. Instances are immutable and are built only by that method.
 */
package rsd.xiaofei.entity;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.brarevo.http.entity.DeviceCustomerbindlistResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rsd.version.ProductModel;
import rsd.ui.App;

/**
 * 小飞设备与 rsd 设备映射
 */
public class XiaoFeiRsdDevice {

    /**
     * 讯飞设备信息
     */
    @NonNull
    public final XiaofeiDevices.UserDevice xiaofeiDevice;

    /**
     * rsd 设备信息
     */
    @NonNull
    public final DeviceCustomerbindlistResponse.Result rsdDevice;

    /**
     * 设备uuid
     */
    @NonNull
    public final String uuid;

    private XiaoFeiRsdDevice(
            @NonNull XiaofeiDevices.UserDevice xiaofeiDevice,
            @NonNull DeviceCustomerbindlistResponse.Result rsdDevice,
            @NonNull String uuid) {
        this.xiaofeiDevice = xiaofeiDevice;
        this.rsdDevice = rsdDevice;
        this.uuid = uuid;
    }

    /**
     * 过滤并添加映射关系
     *
     * @param xiaofeiDevices 小飞设备列表
     * @param rsdDevices     rsd 设备列表
     * @return 映射列表，为空时返回 null
     */
    public static List<XiaoFeiRsdDevice> getXiaoFeiRsdDevices(
            List<XiaofeiDevices.UserDevice> xiaofeiDevices,
            List<DeviceCustomerbindlistResponse.Result> rsdDevices) {
        // Any null or empty input, or no match at all, yields null rather than an empty list, so
        // callers must test for null.
        if (xiaofeiDevices == null || xiaofeiDevices.isEmpty())
            return null;
        if (rsdDevices == null || rsdDevices.isEmpty())
            return null;

        Map<String, DeviceCustomerbindlistResponse.Result> rsdDeviceMap = new ArrayMap<>();
        for (DeviceCustomerbindlistResponse.Result result : rsdDevices) {
            if (result == null
                    || TextUtils.isEmpty(result.uuid)
                    || !result.uuid.startsWith(ProductModel.ATARWBA4.prefix))
                continue;
            // A repeated uuid overwrites the earlier entry, so the last one in the list wins.
            rsdDeviceMap.put(result.uuid, result);
        }
        if (rsdDeviceMap.isEmpty())
            return null;

        final List<XiaoFeiRsdDevice> result = new ArrayList<>();
        for (XiaofeiDevices.UserDevice xiaofeiDevice : xiaofeiDevices) {
            if (xiaofeiDevice == null)
                continue;
            // Example: a device_id that maps to a prefixed uuid present in rsdDeviceMap gives one
            // pair; a device_id App cannot map, or whose uuid was filtered out, is skipped.
            final String uuid = App.instance.getUuidByXiaofeiDeviceId(xiaofeiDevice.device_id);
            if (TextUtils.isEmpty(uuid))
                continue;
            DeviceCustomerbindlistResponse.Result rsdDevice = rsdDeviceMap.get(uuid);
            if (rsdDevice == null)
                continue;
            result.add(new XiaoFeiRsdDevice(xiaofeiDevice, rsdDevice, uuid));
        }
        return result.isEmpty() ? null : result;
    }
}

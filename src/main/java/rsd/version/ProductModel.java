/*
 * Lists the known device models and finds the model a uuid or model code belongs to. Each constant
 * joins its version, brand, device and model codes into prefix, and fromModelCode returns the
 * first constant whose prefix starts the given string. Each constant also carries its link type
 * and two drawable resource ids.
 */
package rsd.version;

import com.brirebex.smarthome.iflyzte.R;

/**
 * 产品型号。uuid以型号前缀开头：uuid版本号(1位) + 厂家代码(3位) + 设备类型(2位) + 设备型号(2位)，后接序列号。
 * sourceLinkType：1 wifi，2 直连，4 zigbee，5/6 433，7 nb-iot。
 */
public enum ProductModel {
    // 音箱
    ATARWBA4("A", "TAR", "WB", "A4", 1, R.drawable.rsd_xiaofei_device_bg, R.drawable.rsd_xiaofei_device_bg),
    // 插座
    ATARW1A2("A", "TAR", "W1", "A2", 1, R.drawable.device_slot_close_large, R.drawable.device_slot_open_large),
    // 一路开关
    ATARS1Aa("A", "TAR", "S1", "Aa", 5, R.drawable.rsd_device_power, R.drawable.rsd_device_power),
    // 二路开关
    ATARS1Ab("A", "TAR", "S1", "Ab", 5, R.drawable.rsd_device_power, R.drawable.rsd_device_power),
    // 三路开关
    ATARS1Ac("A", "TAR", "S1", "Ac", 5, R.drawable.rsd_device_power, R.drawable.rsd_device_power),
    // 窗帘
    ATARS4A1("A", "TAR", "S4", "A1", 5, R.drawable.device_433, R.drawable.device_433);

    /**
     * Always version + brand + device + model, e.g. "A" + "TAR" + "W1" + "A2" gives "ATARW1A2",
     * which is also the constant's name.
     */
    public final String prefix;
    public final String version;
    public final String brand;
    public final String device;
    public final String model;
    public final int sourceLinkType;
    public final int iconResId;
    public final int addIconResId;

    ProductModel(String version, String brand, String device, String model, int sourceLinkType, int iconResId, int addIconResId) {
        this.prefix = version + brand + device + model;
        this.version = version;
        this.brand = brand;
        this.device = device;
        this.model = model;
        this.sourceLinkType = sourceLinkType;
        this.iconResId = iconResId;
        this.addIconResId = addIconResId;
    }

    /**
     * 按uuid或型号前缀查找型号，未知时返回null
     */
    public static ProductModel fromModelCode(String modelCode) {
        if (modelCode == null) {
            return null;
        }
        // Searches in declaration order and returns the first match; every prefix is eight
        // characters long and all are distinct, so at most one can match.
        for (ProductModel productModel : values()) {
            // For example, "ATARS1Ab" followed by a serial matches ATARS1Ab, while any string
            // shorter than eight characters matches nothing and ends in null.
            if (modelCode.startsWith(productModel.prefix)) {
                return productModel;
            }
        }
        return null;
    }
}

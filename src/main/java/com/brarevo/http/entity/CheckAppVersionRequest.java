/*
 * Body for the app version check, carrying ostype, category and oldversioncode. It also holds the
 * category code tables: the public CATEGORY_ constants are fixed codes, while getCategory picks a
 * product-specific code by product key and role index. Callers fill category either from a
 * constant or from getCategory.
 */
package com.brarevo.http.entity;

public class CheckAppVersionRequest {

    private static final String ATARWBA2_DevManager = "37";
    private static final String ATARWBA2_HouseKeeper = "38";
    private static final String ATARWBA2_FIRMWARE = "39";

    private static final String ATARWBB5_DevManager = "69";
    private static final String ATARWBB5_HouseKeeper = "70";
    private static final String ATARWBB5_FIRMWARE = "76";

    public static final String CATEGORY_ANDROID_PHONE_APK = "1";
    public static final String CATEGORY_ANDROID_PAD_APK = "2";
    public static final String CATEGORY_IOS_CODE_HOTUPDATE = "3";
    public static final String CATEGORY_ANDROID_WIFI_PHONE_APK = "31";
    public static final String CATEGORY_ANDROID_XIAOFEI="200";
    public static final String CATEGORY_ANDROID_ZHONGXING="201";


    public static final String OSTYPE_ANDROID = "1";
    public static final String OSTYPE_IOS = "2";
    public static final String OSTYPE_OTHER = "3";

    public static final int INDEX_CATEGORY_HouseKeeper = 0;
    public static final int INDEX_CATEGORY_DevManager = 1;
    public static final int INDEX_CATEGORY_FIRMWARE = 2;

    /**
     * Each array is ordered HouseKeeper, DevManager, FIRMWARE so that its positions match
     * INDEX_CATEGORY_HouseKeeper (0), INDEX_CATEGORY_DevManager (1) and INDEX_CATEGORY_FIRMWARE
     * (2).
     */
    private static final String[] CATEGORY_ATARWBA2 = new String[]{ATARWBA2_HouseKeeper, ATARWBA2_DevManager, ATARWBA2_FIRMWARE};
    private static final String[] CATEGORY_ATARWBB5 = new String[]{ATARWBB5_HouseKeeper, ATARWBB5_DevManager, ATARWBB5_FIRMWARE};

    //    所属系统，1 android，2 ios
    public String ostype;
    //  更新包类型, 1Android 手机版APK，2Android pad版APK，3iOS代码热更新
    public String category;

    /**
     * The product key is compared with TextUtils.equals against the two known keys. For example,
     * getCategory("ATARWBB5", INDEX_CATEGORY_FIRMWARE) reads index 2 and returns "76". Any other
     * key returns null, and an index outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public static String getCategory(String productKey, int index) {
        if (TextUtils.equals(productKey, "ATARWBA2")) {
            return CATEGORY_ATARWBA2[index];
        } else if (TextUtils.equals(productKey, "ATARWBB5")) {
            return CATEGORY_ATARWBB5[index];
        }
        return null;
    }

    //    当前客户端的版本
    public String oldversioncode;


    public CheckAppVersionRequest(String ostype, String category, String oldversioncode) {
        this.ostype = ostype;
        this.category = category;
        this.oldversioncode = oldversioncode;
    }

    public CheckAppVersionRequest() {
    }

    @Override
    public String toString() {
        return "CheckAppVersionRequest{" +
                "ostype='" + ostype + '\'' +
                ", category='" + category + '\'' +
                ", oldversioncode='" + oldversioncode + '\'' +
                '}';
    }
}

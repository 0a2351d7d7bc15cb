/*
 * Holds process-wide values that initialize sets and static getters read; every getter returns
 * null until initialize has run, and a later initialize overwrites them.
 */
package com.iflytek.voiceplatform;

import android.content.Context;

/**
 * SDK配置：initialize 之后才能启动训练
 */
public class SdkConfig {
    private static Context context;
    private static String appId;
    private static String appKey;

    public static void initialize(Context context, String appId, String appKey) {
        // Stores the application context rather than the passed one, so an Activity can't be kept
        // alive through this static field.
        SdkConfig.context = context.getApplicationContext();
        SdkConfig.appId = appId;
        SdkConfig.appKey = appKey;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }
}

/*
 * Gives every notification builder the shared channel id, creating that channel first on systems
 * that need one.
 */
package com.brirebex.smarthome.base.support.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Android 8.0 起通知须归属通知渠道
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "default";

    /**
     * Creates the "default" channel once and puts the builder on it.
     */
    public static void apply(NotificationCompat.Builder builder, NotificationManager manager) {
        // Order matters: getNotificationChannel exists only from API 26, so the version check must
        // run first; the null check makes creation happen only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            // Id and visible name are the same string; low importance makes no sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        // The compat builder takes a channel id on every version, and systems before API 26 ignore
        // it.
        builder.setChannelId(CHANNEL_ID);
    }
}

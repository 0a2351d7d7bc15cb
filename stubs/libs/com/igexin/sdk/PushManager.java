// Stand-in for the Getui push SDK's PushManager: records the push service and the intent service
// the app hands it, and gives the intent service this install's client id, as the push cloud
// would once registered (no push server is reachable).
package com.igexin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public volatile Class<?> pushService;
    public volatile Class<?> intentService;
    private final String clientId = UUID.randomUUID().toString().replace("-", "");

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> pushService) {
        this.pushService = pushService;
    }

    public void registerPushIntentService(Context context, Class<?> intentService) {
        this.intentService = intentService;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ((GTIntentService) intentService.newInstance()).onReceiveClientId(context, clientId);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }
}

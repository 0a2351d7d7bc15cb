// Stand-in for the Getui push SDK's PushManager: gives the intent service the app registers this
// install's client id, as the push cloud would once registered (no push server is reachable).
package com.igexin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private final String clientId = UUID.randomUUID().toString().replace("-", "");

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> pushService) {
    }

    public void registerPushIntentService(Context context, Class<?> intentService) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ((GTIntentService) intentService.newInstance()).onReceiveClientId(context, clientId);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }
}

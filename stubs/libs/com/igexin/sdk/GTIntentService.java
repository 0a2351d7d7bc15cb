// Stand-in for the Getui push SDK's intent-service base: receives the client id.
package com.igexin.sdk;

import android.content.Context;

public abstract class GTIntentService {
    public abstract void onReceiveClientId(Context context, String clientId);
}

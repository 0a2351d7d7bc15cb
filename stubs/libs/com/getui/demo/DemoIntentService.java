// Stand-in for the Getui push intent service the app registers: hands the client id to the app.
package com.getui.demo;

import android.content.Context;

import com.igexin.sdk.GTIntentService;

import rsd.ui.App;

public class DemoIntentService extends GTIntentService {
    @Override
    public void onReceiveClientId(Context context, String clientId) {
        App.instance.setClientId(clientId);
    }
}

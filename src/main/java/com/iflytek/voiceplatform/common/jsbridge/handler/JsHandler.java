/*
 * JsBridge.register calls init right after storing the handler; route then receives the page's
 * action and the raw JSON parameter text.
 */
package com.iflytek.voiceplatform.common.jsbridge.handler;

import android.content.Context;

import com.iflytek.voiceplatform.common.jsbridge.JsBridge;

/**
 * Js handler: handles the actions the page sends to its registered name
 */
public interface JsHandler {
    JsResult route(String action, String jsonParams);

    void init(Context context, JsBridge bridge);
}

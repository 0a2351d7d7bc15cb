/*
 * Connects a WebView's JavaScript to named JsHandler objects; each call is dispatched by name, and
 * the handler's JsResult goes back to the page as JSON text.
 */
package com.iflytek.voiceplatform.common.jsbridge;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.iflytek.voiceplatform.common.jsbridge.handler.JsHandler;
import com.iflytek.voiceplatform.common.jsbridge.handler.JsResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Js bridge: the page calls JsBridge.call(name, action, jsonParams) and gets the handler's result as JSON
 */
public class JsBridge {
    private final WebView webView;
    private final Map<String, JsHandler> handlers = new HashMap<>();

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public JsBridge(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches this object as window.JsBridge, and only methods marked
        // @JavascriptInterface, here call, are visible to it.
        webView.addJavascriptInterface(this, "JsBridge");
    }

    public void register(String name, JsHandler handler) {
        // Registering a name a second time replaces the earlier handler; init runs after the
        // handler is already in the map.
        handlers.put(name, handler);
        handler.init(webView.getContext(), this);
    }

    @JavascriptInterface
    public String call(String name, String action, String jsonParams) {
        JsHandler handler = handlers.get(name);
        // WebView invokes this on a background thread, not the UI thread; an unknown name returns
        // code "Error" with the message "no handler <name>" instead of throwing into the page.
        JsResult result = handler == null ? new JsResult("Error", "no handler " + name)
                : handler.route(action, jsonParams);
        return result.toJson();
    }
}

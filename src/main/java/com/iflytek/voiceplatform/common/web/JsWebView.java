/*
 * A plain WebView subclass with the two standard constructors, so it can be created in code or
 * inflated from an XML layout.
 */
package com.iflytek.voiceplatform.common.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of pages that use the JsBridge callback ("callback=1")
 */
public class JsWebView extends WebView {
    public JsWebView(Context context) {
        super(context);
    }

    public JsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Hooks that a host screen provides so that SDK web pages can open or close screens and restyle
 * the title bar.
 */
package com.iflytek.home.sdk.callback

import android.webkit.WebChromeClient
import android.webkit.WebViewClient

/**
 * Given to IFlyHome.register for a WebView. The page calls the four notifications through its
 * script bridge; the clients returned here are asked after the SDK's own ones.
 */
abstract class IFlyHomeCallback {

    abstract fun openNewPage(tag: String?)

    abstract fun closePage()

    abstract fun getWebViewClient(): WebViewClient?

    abstract fun getWebChromeClient(): WebChromeClient?

    open fun updateTitle(title: String?) {
    }

    /**
     * Like updateTitle, this hook has an empty default, so subclasses override only what they
     * need; the color arrives as the page's text and may be null.
     */
    open fun updateHeaderColor(color: String?) {
    }
}

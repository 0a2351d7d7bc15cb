/*
 * Merges several WebView callback handlers into one, so a single WebView can send its events to
 * many listeners. Each factory returns an anonymous subclass that keeps the array of clients it
 * was given. It walks that array in argument order and skips null entries. Callbacks that return
 * nothing reach every client. Boolean callbacks stop at the first client that returns true, and
 * object-returning callbacks stop at the first non-null result. Handler requests that need exactly
 * one answer go to a single client, chosen by reflection. Some forwards run only from a given
 * Android SDK level; below it they do nothing or fall back to the base class.
 */
package com.iflytek.home.sdk.webview

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Holds no state of its own, and each factory call builds a new wrapper. The helper below uses
 * getMethod, which resolves the public method with exactly the listed parameter types. Its
 * declaringClass equals the base class only when no class between the client's runtime class and
 * the base overrides that method.
 */
object ClientWrapper {

    /**
     * The first non-null client that overrides the named callback itself. A client keeping the
     * base class's default, which cancels or denies, answers only when no client overrides it.
     */
    private fun <T : Any> Array<out T?>.answering(base: Class<T>, name: String, vararg types: Class<*>) =
        firstOrNull { it != null && it.javaClass.getMethod(name, *types).declaringClass != base }

    /**
     * Order of arguments is the order of consultation, so wrapWebChromeClient(null, a) behaves
     * like a alone. With no clients at all, every notification does nothing and every Boolean
     * callback returns false, because any on an empty array is false.
     */
    fun wrapWebChromeClient(vararg clients: WebChromeClient?) = object : WebChromeClient() {

        // map calls each client only for its side effect and collects the Unit results. let {}
        // then discards that list so the inferred return type is Unit, as the overridden signature
        // needs. Every non-null client is called, even after an earlier one has reacted.
        override fun onCloseWindow(window: WebView?) = clients.map { it ->
            it?.onCloseWindow(window)
        }.let {}

        // any stops at the first client returning true. For example, with clients (a, b, c) where
        // a returns false and b returns true, c is never asked and the result is true. A null
        // client counts as false through the elvis.
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?) = clients.any { it ->
            it?.onConsoleMessage(consoleMessage) ?: false
        }

        // Claiming the window ends the search, so only one client receives resultMsg. If every
        // client returns false, the wrapper returns false and the WebView treats the request as
        // declined.
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?) =
            clients.any { it ->
                it?.onCreateWindow(view, isDialog, isUserGesture, resultMsg) ?: false
            }

        override fun onGeolocationPermissionsHidePrompt() = clients.map { it ->
            it?.onGeolocationPermissionsHidePrompt()
        }.let {}

        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) =
            clients.map { it ->
                it?.onGeolocationPermissionsShowPrompt(origin, callback)
            }.let {}

        override fun onHideCustomView() = clients.map { it ->
            it?.onHideCustomView()
        }.let {}

        // The first client returning true takes over the dialog and owns the JsResult, and later
        // clients are not called. If all return false, the WebView falls back to its own alert
        // handling.
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?) = clients.any { it ->
            it?.onJsAlert(view, url, message, result) ?: false
        }

        override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?) =
            clients.any { it ->
                it?.onJsBeforeUnload(view, url, message, result) ?: false
            }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?) =
            clients.any { it ->
                it?.onJsConfirm(view, url, message, result) ?: false
            }

        // As with the other dialog callbacks, the first client to return true owns the
        // JsPromptResult and later clients never see the prompt.
        override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?,
                                result: JsPromptResult?) = clients.any { it ->
            it?.onJsPrompt(view, url, message, defaultValue, result) ?: false
        }

        // Only one client may grant or deny, so the first that overrides this answers it.
        override fun onPermissionRequest(request: PermissionRequest?) =
            clients.answering(WebChromeClient::class.java, "onPermissionRequest", PermissionRequest::class.java)
                ?.onPermissionRequest(request) ?: super.onPermissionRequest(request)

        // Cancel notices go to every non-null client, not just the one that answered the matching
        // onPermissionRequest.
        override fun onPermissionRequestCanceled(request: PermissionRequest?) = clients.map { it ->
            it?.onPermissionRequestCanceled(request)
        }.let {}

        override fun onProgressChanged(view: WebView?, newProgress: Int) = clients.map { it ->
            it?.onProgressChanged(view, newProgress)
        }.let {}

        override fun onReceivedIcon(view: WebView?, icon: Bitmap?) = clients.map { it ->
            it?.onReceivedIcon(view, icon)
        }.let {}

        override fun onReceivedTitle(view: WebView?, title: String?) = clients.map { it ->
            it?.onReceivedTitle(view, title)
        }.let {}

        override fun onReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) =
            clients.map { it ->
                it?.onReceivedTouchIconUrl(view, url, precomposed)
            }.let {}

        override fun onRequestFocus(view: WebView?) = clients.map { it ->
            it?.onRequestFocus(view)
        }.let {}

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) = clients.map { it ->
            it?.onShowCustomView(view, callback)
        }.let {}

        // The first client returning true takes filePathCallback and the rest are skipped. A false
        // from every client tells the WebView that no chooser was shown.
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                       fileChooserParams: FileChooserParams?) = clients.any { it ->
            it?.onShowFileChooser(webView, filePathCallback, fileChooserParams) ?: false
        }

        // Unlike the Boolean onConsoleMessage above, this form returns nothing, so every client is
        // called whatever earlier ones did.
        @Suppress("DEPRECATION", "OverridingDeprecatedMember", "DeprecatedCallableAddReplaceWith")
        @Deprecated("You should use the other onConsoleMessage")
        override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) =
            clients.map { it ->
                it?.onConsoleMessage(message, lineNumber, sourceID)
            }.let {}

        @Suppress("DEPRECATION", "OverridingDeprecatedMember")
        override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?, currentQuota: Long,
                                              estimatedSize: Long, totalUsedQuota: Long,
                                              quotaUpdater: WebStorage.QuotaUpdater?) = clients.map { it ->
            it?.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota,
                                        quotaUpdater)
        }.let {}

        // Same short-circuit rule as the dialog callbacks: the search ends at the first true
        // answer.
        @Suppress("DEPRECATION", "OverridingDeprecatedMember")
        override fun onJsTimeout() = clients.any { it ->
            it?.onJsTimeout() ?: false
        }

        @Suppress("DEPRECATION", "OverridingDeprecatedMember")
        override fun onReachedMaxAppCacheSize(requiredStorage: Long, quota: Long,
                                              quotaUpdater: WebStorage.QuotaUpdater?) = clients.map { it ->
            it?.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater)
        }.let {}

        @Suppress("DEPRECATION", "OverridingDeprecatedMember", "DeprecatedCallableAddReplaceWith")
        @Deprecated("You should use the other onShowCustomView")
        override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) =
            clients.map { it ->
                it?.onShowCustomView(view, requestedOrientation, callback)
            }.let {}

        // Stops asking further clients once one supplies a poster
        override fun getDefaultVideoPoster() = clients.asSequence().map { it ->
            it?.defaultVideoPoster
        }.firstOrNull { it != null } ?: super.getDefaultVideoPoster()

        // Same lazy search as getDefaultVideoPoster. With clients (a, b) where a returns null and
        // b returns a view, b's view is used. Only when every client returns null does the base
        // class decide.
        override fun getVideoLoadingProgressView() = clients.asSequence().map { it ->
            it?.videoLoadingProgressView
        }.firstOrNull { it != null } ?: super.getVideoLoadingProgressView()

        // Only the first non-null client handles the request
        override fun getVisitedHistory(callback: ValueCallback<Array<String>>?) =
            clients.firstOrNull { it != null }?.getVisitedHistory(callback) ?: super.getVisitedHistory(callback)
    }

    /**
     * Built like wrapWebChromeClient: clients are consulted in argument order and null entries are
     * skipped.
     */
    fun wrapWebViewClient(vararg clients: WebViewClient?) = object : WebViewClient() {

        // Every client receives the same dontResend and resend messages, in argument order.
        override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) = clients.map { it ->
            it?.onFormResubmission(view, dontResend, resend)
        }.let {}

        override fun onLoadResource(view: WebView?, url: String?) = clients.map { it ->
            it?.onLoadResource(view, url)
        }.let {}

        // From API 23 (M) every client is notified. Below that level the call is swallowed and no
        // client sees it.
        override fun onPageCommitVisible(view: WebView?, url: String?) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            clients.map { it ->
                it?.onPageCommitVisible(view, url)
            }.let {}
        } else {
            Unit
        }

        override fun onPageFinished(view: WebView?, url: String?) = clients.map { it ->
            it?.onPageFinished(view, url)
        }.let {}

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) = clients.map { it ->
            it?.onPageStarted(view, url, favicon)
        }.let {}

        // This and the two handler callbacks below are answered by one client only, as
        // onPermissionRequest is.
        override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) =
            clients.answering(WebViewClient::class.java, "onReceivedClientCertRequest", WebView::class.java,
                ClientCertRequest::class.java)?.onReceivedClientCertRequest(view, request)
                ?: super.onReceivedClientCertRequest(view, request)

        // Gated on API 23 like onPageCommitVisible, so below M this request-based error form
        // reaches no client.
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                clients.map { it ->
                    it?.onReceivedError(view, request, error)
                }.let {}
            } else {
                Unit
            }

        // getMethod needs the exact parameter list WebView, HttpAuthHandler, String, String; any
        // mismatch makes it throw NoSuchMethodException rather than return null. With clients (a,
        // b) where only b overrides this, b gets the handler. If neither overrides it, the base
        // implementation runs once.
        override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?,
                                               realm: String?) =
            clients.answering(WebViewClient::class.java, "onReceivedHttpAuthRequest", WebView::class.java,
                HttpAuthHandler::class.java, String::class.java, String::class.java)
                ?.onReceivedHttpAuthRequest(view, handler, host, realm)
                ?: super.onReceivedHttpAuthRequest(view, handler, host, realm)

        // From API 23 (M) every client hears about the HTTP error response. Below that level
        // nothing is forwarded.
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?,
                                         errorResponse: WebResourceResponse?) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            clients.map { it ->
                it?.onReceivedHttpError(view, request, errorResponse)
            }.let {}
        } else {
            Unit
        }

        override fun onReceivedLoginRequest(view: WebView?, realm: String?, account: String?, args: String?) =
            clients.map { it ->
                it?.onReceivedLoginRequest(view, realm, account, args)
            }.let {}

        // For example, wrapWebViewClient(null, a, b) with both a and b overriding this gives the
        // SslErrorHandler to a only, and b is never asked.
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) =
            clients.answering(WebViewClient::class.java, "onReceivedSslError", WebView::class.java,
                SslErrorHandler::class.java, SslError::class.java)?.onReceivedSslError(view, handler, error)
                ?: super.onReceivedSslError(view, handler, error)

        // From API 26 (O) the first client returning true ends the search, and true tells the
        // WebView the crash was handled. Below that level the base result is returned without
        // asking any client.
        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                clients.any { it ->
                    it?.onRenderProcessGone(view, detail) ?: false
                }
            } else {
                super.onRenderProcessGone(view, detail)
            }

        // From API 27 (O_MR1) every client gets the hit together with the same callback. Below
        // that level nothing is forwarded.
        override fun onSafeBrowsingHit(view: WebView?, request: WebResourceRequest?, threatType: Int,
                                       callback: SafeBrowsingResponse?) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            clients.map { it ->
                it?.onSafeBrowsingHit(view, request, threatType, callback)
            }.let {}
        } else {
            Unit
        }

        override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) = clients.map { it ->
            it?.onScaleChanged(view, oldScale, newScale)
        }.let {}

        override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) = clients.map { it ->
            it?.onUnhandledKeyEvent(view, event)
        }.let {}

        // Unlike the request-based onReceivedError above, this older form has no SDK check and
        // reaches every client at any level.
        @Suppress("DEPRECATION", "OverridingDeprecatedMember")
        @Deprecated("use onReceivedError(WebView, WebResourceRequest, WebResourceError)")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) =
            clients.map { it ->
                it?.onReceivedError(view, errorCode, description, failingUrl)
            }.let {}

        @Suppress("DEPRECATION")
        override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) = clients.map { it ->
            it?.onTooManyRedirects(view, cancelMsg, continueMsg)
        }.let {}

        // The first client returning true consumes the key event, and later clients never see it.
        // A false from every client lets the WebView handle the key itself.
        @Suppress("DEPRECATION")
        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?) = clients.any { it ->
            it?.shouldOverrideKeyEvent(view, event) ?: false
        }

        // Stops asking further clients once one supplies a response
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?) =
            clients.asSequence().map { it ->
                it?.shouldInterceptRequest(view, request)
            }.firstOrNull { it != null }

        // From API 24 (N) the first client returning true ends the search and stops the WebView's
        // own load. Below that level the base answer is returned and no client is asked.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                clients.any { it ->
                    it?.shouldOverrideUrlLoading(view, request) ?: false
                }
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }

        // Same lazy search as the request-based form. The first non-null response is served, and a
        // null result lets the WebView load the URL itself.
        @Suppress("DEPRECATION", "OverridingDeprecatedMember")
        override fun shouldInterceptRequest(view: WebView?, url: String?) = clients.asSequence().map { it ->
            it?.shouldInterceptRequest(view, url)
        }.firstOrNull { it != null }

        // Forwarded at every SDK level, unlike the request-based form, with the same rule that the
        // first true answer ends the search.
        @Suppress("DEPRECATION", "OverridingDeprecatedMember")
        @Deprecated("Use shouldOverrideUrlLoading(WebView, WebResourceRequest)")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = clients.any { it ->
            it?.shouldOverrideUrlLoading(view, url) ?: false
        }

        // Every non-null client is told of the history update, reloads included, in argument
        // order.
        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) = clients.map { it ->
            it?.doUpdateVisitedHistory(view, url, isReload)
        }.let {}
    }
}

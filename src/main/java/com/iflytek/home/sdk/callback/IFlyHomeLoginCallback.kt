/*
 * Receives the login outcome; a failure carries a numeric error type and an optional cause.
 */
package com.iflytek.home.sdk.callback

/**
 * openNewPage gets the tag to register the login WebView under and returns whether it did.
 */
interface IFlyHomeLoginCallback {

    fun openNewPage(tag: String): Boolean

    fun onLoginFailed(errorType: Int, e: Throwable?)

    fun onLoginSuccess()
}

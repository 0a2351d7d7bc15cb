/*
 * Reports the outcome of an authorization; a failure may carry a null message.
 */
package com.iflytek.home.sdk.callback

interface AuthResultCallback {

    fun onSuccess()

    fun onFailed(message: String?)
}

/*
 * Reports the logout result; a failure always comes with a non-null cause.
 */
package com.iflytek.home.sdk.callback

interface IFlyHomeLogoutCallback {

    fun onLogoutSuccess()

    fun onLogoutFailed(throwable: Throwable)
}

/*
 * Result sink for plain-text IFlyHome requests; requests that get no reply, such as network
 * errors, arrive in onFailure along with the failed call.
 */
package com.iflytek.home.sdk.callback

import retrofit2.Call
import retrofit2.Response

/**
 * Receives the reply of an IFlyHome data call as text; a non-2xx reply also arrives in onResponse.
 */
interface ResponseCallback {

    fun onResponse(response: Response<String>)

    fun onFailure(call: Call<String>, t: Throwable)
}

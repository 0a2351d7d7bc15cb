/*
 * Retrofit endpoints that post a caller-built body to the OAuth token path and call logout, both
 * returning Strings.
 */
package com.iflytek.home.sdk.client

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import okhttp3.RequestBody

interface LoginApi {

    @POST("/oauth/token")
    fun authorize(@Body body: RequestBody): Call<String>

    @POST("/logout")
    fun logout(): Call<String>
}

/*
 * Retrofit endpoint that POSTs a caller-built body to the kugou accounts path and returns the raw
 * response.
 */
package com.iflytek.home.sdk.client

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import okhttp3.RequestBody
import okhttp3.ResponseBody

interface AccountsApi {

    @POST("/sdk/v1/accounts/kugou")
    fun postKugou(@Body requestBody: RequestBody): Call<ResponseBody>
}

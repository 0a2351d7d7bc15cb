/*
 * Retrofit endpoints that list the user's devices and delete one, with its id placed in the path;
 * responses arrive as Strings.
 */
package com.iflytek.home.sdk.client

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Path

interface DeviceApi {

    @GET("/sdk/v1/user/devices")
    fun getUserDevices(): Call<String>

    @DELETE("/sdk/v1/user/devices/{deviceId}")
    fun deleteDevice(
            @Path("deviceId") deviceId: String
    ): Call<String>
}

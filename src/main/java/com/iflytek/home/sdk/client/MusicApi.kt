/*
 * Retrofit endpoints for reading music state and the music catalogue and for controlling playback
 * on a device, each returning the response body as a String. Reads use GET with query or path
 * parameters. Control calls and like/unlike calls POST either a caller-built RequestBody or only a
 * device_id query with no body.
 */
package com.iflytek.home.sdk.client

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import okhttp3.RequestBody

interface MusicApi {

    @GET("/sdk/v1/music_control/state")
    fun getPlayState(@Query("device_id") deviceId: String): Call<String>

    @GET("/sdk/v1/music/groups")
    fun loadCategories(): Call<String>

    /**
     * Called from Kotlin with no arguments, it requests page 1 with a limit of 3.
     */
    @GET("/sdk/v1/music/collections")
    fun getMusicCollections(@Query("page") page: Int = 1, @Query("limit") limit: Int = 3): Call<String>

    @GET("/sdk/v1/music/groups/{id}/songs")
    fun getSongs(@Path("id") id: String, @Query("page") page: Int, @Query("limit") limit: Int): Call<String>

    /**
     * Only this endpoint declares a JSON Content-Type header explicitly.
     */
    @Headers("Content-Type: application/json")
    @POST("/sdk/v1/music_control/play")
    fun playMusic(@Body body: RequestBody): Call<String>

    @POST("/sdk/v1/music_control/play_group")
    fun playGroupMusic(@Body body: RequestBody): Call<String>

    @POST("/sdk/v1/music_control/play_collections")
    fun playCollections(@Body body: RequestBody): Call<String>

    /**
     * These control calls send the device id as a query parameter on an otherwise empty POST.
     */
    @POST("/sdk/v1/music_control/resume")
    fun resumeMusic(@Query("device_id") deviceId: String): Call<String>

    @POST("/sdk/v1/music_control/stop")
    fun stopMusic(@Query("device_id") deviceId: String): Call<String>

    @POST("/sdk/v1/music_control/set_volume")
    fun adjustVolume(@Body body: RequestBody): Call<String>

    /**
     * Same path as the parameterless loadCategories above; this overload adds a device_id query.
     */
    @GET("/sdk/v1/music/groups")
    fun loadCategories(@Query("device_id") deviceId: String): Call<String>

    @POST("/sdk/v1/music_control/next")
    fun playNextMusic(@Query("device_id") deviceId: String): Call<String>

    @POST("/sdk/v1/music_control/prev")
    fun playPrevMusic(@Query("device_id") deviceId: String): Call<String>

    @GET("/sdk/v1/music/search")
    fun search(@Query("device_id") deviceId: String, @Query("keyword") keyword: String, @Query("page") page: Int, @Query("limit") limit: Int): Call<String>

    @POST("/sdk/v1/music/like")
    fun addToLike(@Body body: RequestBody): Call<String>

    @POST("/sdk/v1/music/unlike")
    fun unlike(@Body body: RequestBody): Call<String>
}

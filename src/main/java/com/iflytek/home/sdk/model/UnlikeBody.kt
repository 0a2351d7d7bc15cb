/*
 * Same shape as MusicBody: nullable device_id and music_id fields for Gson.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class UnlikeBody(@SerializedName("device_id") var deviceId: String?,@SerializedName("music_id") var musicId: String?)

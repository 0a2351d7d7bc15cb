/*
 * Gson-mapped nullable device and music ids under snake_case keys.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class MusicBody(@SerializedName("device_id") var deviceId: String?,@SerializedName("music_id") var musicId: String?)

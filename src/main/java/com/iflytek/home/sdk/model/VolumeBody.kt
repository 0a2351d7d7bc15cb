/*
 * Gson body that pairs a non-null device_id with an integer volume.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class VolumeBody(@SerializedName("device_id") val deviceId: String, val volume: Int)

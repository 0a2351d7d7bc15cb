/*
 * Gson-mapped device, music and group ids, each nullable and sent under snake_case keys.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class GroupBody(@SerializedName("device_id") var deviceId: String?,@SerializedName("music_id") var musicId: String?,@SerializedName("group_id") var groupId: String?)

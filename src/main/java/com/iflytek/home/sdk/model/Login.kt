/*
 * Gson mapping of a token response: access and refresh tokens, expiry, creation time under
 * created_at, and a message.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class Login(@SerializedName("access_token") val accessToken: String, @SerializedName("refresh_token") val refreshToken: String, @SerializedName("expires_in") val expiresIn: Long,@SerializedName("created_at") val cratedAt: Long,val message: String)

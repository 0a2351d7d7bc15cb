/*
 * Gson-mapped request fields for an authorization-code token exchange; grantType and redirectUri
 * have defaults, and code is serialized under its own name.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class AuthorizeBody(@SerializedName("client_id") val clientId: String,@SerializedName("grant_type") private val grantType: String = "authorization_code",@SerializedName("redirect_uri") private val redirectUri: String = "iflyos://authorize",val code: String,@SerializedName("code_verifier") val codeVerifier: String)

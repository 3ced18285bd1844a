/*
 * Holds the authorization call's JSON reply as Gson reads it; because every field has a default, a
 * missing key leaves null text or an expiresIn of zero.
 */
package com.garvidor.library.apiclient.models.auth

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Represent model for response JSON object from authorization call
 */
data class AuthResponse(
    @Expose @SerializedName("access_token") val accessToken: String? = null,
    @Expose @SerializedName("expires_in") val expiresIn: Int = 0,
    @Expose val scope: String? = null,
    @Expose @SerializedName("token_type") val tokenType: String? = null
){
    companion object {
        val DEFAULT_EXPIRE_TIME = 3600
    }
}

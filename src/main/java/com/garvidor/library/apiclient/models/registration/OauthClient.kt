/*
 * Mirrors an OAuth client record, mapping snake_case JSON keys to camelCase properties.
 */
package com.garvidor.library.apiclient.models.registration

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable, so absent JSON keys leave null; scope uses its property name as its
 * JSON key.
 */
data class OauthClient(
    @SerializedName("client_id") @Expose val clientId: String? = null,
    @SerializedName("client_secret") @Expose val clientSecret: String? = null,
    @SerializedName("redirect_uri") @Expose val redirectUri: String? = null,
    @SerializedName("grant_types") @Expose val grantTypes: String? = null,
    @Expose val scope: String? = null,
    @SerializedName("user_id") @Expose val userId: String? = null
)

package com.garvidor.library.apiclient.models.registration

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Represent model for response JSON object from registration call
 */
data class BaseRegistrationResponse(
    @Expose val idUser: Int?,
    @Expose val externalIdentifier: String,
    @Expose val password: String,
    @Expose val token: String,
    @Expose val createdAt: Long,
    //Original json field: `device`
    @SerializedName("device") val analytics: GarvidorDeviceAnalytics,
    @Expose val platform: Int,
    @Expose val fkApp: FkApp
)

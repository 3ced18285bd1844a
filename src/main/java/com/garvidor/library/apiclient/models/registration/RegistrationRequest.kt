/*
 * Builds the registration body sent to the API, renaming identifier to "externalIdentifier" and
 * analytics to "device".
 */
package com.garvidor.library.apiclient.models.registration

import com.garvidor.library.push.models.PushPlatformType
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * platform defaults to the GMS push platform id, and analytics stays null unless supplied.
 */
data class RegistrationRequest(
    @Expose @SerializedName("externalIdentifier") internal val identifier: String,
    @Expose @SerializedName("password") internal val password: String,
    @Expose @SerializedName("platform") internal val platform: Int = PushPlatformType.GMS.id,
    @Expose @SerializedName("device") internal val analytics: GarvidorAnalytics? = null
)

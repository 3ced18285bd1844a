/*
 * Represents a completed registration: server registration fields plus an OAuth client and a
 * "_links" object. The secondary constructor copies each BaseRegistrationResponse field and adds
 * the separately supplied oauthClient and links.
 */
package com.garvidor.library.apiclient.models.registration

import com.garvidor.library.apiclient.models.common.Links
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RegistrationResponse(
    val idUser: Int?,
    val externalIdentifier: String,
    val password: String,
    val token: String,
    val createdAt: Long,
    @SerializedName("device") val analytics: GarvidorDeviceAnalytics,
    val platform: Int,
    val fkApp: FkApp,
    @Expose val oauthClient: OauthClient,
    @SerializedName("_links") @Expose private val links: Links
) {
    constructor(base: BaseRegistrationResponse, oauthClient: OauthClient, links: Links)
            : this(
        idUser = base.idUser,
        externalIdentifier = base.externalIdentifier,
        password = base.password,
        token = base.token,
        createdAt = base.createdAt,
        analytics = base.analytics,
        platform = base.platform,
        fkApp = base.fkApp,
        oauthClient = oauthClient,
        links = links
    )
}

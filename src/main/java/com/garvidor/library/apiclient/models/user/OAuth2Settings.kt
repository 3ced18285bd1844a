/*
 * Holds OAuth2 client credentials, a timestamp and an optional access token, built from
 * registration and auth responses or from raw values; only the two-response constructor sets a
 * token, and the others leave it null so it can be assigned later through the mutable field.
 */
package com.garvidor.library.apiclient.models.user

import com.garvidor.library.apiclient.models.auth.AccessToken
import com.garvidor.library.apiclient.models.auth.AuthResponse
import com.garvidor.library.apiclient.models.registration.RegistrationResponse
import com.google.gson.annotations.Expose

data class OAuth2Settings(
        @Expose
        val clientId: String? = null,
        @Expose
        val clientSecret: String? = null,
        @Expose
        val timestamp: Long = 0L,
        @Expose
        var accessToken: AccessToken?
) {
        /**
         * auth.accessToken must be non-null, otherwise the !! throws; the registration's createdAt
         * becomes the timestamp.
         */
        constructor(reg: RegistrationResponse, auth: AuthResponse) :
                this(reg.oauthClient.clientId,
                        reg.oauthClient.clientSecret,
                        reg.createdAt,
                        AccessToken(auth.accessToken!!, auth.expiresIn))

        constructor(reg: RegistrationResponse) :
                this(reg.oauthClient.clientId,
                        reg.oauthClient.clientSecret,
                        reg.createdAt,
                        null)

        constructor(clientId: String, clientSecret: String, timestamp: Long) :
                this(clientId,
                        clientSecret,
                        timestamp,
                        null)
}

/*
 * Holds a user's credentials, push token state and OAuth2 settings, and exposes the current access
 * token string and whether it is still unexpired.
 */
package com.garvidor.library.apiclient.models.user

import com.garvidor.library.push.models.PushPlatformToken

data class User(
        val id: Int = 0,
        val identifier: String,
        val password: String,
        var pushToken: PushPlatformToken? = null,
        var pushTokenSentToServer: Boolean = false,
        var oAuth2Settings: OAuth2Settings? = null
) {
        constructor(identifier: String, password: String) : this(0, identifier, password, null, false, null)

        val accessToken: String?
                get() = oAuth2Settings?.accessToken?.token

        /**
         * A missing settings object or token counts as expireAt 0, so the result is false;
         * otherwise expireAt is compared against the current epoch milliseconds.
         */
        val isAccessTokenValid: Boolean
                get() = oAuth2Settings?.accessToken?.expireAt ?: 0 > System.currentTimeMillis()
}

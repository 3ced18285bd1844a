/*
 * Request body for changing the push token, which Gson writes under the keys token and platform.
 */
package com.garvidor.library.apiclient.models.user

import com.garvidor.library.push.models.PushPlatformType
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ChangePushTokenRequest(
    @Expose
    @SerializedName("token")
    internal val token: String,
    @Expose
    @SerializedName("platform")
    internal val platform: Int = PushPlatformType.GMS.id
)

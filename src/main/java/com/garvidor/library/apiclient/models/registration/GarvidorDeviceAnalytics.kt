/*
 * Holds device and operating-system details that Gson maps to dotted JSON keys such as
 * "device.maker".
 */
package com.garvidor.library.apiclient.models.registration

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All fields are private, so only Gson's reflection reads them, and the null defaults let callers
 * fill in just the values they know.
 */
data class GarvidorDeviceAnalytics(
    @SerializedName("device.maker") @Expose private val deviceMaker: String? = null,
    @SerializedName("device.model") @Expose private val deviceModel: String? = null,
    @SerializedName("device.name") @Expose private val deviceName: String? = null,
    @SerializedName("os.version") @Expose private val osVersion: String? = null,
    @SerializedName("os.sdk") @Expose private val osSdk: String? = null,
    @SerializedName("os.name") @Expose private val osName: String? = null,
    @SerializedName("library.version") @Expose private val libraryVersion: String? = null
) : GarvidorAnalytics()

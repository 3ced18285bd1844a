/*
 * Carries the operating system name and library version as an analytics model, written under the
 * dotted JSON keys os.name and library.version.
 */
package com.garvidor.library.apiclient.models.registration

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Both fields are private and default to null.
 */
data class GarvidorBaseAnalytics(
    /**
     * Device operating system name
     */
    @Expose @SerializedName("os.name") private val osName: String? = null,
    /**
     * Library version
     */
    @Expose @SerializedName("library.version") private val libraryVersion: String? = null,
) : GarvidorAnalytics()

package com.garvidor.library.apiclient.models.auth

import com.google.gson.annotations.SerializedName

/**
 * Authorization request object with attributes
 * that should be transform to JSON request
 */
internal data class AuthRequest(
        /**
         * [String] attribute that should be wrapped as `client_id` in JSON presentation
         */
        @SerializedName("client_id") internal val clientId:String?=null,
        /**
         * [String] attribute that should be wrapped as `client_secret` in JSON presentation
         */
        @SerializedName("client_secret") internal val clientSecret:String?=null,
        /**
         * [String] attribute that should be wrapped as `grant_type` in JSON presentation
         */
        @SerializedName("grant_type") internal val grantType:String?=null)

package com.garvidor.library.apiclient.models.auth

/**
 * Token representation
 */
data class AccessToken @JvmOverloads constructor(
        /**
         * Access token value
         */
        val token: String,
        /**
         * Seconds to expiration time
         *
         * [expireAt] should be calculated base on the [expireIn] value
         *
         * @see expireAt
         */
        val expireIn: Int,
        /**
         * Expiration time in milliseconds
         *
         * Calculate base on [expireIn] value
         *
         * @see expireIn
         */
        val expireAt: Long = System.currentTimeMillis() + expireIn * 1000,
        /**
         * Function of the token
         */
        val scope: String? = null,
        /**
         * Token type
         */
        val tokenType: Type = Type.Bearer) {

    /**
     * Available token types
     */
    enum class Type {
        /**
         * The only token type, and the default for tokenType.
         */
        Bearer,
    }

    companion object {
        /**
         * In seconds, like expireIn; passed as expireIn it sets expireAt 3,600,000 ms after
         * creation.
         */
        val DEFAULT_EXPIRE_TIME = 3600 //in seconds, 1 hour
    }
}

package com.garvidor.library.exceptions

/**
 * A push platform (e.g. Google Play services) is unavailable on this device.
 */
class PushServicesException(
    private val errorCode: Int,
    private val platformType: String,
    errorDesc: String,
    private val resolvable: Boolean
) : Exception(errorDesc) {

    fun getReasonCode(): Int = errorCode

    fun getPlatform(): String = platformType

    fun isUserResolvable(): Boolean = resolvable
}

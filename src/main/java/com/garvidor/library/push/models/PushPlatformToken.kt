/*
 * Pairs a push token string with the platform that issued it.
 */
package com.garvidor.library.push.models

data class PushPlatformToken(val platformType: PushPlatformType,
                             val pushToken: String) {
}

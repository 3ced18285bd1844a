/*
 * Lists the push platforms, each mapped to a fixed integer id from 1 to 6.
 */
package com.garvidor.library.push.models

enum class PushPlatformType {
    GMS, IOS, WINDOWS, WEB, HMS, NONE;

    val id: Int
        get() = when (this) {
            GMS -> 1
            IOS -> 2
            WINDOWS -> 3
            WEB -> 4
            HMS -> 5
            NONE -> 6
        }

    companion object {
        /**
         * Scans the values for a matching id and throws NoSuchElementException when none matches,
         * for example fromId(0).
         */
        fun fromId(id: Int) = values().first { it.id == id }
    }
}

/*
 * Maps a format string to a constant by exact, case-sensitive match, returning FULLSCREEN for any
 * unrecognized string.
 */
package com.zallavex.spns.client.android

import kotlin.jvm.JvmStatic

enum class SPNSInboxItemFormat(private val value: String) {
    FULLSCREEN("fullscreen"),
    BANNER("banner");

    companion object {

        @JvmStatic
        fun parse(value: String): SPNSInboxItemFormat {
            return values().firstOrNull { it.value == value } ?: FULLSCREEN
        }
    }
}

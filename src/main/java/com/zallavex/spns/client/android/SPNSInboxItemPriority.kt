/*
 * Maps a priority string to a constant by exact, case-sensitive match, so unrecognized strings
 * such as "High" become DEFAULT.
 */
package com.zallavex.spns.client.android

import kotlin.jvm.JvmStatic

enum class SPNSInboxItemPriority(private val value: String) {
    LOW("low"), DEFAULT("default"), HIGH("high");

    companion object {

        @JvmStatic
        fun parse(value: String): SPNSInboxItemPriority {
            return values().firstOrNull { it.value == value } ?: DEFAULT
        }
    }
}

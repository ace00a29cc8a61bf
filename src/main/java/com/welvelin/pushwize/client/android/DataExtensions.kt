/*
 * Parses a nullable string into a UUID, giving null when it is empty or malformed.
 */
package com.welvelin.pushwize.client.android

import java.util.UUID

fun String?.toUUID(): UUID? {
    return if (this.isNullOrEmpty()) {
        null
    } else {
        this.runCatching { UUID.fromString(this) }
            .getOrNull()
    }
}

package com.welvelin.pushwize.client.android

import java.io.Serializable
import java.util.UUID

/**
 * A notification the server defines for this device to show locally; the id is the one the
 * delivery statistics of local notifications carry.
 */
data class PushwizeLocalNotification(
    val id: UUID?,
    val title: String?,
    val subtitle: String?,
    val text: String?
) : Serializable

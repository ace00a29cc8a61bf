/*
 * Holds one inbox message as mutable, Serializable properties. Equality and hashing depend on
 * requestId alone, so two items with the same id count as one entry in sets and maps, even if
 * their titles or flags differ.
 */
package com.zallavex.spns.client.android

import java.io.Serializable
import java.net.URL
import java.util.Date

data class SPNSInboxItem(
    var requestId: Long = 0,
    var timestamp: Date? = null,
    var expiry: Date? = null,
    var title: String? = null,
    var text: String? = null,
    var iconUrl: URL? = null,
    var zipUrl: URL? = null,
    var extractedUrl: URL? = null,
    var format: SPNSInboxItemFormat? = null,
    var isPopup: Boolean = false,
    var isRetain: Boolean = false,
    var isKeepForever: Boolean = false,
    var isRead: Boolean = false,
    var priority: SPNSInboxItemPriority? = null,
    var extra: Map<String, Serializable>? = null
) : Serializable {

    companion object {
        private const val serialVersionUID = 1251979338868423680L
    }

    fun hasHtmlContent(): Boolean {
        return zipUrl != null
    }

    // Items are identified by their request id only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SPNSInboxItem) return false
        return requestId == other.requestId
    }

    override fun hashCode(): Int {
        // Uses only requestId so that it agrees with equals. For requestId 5 this gives 527 + 5 =
        // 532.
        return 17 * 31 + requestId.hashCode()
    }
}

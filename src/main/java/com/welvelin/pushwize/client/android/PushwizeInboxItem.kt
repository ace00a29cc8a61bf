package com.welvelin.pushwize.client.android

import java.io.Serializable
import java.net.URL
import java.util.Date

/**
 * A class representing an inbox item received via push.
 * Instances of this class will be retrieved from Inbox Service of Pushwize server.
 */
data class PushwizeInboxItem(
    var requestId: Long = 0,
    var timestamp: Date? = null,
    var expiry: Date? = null,
    var title: String? = null,
    var text: String? = null,
    var iconUrl: URL? = null,
    var zipUrl: URL? = null,
    var extractedUrl: URL? = null,
    var format: PushwizeInboxItemFormat? = null,
    var isPopup: Boolean = false,
    var isRetain: Boolean = false,
    var isKeepForever: Boolean = false,
    var isRead: Boolean = false,
    var priority: PushwizeInboxItemPriority? = null,
    var extra: Map<String, Serializable>? = null,
): Serializable {
    companion object {
        /**
         * Fixed so stored serialized items still deserialize after the class gains fields.
         */
        private const val serialVersionUID = 1251979338868423680L
    }

    /**
     * Return whether the push has html content.
     * @return The boolean value to indicate if the push has html content.
     */
    fun hasHtmlContent(): Boolean = zipUrl != null

    /**
     * Identity is requestId alone; two items with different title or read state are still equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushwizeInboxItem) return false
        if (requestId != other.requestId) return false
        return true
    }
    /**
     * Uses only requestId to stay consistent with equals.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + requestId.hashCode()
        return result
    }
}

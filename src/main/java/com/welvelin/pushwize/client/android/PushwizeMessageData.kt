/*
 * Holds the parsed fields of one push message behind the PushwizeMessage interface. The text
 * argument is stored as alertMessage, and text reads it back from there. Equality and hashing use
 * only requestId, title, subtitle, text and the extra data. toDataUri turns the text and the
 * extras into a form-urlencoded data Uri.
 */
package com.welvelin.pushwize.client.android

import android.net.Uri
import java.util.Collections
import java.util.UUID

class PushwizeMessageData
/**
 * Creates a parsed push message information object for the Pushwize SDK.
 */(requestId: Long?,
                        extras: Map<String, String>,
                        title: String?,
                        subtitle: String?,
                        text: String?,
                        imageUrl: String?,
                        originalPriority: Int,
                        priority: Int,
                        sentTime: Long,
                        ttl: Int,
                        isEncrypted: Boolean,
                        localNotificationId: UUID? = null): PushwizeMessage {
    override val requestId: Long?
    override val extraData: Map<String, String>
        get() = Collections.unmodifiableMap(field)
    override val title: String?
    override val subtitle: String?
    @Deprecated("Use {@link PushwizeMessage#getText()} instead")
    override val alertMessage: String?
    override val imageUrl: String?
    override val originalPriority: Int
    override val priority: Int
    override val sentTime: Long
    override val ttl: Int
    override val isEncrypted: Boolean
    override val localNotificationId: UUID?

    init {
        this.requestId = requestId
        // The caller's map is kept as is. The getter wraps it in an unmodifiable view on every
        // read, so later changes to the caller's map still show through.
        this.extraData = extras
        this.title = title
        this.subtitle = subtitle
        // The text parameter is kept only here. Both text and alertMessage return this value.
        this.alertMessage = text
        this.imageUrl = imageUrl
        this.originalPriority = originalPriority
        this.priority = priority
        this.sentTime = sentTime
        this.ttl = ttl
        this.isEncrypted = isEncrypted
        this.localNotificationId = localNotificationId
    }

    override val text: String?
        get() = alertMessage

    // Accepts any PushwizeMessage implementation, not only this class. Priorities, sentTime, ttl,
    // imageUrl, isEncrypted and localNotificationId are ignored, so two messages that differ only
    // in sentTime are equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is PushwizeMessage) {
            return false
        }

        val anotherExtraData: Map<String, String> = other.extraData

        if (equals(requestId, other.requestId)
                && equals(title, other.title)
                && equals(subtitle, other.subtitle)
                && equals(alertMessage, other.text)
                && equals(extraData, anotherExtraData)) {
            return true
        }

        return false
    }

    private fun equals(a: Any?, b: Any?): Boolean {
        return a == b
    }

    // Leaves out requestId but stays consistent with equals, because equal messages share every
    // field hashed here.
    override fun hashCode(): Int {
        var hash = 17
        hash = 31 * hash + if (title == null) 0 else title.hashCode()
        hash = 31 * hash + if (subtitle == null) 0 else subtitle.hashCode()
        hash = 31 * hash + if (alertMessage == null) 0 else alertMessage.hashCode()
        hash = 31 * hash + extraData.hashCode()

        return hash
    }

    // The text goes first under PNS-Message-Text, followed by the extras in the map's iteration
    // order. The Builder percent-encodes each pair. For example, text "Hi there" with extra k=v
    // gives the prefix followed by PNS-Message-Text=Hi%20there&k=v.
    override fun toDataUri(): Uri {
        val uriBuilder = Uri.Builder()
        if (alertMessage != null) {
            uriBuilder.appendQueryParameter(
                    "PNS-Message-Text",
                    alertMessage)
        }
        val params: Set<Map.Entry<String, String>> = extraData.entries
        for (entry in params) {
            uriBuilder.appendQueryParameter(entry.key, entry.value)
        }

        return Uri.parse(URLENCODED_DATA_URI_PREFIX
                + uriBuilder.build().encodedQuery)
    }

    companion object {
        /**
         * Default prefix for data [Uri] generation.
         */
        private const val URLENCODED_DATA_URI_PREFIX = "data:application/x-www-form-urlencoded;charset=UTF-8,"
    }
}

package com.welvelin.pushwize.client.android

import android.content.Intent
import android.net.Uri
import java.util.UUID

/**
 * Equality across implementations uses only request id, title, subtitle, text and extra data.
 * Priority, times, image and encryption do not count.
 */
interface PushwizeMessage {

    /**
     * Returns the request id if available, or null otherwise.
     */
    val requestId: Long?

    /**
     * Returns the extra data associated with the push message.
     */
    val extraData: Map<String, String>

    /**
     * Returns the notification title.
     */
    val title: String?

    /**
     * Returns the notification subtitle.
     */
    val subtitle: String?

    /**
     * Returns the notification text, replaces [PushwizeMessage.alertMessage].
     */
    val text: String?

    /**
     * Returns the notification text, use [PushwizeMessage.text] instead.
     */
    @Deprecated("Use {@link PushwizeMessage#getText()} instead")
    val alertMessage: String?

    /**
     * Returns the URL for the image included in the push message or null if not available.
     */
    val imageUrl: String?

    /**
     * Returns the original priority that came with the message.
     */
    val originalPriority: Int

    /**
     * Returns the priority of the notification.
     */
    val priority: Int

    /**
     * Returns the time the message was sent.
     */
    val sentTime: Long

    /**
     * Returns the time to live (TTL) value of the notification.
     */
    val ttl: Int

    /**
     * Tells if the message is encrypted or not.
     */
    val isEncrypted: Boolean

    /**
     * Returns the unique identifier of the local notification, or `null` if not available.
     */
    val localNotificationId: UUID?

    /**
     * Constructs [Uri] from the message.
     * The created [Uri] will start with "data:application/x-www-form-urlencoded;charset=UTF-8,",
     * hence it will preserve the data about the message.
     *
     * @return Virtual [Uri] representing the push message.
     */
    fun toDataUri(): Uri

    companion object {
        /**
         * Parses notification information from the received notification intent,
         * and saves the information to a [PushwizeMessage]
         * instance.
         *
         * @param intent The notification intent opened by the user.
         * @return Parsed information about the notification.
         */
        fun fromIntent(intent: Intent): PushwizeMessage? {
            // Returns null when the intent does not hold a parseable message.
            return PushwizeMessageParser.fromIntent(intent)
        }
    }
}

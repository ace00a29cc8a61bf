/*
 * Turns push data into PushwizeMessageData, either from a raw key/value map or from the extras of
 * an Intent. parseMessage takes the known header keys out of the map, which changes the caller's
 * map. Whatever is left becomes extra data. When encryption applies, the encrypted payload entry
 * is replaced by its decrypted pairs. The short overload works out the encryption flag itself,
 * while the worker calls the long one with a flag it stored earlier. fromIntent reads its own set
 * of bundle keys rather than the PNS header keys.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.HashMap
import java.util.LinkedHashMap

internal object PushwizeMessageParser {

    const val KEY_LOCAL_NOTIFICATION_ID = "PNS-Local-Notification-Id"

    const val KEY_REQUEST_ID = "PNS-Request-Id"

    const val KEY_TITLE = "PNS-Message-Title"
    const val KEY_SUBTITLE = "PNS-Message-Subtitle"
    const val KEY_TEXT = "PNS-Message-Text"
    const val KEY_IMAGE_URL = "PNS-Image-URL"

    const val CHARSET = "UTF-8"

    /**
     * The encryption flag is true only when encryption is enabled for the engine and
     * PushwizeEncryptionHelper reports the payload as encrypted; otherwise the payload key is kept
     * as an ordinary extra.
     */
    @Throws(PushwizeException::class)
    fun parseMessage(context: Context, rawData: MutableMap<String, String>, originalPriority: Int, priority: Int, sentTime: Long, ttl: Int): PushwizeMessageData {
        return parseMessage(context, rawData, originalPriority, priority, sentTime, ttl, PushwizeEngineUtility.isEncryptionEnabled(context) && PushwizeEncryptionHelper.isPayloadEncrypted(rawData))
    }

    @JvmStatic
    @Throws(PushwizeException::class)
    fun parseMessage(context: Context, rawData: MutableMap<String, String>, originalPriority: Int, priority: Int, sentTime: Long, ttl: Int, isEncrypted: Boolean): PushwizeMessageData {
        // The request id is removed from rawData only after it parses. An empty or non-numeric
        // value, such as "abc", stays in the map and so reaches extraData, while requestId becomes
        // null.
        val requestId = if (rawData.containsKey(KEY_REQUEST_ID)) {
            val value = rawData[KEY_REQUEST_ID]
            if (value == null || value.isEmpty()) {
                Log.w("Pushwize", "Request id is empty.")
                null
            } else {
                try {
                    val parsedId = value.toLong()
                    rawData.remove(KEY_REQUEST_ID)
                    parsedId
                } catch (e: NumberFormatException) {
                    Log.e("Pushwize", "Failed to parse request id as Long value.", e)
                    null
                }
            }
        } else null

        val localNotificationId = rawData.remove(KEY_LOCAL_NOTIFICATION_ID).toUUID()

        // Removing these keys, rather than just reading them, keeps them out of extraData built
        // below.
        val messageTitle = rawData.remove(KEY_TITLE)
        val messageSubTitle = rawData.remove(KEY_SUBTITLE)
        val messageText = rawData.remove(KEY_TEXT)
        val imageUrl = rawData.remove(KEY_IMAGE_URL)

        // Every key still in rawData here is either copied as-is or, for the encrypted payload,
        // expanded into several decrypted entries. Because of that expansion the initial capacity
        // is only a hint.
        val extraData = HashMap<String, String>(rawData.size)
        // iterate over a copy of the keys, the encrypted payload is removed from rawData inside the loop
        for (key in rawData.keys.toList()) {
            // When isEncrypted is false, an entry with this key is copied into extraData unchanged
            // like any other.
            if (key == "PNS-Encrypted-Payload" && isEncrypted) {
                extraData.putAll(PushwizeEncryptionHelper.decryptFromJwt(context, rawData[key]))
                rawData.remove(key)
            } else {
                rawData[key]?.let { extraData[key] = it }
            }
        }
        return PushwizeMessageData(requestId, extraData, messageTitle, messageSubTitle, messageText, imageUrl, originalPriority, priority, sentTime, ttl, isEncrypted, localNotificationId)
    }

    /**
     * Returns null when the Intent or its extras are absent. Extras come only from the nested
     * bundle, and only from its String values.
     */
    fun fromIntent(intent: Intent?): PushwizeMessage? {
        val bundle = intent?.extras ?: return null

        val extras = LinkedHashMap<String, String>()
        val extraDataBundle = bundle.getBundle("com.welvelin.pushwize.client.android.extra")
        if (extraDataBundle != null) {
            for (key in extraDataBundle.keySet()) {
                extraDataBundle.getString(key)?.let { extras[key] = it }
            }
        }

        // getLong falls back to 0 when the key is missing, so a message built here always has a
        // non-null request id.
        val requestId = bundle.getLong(KEY_REQUEST_ID, 0)
        val localNotificationId = bundle.getString(KEY_LOCAL_NOTIFICATION_ID).toUUID()
        val messageTitle = bundle.getString("com.welvelin.pushwize.client.android.title")
        val messageSubTitle = bundle.getString("com.welvelin.pushwize.client.android.subtitle")
        val messageText = bundle.getString("com.welvelin.pushwize.client.android.text")
        val imageUrl = bundle.getString("com.welvelin.pushwize.client.android.imageUrl")
        val originalPriority = bundle.getInt("com.welvelin.pushwize.client.android.originalPriority")
        val priority = bundle.getInt("com.welvelin.pushwize.client.android.priority")
        val sentTime = bundle.getLong("com.welvelin.pushwize.client.android.sentTime")
        val ttl = bundle.getInt("com.welvelin.pushwize.client.android.ttl")
        val isEncrypted = bundle.getBoolean("com.welvelin.pushwize.client.android.encryption")
        return PushwizeMessageData(
            requestId, extras, messageTitle, messageSubTitle, messageText, imageUrl,
            originalPriority, priority,
            sentTime, ttl, isEncrypted,
            localNotificationId
        )
    }
}

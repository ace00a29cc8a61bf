/*
 * A serializable record of one delivery event, with optional string details, that is stored in the
 * pending list and uploaded as one JSON object.
 */
package com.welvelin.pushwize.client.android

import java.io.Serializable
import java.util.HashMap
import java.util.UUID
import org.json.JSONObject

internal data class PushwizeDeliveryStatisticsStatus(val requestId: Long?, val localNotificationId: UUID?, val event: PushwizeDeliveryStatisticsEvent, val timestamp: Long) : Serializable {

    /** Kept out of the constructor so that equality ignores it: a stored status is found again after details were added. */
    private val details: MutableMap<String, String> = HashMap()

    /**
     * The first value for a key wins; the result tells whether this call stored it.
     */
    fun addExtraDetailIfNotExist(key: String, value: String): Boolean {
        return if (hasExtraDetail(key)) {
            false
        } else {
            details[key] = value
            true
        }
    }

    fun hasExtraDetail(key: String): Boolean {
        return details.containsKey(key)
    }

    fun hasExtraDetails(): Boolean {
        return details.isNotEmpty()
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            // Remote request id and local notification id share the "request" key
            if (requestId != null) {
                put("request", requestId)
            }
            if (localNotificationId != null) {
                // If both ids are set, the local notification id overwrites the remote id under
                // "request".
                put("request", localNotificationId)
            }
            put("event", event.toString())
            put("timestamp", timestamp)

            // The "details" key is left out entirely when no details exist, rather than written as
            // an empty object.
            if (details.isNotEmpty()) {
                val detailsJson = JSONObject().apply {
                    for (entry in details.entries) {
                        put(entry.key, entry.value)
                    }
                }

                put("details", detailsJson)
            }
        }
    }

    override fun toString(): String {
        return "PushwizeStatisticsDeliveryStatus { requestId=$requestId, localNotificationId=$localNotificationId, event=$event, timestamp=$timestamp, details=$details }"
    }

}

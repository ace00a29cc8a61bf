/*
 * Entry point for an incoming push. It parses the data, reports RECEIVED delivery statistics, and
 * drops the message during quiet time. Otherwise it serializes the message into WorkManager Data
 * and enqueues PushwizeNotificationProcessingWorker, which rebuilds the message and shows it.
 * Statistics are sent before the quiet-time check, so silenced messages are still counted as
 * received.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

internal object PushwizeNotificationHandler {
    @JvmStatic
    fun handleIncomingNotification(context: Context, data: MutableMap<String, String>, originalPriority: Int, priority: Int, sentTime: Long, ttl: Int) {
        // A parse failure ends handling here, with no statistics sent and no work enqueued.
        val message = try {
            PushwizeMessageParser.parseMessage(context, data, originalPriority, priority, sentTime, ttl)
        } catch (e: PushwizeException) {
            PushwizeLog.e("Failed to initialize message parser", e)
            return
        }

        val pushwizePreferences = PushwizePreferences.getInstance(context)

        if (message.requestId != null || message.localNotificationId != null) {
            sendDeliveryStatistics(context, pushwizePreferences, message)
        }

        val quietTime = pushwizePreferences.quietTime
        if (quietTime != null && quietTime.isQuietNow()) {
            PushwizeLog.d("Quiet time is active: silencing push message.")
            return
        }

        val inputData = createInputDataFromPushwizeMessage(message)

        val request = OneTimeWorkRequest.Builder(PushwizeNotificationProcessingWorker::class.java)
            .setInputData(inputData)
            .build()

        WorkManager.getInstance(context).enqueue(request)
    }

    /**
     * Each id that is present sends its own RECEIVED event, so a message carrying both ids
     * produces two events.
     */
    private fun sendDeliveryStatistics(context: Context, pushwizePreferences: PushwizePreferences, message: PushwizeMessage) {
        message.requestId?.let {
            PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(
                context,
                pushwizePreferences,
                it,
                PushwizeDeliveryStatisticsEvent.RECEIVED
            )
        }
        message.localNotificationId?.let {
            PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(
                context,
                pushwizePreferences,
                it,
                PushwizeDeliveryStatisticsEvent.RECEIVED
            )
        }
    }

    /**
     * These keys must match what the worker reads back. The typed values are read by fixed keys.
     * The String values, including title and text under their PNS header keys, are fed back into
     * parseMessage as raw data.
     */
    private fun createInputDataFromPushwizeMessage(message: PushwizeMessage): Data {
        val dataBuilder = Data.Builder()
            .putString(PushwizeMessageParser.KEY_TITLE, message.title)
            .putString(PushwizeMessageParser.KEY_SUBTITLE, message.subtitle)
            .putString(PushwizeMessageParser.KEY_TEXT, message.text)
            .putString(PushwizeMessageParser.KEY_IMAGE_URL, message.imageUrl)
            .putInt("PNS-Original-Priority", message.originalPriority)
            .putInt("PNS-Priority", message.priority)
            .putLong("PNS-Sent-Time", message.sentTime)
            .putInt("PNS-Time-To-Live", message.ttl)
            .putBoolean("PNS-Is-Encrypted", message.isEncrypted)


        message.requestId?.let {
            // The request id is stored as a String so the worker's reparse can handle it with
            // toLong again.
            dataBuilder.putString(PushwizeMessageParser.KEY_REQUEST_ID, it.toString())
        }

        message.localNotificationId?.let {
            dataBuilder.putString(PushwizeMessageParser.KEY_LOCAL_NOTIFICATION_ID, it.toString())
        }

        // Extras are added after the fixed fields. An extra whose key equals a header key replaces
        // the value written above.
        if (message.extraData.isNotEmpty()) {
            for ((key, value) in message.extraData.entries) {
                dataBuilder.putString(key, value)
            }
        }
        return dataBuilder.build()
    }
}

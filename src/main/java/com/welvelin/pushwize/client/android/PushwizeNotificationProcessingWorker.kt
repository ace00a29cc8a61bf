/*
 * Background worker that shows, or revokes, the notification for a message enqueued by
 * PushwizeNotificationHandler. It rebuilds the message from the worker input data by reparsing
 * every String entry with the stored typed fields, then hands it to showNotification. A message
 * carrying PNS-Revoke cancels notifications and posts nothing. Any other message goes through the
 * configured PushNotificationBuilder, with channel setup on Android O and above, before being
 * posted.
 */
package com.welvelin.pushwize.client.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/** @suppress */
class PushwizeNotificationProcessingWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    /**
     * A missing message yields Result.failure. After that, success is returned even when
     * showNotification logs an error and returns early.
     */
    override fun doWork(): Result {
        val message = try {
            getMessageFromInputData()
                ?: throw PushwizeException("Failed to get message from input data, message is null")
        } catch (e: PushwizeException) {
            PushwizeLog.e("Pushwize message is not available. Cannot create notification.")
            return Result.failure()
        }

        val pushwizePreferences = PushwizePreferences.getInstance(applicationContext)
        showNotification(applicationContext, pushwizePreferences, message)
        return Result.success()
    }

    @Throws(PushwizeException::class)
    private fun getMessageFromInputData(): PushwizeMessage? {
        val keyValMap = inputData.keyValueMap
        // Empty input yields null, which doWork turns into a failure.
        if (keyValMap.isEmpty()) {
            return null
        }
        val extraData = LinkedHashMap<String, String>()
        // Only String values are gathered, so the int, long and boolean fields stay out of the raw
        // map. Title, subtitle, text, image URL and both ids do go in, and parseMessage pulls them
        // out again.
        for ((key, value) in keyValMap) {
            if (value is String) {
                extraData[key] = value
            }
        }

        // PushwizeNotificationHandler always writes these five keys with exactly these types.
        val originalPriority = (keyValMap["PNS-Original-Priority"] as Int)
        val priority = (keyValMap["PNS-Priority"] as Int)
        val sentTime = (keyValMap["PNS-Sent-Time"] as Long)
        val timeToLive = (keyValMap["PNS-Time-To-Live"] as Int)
        val isEncrypted = (keyValMap["PNS-Is-Encrypted"] as Boolean)

        // The encrypted payload was already decrypted and removed during the first parse, so
        // reparsing with isEncrypted true finds no payload key and does not decrypt again.
        return PushwizeMessageParser.parseMessage(
            applicationContext,
            extraData,
            originalPriority,
            priority,
            sentTime,
            timeToLive,
            isEncrypted
        )
    }

    companion object {
        private const val INIT_FAILED_ERROR = "Failed to initialize push notification builder."

        private fun showNotification(context: Context, pushwizePreferences: PushwizePreferences, message: PushwizeMessage) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (notificationManager == null) {
                PushwizeLog.e("Error building notification: NotificationManager not available.")
                return
            }

            // A revoke message only cancels. "all" clears every notification. Otherwise the value
            // is parsed as a Long and narrowed to an Int id, so "42" cancels notification 42.
            if (message.extraData.isNotEmpty() && message.extraData["PNS-Revoke"] != null) {
                val revokeId = message.extraData["PNS-Revoke"]
                if ("all" == revokeId) {
                    notificationManager.cancelAll()

                } else { // revoke a single notification by its id
                    try {
                        notificationManager.cancel(revokeId!!.toLong().toInt())
                    } catch (e: NumberFormatException) {
                        Log.e("Pushwize", "Provided request id is not a number: unable to revoke previous notification.")
                    }
                }
                return
            }


            val pushNotificationBuilder = getNotificationBuilder(pushwizePreferences)

            val notification: Notification?
            val notificationId: Int
            // Any exception from the builder abandons the notification; it is logged as a warning
            // and nothing is posted.
            try {
                notification = pushNotificationBuilder.buildNotification(context, message)
                notificationId = pushNotificationBuilder.getNextId(message)
            } catch (e: Exception) {
                PushwizeLog.w("Error building notification", e)
                return
            }

            // could be null
            if (notification == null) {
                return
            }

            // The last receive date is recorded only once a non-null notification exists, and
            // before it is posted.
            pushwizePreferences.setLastReceiveDate()

            // On Android O and above, the channel group and channel are created before notify. A
            // null result is only logged, and notify is still called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val group = pushNotificationBuilder.buildNotificationChannelGroup(context, message, notificationManager)
                if (group == null) {
                    PushwizeLog.w("Notification channel group is not available at notification creation.")
                }

                // create the Channel
                val channel = pushNotificationBuilder.buildNotificationChannel(context, message, notificationManager)
                if (channel == null) {
                    PushwizeLog.e("Failed to create notification channel.")
                }
            }

            notificationManager.notify(notificationId, notification)
        }

        /**
         * If the stored builder class cannot be instantiated, BasicPushNotificationBuilder is used
         * instead. The RuntimeException branch also catches the null-pointer error thrown when no
         * builder class is stored.
         */
        private fun getNotificationBuilder(pushwizePreferences: PushwizePreferences): PushNotificationBuilder {
            val pushNotificationBuilder = try {
                pushwizePreferences.pushNotificationBuilder!!.newInstance()
            } catch (e: InstantiationException) {
                PushwizeLog.e(INIT_FAILED_ERROR, e)
                BasicPushNotificationBuilder()
            } catch (e: IllegalAccessException) {
                PushwizeLog.e(INIT_FAILED_ERROR, e)
                BasicPushNotificationBuilder()
            } catch (e: RuntimeException) {
                PushwizeLog.e(INIT_FAILED_ERROR, e)
                BasicPushNotificationBuilder()
            }
            return pushNotificationBuilder
        }
    }
}

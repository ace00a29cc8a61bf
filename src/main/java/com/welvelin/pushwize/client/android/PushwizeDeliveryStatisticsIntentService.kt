/*
 * Records a delivery statistics event from an intent's extras and then fires any PendingIntent
 * those extras carry. The extras must hold a remote request id or a local notification id, plus a
 * statistics type. A status is recorded through PushwizeDeliveryStatisticsManager for whichever
 * ids are present. The PendingIntent step runs whenever extras exist, even when the statistics
 * fields were missing.
 */
package com.welvelin.pushwize.client.android

import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import java.util.UUID

abstract class PushwizeDeliveryStatisticsIntentService : IntentService(SERVICE_NAME) {

    override fun onHandleIntent(intent: Intent?) {
        val extras = intent?.extras

        if (extras == null) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "$SERVICE_NAME started, but intent or data is not available.")
            }
        } else {
            // Either a remote request id or a local notification id is required, together with the statistics type
            if (!(extras.containsKey("com.welvelin.pushwize.client.android.requestId") || extras.containsKey("com.welvelin.pushwize.client.android.localNotificationId")) ||
                    !extras.containsKey("com.welvelin.pushwize.client.android.statisticsType")) {

                if (PushwizeLog.LOG_ENABLED) {
                    Log.e("Pushwize", "$SERVICE_NAME started, but statistics related fields are missing from data.")
                }
            } else {

                // The containsKey check makes an absent key null rather than the 0 that getLong
                // would return, so no event is sent for a nonexistent request.
                val requestId = if (extras.containsKey("com.welvelin.pushwize.client.android.requestId")) extras.getLong("com.welvelin.pushwize.client.android.requestId") else null
                val localNotificationId = if (extras.containsKey("com.welvelin.pushwize.client.android.localNotificationId")) extras.getString("com.welvelin.pushwize.client.android.localNotificationId")?.toUUID() else null
                // The stored int is used as the enum's ordinal; for example, 0 selects the first
                // declared PushwizeDeliveryStatisticsEvent.
                val typeId = extras.getInt("com.welvelin.pushwize.client.android.statisticsType")
                val statisticsEventType = PushwizeDeliveryStatisticsEvent.values()[typeId]

                // The two ids are checked independently, so extras carrying both record two
                // separate statuses with the same event type.
                if (requestId != null) {
                    PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(applicationContext, PushwizePreferences.getInstance(applicationContext), requestId, statisticsEventType)
                }

                if (localNotificationId != null) {
                    PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(applicationContext, PushwizePreferences.getInstance(applicationContext), localNotificationId, statisticsEventType)
                }
            }

            // This runs after recording and also when the statistics fields were missing, so the
            // user's action still proceeds.
            executePendingIntentIfAvailable(extras)
        }
    }

    private fun executePendingIntentIfAvailable(extras: Bundle) {
        if (!extras.containsKey("com.welvelin.pushwize.client.android.pendingIntent")) {
            return
        }

        // A null or non-PendingIntent value under the key ends the method quietly.
        val pendingIntent = extras.getParcelable<PendingIntent>("com.welvelin.pushwize.client.android.pendingIntent") ?: return

        try {
            pendingIntent.send()
        } catch (exception: PendingIntent.CanceledException) {
            Log.e("Pushwize", "Failed to send pending intent, the PendingIntent is no longer allowing more intents to be sent through it.", exception)
        }
    }

    companion object {
        private const val SERVICE_NAME = "Pushwize - Notification Action Service"
    }

}

/*
 * Activity launched when a notification is tapped. In onStart it reads the intent extras and
 * reports an OPENED delivery event for the server request id, the local notification UUID, or
 * both. It then fires the wrapped PendingIntent so the real target opens, and finishes itself.
 * Because this work runs in onStart, it runs again each time the activity starts.
 */
package com.welvelin.pushwize.client.android

import android.app.Activity
import android.app.PendingIntent
import android.util.Log
import java.util.UUID

/**
 * Activity to handle the intent coming from the notification.
 */
class PushwizeProxyActivity : Activity() {
    override fun onStart() {
        super.onStart()

        val intent = intent ?: return
        val extras = intent.extras ?: return

        // The request id and the local notification id are checked separately, so one tap can
        // report two OPENED events.
        if (extras.containsKey("com.welvelin.pushwize.client.android.requestId")) {
            val requestId = extras.getLong("com.welvelin.pushwize.client.android.requestId")

            PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(applicationContext, PushwizePreferences.getInstance(applicationContext), requestId, PushwizeDeliveryStatisticsEvent.OPENED)
        }
        if (extras.containsKey("com.welvelin.pushwize.client.android.localNotificationId")) {
            val uniqueNotificationId = extras.getString("com.welvelin.pushwize.client.android.localNotificationId")
            val localNotificationId: UUID? = uniqueNotificationId.toUUID()
            if (localNotificationId != null) {
                PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(applicationContext, PushwizePreferences.getInstance(applicationContext), localNotificationId, PushwizeDeliveryStatisticsEvent.OPENED)
            }
        }

        // The PendingIntent carries the screen the notification should open; this activity only
        // passes it on.
        if (extras.containsKey("com.welvelin.pushwize.client.android.pendingIntent")) {
            val pendingIntent = extras.getParcelable<PendingIntent>("com.welvelin.pushwize.client.android.pendingIntent")
            if (pendingIntent != null) {
                try {
                    pendingIntent.send()
                } catch (e: PendingIntent.CanceledException) {
                    Log.e("Pushwize", "Failed to send pending intent, the PendingIntent is no longer allowing more intents to be sent through it.", e)
                }

            }
        } else {
            Log.w("Pushwize", "No PendingIntent is available, notification won't open the application.")
        }

        // Finishing at once means the proxy leaves no screen of its own behind.
        finish()
    }
}

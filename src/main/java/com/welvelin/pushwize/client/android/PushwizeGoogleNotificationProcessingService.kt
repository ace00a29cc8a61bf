package com.welvelin.pushwize.client.android

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Base service for push notification handling.
 *
 * Messages with a notification body are passed on to the Firebase handling; data messages are handled
 * by the Pushwize notification handler.
 *
 * Please add the PushwizeGooglePushHandlerService to start receiving push notifications
 *
 * @see PushwizeGooglePushHandlerService
 */
abstract class PushwizeGoogleNotificationProcessingService : FirebaseMessagingService()
{
    override fun onNewToken(token: String)
    {
        //Update token data.
        if(PushwizeLog.LOG_ENABLED)
            Log.i(LOG_TAG, "New Cloud token available: $token")
        // A new token is not sent from here; a sync or ping task is queued on the executor to
        // report it.
        PushwizeExecutor.getInstance().executeTask(PushwizeSynchronizationOrPingTask(applicationContext, PushwizePreferences.getInstance(applicationContext)))
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        if(PushwizeLog.LOG_ENABLED)
        {
            // There are two types of messages data messages and notification messages.
            // Data messages are handled here in onMessageReceived whether the app is in the foreground or background.
            // Notification messages are only received here in onMessageReceived when the app is in the foreground.
            // Messages containing both notification and data payloads are treated as notification messages.

            // Log data to Log Cat
            Log.d(LOG_TAG, String.format("Received push message from %s: %s", remoteMessage.from, remoteMessage.data))
            // Logging only; the same priority, sent-time and TTL values are passed to the handler
            // for data messages.
            Log.d(LOG_TAG, String.format("Additional information of message:%nOriginal priority: %d%nPriority: %d%nSent time: %d %nTimeToLive: %d", remoteMessage.originalPriority, remoteMessage.priority, remoteMessage.sentTime, remoteMessage.ttl))
        }

        val context = applicationContext
        val preferences = PushwizePreferences.getInstance(context)

        // A message with a notification payload is treated as a notification message even when it
        // also carries data, so its data is not passed to the Pushwize handler.
        if (remoteMessage.notification != null)
        {
            //
            // Messages with a notification body are passed on to the Firebase handling;
            // only the receive date is recorded.
            super.onMessageReceived(remoteMessage)
            // Notification messages are only recorded by receive date; no tracking or custom
            // notification is created for them.
            preferences.setLastReceiveDate()
        }
        else
        {
            //
            // Data message; handle tracking and notification generation.
            val data = remoteMessage.data
            // Both priorities, the sent time and the TTL are passed on so the handler can act on
            // delivery metadata.
            PushwizeNotificationHandler.handleIncomingNotification(context, data, remoteMessage.originalPriority, remoteMessage.priority, remoteMessage.sentTime, remoteMessage.ttl)
        }
    }
}

/*
 * Builds the broadcast PendingIntent that the location enable and disable subclasses pass to the
 * fused location client.
 */
package com.welvelin.pushwize.client.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

internal abstract class PushwizePlayServicesLocationTask(
    context: Context,
    preferences: PushwizeLocationPreferences,
) : PushwizePlayServicesTask(context, preferences) {

    val pendingIntent: PendingIntent
        get() {
            val intent = Intent(context, PushwizeGoogleLocationHandlerBroadcastReceiver::class.java)

            val requestCode = 1
            // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this intent and request
            // code, so each read of pendingIntent creates a new one.
            val flags = PushwizeIntentFlagProvider.asMutable(PendingIntent.FLAG_CANCEL_CURRENT)
            return PendingIntent.getBroadcast(context, requestCode, intent, flags)
        }

}

/*
 * Stops fused location updates sent to the location broadcast receiver. The base classes build the
 * PendingIntent and log the outcome of the returned Task.
 */
package com.welvelin.pushwize.client.android

import android.content.Context

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task

internal class PushwizePlayServicesLocationDisableTask(
    context: Context,
    preferences: PushwizeLocationPreferences,
) : PushwizePlayServicesLocationTask(context, preferences) {

    override fun performTask(client: FusedLocationProviderClient): Task<Void> {
        // The PendingIntent is built from the same intent and request code that the enable task
        // uses.
        return client.removeLocationUpdates(pendingIntent)
    }

    override val name: String
        get() {
            return "Disable location updates"
        }

}

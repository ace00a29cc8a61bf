/*
 * Starts fused location updates, which are delivered through a broadcast PendingIntent. The
 * request uses the priority, displacement and interval values from the inherited base. If the app
 * holds neither the fine nor the coarse location permission, no updates are registered.
 */
package com.welvelin.pushwize.client.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Task

internal class PushwizePlayServicesLocationEnableTask(
    context: Context,
    preferences: PushwizeLocationPreferences,
) : PushwizePlayServicesLocationTask(context, preferences) {

    override val name: String
        get() {
            return "Enable location updates"
        }

    @Throws(PushwizeException::class)
    override fun performTask(client: FusedLocationProviderClient): Task<Void> {
        // The request is built before the permission check, so it is simply dropped when the check
        // fails.
        val request = LocationRequest.create()
            .setPriority(priority)
            .setSmallestDisplacement(smallestDisplacementMeters)
            .setInterval(longIntervalMillis)
            .setFastestInterval(fastestIntervalMillis)

        // Either permission is enough. Without one, requestLocationUpdates would throw a
        // SecurityException.
        if (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return client.requestLocationUpdates(request, pendingIntent)
        } else {
            // This is thrown synchronously out of call(), so no Task is returned and no logging
            // listeners are attached.
            throw PushwizeException("The app has no location permissions")
        }
    }

}

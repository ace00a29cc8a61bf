/*
 * Runs one fused location provider operation. call() gets the client for the context and lets the
 * subclass start its operation in performTask. It then returns the Task with logging listeners
 * attached. The Task comes back at once and completes later.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task

internal abstract class PushwizePlayServicesTask(
    context: Context,
    preferences: PushwizeLocationPreferences,
) : PushwizeLocationTask<Task<Void>>(context, preferences) {

    @Throws(PushwizeException::class)
    override fun call(): Task<Void> {
        val client = LocationServices.getFusedLocationProviderClient(context)
        return performTask(client)
            .addOnCompleteListener {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.d("Pushwize", "Location task performed with the following result: ${it.isSuccessful}")
                }
            }
            .addOnFailureListener {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e("Pushwize", "Failed to perform location task.", it)
                }
            }
    }

    @Throws(PushwizeException::class)
    protected abstract fun performTask(client: FusedLocationProviderClient): Task<Void>

}

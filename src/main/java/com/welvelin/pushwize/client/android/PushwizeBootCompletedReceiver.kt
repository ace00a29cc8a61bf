/*
 * Handles the boot broadcast by creating the Pushwize engine from the stored configuration, so the
 * engine exists again after a restart, then logs whether location sending is enabled.
 */
package com.welvelin.pushwize.client.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

abstract class PushwizeBootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        if (PushwizeLog.LOG_ENABLED) {
            Log.i("Pushwize", "Pushwize received boot completed event. ")
        }

        val preferences = PushwizePreferences.getInstance(context)
        try {
            // A configuration error ends the handler here, before the location state is read.
            Pushwize.getInstance(context.applicationContext, preferences.pushwizeConfiguration)
        } catch (e: PushwizeConfigurationException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "Failed to get the Pushwize engine instance.", e)
            }
            return
        }

        val isEnabled = preferences.isLocationSendingEnabled

        if (PushwizeLog.LOG_ENABLED) {
            Log.i("Pushwize", "Current state of location based push: " + (if (isEnabled) "enabled" else "disabled"))
        }
    }
}

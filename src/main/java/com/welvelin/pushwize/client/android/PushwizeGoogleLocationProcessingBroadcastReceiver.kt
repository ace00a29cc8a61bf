/*
 * Turns a location-update broadcast into a call to PushwizeLocationManager. onReceive asks
 * getLastLocation for the newest fix carried in the intent's LocationResult and, when one exists,
 * hands it to sendLocationUpdate together with the context. When there is no fix, it only writes a
 * log line, and only if logging is on.
 */
package com.welvelin.pushwize.client.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log

import com.google.android.gms.location.LocationResult

/**
 * Base receiver for location updates in applications using Google Play Services,
 * handling updates delivered via the FusedLocation API of Google Play Services.
 */
abstract class PushwizeGoogleLocationProcessingBroadcastReceiver : BroadcastReceiver()
{
    override fun onReceive(context: Context, intent: Intent)
    {
        val location = this.getLastLocation(intent)
        if (location != null)
        {
            if(PushwizeLog.LOG_ENABLED)
                Log.d(LOG_TAG,"Received location lat:${location.latitude} - lng: ${location.longitude}")
            PushwizeLocationManager.getInstance(context).sendLocationUpdate(context, location)
        }
        else if(PushwizeLog.LOG_ENABLED)
        {
            Log.d(LOG_TAG,"Received location update but last location was null.")
        }
    }

    private fun getLastLocation(intent: Intent): Location?
    {
        // Intents without a LocationResult yield null, so unrelated broadcasts never reach
        // extraction or the location manager.
        return if (LocationResult.hasResult(intent))
        {
            val result = LocationResult.extractResult(intent)
            result?.lastLocation
        }
        else
        {
            null
        }
    }
}

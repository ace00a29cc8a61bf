package com.welvelin.pushwize.client.android

import android.content.Context
import android.location.Location

/**
 * Interface for a class that can geotag location geographical data.
 */
interface PushwizeGeotagProvider {

    /**
     * Get geotags from a location using the [location] parameter as input.
     * @param context the current [Context].
     * @param location the [Location] used as input to get the data.
     * @return a [PushwizeGeotags] object with the available information.
     */
    fun getGeotags(context: Context, location: Location): PushwizeGeotags?

}

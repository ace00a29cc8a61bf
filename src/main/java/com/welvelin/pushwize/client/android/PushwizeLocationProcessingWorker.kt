/*
 * Runs as a WorkManager job that takes one location from its input data and, when location sending
 * is enabled, reports it through PushwizeLocationChangedApiCall together with optional geotags.
 * doWork reads the preferences once, rebuilds the location, asks any configured geotag provider
 * for geotags, blanks the fields the privacy setting does not allow, and then hands the call to
 * PushwizeExecutor. The executor gets the call as a task plus a condition that reads the device
 * secret and the enabled flag again when it is checked. Result.failure comes only from a missing
 * location or a configuration error; communication errors are logged and the job still reports
 * success.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * This class implements the actual location update work for the Pushwize SDK.
 */
class PushwizeLocationProcessingWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        // The same preferences object feeds every later step. The enabled flag read here is a
        // snapshot; the condition in sendLocationChange reads it again later.
        val preferences = PushwizeLocationPreferences.getInstance(applicationContext)
        val isLocationEnabled = preferences.isLocationSendingEnabled

        // Null when the input has no usable coordinates, which skips this block and ends in the
        // failure result at the bottom.
        val location = getLocationFromInputData()
        location?.let {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d(PushwizeLog.LOG_TAG, "Rounded location for worker lat: " + it.latitude
                        + " - lng: " + it.longitude)
            }

            // If location based push is not enabled then skip all location
            // sending.
            if (!isLocationEnabled) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.d(PushwizeLog.LOG_TAG, "Location update arrived but location "
                            + "based push is disabled.")
                }

                // Reported as success, so the job counts as finished rather than failed while
                // location sending is switched off.
                return Result.success()
            }

            // If geo tagging is enabled then get and send geo tags too.
            var geoTags: PushwizeGeotags? = null
            // Null when no provider is configured or when creating it failed; the location is then
            // sent with null geotags.
            val geoTaggingProvider = getGeoTaggingProvider(preferences)
            if (geoTaggingProvider != null) {
                geoTags = geoTaggingProvider.getGeotags(applicationContext, it)

                // Remove geo tag elements according to the privacy settings.
                updateGeotagByPrivacy(preferences.locationGeotagPrivacy, geoTags)
            }

            try {
                // The catch below covers building the location, building the api call and queuing
                // it.
                val pushwizeLocation = PushwizeLocation(it, geoTags)
                val apiCall =
                        PushwizeLocationChangedApiCall(applicationContext, preferences, pushwizeLocation)

                sendLocationChange(apiCall, preferences)
            } catch (e: PushwizeConfigurationException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.w(PushwizeLog.LOG_TAG, "Failed to send location change information.", e)
                }
                // return failure for non-runtime exceptions (wrong configuration).
                return Result.failure()
            }
            // Success here only means the call was handed to the executor, not that the server
            // received it.
            return Result.success()
        }

        if (PushwizeLog.LOG_ENABLED) {
            Log.e(PushwizeLog.LOG_TAG, "Location not available in worker.")
        }
        return Result.failure()
    }

    private fun getLocationFromInputData(): Location? {
        val location = Location("Pushwize")
        // Missing keys read as 0.0 for latitude and longitude and 0f for accuracy.
        location.latitude = inputData.getDouble("com.welvelin.pushwize.client.android.location.latitude", 0.0)
        location.longitude = inputData.getDouble("com.welvelin.pushwize.client.android.location.longitude", 0.0)
        location.accuracy = inputData.getFloat("com.welvelin.pushwize.client.android.location.accuracy", 0f)

        // A zero in either coordinate, including one from a missing key, returns null. For
        // example, lat 48.1 with lng 0.0 gives null.
        return if (location.latitude != 0.0 && location.longitude != 0.0) {
            location
        } else null
    }

    /**
     * Validates if the geo tagging is enabled via preferences, and if the configured
     * geo tagging provider can be initialized. Returns the geo tagging provider if the
     * functionality is enabled, returns null otherwise.
     */
    private fun getGeoTaggingProvider(preferences: PushwizeLocationPreferences): PushwizeGeotagProvider? {
        var geotagProvider: PushwizeGeotagProvider? = null
        try {
            // The safe call leaves null when no provider type is set. A fresh provider instance is
            // created on every doWork run.
            geotagProvider = preferences.geotagProvider?.newInstance()
        } catch (e: InstantiationException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e(PushwizeLog.LOG_TAG, "Failed to initialize geo tagging provider.", e)
            }
        } catch (e: IllegalAccessException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e(PushwizeLog.LOG_TAG, "Failed to initialize geo tagging provider.", e)
            }
        } catch (e: RuntimeException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e(PushwizeLog.LOG_TAG, "Failed to initialize geo tagging provider.", e)
            }
        }

        // Creation errors are only logged, never rethrown, so doWork carries on without geotags.
        return geotagProvider
    }

    private fun sendLocationChange(apiCall: PushwizeLocationChangedApiCall, preferences: PushwizeLocationPreferences) {
        val executor = PushwizeExecutor.getInstance()
        // The first lambda is the task, the second is the condition that gates it, and the last
        // argument is null.
        executor.executeTaskConditionallyAfterConfigUpdate(applicationContext, preferences,
                {
                    try {
                        // Communication failures are logged and turned into a null result, so they
                        // never reach doWork or change its Result.
                        apiCall.call()
                    } catch (e: PushwizeCommunicationException) {
                        if (PushwizeLog.LOG_ENABLED) {
                            Log.w(PushwizeLog.LOG_TAG, "Failed to send location change information.", e)
                        }
                        null
                    }
                },
                {
                    // The condition reads the preferences when it runs. If the secret was cleared
                    // or sending was disabled after doWork's own check, the call is not made.
                    val deviceSecret = preferences.deviceSecret
                    if (deviceSecret == null || deviceSecret.isEmpty()) {
                        if (PushwizeLog.LOG_ENABLED) {
                            Log.i(PushwizeLog.LOG_TAG, "Device secret is not available, cannot send location data.")
                        }
                        // The labeled return leaves only the lambda with false; a bare return
                        // would not compile here.
                        return@executeTaskConditionallyAfterConfigUpdate false
                    }

                    if (!preferences.isLocationSendingEnabled) {
                        if (PushwizeLog.LOG_ENABLED) {
                            Log.i(PushwizeLog.LOG_TAG, "Location sending is disabled.")
                        }
                        return@executeTaskConditionallyAfterConfigUpdate false
                    }

                    true
                },
                null)
    }

    private fun updateGeotagByPrivacy(geotagPrivacy: PushwizeGeotagPrivacy, pushwizeGeotags: PushwizeGeotags?) {
        pushwizeGeotags ?: return

        // Each field is kept only when the privacy level's ordinal is at least that field's
        // constant's ordinal. This means the declaration order of PushwizeGeotagPrivacy decides
        // what is removed. For example, a level equal to LOCALITY keeps locality and clears
        // subLocality if SUB_LOCALITY is declared after LOCALITY.
        if (geotagPrivacy.ordinal < PushwizeGeotagPrivacy.POSTAL_CODE.ordinal) {
            pushwizeGeotags.postalCode = null
        }
        if (geotagPrivacy.ordinal < PushwizeGeotagPrivacy.ADMINISTRATIVE_AREA.ordinal) {
            pushwizeGeotags.administrativeArea = null
        }
        if (geotagPrivacy.ordinal < PushwizeGeotagPrivacy.SUB_ADMINISTRATIVE_AREA.ordinal) {
            pushwizeGeotags.subAdministrativeArea = null
        }
        if (geotagPrivacy.ordinal < PushwizeGeotagPrivacy.LOCALITY.ordinal) {
            pushwizeGeotags.locality = null
        }
        if (geotagPrivacy.ordinal < PushwizeGeotagPrivacy.SUB_LOCALITY.ordinal) {
            pushwizeGeotags.subLocality = null
        }
    }
}

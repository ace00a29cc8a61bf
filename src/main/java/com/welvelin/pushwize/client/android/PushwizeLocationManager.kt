/*
 * Coordinates the SDK's location features through one process-wide manager. Starting and stopping
 * monitoring is gated by the stored preference flags and an atomic running flag. Each permitted
 * start or stop hands a platform task, loaded by reflection, to the shared executor. Location
 * updates are rounded to the configured number of decimals and enqueued as a one-time WorkManager
 * job for PushwizeLocationProcessingWorker. The remaining setters and getters write straight
 * through to the same PushwizeLocationPreferences instance that is also passed into every
 * reflectively loaded task.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.reflect.KClass

internal class PushwizeLocationManager private constructor(
    context: Context,
    private val taskExecutor: PushwizeExecutor
) {
    private val preferences: PushwizeLocationPreferences = PushwizeLocationPreferences.getInstance(context)
    /**
     * Flipped before the task is loaded, and compareAndSet lets only one of several concurrent
     * start or stop callers act on each transition.
     */
    private val isLocationMonitoringRunning: AtomicBoolean = AtomicBoolean(false)

    fun startLocationMonitoring(context: Context) {
        val isSendLocationEnabled = preferences.isLocationSendingEnabled
        val isUpdateLocationEnabled = preferences.automaticLocationUpdatesEnabled
        // Both flags must be on. Because sending is tested first in the message choice, the log
        // reports sending as disabled when both are off.
        if (!isSendLocationEnabled || !isUpdateLocationEnabled) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.i(
                    "Pushwize",
                    if (!isSendLocationEnabled) ERROR_LOC_NOT_ENABLED else ERROR_LOC_UPDATE_NOT_ENABLED
                )
            }
            return
        }
        // Only the caller that moves the flag from false to true issues the enable task, so a
        // second start while running does nothing.
        if (isLocationMonitoringRunning.compareAndSet(false, true)) {
            try {
                val locationTask = getLocationEnableTask(context)
                taskExecutor.executeTask(locationTask, null)
            } catch (e: PushwizeConfigurationException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e("Pushwize", "Invalid location task used", e)
                }
            }
        }
    }

    fun stopLocationMonitoring(context: Context) {
        // Mirrors start: only a stop while running issues the disable task, so a stop without an
        // earlier start is a no-op.
        if (isLocationMonitoringRunning.compareAndSet(true, false)) {
            try {
                val locationTask = getLocationDisableTask(context)
                taskExecutor.executeTask(locationTask, null)
            } catch (e: PushwizeConfigurationException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e("Pushwize", "Invalid location task used", e)
                }
            }
        }
    }

    /**
     * Runs regardless of the sending and monitoring flags. A configuration exception while
     * building or submitting the call is logged as a warning and swallowed.
     */
    fun clearUserLocationOnServer(context: Context) {
        try {
            val task = PushwizeClearLocationApiCall(context, preferences)
            taskExecutor.executeTask(task, null)
        } catch (e: PushwizeConfigurationException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.w("Pushwize", "Failed to clear location information.", e)
            }
        }
    }

    fun getGeotagProvider(): Class<out PushwizeGeotagProvider>? {
        return preferences.geotagProvider
    }

    fun setGeotagProvider(provider: Class<out PushwizeGeotagProvider>?) {
        preferences.geotagProvider = provider
    }

    fun setLocationGeotagPrivacy(pushwizeGeotagPrivacy: PushwizeGeotagPrivacy) {
        preferences.locationGeotagPrivacy = pushwizeGeotagPrivacy
    }

    fun setLocationPrivacyDecimals(locationPrivacyDecimals: Int) {
        preferences.locationPrivacyDecimals = locationPrivacyDecimals
    }

    fun setLocationAccuracy(accuracy: Int) {
        preferences.locationAccuracy = accuracy
    }

    fun sendLocationUpdate(context: Context, location: Location) {
        // Only the sending flag is checked, not automatic updates, so updates pushed by the app
        // still go out while monitoring is off.
        if (!preferences.isLocationSendingEnabled) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.i("Pushwize", ERROR_LOC_NOT_ENABLED)
            }
            return
        }
        val decimalPoints = preferences.locationPrivacyDecimals
        // Coordinates are rounded before they leave the process, while accuracy is passed
        // unrounded. For example, with 2 decimals a latitude of 52.520008 is stored as 52.52.
        val locationData = Data.Builder()
            .putDouble(
                "com.welvelin.pushwize.client.android.location.latitude",
                roundCoordinateToDecimalPoints(decimalPoints, location.latitude)
            )
            .putDouble(
                "com.welvelin.pushwize.client.android.location.longitude",
                roundCoordinateToDecimalPoints(decimalPoints, location.longitude)
            )
            .putFloat("com.welvelin.pushwize.client.android.location.accuracy", location.accuracy)
            .build()
        val workRequest = OneTimeWorkRequest.Builder(PushwizeLocationProcessingWorker::class.java)
            .setInputData(locationData)
            .build()
        // Each call enqueues an independent, unnamed one-time request, so rapid calls produce
        // several separate jobs.
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    private fun roundCoordinateToDecimalPoints(decimalPoints: Int, coordinate: Double): Double {
        // With 3 decimals the factor is 1000: 13.404954 becomes 13404.954, rounds to 13405 and
        // divides back to 13.405. With 0 decimals the result is whole degrees. roundToLong sends
        // ties toward positive infinity, so -12.5 with 0 decimals gives -12.
        val factor = 10.0.pow(decimalPoints.toDouble())
        return (coordinate * factor).roundToLong() / factor
    }

    /**
     * Google is tried before Huawei, so when both modules are present the Play Services task is
     * always chosen.
     */
    @Throws(PushwizeConfigurationException::class)
    private fun getLocationEnableTask(context: Context): PushwizeLocationTask<*> {
        // First try to create task from google implementation
        return try {
            getLocationTask(
                context,
                "com.welvelin.pushwize.client.android.PushwizePlayServicesLocationEnableTask"
            )
        } catch (e: PushwizeConfigurationException) {
            // Try to create task from Huawei implementation in case Google one wasn't found
            try {
                getLocationTask(
                    context,
                    "com.welvelin.pushwize.client.android.PushwizeHuaweiServicesLocationEnableTask"
                )
            } catch (ex: PushwizeConfigurationException) {
                // No implementation could be found, throw error
                throw PushwizeConfigurationException("Cloud mobile services are missing from project. Make sure you included either Google or Huawei modules")
            }
        }
    }

    /**
     * Uses the same lookup order as the enable task, so with the same modules present the disable
     * task comes from the same platform as the enable task.
     */
    @Throws(PushwizeConfigurationException::class)
    private fun getLocationDisableTask(context: Context): PushwizeLocationTask<*> {
        // First try to create task from google implementation
        return try {
            getLocationTask(
                context,
                "com.welvelin.pushwize.client.android.PushwizePlayServicesLocationDisableTask"
            )
        } catch (e: PushwizeConfigurationException) {
            // Try to create task from Huawei implementation in case Google one wasn't found
            try {
                getLocationTask(
                    context,
                    "com.welvelin.pushwize.client.android.PushwizeHuaweiServicesLocationDisableTask"
                )
            } catch (ex: PushwizeConfigurationException) {
                // No implementation could be found, throw error
                throw PushwizeConfigurationException("Cloud mobile services are missing from project. Make sure you included either Google or Huawei modules")
            }
        }
    }

    @Throws(PushwizeConfigurationException::class)
    private fun getLocationTask(context: Context, className: String): PushwizeLocationTask<*> {
        // Constructor arguments are supplied keyed by type: the given Context and this manager's
        // shared preferences instance. The LinkedHashMap keeps them in that insertion order.
        val arguments: MutableMap<KClass<*>, Any> = LinkedHashMap()
        arguments[Context::class] = context
        arguments[PushwizeLocationPreferences::class] = preferences
        val reflectionUtility = PushwizeReflectionUtility()
        return try {
            reflectionUtility.loadByReflection<PushwizeLocationTask<*>>(
                className,
                PushwizeLocationTask::class,
                arguments
            )
        } catch (e: PushwizeException) {
            // Any reflection failure is rethrown as a configuration exception naming the class,
            // which the enable and disable lookups catch to fall back to the next platform. The
            // original cause is not attached.
            val errorMsg = String.format("Location task not found: %s", className)
            throw PushwizeConfigurationException(errorMsg)
        }
    }

    companion object {
        private var instance: PushwizeLocationManager? = null

        private const val ERROR_LOC_NOT_ENABLED = "Location sending is not enabled for this application."
        private const val ERROR_LOC_UPDATE_NOT_ENABLED =
            "Location update is not enabled, won't start location monitoring."

        /**
         * Only the first call's context reaches the preferences singleton. Later calls return the
         * cached manager and ignore their argument.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushwizeLocationManager {
            return instance ?: synchronized(this) {
                instance ?: PushwizeLocationManager(context, PushwizeExecutor.getInstance()).also { instance = it }
            }
        }
    }
}

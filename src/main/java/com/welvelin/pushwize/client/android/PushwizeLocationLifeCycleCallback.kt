package com.welvelin.pushwize.client.android

import android.app.Activity

/**
 * Class to handle the activity lifecycle callbacks for location updates.
 */
internal class PushwizeLocationLifeCycleCallback(private val locationManager: PushwizeLocationManager) : PushwizeLifecycleCallback() {

    /**
     * Monitoring is (re)started on every resume.
     */
    override fun onActivityResumed(activity: Activity) {
        locationManager.startLocationMonitoring(activity)
        PushwizeLog.d("Start location monitoring in the foreground")
    }

    /**
     * Without background permission, monitoring stops when the app stops; with it, monitoring
     * keeps running while in the background.
     */
    override fun onActivityStopped(activity: Activity) {
        // Stop location monitoring if background location permission is denied
        if (!PushwizeLocationPermissionHandler.hasBackgroundPermission(activity)) {
            locationManager.stopLocationMonitoring(activity)
            PushwizeLog.i("The app has no ACCESS_BACKGROUND_LOCATION enabled, stopping background location updates.")
        } else {
            PushwizeLog.d("Location updates running in the background")
        }
    }
}

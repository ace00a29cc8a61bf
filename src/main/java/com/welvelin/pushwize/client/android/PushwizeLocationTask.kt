package com.welvelin.pushwize.client.android

import android.content.Context

/**
 * This class is an abstract class for retrieving last known location or
 * continuously listening for location updates.
 */
internal abstract class PushwizeLocationTask<T> : PushwizeBackgroundTask<T> {
    /**
     * Casts the base class preferences. This holds because both constructors only accept
     * PushwizeLocationPreferences.
     */
    override val preferences: PushwizeLocationPreferences = super.preferences as PushwizeLocationPreferences

    /**
     * Location accuracy to be used for requesting location updates.
     */
    @property:PushwizeLocationRequestPriority
    protected val priority: Int

    /**
     * Minimum distance to be used for requesting location updates, in meters.
     */
    protected val smallestDisplacementMeters: Float

    /**
     * Interval to be used for requesting location updates, in milliseconds.
     */
    protected val longIntervalMillis: Long

    /**
     * Fastest interval value (in milliseconds) to be used for requesting location updates.
     */
    protected val fastestIntervalMillis: Long

    /**
     * Defaults: priority comes from the preferences and the minimum displacement is fixed at 500
     * m.
     */
    constructor(context: Context, preferences: PushwizeLocationPreferences) : super(context, preferences) {
        priority = preferences.locationAccuracy
        smallestDisplacementMeters = PushwizeConstants.LOCATION_DISPLACEMENT_METERS
        longIntervalMillis = PushwizeConstants.LOCATION_LONG_INTERVAL_MILLISECONDS
        fastestIntervalMillis = PushwizeConstants.LOCATION_FASTEST_INTERVAL_MILLISECONDS
    }

    /**
     * Overrides priority, displacement and interval. The fastest interval is always the shared
     * constant.
     */
    constructor(context: Context,
                preferences: PushwizeLocationPreferences,
                @PushwizeLocationRequestPriority priority: Int,
                smallestDisplacementMeters: Float,
                longIntervalMillis: Long) : super(context, preferences) {
        this.priority = priority
        this.smallestDisplacementMeters = smallestDisplacementMeters
        this.longIntervalMillis = longIntervalMillis
        // The fastest interval cannot be changed by callers, even when longIntervalMillis is set
        // below it.
        fastestIntervalMillis = PushwizeConstants.LOCATION_FASTEST_INTERVAL_MILLISECONDS
    }
}

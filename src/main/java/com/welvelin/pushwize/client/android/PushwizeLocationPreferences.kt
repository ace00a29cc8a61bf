/*
 * Persists location settings in the global preferences store as properties, each setter writing
 * its value and then calling apply(). The geotag provider is stored as a class name and resolved
 * on every read. It falls back to PushwizeAndroidGeocoderGeotagProvider when nothing is stored,
 * when the class cannot be loaded, or when the class is not a concrete PushwizeGeotagProvider. One
 * instance per process comes from getInstance and is shared by the location manager and the tasks
 * it loads.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log
import java.lang.reflect.Modifier

internal class PushwizeLocationPreferences private constructor(context: Context) :
    PushwizeGlobalPreferences(context) {
    var geotagProvider: Class<out PushwizeGeotagProvider>?
        get() {
            // Null means no provider was ever stored, so the default geocoder provider is returned
            // without a lookup.
            val className = getString(KEY_GEOTAG_PROVIDER, null)
            if (className == null) {
                return PushwizeAndroidGeocoderGeotagProvider::class.java
            } else {
                try {
                    val providerClass = Class.forName(className)
                    // A class that loads but fails validation gives null here. It is logged and
                    // then falls through to the default at the end.
                    val validatedProvider = validateGeotagProvider(providerClass)
                    if (validatedProvider != null) {
                        return validatedProvider
                    }
                    if (PushwizeLog.LOG_ENABLED) {
                        Log.e(
                            "Pushwize", String.format(
                                "Geo tagging provider class is invalid: %s",
                                className
                            )
                        )
                    }
                } catch (e: ClassNotFoundException) {
                    if (PushwizeLog.LOG_ENABLED) {
                        Log.e(
                            "Pushwize", String.format(
                                "Geo tagging provider class not found: %s",
                                className
                            ),
                            e
                        )
                    }
                }
            }
            return PushwizeAndroidGeocoderGeotagProvider::class.java
        }
        set(provider) {
            putOrRemoveClass(KEY_GEOTAG_PROVIDER, provider)
            apply()
        }

    /**
     * Stored as an ordinal with LOCALITY as the default. Reordering the enum's constants changes
     * what saved values mean, and an out-of-range stored int makes values()[...] throw.
     */
    var locationGeotagPrivacy: PushwizeGeotagPrivacy
        get() = PushwizeGeotagPrivacy.values()[getInt(
            KEY_LOCATION_GEOTAG_PRIVACY,
            PushwizeGeotagPrivacy.LOCALITY.ordinal
        )]
        set(pushwizeGeotagPrivacy) {
            putInt(KEY_LOCATION_GEOTAG_PRIVACY, pushwizeGeotagPrivacy.ordinal)
            apply()
        }

    /**
     * Saved without a range check and used by sendLocationUpdate as a power of ten, so 0 rounds to
     * whole degrees and -1 to multiples of ten.
     */
    var locationPrivacyDecimals: Int
        get() = getInt(KEY_LOCATION_PRIVACY_DECIMALS, PushwizeConstants.LOCATION_PRIVACY_DECIMALS)
        set(locationPrivacyDecimals) {
            putInt(KEY_LOCATION_PRIVACY_DECIMALS, locationPrivacyDecimals)
            apply()
        }

    var locationAccuracy: Int
        // 102 is the balanced power accuracy priority
        get() = getInt(KEY_LOCATION_ACCURACY, PushwizeLocationRequestPriority.PRIORITY_BALANCED_POWER_ACCURACY)
        set(accuracy) {
            putInt(KEY_LOCATION_ACCURACY, accuracy)
            apply()
        }

    companion object {
        private const val KEY_GEOTAG_PROVIDER = "geotagProvider"
        private const val KEY_LOCATION_GEOTAG_PRIVACY = "locationGeotagPrivacy"
        private const val KEY_LOCATION_PRIVACY_DECIMALS = "locationPrivacyDecimals"
        private const val KEY_LOCATION_ACCURACY = "locationAccuracy"

        /**
         * Built once with the first context passed to getInstance; later calls return it
         * unchanged.
         */
        private var sInstance: PushwizeLocationPreferences? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushwizeLocationPreferences {
            return sInstance ?: synchronized(this) {
                sInstance ?: PushwizeLocationPreferences(context).also { sInstance = it }
            }
        }

        private fun validateGeotagProvider(classToTest: Class<*>): Class<out PushwizeGeotagProvider>? {
            // Assignability makes the unchecked cast valid, and the abstract check rejects
            // non-instantiable classes. Interfaces carry the abstract modifier, so
            // PushwizeGeotagProvider itself is rejected.
            if (PushwizeGeotagProvider::class.java.isAssignableFrom(classToTest) && !Modifier.isAbstract(
                    classToTest.modifiers
                )
            ) {
                @Suppress("UNCHECKED_CAST")
                return classToTest as Class<out PushwizeGeotagProvider>
            }
            return null
        }
    }
}

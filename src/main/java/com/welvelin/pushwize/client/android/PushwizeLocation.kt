package com.welvelin.pushwize.client.android

import android.location.Location

/**
 * Represents the last known location object, containing the [Location] and the [PushwizeGeotags] objects corresponding to it.
 */
public data class PushwizeLocation(
        /**
         * Represents the last known [Location] of the device.
         */
        public var location: Location? = null,

        /**
         * Represents the last known [PushwizeGeotags] objects of the device.
         */
        public var geotags: PushwizeGeotags? = null
)

/*
 * Turns a location into geotags by asking Android's Geocoder, with Locale.ROOT, for up to five
 * addresses. Each geotag field takes its value from the first address that has a non-empty one, so
 * later addresses only fill gaps. Null is returned when no address comes back or the lookup throws
 * IOException.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log
import java.io.IOException
import java.util.Locale

class PushwizeAndroidGeocoderGeotagProvider : PushwizeGeotagProvider {
    override fun getGeotags(context: Context, location: Location): PushwizeGeotags? {

        // Only IOException is caught here; any other exception reaches the caller.
        try {
            val addressList = Geocoder(context, Locale.ROOT)
                    .getFromLocation(location.latitude, location.longitude, 5)

            return if (!addressList.isNullOrEmpty()) createGeotagInformation(addressList) else null

        } catch (e: IOException) {
            if (PushwizeLog.LOG_ENABLED) Log.e("Pushwize", "Failed to get geo tag information from location.", e)
        }

        return null
    }

    private fun createGeotagInformation(addressList: List<Address>): PushwizeGeotags {
        val pushwizeGeotags = PushwizeGeotags()
        for (address: Address in addressList) {
            updateInformation(pushwizeGeotags, address)
        }
        return pushwizeGeotags
    }

    /**
     * A field that is already set is kept. For example, if the first address has no postal code
     * and the second has one, the postal code comes from the second address while the country code
     * stays from the first.
     */
    private fun updateInformation(
        pushwizeGeotags: PushwizeGeotags,
        address: Address
    ) {
        if (pushwizeGeotags.countryCode.isNullOrEmpty()) {
            if (!address.countryCode.isNullOrEmpty()) pushwizeGeotags.countryCode =
                address.countryCode
        }

        if (pushwizeGeotags.postalCode.isNullOrEmpty()) {
            if (!address.postalCode.isNullOrEmpty()) pushwizeGeotags.postalCode =
                address.postalCode
        }

        if (pushwizeGeotags.administrativeArea.isNullOrEmpty()) {
            if (!address.adminArea.isNullOrEmpty()) pushwizeGeotags.administrativeArea =
                address.adminArea
        }

        if (pushwizeGeotags.subAdministrativeArea.isNullOrEmpty()) {
            if (!address.subAdminArea.isNullOrEmpty()) pushwizeGeotags.subAdministrativeArea =
                address.subAdminArea
        }

        if (pushwizeGeotags.locality.isNullOrEmpty()) {
            if (!address.locality.isNullOrEmpty()) pushwizeGeotags.locality =
                address.locality
        }

        if (pushwizeGeotags.subLocality.isNullOrEmpty()) {
            if (!address.subLocality.isNullOrEmpty()) pushwizeGeotags.subLocality =
                address.subLocality
        }

    }

}

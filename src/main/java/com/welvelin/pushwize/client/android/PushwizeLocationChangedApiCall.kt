/*
 * Reports the device's location by encoding it entirely in the request path: the device secret,
 * then latitude and longitude, then one "key=value" segment for each non-empty geotag. The base
 * URI is resolved once in init from the ping URL with a "location/" suffix. Only HTTP 200 is
 * accepted, and the dirty-data flag is left untouched.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.net.Uri
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URLEncoder

/**
 * Pushwize SDK API used to submit the users computed location.
 */
internal class PushwizeLocationChangedApiCall @Throws(PushwizeConfigurationException::class) constructor(
        context: Context,
        preferences: PushwizeLocationPreferences,
        private val pushwizeLocation: PushwizeLocation
) : PushwizeApiCall<Void?>(context, preferences) {

    override val name: String = "Location changed"

    /**
     * Assigned once in the init block at the end of the class.
     */
    override val baseUri: Uri

    @Throws(PushwizeException::class)
    override fun buildUri(builder: Uri.Builder) {
        val deviceSecret = deviceSecret

        if (deviceSecret.isNullOrEmpty()) {
            throw PushwizeException("Device secret is not available in $name API call.")
        }
        builder.appendPath(deviceSecret)
        // Without a location only the secret is appended, and any geotags are skipped.
        pushwizeLocation.location?.let {
            // Double.toString gives plain decimal text, so a latitude of 52.52 becomes the segment
            // "52.52".
            builder.appendPath(it.latitude.toString())
            builder.appendPath(it.longitude.toString())
            // The destructured values are positional, so their order must match the component
            // order of PushwizeGeotags.
            pushwizeLocation.geotags?.let { (countryCode, adminArea1, adminArea2, locality1, locality2, postalCode) ->
                appendToPathEncoded(builder, "cc", countryCode)
                appendToPathEncoded(builder, "adm1", adminArea1)
                appendToPathEncoded(builder, "adm2", adminArea2)
                appendToPathEncoded(builder, "loc1", locality1)
                appendToPathEncoded(builder, "loc2", locality2)
                appendToPathEncoded(builder, "zip", postalCode)
            }
        }
    }

    private fun appendToPathEncoded(builder: Uri.Builder, scope: String, value: String?) {
        // Null or empty values add no segment, so the remaining tags stay in a fixed order but
        // with gaps.
        if (value.isNullOrEmpty().not()) {
            try {
                // URLEncoder uses form encoding, so "New York" becomes "New+York", and the segment
                // passed on is "loc1=New+York".
                val encodedValue = URLEncoder.encode(value, "UTF-8")
                builder.appendPath(String.format("%s=%s", scope, encodedValue))
            } catch (e: UnsupportedEncodingException) {
                // An encoding failure only drops this one tag, and the rest of the URI is still
                // built.
                PushwizeLog.e("Unsupported encoding when tags appended to Uri.", e)
            }
        }
    }

    override fun isResponseCodeAcceptable(responseCode: Int): Boolean = (HttpURLConnection.HTTP_OK == responseCode)

    override fun shouldSetDirtyDataFlag(): Boolean = false

    override fun shouldClearDirtyDataFlagOnSuccess(): Boolean = false

    init {
        val apiHelper = PushwizeApiHelper.getInstance(preferences)
        baseUri = Uri.parse(apiHelper.getPingUrl("location/"))
    }
}

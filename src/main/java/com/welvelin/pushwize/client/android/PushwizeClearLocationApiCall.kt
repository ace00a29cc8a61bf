/*
 * Asks the ping server to clear the stored location of this device, naming the device by its
 * secret in the path.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection

internal class PushwizeClearLocationApiCall @Throws(PushwizeConfigurationException::class) constructor(context: Context, preferences: PushwizeLocationPreferences) : PushwizeApiCall<Void>(context, preferences) {

    override val name = "Clear location"

    /**
     * Built from the ping server URL, custom or live, plus "location/".
     */
    override val baseUri: Uri = Uri.parse(PushwizeApiHelper.getInstance(preferences).getPingUrl("location/"))

    @Throws(PushwizeException::class)
    override fun buildUri(builder: Uri.Builder) {

        val deviceSecret = deviceSecret

        if (deviceSecret.isNullOrEmpty()) {

            throw PushwizeException("Device secret is not available in clear location API call.")
        }

        builder.appendPath(deviceSecret)
        builder.appendPath("clear")
    }

    override fun isResponseCodeAcceptable(responseCode: Int): Boolean {
        // Only 200 counts as success; other 2xx codes do not.
        return responseCode == HttpURLConnection.HTTP_OK
    }

    /**
     * Both dirty-data flags are left as they are by this call.
     */
    override fun shouldClearDirtyDataFlagOnSuccess(): Boolean {
        return false
    }

    override fun shouldSetDirtyDataFlag(): Boolean {
        return false
    }
}

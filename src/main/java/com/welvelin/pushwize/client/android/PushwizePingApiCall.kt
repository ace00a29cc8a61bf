/*
 * Ping request sent to the ping URL, with the device secret appended as a path segment. Only HTTP
 * 200 counts as success. The call never sets or clears the dirty-data flag.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection

/** @suppress */
internal class PushwizePingApiCall @Throws(PushwizeConfigurationException::class) constructor(context: Context, preferences: PushwizePreferences) :
    PushwizeApiCall<@JvmSuppressWildcards Void>(context, preferences) {

    override val name: String = "Ping"

    public override val baseUri: Uri get() {
        return Uri.parse(PushwizeApiHelper.getInstance(preferences).getPingUrl("ping/"))
    }

    @Throws(PushwizeException::class)
    override fun buildUri(builder: Uri.Builder) {
        // With no device secret there is no path to build, so the call fails before any request is
        // sent.
        if (deviceSecret.isNullOrEmpty()) {
            throw PushwizeException("Device secret is not available in Ping API call.")
        }
        builder.appendPath(deviceSecret)
    }

    override fun isResponseCodeAcceptable(responseCode: Int): Boolean =
        responseCode == HttpURLConnection.HTTP_OK

    override fun shouldClearDirtyDataFlagOnSuccess(): Boolean = false

    override fun shouldSetDirtyDataFlag(): Boolean = false
}

/*
 * Uploads pending delivery statuses as a POST body of JSON objects under the ping URL's
 * "delivery/" path, with the device secret as the final path segment. Only HTTP 200 counts as
 * success.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import java.net.HttpURLConnection

internal class PushwizeDeliveryStatisticsSynchronizationApiCall(context: Context, preferences: PushwizeGlobalPreferences, private val deliveryStatuses: List<PushwizeDeliveryStatisticsStatus>) : PushwizeApiCall<Void>(context, preferences) {

    override val name: String get() {
        return "Delivery statistics synchronization"
    }

    override val baseUri: Uri get() {
        return Uri.parse(PushwizeApiHelper.getInstance(preferences).getPingUrl("delivery/"))
    }

    override fun buildUri(builder: Uri.Builder) {
        // A missing secret fails the call with PushwizeException before any URI is finished or
        // request is sent.
        if (deviceSecret.isNullOrEmpty()) {
            throw PushwizeException("Device secret is not available in $name API call.")
        }

        builder.appendPath(deviceSecret)
    }

    override fun getPostBody(): String {
        // The array keeps the order of deliveryStatuses, one object per status from toJson.
        return JSONArray()
                .apply {
                    for (status in deliveryStatuses) {
                        put(status.toJson())
                    }
                }
                .toString()
    }

    override fun isResponseCodeAcceptable(responseCode: Int): Boolean {
        // Any other code, even 201 or 204, is treated as a failed synchronization.
        return responseCode == HttpURLConnection.HTTP_OK
    }

    /**
     * This call neither sets nor clears the dirty-data flag, leaving it as other calls left it.
     */
    override fun shouldSetDirtyDataFlag(): Boolean {
        return false
    }

    override fun shouldClearDirtyDataFlagOnSuccess(): Boolean {
        return false
    }

}

/*
 * Sends a batch of local-notification delivery statuses as one JSON array to the ping URL, under
 * the path LOCAL_NOTIFICATIONS_DELIVERY_URL followed by the device secret. Only HTTP 200 counts as
 * success, and this call neither sets nor clears the dirty-data flag.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import java.net.HttpURLConnection

internal class PushwizeLocalNotificationDeliveryStatisticsSynchronizationApiCall @Throws(PushwizeConfigurationException::class) constructor(
        context: Context,
        preferences: PushwizeGlobalPreferences,
        private val deliveryStatuses: List<PushwizeDeliveryStatisticsStatus>
) : PushwizeApiCall<Void?>(context, preferences) {

    override val name: String
        get() = "Delivery statistics synchronization for local notifications"

    override val baseUri: Uri
        get() = Uri.parse(PushwizeApiHelper.getInstance(preferences).getPingUrl())

    @Throws(PushwizeException::class)
    override fun buildUri(builder: Uri.Builder) {
        builder.appendEncodedPath(PushwizeConstants.LOCAL_NOTIFICATIONS_DELIVERY_URL)

        // The property is copied to a local value so the null check and the appended path use the
        // same value.
        val deviceSecret = deviceSecret
        if (deviceSecret.isNullOrEmpty()) {
            throw PushwizeException("Device secret is not available in $name API call.")
        }
        builder.appendPath(deviceSecret)
    }

    @Throws(Exception::class)
    override fun getPostBody(): String {
        // JSONArray.put returns the same array, so the fold appends each status in list order, and
        // an empty list posts "[]".
        return deliveryStatuses.fold(JSONArray(), { deliveriesArray, deliveryStatistics ->
            deliveriesArray.put(deliveryStatistics.toJson())
        }).toString()
    }

    override fun isResponseCodeAcceptable(responseCode: Int): Boolean = (HttpURLConnection.HTTP_OK == responseCode)

    override fun shouldClearDirtyDataFlagOnSuccess(): Boolean {
        return false
    }

    override fun shouldSetDirtyDataFlag(): Boolean {
        return false
    }
}

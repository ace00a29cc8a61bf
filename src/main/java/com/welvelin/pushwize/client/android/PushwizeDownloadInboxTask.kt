/*
 * Downloads the inbox, reports each received item back to the server and fetches the packaged
 * content of retained items. A failed download is logged and becomes a null result rather than an
 * exception. The RECEIVED delivery statistic is sent for each item. Items marked retain that have
 * HTML content get their zip downloaded, and a failure on one item is logged so the rest still
 * run. The method returns the list from the API call unchanged, or null.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log

internal class PushwizeDownloadInboxTask(context: Context, preferences: PushwizeInboxPreferences): PushwizeBackgroundTask<List<PushwizeInboxItem>?>(context, preferences) {

    override val name: String
        get() = "Download inbox messages"

    override fun call(): List<PushwizeInboxItem>? {
        val inboxDownloadApiCall = PushwizeDownloadInboxApiCall(context, preferences)
        val inboxItems = try {
            inboxDownloadApiCall.call()
        } catch (ex: PushwizeException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "Failed to download inbox items. Reason: ${ex.message} (${ex.cause?.message})")
            }
            null
        }

        inboxItems?.let {
            if (it.isNotEmpty()) {
                // The RECEIVED statistic goes out for every item, retained or not, before any file
                // download for that item.
                it.forEach { inboxItem ->
                    PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(
                        context,
                        preferences,
                        inboxItem.requestId,
                        PushwizeDeliveryStatisticsEvent.RECEIVED
                    )
                    if (inboxItem.isRetain) {
                        // A file download failure for one item is logged and does not stop the
                        // remaining items (the download wraps its I/O errors in this exception).
                        try {
                            downloadZipForItem(inboxItem)
                        } catch (ex: PushwizeCommunicationException) {
                            if (PushwizeLog.LOG_ENABLED) {
                                Log.e("Pushwize", "Failed to download file.", ex)
                            }
                        } catch (ex: PushwizeConfigurationException) {
                            if (PushwizeLog.LOG_ENABLED) {
                                Log.e("Pushwize", "Failed to download file.", ex)
                            }
                        }
                    }
                }
            }
        }
        return inboxItems
    }

    private fun downloadZipForItem(inboxItem: PushwizeInboxItem) {
        // Items without HTML content have no zip to fetch and are skipped after a debug log.
        if (!inboxItem.hasHtmlContent()) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "There is no zip file for inbox item: ${inboxItem.requestId}")
            }
            return
        }
        val zipDownloader = PushwizeInboxMessageFileDownloadApiCall(context, preferences, inboxItem)
        zipDownloader.call()
    }
}

package com.welvelin.pushwize.client.android

import android.content.Context

/**
 * A listener used to track the status of an inbox downloaded in the background.
 */
interface PushwizeInboxManagerListener {

    /**
     * Called when the inbox has been downloaded and the inbox items have been updated.
     *
     * @param newInboxItems the new inbox items downloaded during this particular update.
     * @param allInboxItems a unified list of all inbox items, including both new and previously updated ones.
     */
    fun onInboxItemsUpdated(context: Context,
                            newInboxItems: List<PushwizeInboxItem>,
                            allInboxItems: List<PushwizeInboxItem>)

    /**
     * Called when a failure occurs during the inbox download process.
     *
     * @param error the exception that caused the failure. This provides details about the error, such as
     * the cause and stack trace.
     */
    fun onError(context: Context, error: Throwable)
}

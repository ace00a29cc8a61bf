/*
 * Starts an inbox download only when the stored last-update age has reached the limit, or when no
 * update time is stored and updateIfNotAvailable is true.
 */
package com.welvelin.pushwize.client.android

import android.content.Context

public class PushwizeInboxMessageWork(private val context: Context) {
    fun execute(updateIfNotAvailable: Boolean) {
        val inboxUpdateAge = PushwizeInboxPreferences.getInstance(context).lastInboxUpdateAge
        if (inboxUpdateAge == null && !updateIfNotAvailable) {
            return
        }

        // An age exactly equal to the limit still downloads.
        if (inboxUpdateAge != null && inboxUpdateAge < PushwizeConstants.INBOX_MESSAGE_UPDATE_AGE) {
            return
        }

        PushwizeInboxManagerEngine.getInstance(context).downloadInbox()
    }
}

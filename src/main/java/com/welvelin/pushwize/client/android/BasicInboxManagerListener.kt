/*
 * Handles the results of an inbox refresh. Every update or error first sends an app-local
 * broadcast that carries the number of new items. On a successful update it then opens one message
 * activity for each new item marked as a popup. Errors report a count of 0, the same as a refresh
 * that found nothing new.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class BasicInboxManagerListener : PushwizeInboxManagerListener {

    override fun onInboxItemsUpdated(
        context: Context,
        newInboxItems: List<PushwizeInboxItem>,
        allInboxItems: List<PushwizeInboxItem>
    ) {
        // The broadcast goes out before the empty check, so receivers also hear about refreshes
        // that bring no new items, with a count of 0.
        notifyReceivers(context, newInboxItems)

        if (newInboxItems.isEmpty()) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "There is no new inbox message.")
            }
            return
        }

        val allPopupItems = newInboxItems.filter { it.isPopup }
        if (allPopupItems.isEmpty()) {
            return
        }

        for (item in allPopupItems) {
            val launchIntent = Intent(context, PushwizeInboxMessageActivity::class.java)
            // Android requires NEW_TASK when starting an activity from a context that is not an
            // activity. Adding MULTIPLE_TASK lets each popup open its own task, so three popup
            // items open three separate activities.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            launchIntent.putExtra("com.welvelin.pushwize.client.android.pushwizeInboxItem", item)
            context.startActivity(launchIntent)
        }
    }

    private fun notifyReceivers(context: Context, newInboxItems: List<PushwizeInboxItem>?) {
        val broadcastIntent = Intent(NOTIFICATION_INTENT_ACTION_INBOX_ITEMS_UPDATED)
        // A null list, as passed by onError, becomes 0, so the count alone cannot tell an error
        // from an empty refresh.
        broadcastIntent.putExtra(NOTIFICATION_INTENT_FIELD_NEW_ITEMS_NUMBER, newInboxItems?.size?: 0)

        val broadcastManager = LocalBroadcastManager.getInstance(context)
        broadcastManager.sendBroadcast(broadcastIntent)
    }

    override fun onError(context: Context, error: Throwable) {
        notifyReceivers(context, null)
        Log.e("Pushwize", "Failed to download Pushwize inbox messages", error)
    }

    companion object {
        const val NOTIFICATION_INTENT_ACTION_INBOX_ITEMS_UPDATED = "com.welvelin.pushwize.client.android.ACTION_INBOX_ITEMS_UPDATED"
        const val NOTIFICATION_INTENT_FIELD_NEW_ITEMS_NUMBER = "com.welvelin.pushwize.client.android.inbox.newItemsNumber"
    }

}

/*
 * Keeps the locally stored inbox in step with the server and with user actions, as one
 * process-wide engine built on the inbox preferences and the task executor. Every read of the
 * stored list goes through downloadedInboxes, which first purges expired items, so counts,
 * removals and flag updates all work on a fresh copy that is then written back whole.
 * downloadInbox runs a background task, merges retained items from its result into storage,
 * records the update time and reports to the stored listener on the main thread. Removing an item,
 * by hand or by expiry, also deletes its unpacked folder and reports unread ones as dismissed.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Date

/**
 * Implementation of the [com.welvelin.pushwize.client.android.PushwizeInboxManager].
 */
internal class PushwizeInboxManagerEngine private constructor(context: Context): PushwizeInboxManager {

    companion object {
        private var instance: PushwizeInboxManagerEngine? = null

        /**
         * Returns the singleton instance.
         *
         * @param context the context.
         * @return the singleton instance.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushwizeInboxManagerEngine {
            // Only the first context passed here builds the engine; later calls return the
            // existing engine whatever context they pass.
            return instance ?: synchronized(this) {
                instance ?: PushwizeInboxManagerEngine(context).also { instance = it }
            }
        }
    }

    private val preferences: PushwizeInboxPreferences = PushwizeInboxPreferences.getInstance(context)
    private val pushwizeExecutor: PushwizeExecutor = PushwizeExecutor.getInstance()
    /**
     * The context is held weakly, so once it is collected, downloadInbox and deleteFile do nothing
     * beyond a debug log.
     */
    private val contextReference: WeakReference<Context> = WeakReference(context)

    init {
        // First cleanup of expired messages
        removeExpiredItems()
    }

    override fun downloadInbox() {
        getContext()?.apply {
            removeExpiredItems()
            // When in-app messages are disabled, no task is started and the listener is called
            // directly on the calling thread, with an empty new-items list and the current stored
            // items.
            if (!preferences.isInAppEnabled) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.i("Pushwize", "In-app messages are disabled for the app.")
                }
                val callbackResult = Collections.unmodifiableList(emptyList<PushwizeInboxItem>())
                getInboxManagerListener().onInboxItemsUpdated(this, callbackResult, downloadedInboxes)
            } else {
                val task: PushwizeBackgroundTask<List<PushwizeInboxItem>?> =
                    PushwizeDownloadInboxTask(this, preferences)
                pushwizeExecutor.executeTask(task, object : PushwizeListener<List<PushwizeInboxItem>> {
                    override fun onSuccess(result: List<PushwizeInboxItem>?) {
                        // Starts from the purged stored list so earlier items stay; for example,
                        // stored [A] and a result of [A, B retained, C not retained] saves [A, B],
                        // while the callback gets [A, B, C] as new items and [A, B] as all items.
                        val inboxItemsToSave = ArrayList(downloadedInboxes)
                        collectItemsToSaveFromResponse(this@apply, result, inboxItemsToSave)
                        saveNewInboxItems(inboxItemsToSave)

                        // Recorded only on success, after the merged list is saved; a failure
                        // leaves the last update time unchanged.
                        preferences.setLastInboxUpdateTime()

                        val callbackResult = result ?: emptyList()
                        // Listener calls are posted to the main looper, so they run on the main
                        // thread whichever thread the executor calls back on.
                        Handler(Looper.getMainLooper()).post {
                            // Trigger the callback with read-only views of the lists
                            getInboxManagerListener().onInboxItemsUpdated(
                                this@apply,
                                Collections.unmodifiableList(callbackResult),
                                Collections.unmodifiableList(inboxItemsToSave)
                            )
                        }
                    }

                    override fun onFailure(cause: Throwable) {
                        // On failure nothing is saved; the error is only forwarded on the main
                        // thread.
                        Handler(Looper.getMainLooper()).post {
                            getInboxManagerListener().onError(this@apply, cause)
                        }
                    }
                })
            }
        } ?: run {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "Failed to download inBox, context not available")
            }
        }
    }

    override val downloadedInboxes: List<PushwizeInboxItem> get() {
        // Each access reads preferences and may rewrite them if something has expired; the
        // returned list is a new copy, so callers can change it without touching storage.
        removeExpiredItems()
        return preferences.inboxItems.toMutableList()
    }

    override fun markInboxItemAsRead(inboxItem: PushwizeInboxItem, read: Boolean) {
        // The passed object is changed even when no equal stored item exists; in that case the new
        // flag is not persisted.
        inboxItem.isRead = read
        updateStoredItems(inboxItem)
    }

    override fun markInboxItemToKeepForever(inboxItem: PushwizeInboxItem, keepForever: Boolean) {
        inboxItem.isKeepForever = keepForever
        updateStoredItems(inboxItem)
    }

    /**
     * Counts over downloadedInboxes, which purges expired items first.
     */
    override fun getUnreadInboxItemsCount(): Int {
        return downloadedInboxes.count { !it.isRead }
    }

    override fun removeInboxItem(inboxItem: PushwizeInboxItem) {
        val inboxItems: MutableList<PushwizeInboxItem> = ArrayList(downloadedInboxes)
        // Matching is by equality; when no stored item is equal, no folder is deleted and nothing
        // is saved.
        if (inboxItems.remove(inboxItem)) {
            // Remove from storage
            deleteFile(inboxItem)
            saveNewInboxItems(inboxItems)
        }
    }

    override fun clearInbox() {
        // Remove from storage
        downloadedInboxes.forEach { item ->
            deleteFile(item)
        }

        preferences.inboxItems = emptyList()
    }

    override fun getInboxManagerListener(): PushwizeInboxManagerListener {
        // When no listener has been stored, a new BasicInboxManagerListener is returned on each
        // call.
        return preferences.inboxManagerListener ?: BasicInboxManagerListener()
    }

    override fun setInboxManagerListener(listener: Class<out PushwizeInboxManagerListener>) {
        // The listener is stored as a class, not as an instance.
        preferences.setInboxManagerListener(listener)
    }

    private fun collectItemsToSaveFromResponse(context: Context,
                                               result: List<PushwizeInboxItem>?,
                                               itemsToSave: MutableList<PushwizeInboxItem>) {
        // A null or empty result adds nothing and only logs; duplicates are found with contains,
        // that is equals, so an item already stored keeps its stored object and its read and
        // keep-forever flags.
        if (!result.isNullOrEmpty()) {
            for (item in result) {
                // Add the item to the collection to save if it has the retain policy set
                // and it is not already included in the collection.
                if (item.isRetain && !itemsToSave.contains(item)) {
                    itemsToSave.add(item)
                }
            }
        } else {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "There is no new inbox message.")
            }
        }
    }

    /**
     * Replaces the stored item equal to inboxItem with inboxItem itself, so flag changes made on
     * the caller's object reach storage.
     */
    private fun updateStoredItems(inboxItem: PushwizeInboxItem) {
        val currentItems = ArrayList(downloadedInboxes)
        val index = currentItems.indexOf(inboxItem)
        if (index == -1) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.w("Pushwize", "Cannot find item in cached items.")
            }
        } else {
            currentItems[index] = inboxItem
            saveNewInboxItems(currentItems)
        }
    }

    private fun saveNewInboxItems(result: List<PushwizeInboxItem>) {
        preferences.inboxItems = result
    }

    /**
     * Keep-forever items and items without an expiry are never removed; others are dropped when
     * their expiry is strictly before now, so an item that expired a minute ago is removed and its
     * folder deleted, while one expiring later today stays.
     */
    private fun removeExpiredItems() {
        val currentItems = preferences.inboxItems.toMutableList()
        if (currentItems.isEmpty()) {
            return
        }
        var itemsRemoved = false
        val iter = currentItems.iterator()
        while (iter.hasNext()) {
            val item = iter.next()
            if (!item.isKeepForever) {
                val expiryDate = item.expiry
                if (expiryDate != null && expiryDate.before(Date())) {
                    iter.remove()
                    deleteFile(item)
                    itemsRemoved = true
                }
            }
        }
        // Storage is rewritten only when something was removed, so reading downloadedInboxes does
        // not write when nothing has expired.
        if (itemsRemoved) {
            saveNewInboxItems(currentItems)
        }
    }

    /**
     * The folder named after the request id (the unpacked message) is removed with its files, and
     * an item removed without being read is reported as dismissed.
     */
    private fun deleteFile(inboxItem: PushwizeInboxItem) {
        getContext()?.apply {
            // This is the same filesDir/requestId folder that the ZIP download unpacks into.
            File(filesDir, inboxItem.requestId.toString()).deleteRecursively()
            if (!inboxItem.isRead) {
                // Report the item as dismissed when it is removed without being read.
                PushwizeDeliveryStatisticsManager.sendDeliveryStatistics(
                    this, preferences,
                    inboxItem.requestId,
                    PushwizeDeliveryStatisticsEvent.DISMISSED
                )
            }
        } ?: run {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "Context not available, " +
                        "failed to delete file with id: ${inboxItem.requestId}")
            }
        }
    }

    private fun getContext(): Context? {
        return contextReference.get()
    }
}

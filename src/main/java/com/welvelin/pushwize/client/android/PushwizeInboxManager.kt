package com.welvelin.pushwize.client.android

/**
 * An interface to manage application's inbox items.
 */
interface PushwizeInboxManager {

    /**
     * Downloads the latest version of application's inbox items from Inbox Service of Pushwize server.
     * Retrieve operation will be done in asynchronous manner.
     * User will be notified by registered inbox listener when the download is finished.
     */
    fun downloadInbox()

    /**
     * Gets all of the inbox items stored in local storage which are recently downloaded from Pushwize Inbox Service.
     * @return
     * INBOX items are always SORTED so that the most recently sent messages are at the top of the list.
     */
    val downloadedInboxes: List<PushwizeInboxItem>

    /**
     * Mark the inbox item as read or unread.
     * @param inboxItem The inbox item to be marked.
     * @param read The read state to set.
     */
    fun markInboxItemAsRead(inboxItem: PushwizeInboxItem, read: Boolean)

    /**
     * Mark the inbox item as keepForever or removable.
     * If the inbox item is marked as keepForever, it will still be available in local storage until its expiry time.
     * If the inbox item is not marked as keepForever, it will be deleted as soon as it is read.
     * @param inboxItem The inbox item to be marked as keepForever or removable.
     * @param keepForever If false, the inbox item will be removed as soon as it is read.
     */
    fun markInboxItemToKeepForever(inboxItem: PushwizeInboxItem, keepForever: Boolean)

    /**
     * Removes the given inbox from storage.
     * @param inboxItem The inbox item to be removed.
     */
    fun removeInboxItem(inboxItem: PushwizeInboxItem)

    /**
     * Clears downloaded inbox from local storage.
     */
    fun clearInbox()

    /**
     * Gets the user registered inbox listener as part of this manager.
     * @return The user registered inbox manager listener.
     */
    fun getInboxManagerListener(): PushwizeInboxManagerListener?

    /**
     * Sets the Java class object to get the right listener.
     * @param listener The expected listener class.
     */
    fun setInboxManagerListener(listener: Class<out PushwizeInboxManagerListener>)

    /**
     * Returns unread inboxes count.
     * @return The count for inbox items which are not read.
     */
    fun getUnreadInboxItemsCount(): Int
}

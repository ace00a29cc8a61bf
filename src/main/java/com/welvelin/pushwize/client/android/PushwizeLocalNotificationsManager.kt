/*
 * A single instance per process, built on the application context so it holds no activity. Each
 * update request either deletes the file, when the preference is off, or queues a download on
 * PushwizeExecutor whose body, once it parses, replaces the file. Reading, writing and deleting
 * all take the manager's monitor, so none of them sees another half done.
 */
package com.welvelin.pushwize.client.android

import android.app.Activity
import android.content.Context
import android.net.Uri
import org.json.JSONArray
import java.io.File

/**
 * Keeps this device's local notifications: downloads them from the client API
 * (`local-notifications/<device secret>`) and stores the answer in the file
 * [PushwizeConstants.FILE_LOCAL_NOTIFICATIONS]. Disabled local notifications clear the file.
 */
internal class PushwizeLocalNotificationsManager private constructor(private val context: Context) {

    private val preferences = PushwizePreferences.getInstance(context)
    private val file = File(context.filesDir, PushwizeConstants.FILE_LOCAL_NOTIFICATIONS)

    /** Refreshes the local notifications each time an activity of the app starts. */
    val lifecycleCallback: PushwizeLifecycleCallback = object : PushwizeLifecycleCallback() {
        override fun onActivityStarted(activity: Activity) {
            // The started activity serves as the request's context.
            requestLocalNotificationsUpdate(activity)
        }
    }

    /** The stored local notifications; empty when none were downloaded. */
    val localNotifications: List<PushwizeLocalNotification>
        /**
         * Parses afresh on each access; holding the manager's monitor means a concurrent write or
         * delete cannot land mid-read.
         */
        @Synchronized get() = if (file.exists()) parse(file.readText()) else emptyList()

    fun requestLocalNotificationsUpdate(context: Context) {
        if (!preferences.isLocalNotificationsEnabled) {
            synchronized(this) { file.delete() }
            return
        }
        // No listener, so a failure ends in the executor's log.
        PushwizeExecutor.getInstance().executeTask(LocalNotificationsApiCall(context, preferences))
    }

    private inner class LocalNotificationsApiCall(context: Context, preferences: PushwizeGlobalPreferences) :
        PushwizeApiCall<Unit>(context, preferences) {
        override val name: String = "Local notifications"

        override val baseUri: Uri
            get() = Uri.parse(PushwizeApiHelper.getInstance(preferences).getUrl(PushwizeConstants.LOCAL_NOTIFICATIONS_URL))

        override fun buildUri(uriBuilder: Uri.Builder) {
            // A missing device secret throws, which the executor logs.
            uriBuilder.appendPath(deviceSecret ?: throw PushwizeException("Device secret is not available."))
        }

        override fun shouldSetDirtyDataFlag(): Boolean = false

        override fun getResultForSuccess(responseBody: String) {
            // Parsing first means a body that is not a JSON array of objects throws before the
            // write, so the previous file survives.
            parse(responseBody)
            // The qualified this locks the manager, the same monitor as the getter, not this API
            // call.
            synchronized(this@PushwizeLocalNotificationsManager) { file.writeText(responseBody) }
        }
    }

    companion object {
        private var sInstance: PushwizeLocalNotificationsManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushwizeLocalNotificationsManager =
            sInstance ?: PushwizeLocalNotificationsManager(context.applicationContext).also { sInstance = it }

        /** A JSON array of objects with `id`, `title`, `subtitle` and `text`. */
        private fun parse(json: String): List<PushwizeLocalNotification> {
            val array = JSONArray(json)
            return (0 until array.length()).map {
                val item = array.getJSONObject(it)
                // optString gives an empty string for a missing key and takeIf turns that into
                // null, so {"title":""} and no title both give a null title.
                PushwizeLocalNotification(
                    item.optString("id").toUUID(),
                    item.optString("title").takeIf(String::isNotEmpty),
                    item.optString("subtitle").takeIf(String::isNotEmpty),
                    item.optString("text").takeIf(String::isNotEmpty)
                )
            }
        }
    }
}

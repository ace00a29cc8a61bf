/*
 * Keeps the base task's synchronization decision unchanged. Its no-action fallback is a ping,
 * returned only when push is enabled and shouldPerformPing allows it, and otherwise no call at
 * all.
 */
package com.welvelin.pushwize.client.android

import android.content.Context

internal class PushwizeSynchronizationOrPingTask(
    context: Context,
    preferences: PushwizePreferences
) : PushwizeSynchronizationTask(context, preferences) {

    override val name =
        "Ping or synchronization due to unsaved data"

    override fun getNoActionApiCall(
        context: Context,
        preferences: PushwizePreferences
    ): PushwizeApiCall<*>? {
        return when {
            // Disabled push is checked first, so no ping is made even if one is due.
            !preferences.isPushEnabled -> {
                null
            }
            shouldPerformPing() -> {
                PushwizePingApiCall(context, preferences)
            }
            else -> {
                PushwizeLog.d("Skipping ping: it has been performed recently")
                null
            }
        }
    }
}

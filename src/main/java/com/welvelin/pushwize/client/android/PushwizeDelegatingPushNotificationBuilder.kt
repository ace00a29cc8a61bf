/*
 * Forwards notification calls to a real PushNotificationBuilder. That builder is created lazily by
 * the subclass from the first message passed to buildNotification, then cached. getNextId reads
 * the cache without creating a builder, so any call made before the first buildNotification goes
 * to a new NoPushNotificationBuilder. Both accessors are synchronized on this instance, so only
 * one builder is ever cached.
 */
package com.welvelin.pushwize.client.android

import android.app.Notification
import android.content.Context

internal abstract class PushwizeDelegatingPushNotificationBuilder : PushNotificationBuilder {
    private var cachedBuilder: PushNotificationBuilder? = null

    override fun buildNotification(context: Context, message: PushwizeMessage): Notification? {
        return getCachedBuilder(context, message).buildNotification(context, message)
    }

    override fun getNextId(message: PushwizeMessage): Int {
        return getCachedBuilder().getNextId(message)
    }

    @Synchronized
    private fun getCachedBuilder(context: Context, message: PushwizeMessage): PushNotificationBuilder {
        if (cachedBuilder == null) {
            // Built once from the first message; later messages reuse this builder even if they
            // differ.
            cachedBuilder = getNotificationBuilder(context, message)
        }

        return getCachedBuilder()
    }

    @Synchronized
    private fun getCachedBuilder(): PushNotificationBuilder {
        // The fallback is not stored, so each call made before creation gets a separate
        // NoPushNotificationBuilder.
        return cachedBuilder ?: NoPushNotificationBuilder()
    }

    protected abstract fun getNotificationBuilder(context: Context, message: PushwizeMessage): PushNotificationBuilder
}

/*
 * Fulfils the builder contract while producing nothing: every build method returns null and
 * getNextId always returns 0, so callers get no group, channel or notification. The class is open,
 * so subclasses may override single methods.
 */
package com.welvelin.pushwize.client.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context

open class NoPushNotificationBuilder : PushNotificationBuilder {

    override fun buildNotificationChannelGroup(
        context: Context,
        message: PushwizeMessage,
        manager: NotificationManager
    ): NotificationChannelGroup? = null

    override fun buildNotificationChannel(
        context: Context,
        message: PushwizeMessage,
        manager: NotificationManager
    ): NotificationChannel? = null

    override fun buildNotification(context: Context, message: PushwizeMessage): Notification? = null

    override fun getNextId(message: PushwizeMessage): Int = 0
}

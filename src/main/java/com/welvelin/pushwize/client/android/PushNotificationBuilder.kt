/*
 * Declares how a custom builder turns a PushwizeMessage into a notification, its channel and its
 * channel group, and picks the notification id. Every builder method here returns a nullable
 * result.
 */
package com.welvelin.pushwize.client.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context

interface PushNotificationBuilder {
    fun buildNotification(
        context: Context,
        message: PushwizeMessage
    ): Notification?

    fun buildNotificationChannelGroup(
        context: Context,
        message: PushwizeMessage,
        manager: NotificationManager
    ): NotificationChannelGroup?

    fun buildNotificationChannel(
        context: Context,
        message: PushwizeMessage,
        manager: NotificationManager
    ): NotificationChannel?

    fun getNextId(message: PushwizeMessage): Int
}

/*
 * Turns a PushwizeMessage into an Android notification group, channel and notification by asking
 * subclass hooks for each value and then applying only the values that are present. Each build
 * method first gathers every hook result inside one try block, so a RuntimeException from any hook
 * logs a warning (when PushwizeLog.LOG_ENABLED) and yields null instead of a partly set up object.
 * Groups and channels are looked up in the NotificationManager by id and created only when absent.
 * The notification's tap, action and dismiss intents are wrapped so they reach
 * PushwizeProxyActivity or PushwizePushHandlerStatisticsIntentService first. Those wrapping
 * intents carry the request id, the local notification id and the original PendingIntent as
 * extras.
 */
package com.welvelin.pushwize.client.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import java.util.UUID

/**
 * Subclasses supply every value through the abstract hooks below; the only hooks with defaults are
 * getDeleteAction, which returns null, and isMutable, which returns false.
 */
abstract class CustomPushNotificationBuilder : PushNotificationBuilder {

    companion object {
        private const val TAG = "Pushwize"
    }

    /**
     * Returns the group already registered under the hook's id, or creates and registers a new
     * one. Returns null if either hook throws or gives a null or empty id or name.
     */
    override fun buildNotificationChannelGroup(
        context: Context,
        message: PushwizeMessage,
        manager: NotificationManager
    ): NotificationChannelGroup? {
        val id: String?
        val name: CharSequence?
        try {
            id = getChannelGroupId(context, message)
            name = getChannelGroupName(context, message)
        } catch (runtime: RuntimeException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.w(
                    TAG,
                    "Failed to collect push notification channel details.",
                    runtime
                )
            }
            // Any RuntimeException from the two hooks aborts the whole group setup, and nothing is
            // created.
            return null
        }
        // Both parts are required: for example, an id of "news" with an empty name gives null, and
        // no group is registered.
        if (id.isNullOrEmpty() || name.isNullOrEmpty()) {
            return null
        }

        // Matching is by id only, so an existing group is returned even if its name differs from
        // the hook's current name. A null group list from the manager also leads to creation.
        val currentSameGroup = manager.notificationChannelGroups?.find { it.id == id }
        return if (currentSameGroup == null) {
            val group = NotificationChannelGroup(id, name)
            manager.createNotificationChannelGroup(group)
            group
        } else {
            currentSameGroup
        }
    }

    /**
     * Collects every channel setting first, then returns the channel already registered under that
     * id, or builds and registers a new one.
     */
    override fun buildNotificationChannel(
        context: Context,
        message: PushwizeMessage,
        manager: NotificationManager
    ): NotificationChannel? {
        val id: String
        val name: String
        val importance: Int
        val enableLights: Boolean
        val lightColor: Int
        val description: String?
        val showBadge: Boolean
        val group: String?
        val enableVibration: Boolean
        val vibrationPattern: LongArray?
        val sound: Uri?
        val audioAttributes: AudioAttributes?
        try {
            id = getChannelId(context, message)
            name = getChannelName(context, message)
            importance = getNotificationImportance(context, message)
            enableLights = isChannelLightsEnabled(context, message)
            lightColor = getChannelColor(context, message)
            description = getChannelDescription(context, message)
            showBadge = isBadgeEnabled(context, message)
            // The channel's group comes from the same hook that buildNotificationChannelGroup
            // uses, so a channel links to the group built there for the same message.
            group = getChannelGroupId(context, message)
            enableVibration = isVibrationEnabled(context, message)
            vibrationPattern = getVibrationPattern(context, message)
            // getSound feeds the channel only; buildNotification reads the separate getCustomSound
            // hook.
            sound = getSound(context, message)
            audioAttributes = getAudioAttributes(context, message)
        } catch (runtime: RuntimeException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.w(
                    TAG,
                    "Failed to collect push notification channel details.",
                    runtime
                )
            }
            return null
        }

        // An existing channel is returned as it is, so the settings collected above take effect
        // only when the channel is first created.
        val channel = manager.getNotificationChannel(id)
        // buildChannel gives null below Android O; in that case nothing is registered and null is
        // returned.
        return channel ?: buildChannel(
            id,
            name,
            importance,
            description,
            group,
            showBadge,
            enableLights,
            lightColor,
            sound,
            audioAttributes,
            enableVibration,
            vibrationPattern
        )?.also { manager.createNotificationChannel(it) }
    }

    /**
     * Builds a channel from the collected values but does not register it. An empty description,
     * group or vibration pattern, or a sound without audio attributes, is left at the platform
     * default.
     */
    private fun buildChannel(
        id: String,
        name: String,
        importance: Int,
        description: String?,
        group: String?,
        showBadge: Boolean,
        enableLights: Boolean,
        lightColor: Int,
        sound: Uri?,
        audioAttributes: AudioAttributes?,
        enableVibration: Boolean,
        vibrationPattern: LongArray?
    ): NotificationChannel? {
        // NotificationChannel exists only from Android O (API 26) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null
        }
        return NotificationChannel(id, name, importance).also {
            if (!description.isNullOrEmpty()) {
                it.description = description
            }

            if (!group.isNullOrEmpty()) {
                it.group = group
            }

            it.enableLights(enableLights)
            it.lightColor = lightColor
            it.setShowBadge(showBadge)

            // Sound is applied only as a pair, so a Uri with null attributes is ignored.
            if (null != sound && null != audioAttributes) {
                it.setSound(sound, audioAttributes)
            }
            // The vibration flag is always applied, while an empty pattern is skipped, so only the
            // flag decides in that case.
            it.enableVibration(enableVibration)
            if (null != vibrationPattern && vibrationPattern.isNotEmpty()) {
                it.vibrationPattern = vibrationPattern
            }
        }
    }

    /**
     * Collects every notification value from the hooks, then hands them to
     * buildNotificationInternally. Returns null if any hook throws a RuntimeException.
     */
    override fun buildNotification(context: Context, message: PushwizeMessage): Notification? {
        val requestId = message.requestId
        val localNotificationId = message.localNotificationId
        // The message hash becomes the request code of the tap PendingIntent, so distinct messages
        // usually get distinct intents.
        val requestCode = message.hashCode()

        val channelId: String
        val title: CharSequence?
        val text: CharSequence?
        val smallIcon: Int?
        val defaults: Int
        val contentIntent: PendingIntent?
        val largeIcon: Bitmap?
        val actions: List<NotificationCompat.Action>?
        val deleteAction: PendingIntent?
        val playSound: Boolean
        val customSound: Uri?
        val visibility: Int?
        val category: String?
        val color: Int?
        val group: String?
        val groupSummary: Boolean?
        val priority: Int?
        val ongoing: Boolean?
        val showSmallIcon: Boolean
        val customContentView: RemoteViews?
        val customBigContentView: RemoteViews?
        val customHeadsUpContentView: RemoteViews?
        val badgeIconType: Int?
        val style: NotificationCompat.Style?
        try {
            channelId = getChannelId(context, message)
            title = getTitle(context, message)
            text = getText(context, message)
            smallIcon = getSmallIcon(context, message)
            // getDefaults calls shouldPlaySound itself, so that hook runs twice per build and must
            // give the same answer both times.
            defaults = getDefaults(context, message)
            contentIntent = getContentIntent(context, message)
            largeIcon = getLargeIcon(context, message)
            actions = getActions(context, message)
            deleteAction = getDeleteAction(context, message)
            playSound = shouldPlaySound(context, message)
            customSound = getCustomSound(context, message)
            visibility = getVisibility(context, message)
            category = getCategory(context, message)
            color = getColor(context, message)
            group = getGroup(context, message)
            groupSummary = isGroupSummary(context, message)
            priority = getPriority(context, message)
            ongoing = isOngoing(context, message)
            showSmallIcon = shouldShowSmallIcon(context, message)

            customContentView = getCustomContentView(context, message)
            customBigContentView = getCustomBigContentView(context, message)
            customHeadsUpContentView = getCustomHeadsUpContentView(context, message)
            badgeIconType = getBadgeIconType(context, message)

            style = getStyle(context, message)
        } catch (runtime: RuntimeException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.w(
                    TAG,
                    "Failed to collect push notification details.",
                    runtime
                )
            }
            return null
        }

        return buildNotificationInternally(
            context,
            channelId,
            title,
            text,
            smallIcon,
            largeIcon,
            actions,
            deleteAction,
            playSound,
            customSound,
            visibility,
            category,
            color,
            group,
            groupSummary,
            priority,
            ongoing,
            defaults,
            contentIntent,
            style,
            requestId,
            localNotificationId,
            requestCode,
            showSmallIcon,
            customContentView,
            customBigContentView,
            customHeadsUpContentView,
            badgeIconType
        )
    }

    /**
     * Combines the three boolean hooks into a NotificationCompat defaults bit mask. For example,
     * sound and lights true with vibrate false gives DEFAULT_SOUND or DEFAULT_LIGHTS, and all
     * false gives 0.
     */
    private fun getDefaults(context: Context, message: PushwizeMessage): Int {
        var defaults = 0
        if (shouldPlaySound(
                context,
                message
            )
        ) {
            defaults = defaults or NotificationCompat.DEFAULT_SOUND
        }
        if (shouldVibrate(
                context,
                message
            )
        ) {
            defaults = defaults or NotificationCompat.DEFAULT_VIBRATE
        }
        if (shouldShowLights(
                context,
                message
            )
        ) {
            defaults = defaults or NotificationCompat.DEFAULT_LIGHTS
        }

        return defaults
    }

    /**
     * Uses the request id narrowed to Int by toInt, which keeps its low 32 bits. Falls back to the
     * message hash when there is no request id.
     */
    override fun getNextId(message: PushwizeMessage): Int {
        return message.requestId?.toInt() ?: message.hashCode()
    }

    /**
     * Every hook below runs inside the try block of a build method, so a RuntimeException from any
     * one of them makes that build return null.
     */
    protected abstract fun shouldShowSmallIcon(context: Context, message: PushwizeMessage): Boolean

    protected abstract fun getGroup(context: Context, message: PushwizeMessage): String?

    protected abstract fun getBadgeIconType(context: Context, message: PushwizeMessage): Int?

    protected abstract fun getCustomHeadsUpContentView(
        context: Context,
        message: PushwizeMessage
    ): RemoteViews?

    protected abstract fun isGroupSummary(context: Context, message: PushwizeMessage): Boolean?

    protected abstract fun isOngoing(context: Context, message: PushwizeMessage): Boolean?

    protected abstract fun getPriority(context: Context, message: PushwizeMessage): Int?

    protected abstract fun shouldShowLights(context: Context, message: PushwizeMessage): Boolean

    protected abstract fun shouldVibrate(context: Context, message: PushwizeMessage): Boolean

    protected abstract fun isChannelLightsEnabled(context: Context, message: PushwizeMessage): Boolean

    protected abstract fun isBadgeEnabled(context: Context, message: PushwizeMessage): Boolean

    protected abstract fun isVibrationEnabled(context: Context, message: PushwizeMessage): Boolean

    protected abstract fun getVibrationPattern(context: Context, message: PushwizeMessage): LongArray?

    protected abstract fun getAudioAttributes(context: Context, message: PushwizeMessage): AudioAttributes?

    protected abstract fun getChannelColor(context: Context, message: PushwizeMessage): Int

    protected abstract fun getChannelDescription(context: Context, message: PushwizeMessage): String?

    protected abstract fun getChannelId(context: Context, message: PushwizeMessage): String
    protected abstract fun getChannelName(context: Context, message: PushwizeMessage): String
    /**
     * Read by both buildNotificationChannelGroup and buildNotificationChannel, so for one message
     * it must return the same id in both calls to link channel and group.
     */
    protected abstract fun getChannelGroupId(context: Context, message: PushwizeMessage): String?
    protected abstract fun getChannelGroupName(context: Context, message: PushwizeMessage): CharSequence?

    protected abstract fun getNotificationImportance(context: Context, message: PushwizeMessage): Int
    protected abstract fun getStyle(context: Context, message: PushwizeMessage): NotificationCompat.Style?

    protected abstract fun getCustomBigContentView(
        context: Context,
        message: PushwizeMessage
    ): RemoteViews?

    protected abstract fun getCustomContentView(context: Context, message: PushwizeMessage): RemoteViews?

    protected abstract fun getCategory(context: Context, message: PushwizeMessage): String?

    protected abstract fun getVisibility(context: Context, message: PushwizeMessage): Int?

    protected abstract fun getColor(context: Context, message: PushwizeMessage): Int?

    protected abstract fun getCustomSound(context: Context, message: PushwizeMessage): Uri?

    protected abstract fun shouldPlaySound(context: Context, message: PushwizeMessage): Boolean

    protected abstract fun getLargeIcon(context: Context, message: PushwizeMessage): Bitmap?

    protected abstract fun getActions(
        context: Context,
        message: PushwizeMessage
    ): List<NotificationCompat.Action>?

    open fun getDeleteAction(
        context: Context,
        message: PushwizeMessage
    ): PendingIntent? = null

    protected abstract fun getContentIntent(context: Context, message: PushwizeMessage): PendingIntent?

    protected abstract fun getSmallIcon(context: Context, message: PushwizeMessage): Int?

    protected abstract fun getText(context: Context, message: PushwizeMessage): CharSequence?

    protected abstract fun getTitle(context: Context, message: PushwizeMessage): CharSequence?

    protected open fun isMutable(context: Context, message: PushwizeMessage): Boolean = false

    protected abstract fun getSound(context: Context, message: PushwizeMessage): Uri?

    private fun buildNotificationInternally(
        context: Context,
        channelId: String,
        title: CharSequence?,
        text: CharSequence?,
        smallIcon: Int?,
        largeIcon: Bitmap?,
        actions: List<NotificationCompat.Action>?,
        deleteAction: PendingIntent?,
        shouldPlaySound: Boolean,
        customSound: Uri?,
        visibility: Int?,
        category: String?,
        color: Int?,
        group: String?,
        groupSummary: Boolean?,
        priority: Int?,
        ongoing: Boolean?,
        defaults: Int,
        contentIntent: PendingIntent?,
        style: NotificationCompat.Style?,
        requestId: Long?,
        localNotificationId: UUID?,
        requestCode: Int,
        showSmallIcon: Boolean,
        customContentView: RemoteViews?,
        customBigContentView: RemoteViews?,
        customHeadsUpContentView: RemoteViews?,
        badgeIconType: Int?
    ): Notification {
        // The builder uses the channel from getChannelId. Each nullable value below is applied
        // only when present; null leaves NotificationCompat's own default.
        val nb = NotificationCompat.Builder(context, channelId)

        if (null != title) {
            nb.setContentTitle(title)
        }

        // The text doubles as the ticker.
        if (null != text) {
            nb.setContentText(text)
            nb.setTicker(text)
        }

        if (null != smallIcon) {
            nb.setSmallIcon(smallIcon)
        }

        if (null != largeIcon) {
            nb.setLargeIcon(largeIcon)
        }

        // Each action is rebuilt around a statistics intent, and its list index picks both the
        // statistic type and the request code.
        if (null != actions && actions.isNotEmpty()) {
            actions.indices.forEach {
                nb.addAction(
                    createMeasurableAction(
                        context,
                        it,
                        actions[it],
                        requestId,
                        localNotificationId
                    )
                )
            }
        }

        // The custom sound is set only when sound is enabled. The matching DEFAULT_SOUND bit is
        // cleared later, when the defaults are applied.
        if (shouldPlaySound && null != customSound) {
            nb.setSound(customSound)
        }

        if (null != visibility) {
            nb.setVisibility(visibility)
        }

        if (!category.isNullOrEmpty()) {
            nb.setCategory(category)
        }

        if (null != color) {
            nb.color = color
        }

        if (!group.isNullOrEmpty()) {
            nb.setGroup(group)
        }

        if (null != groupSummary) {
            nb.setGroupSummary(groupSummary)
        }

        if (null != priority) {
            nb.priority = priority
        }

        if (null != ongoing) {
            nb.setOngoing(ongoing)
        }

        if (null != customContentView) {
            nb.setCustomContentView(customContentView)
        }

        if (null != customBigContentView) {
            nb.setCustomBigContentView(customBigContentView)
        }

        if (null != customHeadsUpContentView) {
            nb.setCustomHeadsUpContentView(customHeadsUpContentView)
        }

        if (null != badgeIconType) {
            nb.setBadgeIconType(badgeIconType)
        }


        // The notification is removed when the user taps it.
        nb.setAutoCancel(true)

        // The app's tap intent is not set directly. It goes as an extra on an intent to
        // PushwizeProxyActivity, together with the request id and the local notification id as a
        // string.
        if (null != contentIntent) {
            val intent = Intent(context, PushwizeProxyActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("com.welvelin.pushwize.client.android.pendingIntent", contentIntent)
            if (null != requestId) {
                intent.putExtra("com.welvelin.pushwize.client.android.requestId", requestId)
            }
            if (null != localNotificationId) {
                intent.putExtra(
                    "com.welvelin.pushwize.client.android.localNotificationId",
                    localNotificationId.toString()
                )
            }
            // The request code is the message hash from buildNotification. The one-shot and
            // update-current flags pass through PushwizeIntentFlagProvider.asMutable before use.
            nb.setContentIntent(
                PendingIntent.getActivity(
                    context, requestCode, intent,
                    PushwizeIntentFlagProvider.asMutable(PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
                )
            )
        }

        // With a custom sound, the DEFAULT_SOUND bit is removed so the system default sound does
        // not replace it. For example, DEFAULT_SOUND or DEFAULT_VIBRATE becomes DEFAULT_VIBRATE
        // alone.
        nb.setDefaults(if (shouldPlaySound && null != customSound) defaults and NotificationCompat.DEFAULT_SOUND.inv() else defaults)

        if (null != style) {
            nb.setStyle(style)
        }

        // A delete intent is always set, even when the hook gives no delete action, so every
        // notification gets a DISMISSED statistics intent.
        nb.setDeleteIntent(
            createMeasurableDeleteAction(
                context,
                requestId,
                localNotificationId,
                deleteAction
            )
        )

        val notification = nb.build()
        // Hiding the icon works on the RemoteViews of the built notification, so it must come
        // after build().
        if (!showSmallIcon) {
            hideNotificationSmallIcon(context, notification)
        }
        return notification
    }

    /**
     * Only the original icon and title carry over; the original PendingIntent travels as an extra
     * inside the statistics intent.
     */
    private fun createMeasurableAction(
        context: Context,
        actionPosition: Int,
        action: NotificationCompat.Action,
        requestId: Long?,
        localNotificationId: UUID?
    ): NotificationCompat.Action {
        // Positions 0 and 1 map to ACTION_1 and ACTION_2, and every later position shares
        // ACTION_OTHER. For example, the third action (index 2) reports ACTION_OTHER.
        val statisticType = when (actionPosition) {
            0 -> PushwizeDeliveryStatisticsEvent.ACTION_1
            1 -> PushwizeDeliveryStatisticsEvent.ACTION_2
            else -> PushwizeDeliveryStatisticsEvent.ACTION_OTHER
        }

        // Each action takes its position plus one as request code, so actions stay apart even when
        // the action string set in createMeasurableActionIntent is shared or missing.
        val pendingIntent = PendingIntent.getService(
            context, actionPosition + 1,
            createMeasurableActionIntent(
                context,
                requestId,
                localNotificationId,
                action.actionIntent,
                statisticType
            ),
            PushwizeIntentFlagProvider.asImmutable(PendingIntent.FLAG_UPDATE_CURRENT)
        )

        return NotificationCompat.Action.Builder(action.icon, action.title, pendingIntent).build()
    }

    /**
     * Uses request code 0 for every notification, so delete intents of different notifications are
     * kept apart only by the action string from createMeasurableActionIntent.
     */
    private fun createMeasurableDeleteAction(
        context: Context,
        requestId: Long?,
        localNotificationId: UUID?,
        externalIntent: PendingIntent? = null
    ): PendingIntent {
        return PendingIntent.getService(
            context, 0,
            createMeasurableActionIntent(
                context,
                requestId,
                localNotificationId,
                externalIntent,
                PushwizeDeliveryStatisticsEvent.DISMISSED
            ),
            PushwizeIntentFlagProvider.asImmutable(PendingIntent.FLAG_UPDATE_CURRENT)
        )
    }

    /**
     * Builds the intent for PushwizePushHandlerStatisticsIntentService that both the action and
     * the delete PendingIntents wrap.
     */
    private fun createMeasurableActionIntent(
        context: Context,
        requestId: Long?,
        localNotificationId: UUID?,
        externalIntent: PendingIntent?,
        statisticType: PushwizeDeliveryStatisticsEvent
    ): Intent {
        val statsIntent = Intent(context, PushwizePushHandlerStatisticsIntentService::class.java)
        if (null != requestId) {
            // The action string serves to tell intents apart. For example, request id 42 with
            // ACTION_1 gives "42 - ACTION_1".
            statsIntent.action = "$requestId - ${statisticType.name}"
            statsIntent.putExtra("com.welvelin.pushwize.client.android.requestId", requestId)
        }
        if (null != localNotificationId) {
            // When a local id is present it replaces the request-id action string, giving for
            // example "<uuid> - DISMISSED". Both ids still go in as extras.
            statsIntent.action = "$localNotificationId${" - "}${statisticType.name}"
            statsIntent.putExtra(
                "com.welvelin.pushwize.client.android.localNotificationId",
                localNotificationId.toString()
            )
        }
        // The statistic is sent as its ordinal, so reordering PushwizeDeliveryStatisticsEvent
        // changes the number sent for each event.
        statsIntent.putExtra(
            "com.welvelin.pushwize.client.android.statisticsType",
            statisticType.ordinal
        )
        if (null != externalIntent) {
            statsIntent.putExtra(
                "com.welvelin.pushwize.client.android.pendingIntent",
                externalIntent
            )
        }
        return statsIntent
    }

    /**
     * Makes the platform right_icon view invisible in the collapsed and expanded layouts.
     */
    private fun hideNotificationSmallIcon(context: Context, notification: Notification) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Small icon is only alterable on devices up to Marshmallow
            return
        }
        // The package of android.R is "android", so this looks up the framework id. getIdentifier
        // returns 0 when the id is not found, which ends the method.
        val rightIconId =
            context.resources.getIdentifier("right_icon", "id", android.R::class.java.`package`?.name)
        if (rightIconId == 0) {
            return
        }

        hideIconOnView(notification.contentView, rightIconId)
        hideIconOnView(notification.bigContentView, rightIconId)
    }

    /**
     * A null layout is skipped. INVISIBLE keeps the view's space in the layout.
     */
    private fun hideIconOnView(remoteViews: RemoteViews?, iconId: Int) {
        remoteViews?.run {
            setViewVisibility(iconId, View.INVISIBLE)
        }
    }
}

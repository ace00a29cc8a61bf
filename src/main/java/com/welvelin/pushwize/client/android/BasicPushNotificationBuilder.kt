/*
 * Supplies a default look for a pushed message by overriding each per-field hook of the
 * notification builder. The title falls back to the application label. The small icon comes from a
 * drawable named by NOTIFICATION_ICON_RESOURCE_NAME, falling back to the launcher icon. The large
 * icon comes from the message image, falling back to the launcher icon. The style is a big picture
 * when an image URL is present and big text otherwise. Tapping the notification relaunches the
 * app's launcher activity, with the message fields copied into named extras. Most other hooks
 * return null, false, zero or an empty value, and the class is open so a subclass can replace
 * single hooks.
 */
package com.welvelin.pushwize.client.android

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

open class BasicPushNotificationBuilder : CustomPushNotificationBuilder() {
    override fun getTitle(context: Context, message: PushwizeMessage): CharSequence? {
        // A null or empty title becomes the app label, which can itself be null when the
        // application info lookup fails.
        return if (message.title.isNullOrEmpty()) getApplicationLabel(context) else message.title
    }

    private fun getSubtitle(context: Context, message: PushwizeMessage): CharSequence? {
        return if (message.subtitle.isNullOrEmpty()) null else message.subtitle
    }

    override fun getText(context: Context, message: PushwizeMessage): CharSequence? {
        return if (message.text.isNullOrEmpty()) null else message.text
    }

    override fun getSmallIcon(context: Context, message: PushwizeMessage): Int? {
        // The icon is looked up by name at run time, so an app sets its own status-bar icon just
        // by including a drawable with that name; getIdentifier yields 0 when there is none.
        val resId = context.resources.getIdentifier(
            NOTIFICATION_ICON_RESOURCE_NAME,
            "drawable",
            context.packageName
        )
        // If not found, then try to return the launcher icon
        return if (resId != 0) resId else getLauncherIcon(context)
    }

    override fun getLargeIcon(context: Context, message: PushwizeMessage): Bitmap? {
        // The Elvis operator binds looser than the safe-call chain, so the message image is tried
        // first; only if that is null is the launcher icon resource decoded into a bitmap, and the
        // result is null if both fail.
        return getNotificationImage(context, message) ?: getLauncherIcon(context)
            ?.let { BitmapFactory.decodeResource(context.resources, it) }
    }

    /**
     * Returns null when the package has no launch intent, for example an app without a launcher
     * activity.
     */
    override fun getContentIntent(context: Context, message: PushwizeMessage): PendingIntent? {
        var contentIntent: PendingIntent? = null

        val packageName = context.packageName
        val launchIntent =
            context.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent != null) {
            val pushwizeDeepLinkUri = message.toDataUri()
            launchIntent.data = pushwizeDeepLinkUri
            message.text?.let { launchIntent.putExtra(LAUNCH_INTENT_FIELD_TEXT, it) }
            message.title?.let { launchIntent.putExtra(LAUNCH_INTENT_FIELD_TITLE, it) }
            message.subtitle?.let { launchIntent.putExtra(LAUNCH_INTENT_FIELD_SUBTITLE, it) }
            message.imageUrl?.let { launchIntent.putExtra(LAUNCH_INTENT_FIELD_IMAGE_URL, it) }
            message.requestId?.let { launchIntent.putExtra(LAUNCH_INTENT_FIELD_REQUEST_ID, it) }
            message.localNotificationId?.let {
                // Unlike the other fields, the local notification id is stored as a String extra,
                // so readers must fetch it with getStringExtra.
                launchIntent.putExtra(LAUNCH_INTENT_FIELD_LOCAL_NOTIFICATION_ID, it.toString())
            }
            launchIntent.putExtra(LAUNCH_INTENT_FIELD_ORIGINAL_PRIORITY, message.originalPriority)
            launchIntent.putExtra(LAUNCH_INTENT_FIELD_PRIORITY, message.priority)
            launchIntent.putExtra(LAUNCH_INTENT_FIELD_SENT_TIME, message.sentTime)
            launchIntent.putExtra(LAUNCH_INTENT_FIELD_TIME_TO_LIVE, message.ttl)
            launchIntent.putExtra(LAUNCH_INTENT_FIELD_ENCRYPTED, message.isEncrypted)
            // The extras bundle is attached only when there is extra data, so readers must handle
            // a missing LAUNCH_INTENT_FIELD_EXTRA_DATA key.
            if (message.extraData.isNotEmpty()) {
                val extraData = Bundle()
                for (entry in message.extraData.entries) {
                    extraData.putString(entry.key, entry.value)
                }
                launchIntent.putExtra(LAUNCH_INTENT_FIELD_EXTRA_DATA, extraData)
            }

            // ONE_SHOT makes the PendingIntent usable once. UPDATE_CURRENT replaces the extras of
            // a matching existing intent. Using the message hash as the request code keeps
            // messages with different hashes from overwriting each other's intents.
            var flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            contentIntent = PendingIntent.getActivity(
                context, message.hashCode(), launchIntent,
                if (isMutable(context, message)) PushwizeIntentFlagProvider.asMutable(flags) else PushwizeIntentFlagProvider.asImmutable(flags)
            )
        }

        return contentIntent
    }

    override fun getStyle(context: Context, message: PushwizeMessage): NotificationCompat.Style {
        // Both a null and an empty image URL select the big text style.
        return if (message.imageUrl.isNullOrEmpty()) createBigTextStyle(
            context,
            message
        ) else createBigPictureStyle(context, message)
    }

    private fun createBigPictureStyle(
        context: Context,
        message: PushwizeMessage
    ): NotificationCompat.Style {
        return NotificationCompat.BigPictureStyle()
            .setBigContentTitle(getTitle(context, message))
            .setSummaryText(getSubtitle(context, message))
            .bigLargeIcon(null as Bitmap?).bigPicture(getNotificationImage(context, message))
    }

    private fun createBigTextStyle(
        context: Context,
        message: PushwizeMessage
    ): NotificationCompat.Style {
        // With subtitle "Sale" and text "50% off", the body is "Sale\n50% off"; with only the
        // subtitle, it is "Sale\n", keeping the trailing newline.
        val builder = StringBuilder()
        if (!message.subtitle.isNullOrEmpty()) {
            builder.append(message.subtitle).append("\n")
        }
        if (!message.text.isNullOrEmpty()) {
            builder.append(message.text)
        }

        return NotificationCompat.BigTextStyle()
            .setBigContentTitle(getTitle(context, message))
            .bigText(builder.toString())
    }

    private fun getLauncherIcon(context: Context): Int? {
        return getApplicationInfo(context)?.icon
    }

    private fun getApplicationLabel(context: Context): CharSequence? {
        val packageManager = context.packageManager
        return getApplicationInfo(context)?.let { packageManager.getApplicationLabel(it) }
    }

    /**
     * Queried with flags 0. A missing package yields null rather than an exception, and it is
     * logged only when PushwizeLog.LOG_ENABLED is set; every caller copes with the null through a
     * safe call.
     */
    private fun getApplicationInfo(context: Context): ApplicationInfo? {
        val packageManager = context.packageManager
        val packageName = context.packageName

        try {
            return packageManager.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e(
                    "Pushwize",
                    String.format("Failed to get application info for package %s", packageName),
                    e
                )
            }
            return null
        }
    }

    /**
     * Public so other code can reuse it. It returns null without a URL and otherwise hands
     * retrieval to PushwizeImageUtil; both getLargeIcon and createBigPictureStyle call it.
     */
    fun getNotificationImage(context: Context, pushwizeMessage: PushwizeMessage) : Bitmap? {
        return pushwizeMessage.imageUrl?.let { PushwizeImageUtil.getBigPictureBitmapFromUrl(context, it) }
    }

    override fun getActions(
        context: Context,
        message: PushwizeMessage
    ): List<NotificationCompat.Action>? {
        return null
    }

    override fun getColor(context: Context, message: PushwizeMessage): Int? {
        return null
    }

    override fun getSound(context: Context, message: PushwizeMessage): Uri? {
        return null
    }

    override fun getCustomSound(context: Context, message: PushwizeMessage): Uri? {
        return null
    }

    override fun getVibrationPattern(context: Context, message: PushwizeMessage): LongArray? {
        // Returns an empty pattern rather than null, unlike most other hooks here.
        return LongArray(0)
    }

    override fun getBadgeIconType(context: Context, message: PushwizeMessage): Int? {
        return null
    }

    override fun getGroup(context: Context, message: PushwizeMessage): String? {
        return null
    }

    override fun isGroupSummary(context: Context, message: PushwizeMessage): Boolean? {
        return null
    }

    override fun isOngoing(context: Context, message: PushwizeMessage): Boolean? {
        return null
    }

    override fun shouldPlaySound(context: Context, message: PushwizeMessage): Boolean {
        return true
    }

    override fun shouldShowLights(context: Context, message: PushwizeMessage): Boolean {
        return false
    }

    override fun shouldShowSmallIcon(context: Context, message: PushwizeMessage): Boolean {
        return true
    }

    override fun getCustomContentView(
        context: Context,
        message: PushwizeMessage
    ): RemoteViews? {
        return null
    }

    override fun getCustomBigContentView(
        context: Context,
        message: PushwizeMessage
    ): RemoteViews? {
        return null
    }

    override fun getCustomHeadsUpContentView(context: Context, message: PushwizeMessage): RemoteViews? {
        return null
    }

    override fun getPriority(context: Context, message: PushwizeMessage): Int? {
        return null
    }

    override fun getVisibility(context: Context, message: PushwizeMessage): Int? {
        return null
    }

    override fun getCategory(context: Context, message: PushwizeMessage): String? {
        return null
    }

    override fun isBadgeEnabled(context: Context, message: PushwizeMessage): Boolean {
        return false
    }

    override fun shouldVibrate(context: Context, message: PushwizeMessage): Boolean {
        return false
    }

    override fun isVibrationEnabled(context: Context, message: PushwizeMessage): Boolean {
        return false
    }

    /**
     * The channel id and name are both the app label, so renaming the app yields a new channel id.
     * If the label lookup fails, the nullable toString gives the text "null".
     */
    override fun getChannelId(context: Context, message: PushwizeMessage): String {
        return getApplicationLabel(context).toString()
    }

    override fun getChannelName(context: Context, message: PushwizeMessage): String {
        return getApplicationLabel(context).toString()
    }

    override fun getChannelDescription(context: Context, message: PushwizeMessage): String? {
        return null
    }

    override fun getChannelColor(context: Context, message: PushwizeMessage): Int {
        return 0
    }

    override fun getChannelGroupId(context: Context, message: PushwizeMessage): String? {
        return null
    }

    override fun getChannelGroupName(context: Context, message: PushwizeMessage): CharSequence? {
        return null
    }

    override fun getNotificationImportance(context: Context, message: PushwizeMessage): Int {
        // From API 24 this returns NotificationManager.IMPORTANCE_DEFAULT (3); below that,
        // NotificationCompat.PRIORITY_DEFAULT (0), since importance levels start at API 24.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) NotificationManager.IMPORTANCE_DEFAULT else NotificationCompat.PRIORITY_DEFAULT
    }

    override fun isChannelLightsEnabled(context: Context, message: PushwizeMessage): Boolean {
        return false
    }

    override fun getAudioAttributes(context: Context, message: PushwizeMessage): AudioAttributes? {
        return null
    }

    /**
     * False makes getContentIntent build an immutable PendingIntent; override it to return true
     * where the intent must be filled in later.
     */
    override fun isMutable(context: Context, message: PushwizeMessage): Boolean {
        return false
    }

    companion object {
        /**
         * These two keys are bare names, while the rest below are package-qualified; readers must
         * use the exact constants.
         */
        const val LAUNCH_INTENT_FIELD_REQUEST_ID = "PNS-Request-Id"
        const val LAUNCH_INTENT_FIELD_LOCAL_NOTIFICATION_ID = "PNS-Local-Notification-Id"

        /**
         * The keys under which getContentIntent stores message fields in the launch intent extras,
         * for the launched activity to read.
         */
        const val LAUNCH_INTENT_FIELD_TEXT = "com.welvelin.pushwize.client.android.text"
        const val LAUNCH_INTENT_FIELD_TITLE = "com.welvelin.pushwize.client.android.title"
        const val LAUNCH_INTENT_FIELD_SUBTITLE = "com.welvelin.pushwize.client.android.subtitle"
        const val LAUNCH_INTENT_FIELD_IMAGE_URL = "com.welvelin.pushwize.client.android.imageUrl"
        const val LAUNCH_INTENT_FIELD_ORIGINAL_PRIORITY =
            "com.welvelin.pushwize.client.android.originalPriority"
        const val LAUNCH_INTENT_FIELD_PRIORITY = "com.welvelin.pushwize.client.android.priority"
        const val LAUNCH_INTENT_FIELD_SENT_TIME = "com.welvelin.pushwize.client.android.sentTime"
        const val LAUNCH_INTENT_FIELD_TIME_TO_LIVE = "com.welvelin.pushwize.client.android.ttl"
        const val LAUNCH_INTENT_FIELD_EXTRA_DATA = "com.welvelin.pushwize.client.android.extra"
        const val LAUNCH_INTENT_FIELD_ENCRYPTED = "com.welvelin.pushwize.client.android.encryption"

        /**
         * The drawable name that getSmallIcon resolves in the app's own package.
         */
        protected const val NOTIFICATION_ICON_RESOURCE_NAME = "ic_stat_notify"
    }
}

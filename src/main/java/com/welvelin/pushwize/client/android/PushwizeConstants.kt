/*
 * Shared constants for the client: service base URLs and relative paths, intent-extra and
 * push-payload keys, configuration keys, timing intervals, and limits. Durations are computed with
 * TimeUnit, which is a function call and not a compile-time constant. They are therefore plain
 * vals, and @JvmField exposes them to Java as static fields. Namespaced keys are built from a
 * private package prefix, concatenated at compile time.
 */
package com.welvelin.pushwize.client.android

import java.util.concurrent.TimeUnit

internal object PushwizeConstants {
    /**
     * Base URLs end in '/', and the relative paths below have no leading slash.
     */
    const val BASE_URL = "https://client.notify-service.example/api/"
    const val BASE_URL_PING = "https://ping.notify-service.example/api/"
    const val CONFIGURATION_BASE_URL = "https://config.notify-service.example/"

    const val PING_URL = "ping/"
    const val SYNC_PATH = "sync"
    const val KEY_DEVICE_SECRET_IN_MIGRATION =  "migratedDeviceSecret"

    @JvmField
    val PING_INHIBIT_INTERVAL_MILLISECONDS = TimeUnit.HOURS.toMillis(12)
    @JvmField
    val FULL_SYNC_INTERVAL_MILLISECONDS = TimeUnit.DAYS.toMillis(7)
    @JvmField
    val FULL_SYNC_INHIBIT_AFTER_RECEIVE_INTERVAL_MILLISECONDS = TimeUnit.MINUTES.toMillis(3)

    const val INBOX_URL = "inbox/"
    @JvmField
    val INBOX_MESSAGE_UPDATE_AGE = TimeUnit.MINUTES.toMillis(15)
    const val PATH_CLEAR = "clear"
    const val PATH_ANDROID = "android"
    const val PATH_HUAWEI = "huawei"
    const val ACTION_INBOX_ITEMS_UPDATED = "com.welvelin.pushwize.client.android.ACTION_INBOX_ITEMS_UPDATED"
    const val INTENT_EXTRA_NEW_INBOX_ITEMS_NUMBER = "com.welvelin.pushwize.client.android.inbox.newItemsNumber"

    const val DELIVERY_STATISTICS_URL = "delivery/"
    const val LOCAL_NOTIFICATIONS_URL = "local-notifications"
    const val LOCAL_NOTIFICATION_DELIVERY_STATISTICS_URL = "local-notifications/delivery/"
    const val LOCAL_NOTIFICATIONS_DELIVERY_URL = "local-notifications/delivery"
    const val LOCATION_CHANGED_URL = "location/"
    const val PATH_SUB_ADMINISTRATIVE_AREA = "adm2"
    const val PATH_LOCALITY = "loc1"
    const val PATH_SUB_LOCALITY = "loc2"
    const val PATH_POSTAL_CODE = "zip"
    const val PATH_COUNTRY_CODE = "cc"
    const val PATH_ADMINISTRATIVE_AREA = "adm1"
    const val LOCATION_DISPLACEMENT_METERS = 500f
    @JvmField
    val LOCATION_LONG_INTERVAL_MILLISECONDS = TimeUnit.MINUTES.toMillis(15)
    @JvmField
    val LOCATION_FASTEST_INTERVAL_MILLISECONDS = TimeUnit.MINUTES.toMillis(5)
    const val LOCATION_PRIVACY_DECIMALS = 3
    @JvmField
    val INVALID_REGISTRATION_IDS = listOf("MESSENGER", "AP")

    const val NOTIFICATION_ICON_RESOURCE_NAME = "ic_stat_notify"

    /**
     * Every key concatenated with this prefix becomes a compile-time constant. For example,
     * LAUNCH_INTENT_FIELD_TIME_TO_LIVE is "com.welvelin.pushwize.client.android.ttl".
     */
    private const val INTENT_EXTRA_PACKAGE_PREFIX = "com.welvelin.pushwize.client.android"
    const val LAUNCH_INTENT_FIELD_PRIORITY = INTENT_EXTRA_PACKAGE_PREFIX + ".priority"
    const val LAUNCH_INTENT_FIELD_ORIGINAL_PRIORITY = INTENT_EXTRA_PACKAGE_PREFIX + ".originalPriority"
    const val LAUNCH_INTENT_FIELD_ENCRYPTED = INTENT_EXTRA_PACKAGE_PREFIX + ".encryption"
    const val LAUNCH_INTENT_FIELD_EXTRA_DATA = INTENT_EXTRA_PACKAGE_PREFIX + ".extra"
    const val LAUNCH_INTENT_FIELD_REQUEST_ID = INTENT_EXTRA_PACKAGE_PREFIX + ".requestId"
    const val LAUNCH_INTENT_FIELD_TIME_TO_LIVE = INTENT_EXTRA_PACKAGE_PREFIX + ".ttl"
    const val LAUNCH_INTENT_FIELD_TITLE = INTENT_EXTRA_PACKAGE_PREFIX + ".title"
    const val LAUNCH_INTENT_FIELD_SUBTITLE = INTENT_EXTRA_PACKAGE_PREFIX + ".subtitle"
    const val LAUNCH_INTENT_FIELD_TEXT = INTENT_EXTRA_PACKAGE_PREFIX + ".text"
    const val LAUNCH_INTENT_FIELD_SENT_TIME = INTENT_EXTRA_PACKAGE_PREFIX + ".sentTime"
    const val LAUNCH_INTENT_FIELD_INBOX_ITEM = INTENT_EXTRA_PACKAGE_PREFIX + ".pushwizeInboxItem"
    const val LAUNCH_INTENT_FIELD_IMAGE_URL = INTENT_EXTRA_PACKAGE_PREFIX + ".imageUrl"
    const val LAUNCH_INTENT_FIELD_PENDING_INTENT = INTENT_EXTRA_PACKAGE_PREFIX + ".pendingIntent"
    const val LAUNCH_INTENT_FIELD_LOCAL_NOTIFICATION_ID = INTENT_EXTRA_PACKAGE_PREFIX + ".localNotificationId"
    const val LAUNCH_INTENT_FIELD_STATISTICS_TYPE = INTENT_EXTRA_PACKAGE_PREFIX + ".statisticsType"

    const val PUSH_BUNDLE_FIELD_REQUEST_ID_NUMBER = "PNS-Request-Id"
    const val PUSH_BUNDLE_FIELD_MESSAGE_SENT_TIME = "PNS-Sent-Time"
    const val PUSH_BUNDLE_FIELD_MESSAGE_REVOKE = "PNS-Revoke"
    const val PUSH_BUNDLE_FIELD_MESSAGE_TEXT = "PNS-Message-Text"
    const val PUSH_BUNDLE_FIELD_MESSAGE_TITLE = "PNS-Message-Title"
    const val PUSH_BUNDLE_FIELD_MESSAGE_SUBTITLE = "PNS-Message-Subtitle"
    const val PUSH_BUNDLE_FIELD_MESSAGE_PRIORITY = "PNS-Priority"
    const val PUSH_BUNDLE_FIELD_MESSAGE_ORIGINAL_PRIORITY = "PNS-Original-Priority"
    const val PUSH_BUNDLE_FIELD_MESSAGE_TIME_TO_LIVE = "PNS-Time-To-Live"
    const val PUSH_BUNDLE_FIELD_MESSAGE_IMAGE_URL = "PNS-Image-URL"
    const val PUSH_BUNDLE_FIELD_MESSAGE_IS_ENCRYPTED = "PNS-Is-Encrypted"
    const val PUSH_BUNDLE_FIELD_ENCRYPTED_PAYLOAD = "PNS-Encrypted-Payload"
    const val PUSH_BUNDLE_FIELD_ALERT_TEXT = "alert"
    const val PUSH_BUNDLE_FIELD_LOCAL_NOTIFICATION_ID = "PNS-Local-Notification-Id"
    const val PUSH_BUNDLE_FIELD_LOCAL_NOTIFICATION_INSIDE_BEACON_RANGE = "PNS-Local-Notification-Inside-Beacon-Range"

    /**
     * Legacy configuration key, kept alongside fcmSender and marked deprecated.
     */
    @Deprecated("Use fcmSender instead")
    const val KEY_CONFIGURATION_GCM_SENDER_LEGACY = "gcmSender"
    const val KEY_CONFIGURATION_FCM_SENDER = "fcmSender"
    const val KEY_CONFIGURATION_PUSHWIZE_SECRET = "pushwizeSecret"
    const val KEY_CONFIGURATION_DEBUG = "debug"

    const val INTENT_EXTRA_LOCATION_LATITUDE = INTENT_EXTRA_PACKAGE_PREFIX + ".location.latitude"
    const val INTENT_EXTRA_LOCATION_LONGITUDE = INTENT_EXTRA_PACKAGE_PREFIX + ".location.longitude"
    const val INTENT_EXTRA_LOCATION_ACCURACY = INTENT_EXTRA_PACKAGE_PREFIX + ".location.accuracy"

    const val TAG_NAME_MAX_LENGTH = 191

    /**
     * The pattern has no time zone and no milliseconds. PushwizeDateSerializer pairs it with
     * Locale.ROOT.
     */
    const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    const val FILE_LOCAL_NOTIFICATIONS = "PushwizeLocalNotifications"
    const val FILE_VISITED_LOCAL_NOTIFICATIONS = "PushwizeVisitedLocalNotifications"

    /**
     * Combined with INBOX_MESSAGE_UPDATE_REPEAT_INTERVAL_TIME_UNIT this gives 15 minutes.
     */
    const val INBOX_MESSAGE_UPDATE_REPEAT_INTERVAL = 15L
    @JvmField
    val INBOX_MESSAGE_UPDATE_REPEAT_INTERVAL_TIME_UNIT = TimeUnit.MINUTES
    const val PUSHWIZE_INBOX_MESSAGE_WORK_NAME = "Pushwize-Inbox-Message-Work"

    const val WORK_TAG_PERIODIC_LOCAL_NOTIFICATIONS = "periodicNotifications"
    const val WORK_TAG_ONE_TIME_LOCAL_NOTIFICATIONS = "oneTimeNotifications"
    const val WORK_INPUT_NOTIFICATION = INTENT_EXTRA_PACKAGE_PREFIX + ".work.LocalNotification"


    const val MAX_NUMBER_OF_WORKS_SCHEDULED_FROM_CRON_EXPRESSION = 100

    /**
     * Logged by PushwizeConfigurationTask whenever the remote configuration leaves in-app messages
     * off.
     */
    const val ERROR_MESSAGE_DISABLED_FEATURE_IN_APP = "In-app messages feature is disabled, messages won't appear on device."

    const val CLIENT_CLASS_GOOGLE = "com.welvelin.pushwize.client.android.PushwizeGoogleCloudMessagingClient"
    const val CLIENT_CLASS_HUAWEI = "com.welvelin.pushwize.client.android.PushwizeHuaweiCloudMessagingClient"
    val PENDING_DELIVERY_STATISTICS_EXPIRATION_TIME = TimeUnit.DAYS.toSeconds(30)
    /**
     * Fallback for the per-device property limit when the configuration response lacks it. It is a
     * Long so it can be passed directly to optLong.
     */
    const val MAXIMUM_PROPERTY_COUNT_PER_DEVICE = 10L
}

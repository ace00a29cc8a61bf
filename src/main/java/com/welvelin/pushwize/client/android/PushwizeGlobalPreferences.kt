package com.welvelin.pushwize.client.android

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.text.TextUtils
import android.util.Log
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

internal abstract class PushwizeGlobalPreferences(
    context: Context
) : PushwizeBasePreferences(context, SHARED_PREFERENCES_NAME) {

    /**
     * Migration runs during construction, before any getter is used. Old values are therefore
     * renamed or removed before the rest of the SDK reads them.
     */
    init {
        migrate(context)
    }

    private fun migrate(context: Context) {
        // The order matters. The parcel import runs first so the cleanup steps below also see keys
        // that were just copied from the old file. migrateTask runs last, after every key rename.
        // Any exception aborts the remaining steps for this construction, but it is logged rather
        // than rethrown.
        try {
            migratePreferencesFromParcel(context)
            migratePreferencesRemoveBuilderParameters()
            migratePreferencesRemoveRegisteredSenderIds()
            migratePreferencesRemoveInvalidRegistrationId()
            migratePreferencesRenameSenderId()
            migrateTask()
        } catch (e: Exception) {
            Log.w("Pushwize", "Failed to migrate the old-style preferences.", e)
        }
    }

    var pushwizeConfiguration: PushwizeConfiguration
        /**
         * The getter throws PushwizeConfigurationException when the app secret is missing or
         * empty, because it reads pushwizeSecret.
         */
        @Throws(PushwizeConfigurationException::class)
        get() {
            val pushwizeConfig = PushwizeConfiguration()
            pushwizeConfig.fcmSender = fcmSender
            pushwizeConfig.pushwizeSecret = pushwizeSecret
            pushwizeConfig.isDebug = isDebugEnabled
            return pushwizeConfig
        }
        set(pushwizeConfig) {
            val pushwizeSecret = pushwizeConfig.pushwizeSecret
            val oldPushwizeSecret = getString(CONFIG_KEY_PUSHWIZE_APP_SECRET, null)

            putString(CONFIG_KEY_FCM_SENDER_ID, pushwizeConfig.fcmSender)
            putString(CONFIG_KEY_PUSHWIZE_APP_SECRET, pushwizeSecret)
            putBoolean(CONFIG_KEY_DEBUG, pushwizeConfig.isDebug)

            // A changed app secret makes the stored device secret unusable, so the device secret
            // is dropped. Setting the same secret again keeps it. The removal goes into the same
            // batch as the new values and is committed by the single apply() below.
            if (oldPushwizeSecret != pushwizeSecret) {
                remove(KEY_DEVICE_SECRET)
            }

            apply()
        }

    val isDebugEnabled: Boolean
        get() = getBoolean(CONFIG_KEY_DEBUG, false)

    val fcmSender: String?
        get() = getString(CONFIG_KEY_FCM_SENDER_ID, null)

    val pushwizeSecret: String
        @Throws(PushwizeConfigurationException::class)
        get() = getNonNullStringPreference(CONFIG_KEY_PUSHWIZE_APP_SECRET, "Pushwize application secret")

    var isPushEnabled: Boolean
        get() = getBoolean(KEY_ENABLED, true)
        set(enabled) {
            putBoolean(KEY_ENABLED, enabled)
            apply()
        }

    var isInAppEnabled: Boolean
        get() = getBoolean(KEY_IN_APP_ENABLED, true)
        set(enabled) {
            putBoolean(KEY_IN_APP_ENABLED, enabled)
            apply()
        }

    var isLocalNotificationsEnabled: Boolean
        get() = getBoolean(KEY_LOCAL_NOTIFICATIONS_ENABLED, true)
        set(enabled) {
            putBoolean(KEY_LOCAL_NOTIFICATIONS_ENABLED, enabled)
            apply()
        }

    var registrationId: String?
        get() = getString(KEY_REGISTRATION_ID, null)
        set(registrationId) {
            putString(KEY_REGISTRATION_ID, registrationId)
            apply()
        }

    var deviceSecret: String?
        get() = getString(KEY_DEVICE_SECRET, null)
        set(deviceSecret) {
            putString(KEY_DEVICE_SECRET, deviceSecret)
            apply()
        }

    /**
     * The language the Pushwize SDK uses to communicate with the Pushwize server. If the language or locale isn't valid,
     * this method returns the default JVM locale.
     *
     * @return The locale used for all communication with the Pushwize server.
     */
    var language: Locale
        get() {
            // Only a stored code is parsed. A missing key, or a code that asLocale cannot turn
            // into a Locale, falls back to Locale.getDefault().
            var locale: Locale? = null
            val savedLanguageCode = getString(KEY_LANGUAGE, null)
            if (savedLanguageCode != null) {
                locale = savedLanguageCode.asLocale()
            }
            return locale ?: Locale.getDefault()
        }
        set(language) {
            val languageCode = language.getLanguageCode()
            putString(KEY_LANGUAGE, languageCode)
            apply()
        }

    private val pushwizeHTTPHeaderCacheList: PushwizeHTTPHeaderCacheList
        get() {
            val defaultValue = PushwizeHTTPHeaderCacheList()
            val connectionCacheList = getSerializable(
                KEY_CONNECTION_CACHE_LIST,
                defaultValue
            )
            // Stored data that deserialises to another type, or is absent, yields a fresh empty
            // list instead of failing.
            return connectionCacheList as? PushwizeHTTPHeaderCacheList
                ?: defaultValue
        }

    private fun setConnectionCacheList(connectionCacheList: PushwizeHTTPHeaderCacheList?) {
        try {
            putSerializable(KEY_CONNECTION_CACHE_LIST, connectionCacheList)
            apply()
        } catch (ex: IOException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "Failed to serialize connection cache list", ex)
            }
        }
    }

    /**
     * At most one entry is kept per equal element. An existing equal entry is removed and the new
     * one is appended at the end, so the most recently set entry comes last.
     */
    fun setPushwizeHTTPHeaderCache(pushwizeHttpHeaderCache: PushwizeHTTPHeaderCache) {
        val connectionCacheList = pushwizeHTTPHeaderCacheList
        val indexToRemove = connectionCacheList.indexOf(pushwizeHttpHeaderCache)

        if (indexToRemove != -1) {
            connectionCacheList.removeAt(indexToRemove)
        }

        connectionCacheList.add(pushwizeHttpHeaderCache)
        setConnectionCacheList(connectionCacheList)
    }

    fun getPushwizeHTTPHeaderCache(url: String?): PushwizeHTTPHeaderCache? {
        // Each use of pushwizeHTTPHeaderCacheList deserialises the stored list again, so the loop
        // below reads a second copy.
        if (pushwizeHTTPHeaderCacheList.isNullOrEmpty()) return null

        // This returns the first entry whose url equals the argument. A null url matches an entry
        // whose url is null.
        for (pushwizeHTTPHeaderCache in pushwizeHTTPHeaderCacheList) {
            if (pushwizeHTTPHeaderCache?.url == url) {
                return pushwizeHTTPHeaderCache
            }
        }
        return null
    }

    fun hasDirtyData(): Boolean = isSet(KEY_DIRTY_DATA)

    /**
     * False removes the key instead of storing false, because hasDirtyData only checks whether the
     * key is present.
     */
    var dirtyData: Boolean
        get() = hasDirtyData()
        set(status) {
            if (status) {
                putBoolean(KEY_DIRTY_DATA, true)
            } else {
                remove(KEY_DIRTY_DATA)
            }
            apply()
        }

    var customConfigServer: String?
        get() = getString(KEY_CUSTOM_CONFIG_SERVER, null)
        set(server) {
            val oldServer = customConfigServer

            // The cached HTTP headers are dropped when the server is cleared or changed. Setting
            // the same non-empty server keeps them.
            if (server.isNullOrEmpty() || server != oldServer) {
                remove(KEY_CONNECTION_CACHE_LIST)
            }

            if (!server.isNullOrEmpty()) {
                putString(KEY_CUSTOM_CONFIG_SERVER, server)
            } else {
                remove(KEY_CUSTOM_CONFIG_SERVER)
            }
            apply()
        }

    var customServer: String?
        get() = getString(KEY_CUSTOM_SERVER, null)
        set(server) {
            val oldServer = customServer

            // The device secret is dropped when the server is cleared or changed. Setting the same
            // non-empty value keeps it. An empty string is treated like null and removes the key.
            if (server.isNullOrEmpty() || server != oldServer) {
                deviceSecret = null
            }

            if (!server.isNullOrEmpty()) {
                putString(KEY_CUSTOM_SERVER, server)
            } else {
                remove(KEY_CUSTOM_SERVER)
            }
            apply()
        }

    var customPingServer: String?
        get() = getString(KEY_CUSTOM_PING_SERVER, null)
        set(server) {
            val oldServer = customPingServer

            // This applies the same rule as customServer: clearing or changing the ping server
            // also drops the device secret.
            if (TextUtils.isEmpty(server) || server != oldServer) {
                deviceSecret = null
            }

            if (!server.isNullOrEmpty()) {
                putString(KEY_CUSTOM_PING_SERVER, server)
            } else {
                remove(KEY_CUSTOM_PING_SERVER)
            }
            apply()
        }

    var isDeliveryStatisticsSendingEnabled: Boolean
        get() = getBoolean(KEY_DELIVERY_STATISTICS_SENDING_ENABLED, true)
        set(isEnabled) {
            putBoolean(KEY_DELIVERY_STATISTICS_SENDING_ENABLED, isEnabled)
            apply()
        }

    var automaticLocationUpdatesEnabled: Boolean
        get() = getBoolean(KEY_LOCATION_UPDATES_ENABLED, false)
        set(isEnabled) {
            putBoolean(KEY_LOCATION_UPDATES_ENABLED, isEnabled)
            apply()
        }

    var isLocationSendingEnabled: Boolean
        get() = getBoolean(KEY_LOCATION_SENDING_ENABLED, true)
        set(isEnabled) {
            putBoolean(KEY_LOCATION_SENDING_ENABLED, isEnabled)
            apply()
        }

    var isEncryptionEnabled: Boolean?
        get() =  if (isSet(KEY_ENCRYPTION_ENABLED)) getBoolean(KEY_ENCRYPTION_ENABLED, false) else null
        set(newState) {
            if (newState != null) {
                putBoolean(KEY_ENCRYPTION_ENABLED, newState)
            } else {
                remove(KEY_ENCRYPTION_ENABLED)
            }
            apply()
        }

    var encryptionRemotePublicKey: String?
        get() = getString(KEY_ENCRYPTION_REMOTE_PUBLIC_KEY, null)
        set(newKey) {
            putString(KEY_ENCRYPTION_REMOTE_PUBLIC_KEY, newKey)
            apply()
        }

    var appVersion: Long
        get() {
            var version: Long = 0
            // The value may have been stored as an Int, so reading it as a Long can throw
            // ClassCastException, in which case it is read again as an Int. If the stored type is
            // neither, the result is 0.
            try {
                version = getLong(KEY_APP_VERSION, 0)
            } catch (e: ClassCastException) {
                try {
                    version = getInt(KEY_APP_VERSION, 0).toLong()
                } catch (f: ClassCastException) {
                }
            }
            return version
        }
        set(version) {
            putLong(KEY_APP_VERSION, version)
            apply()
        }

    var maximumPropertyCountPerDevice: Long
        get() = getLong(KEY_MAXIMUM_PROPERTY_COUNT_PER_DEVICE, PushwizeConstants.MAXIMUM_PROPERTY_COUNT_PER_DEVICE)
        set(limit) {
            putLong(KEY_MAXIMUM_PROPERTY_COUNT_PER_DEVICE, limit)
            apply()
        }

    @Synchronized
    open fun getPendingDeliveryStatuses(): MutableList<PushwizeDeliveryStatisticsStatus> {
        val pendingDeliveryStatuses = getSerializable(
            KEY_PENDING_DELIVERY_STATUSES,
            ArrayList<PushwizeDeliveryStatisticsStatus>()
        )
        // Any stored value that is not an ArrayList is replaced by an empty list. The cast is
        // unchecked, so the element type is not verified.
        return pendingDeliveryStatuses as? ArrayList<PushwizeDeliveryStatisticsStatus> ?: ArrayList()
    }

    @Synchronized
    open fun setPendingDeliveryStatuses(pendingDeliveryStatuses: List<PushwizeDeliveryStatisticsStatus>?) {
        // An empty or null list removes the key rather than storing an empty list. If
        // serialisation fails, the old stored value is left unchanged, but apply() still commits
        // any other pending edits.
        if (pendingDeliveryStatuses.isNullOrEmpty()) {
            remove(KEY_PENDING_DELIVERY_STATUSES)
        } else {
            try {
                putSerializable(
                    KEY_PENDING_DELIVERY_STATUSES,
                    ArrayList(pendingDeliveryStatuses)
                )
            } catch (e: IOException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e("Pushwize", "Failed to serialize pending delivery statuses.", e)
                }
            }
        }
        apply()
    }

    /**
     * Only statuses already pending are replaced, matched by equals. Statuses that are not yet in
     * the stored list are ignored, not added.
     */
    @Synchronized
    open fun updatePendingDeliveryStatuses(statuses: List<PushwizeDeliveryStatisticsStatus>) {
        val currentPendingDeliveryStatuses = getPendingDeliveryStatuses()
        for (pendingDeliveryStatus in statuses) {
            val index = currentPendingDeliveryStatuses.indexOf(pendingDeliveryStatus)
            if (index != -1) {
                currentPendingDeliveryStatuses[index] = pendingDeliveryStatus
            }
        }
        setPendingDeliveryStatuses(currentPendingDeliveryStatuses)
    }

    /**
     * Synchronized, so the read-modify-write cannot interleave with the other pending-status
     * methods on the same instance.
     */
    @Synchronized
    open fun removePendingDeliveryStatuses(statusesToRemove: List<PushwizeDeliveryStatisticsStatus>) {
        val currentPendingDeliveryStatuses = getPendingDeliveryStatuses()

        val iterator = currentPendingDeliveryStatuses.iterator()
        while (iterator.hasNext()) {
            val pendingDeliveryStatus = iterator.next()
            if (statusesToRemove.contains(pendingDeliveryStatus)) {
                iterator.remove()
            }
        }

        setPendingDeliveryStatuses(currentPendingDeliveryStatuses)
    }

    /**
     * Throws [PushwizeConfigurationException] if the key isn't present in the preferences.
     *
     * @param key The key to retrieve a non-null value for.
     * @param valueDescription The description of the value.
     * @return The non-null value.
     */
    @Throws(PushwizeConfigurationException::class)
    private fun getNonNullStringPreference(key: String, valueDescription: String): String {
        val value = getString(key, null)
        // An empty string is rejected just like a missing key, so callers always get a non-empty
        // value.
        if (value.isNullOrEmpty()) throw PushwizeConfigurationException("The $valueDescription is not configured properly")
        return value
    }

    @Synchronized
    private fun migratePreferencesFromParcel(context: Context) {
        // The debug flag is captured before the import, so logging follows the value stored before
        // migration.
        val isDebugEnabled = isDebugEnabled
        var fis: FileInputStream? = null

        try {
            fis = context.openFileInput(OLD_FILE_NAME)

            fis.use {
                val data = PushwizeIOUtil.getBytesFromStream(it)
                parseAndProcessParcelData(context, data, isDebugEnabled)
            }
        } catch (e: FileNotFoundException) {
            if (isDebugEnabled) {
                Log.d("Pushwize", "The old-style preferences file does not exist, migration is unnecessary.")
            }
        } catch (e: IOException) {
            if (isDebugEnabled) {
                Log.w("Pushwize", "Failed to read the old-style preferences.", e)
            }
        }
    }

    private fun parseAndProcessParcelData(context: Context, data: ByteArray, isDebugEnabled: Boolean) {
        val parcel = Parcel.obtain()

        try {
            // The bundle needs migrationClassLoader because subclasses may have stored their own
            // Parcelable or Serializable types in the old file. The default system class loader
            // can only resolve platform classes.
            val bundle = Bundle(migrationClassLoader)
            // The full byte range is unmarshalled and the position is then reset to 0, because
            // readFromParcel reads from the current position. Without the reset it would start at
            // the end and read nothing.
            parcel.unmarshall(data, 0, data.size)
            parcel.setDataPosition(0)
            bundle.readFromParcel(parcel)

            for (key in bundle.keySet()) {
                if (key == null) continue

                when (key) {
                    // These two keys are copied as booleans here, since this class owns them.
                    // Every other key goes to migratePreferences, which does nothing unless a
                    // subclass overrides it.
                    KEY_QUIET_ENABLED, KEY_DIRTY_DATA -> {
                        putBoolean(key, bundle.getBoolean(key))
                    }
                    else -> {
                        migratePreferences(key, bundle)
                    }
                }
            }

            apply()
            val wasDeleted = context.deleteFile(OLD_FILE_NAME)

            if (isDebugEnabled) {
                if (wasDeleted) {
                    Log.i("Pushwize", "Migration complete. The old-style preferences file has been deleted.")
                } else {
                    Log.w("Pushwize", "Migration complete, but the old-style preferences file couldn't be deleted.")
                }
            }
        } catch (e: RuntimeException) {
            Log.w("Pushwize", "Failed to migrate the old-style preferences.", e)
        } finally {
            // The parcel comes from a pool (Parcel.obtain), so it is always returned, even when
            // unmarshalling throws.
            parcel.recycle()
        }
    }

    protected open val migrationClassLoader: ClassLoader
        get() = ClassLoader.getSystemClassLoader()

    protected open fun migratePreferences(key: String, bundle: Bundle) {

    }

    protected open fun migrateTask() {

    }

    @Synchronized
    fun migratePreferencesRemoveKeys(keys: Array<String>) {
        val isDebugEnabled = isDebugEnabled

        // Only keys that are present are logged and removed. apply() runs even when nothing
        // changed.
        for (key in keys) {
            if (isSet(key)) {
                if (isDebugEnabled) {
                    val logMessage = String.format("Removing the obsolete '%s' preference.", key)
                    Log.d("Pushwize", logMessage)
                }
                remove(key)
            }
        }

        apply()
    }

    @Synchronized
    private fun migratePreferencesRemoveInvalidRegistrationId() {
        val invalidKeys = arrayOf(KEY_REGISTRATION_ID)

        val registrationId = registrationId
        if (!registrationId.isNullOrEmpty()) {
            // A registration ID known to be invalid is deleted.
            if (PushwizeConstants.INVALID_REGISTRATION_IDS.contains(registrationId)) {
                migratePreferencesRemoveKeys(invalidKeys)
            }
        }
    }

    /** Old customisable Notification Builder parameters.  */
    @Synchronized
    private fun migratePreferencesRemoveBuilderParameters() {
        val removeKeys = arrayOf(
            KEY_VIBRATE,
            KEY_SOUND,
            KEY_LIGHTS
        )
        migratePreferencesRemoveKeys(removeKeys)
    }

    /** Removes the obsolete list of Sender IDs.  */
    @Synchronized
    private fun migratePreferencesRemoveRegisteredSenderIds() {
        val removeKeys = arrayOf(KEY_SENDER_IDS)
        migratePreferencesRemoveKeys(removeKeys)
    }

    @Synchronized
    private fun migratePreferencesRenameSenderId() {
        // The legacy value overwrites any FCM sender ID that is already stored, and the legacy key
        // is then removed, so this step takes effect only once.
        var legacySender = getString(CONFIG_KEY_GCM_SENDER_ID_LEGACY, null)
        if (!legacySender.isNullOrEmpty()) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "Migrating old GCM Sender ID to new FCM Sender ID.")
            }
            putString(CONFIG_KEY_FCM_SENDER_ID, legacySender)
            remove(CONFIG_KEY_GCM_SENDER_ID_LEGACY)
            apply()
        } else {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "No need to migrate old GCM Sender ID to new FCM Sender ID.")
            }
        }
    }

    companion object {

        private const val SHARED_PREFERENCES_NAME = "Pushwize client SDK for Android"

        /** Datatype: Boolean. Default: true. Whether push is enabled on this device.  */
        private const val KEY_ENABLED = "enabled"

        /** Datatype: Boolean. Default: true. Whether in-app messages are shown on this device.  */
        private const val KEY_IN_APP_ENABLED = "inAppEnabled"

        /**
         * Datatype: String. Default: null. The registration ID which was returned upon a
         * successful registration for push.
         */
        private const val KEY_REGISTRATION_ID = "registrationId"

        /** Datatype: String. Default: null. The app's device secret for communicating with the Pushwize server.  */
        private const val KEY_DEVICE_SECRET = "deviceSecret"

        /** Datatype: String. Default: null. The locale the Pushwize SDK uses to communicate to Pushwize.  */
        private const val KEY_LANGUAGE = "language"

        /**
         * Datatype: PushwizeHTTPHeaderCacheList. Default: empty list. List of saved of HTTP
         * Header Cache for content data requests.
         */
        private const val KEY_CONNECTION_CACHE_LIST = "connectionCacheList"

        /** Datatype: String. Default: null. The app's custom Pushwize server URL.  */
        private const val KEY_CUSTOM_SERVER = "customServer"

        /** Datatype: String. Default: null. The app's custom Pushwize ping server URL  */
        private const val KEY_CUSTOM_PING_SERVER = "customPingServer"

        /** Datatype: String. Default: null. The app's custom Pushwize config service URL.  */
        private const val KEY_CUSTOM_CONFIG_SERVER = "customConfigServer"

        /** Datatype: Boolean. Default: true. Whether delivery statistics must be tracked and sent to the server.  */
        private const val KEY_DELIVERY_STATISTICS_SENDING_ENABLED = "deliveryStatisticsSendingEnabled"

        /**
         * Datatype: Boolean. Default: false. Should the Pushwize SDK send Location updates to the Pushwize server when
         * signing in users?
         */
        private const val KEY_LOCATION_UPDATES_ENABLED = "locationEnabled"

        /**
         * Datatype: Boolean. Default: true. Should the Pushwize SDK send Location updates to the Pushwize server at all?
         */
        private const val KEY_LOCATION_SENDING_ENABLED = "locationSendingEnabled"

        /** Datatype: Boolean. Default: true. Should be displayed notifications automatically handled by the Pushwize SDK?  */
        private const val KEY_LOCAL_NOTIFICATIONS_ENABLED = "localNotificationsEnabled"

        /**
         * Datatype: Boolean. Default: false. Whether the Pushwize server should encrypt all push messages (In custom
         * payload fields).
         */
        private const val KEY_ENCRYPTION_ENABLED = "encryptionEnabled"

        /**
         * Datatype: String. Default: null. The remote public key that the Pushwize Server sends which is needed to
         * calculate a sharedSecret for encryption and decryption.
         */
        private const val KEY_ENCRYPTION_REMOTE_PUBLIC_KEY = "encryptionRemotePublicKey"

        /** Datatype: long. App version of the cached preferences. Used for migrating preferences.  */
        private const val KEY_APP_VERSION = "appVersion"

        /**
         * Datatype: Long. Default: 10. A limit of the amount of different properties you can add for every
         * device in Pushwize to prevent adding too many different properties.
         */
        private const val KEY_MAXIMUM_PROPERTY_COUNT_PER_DEVICE = "maximumPropertyCountPerDevice"

        /**
         * Datatype: List<PushwizeDeliveryStatisticsStatus>. Default: empty. Contains a list of the local
         * [statuses][PushwizeDeliveryStatisticsStatus] that haven't yet been sent to Pushwize.
         */
        private const val KEY_PENDING_DELIVERY_STATUSES = "pendingDeliveryStatuses"

        /** The Pushwize app's unique secret.  */
        private const val CONFIG_KEY_PUSHWIZE_APP_SECRET = "pushwizeSecret"

        /** Whether debug-output is enabled.  */
        private const val CONFIG_KEY_DEBUG = "debug"

        /** The deprecated key for storing the old GCM Sender ID in the config.  */
        private const val CONFIG_KEY_GCM_SENDER_ID_LEGACY = "gcmSender"

        /** The key for storing the FCM Sender ID in the config.  */
        private const val CONFIG_KEY_FCM_SENDER_ID = "fcmSender"

        /** The old shared preferences name.  */
        private const val OLD_FILE_NAME = "push.prefs"

        // Obsolete keys handled during migration

        /** Old preference key.  */
        private const val KEY_QUIET_ENABLED = "quietTimeEnabled"

        /** Old preference key.  */
        private const val KEY_VIBRATE = "vibrate"

        /** Old preference key.  */
        private const val KEY_SOUND = "sound"

        /** Old preference key.  */
        private const val KEY_LIGHTS = "lights"

        /** Old preference key.  */
        private const val KEY_SENDER_IDS = "senderIds"

        /**
         * Whether the local database file was modified without first contacting the Pushwize server.
         */
        private const val KEY_DIRTY_DATA = "dirty_data"
    }
}

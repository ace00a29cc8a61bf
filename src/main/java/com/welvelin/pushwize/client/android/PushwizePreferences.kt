package com.welvelin.pushwize.client.android

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import java.lang.reflect.Modifier
import java.util.Calendar
import java.util.Date

/**
 * Preferences holder for the SDK, which can only be used inside the SDK.
 */
internal class PushwizePreferences private constructor(context: Context) :
    PushwizeGlobalPreferences(context) {

    override fun migratePreferences(key: String, bundle: Bundle) {
        when (key) {
            // Old files stored tags as a string array; they are rewritten as a string set, and a
            // missing array leaves the key untouched.
            KEY_TAGS -> {
                bundle.getStringArray(key)?.let { tags ->
                    putStringSet(key, HashSet(tags.toMutableList()))
                }
            }

            KEY_QUIET_START, KEY_QUIET_END -> {
                putLong(key, bundle.getLong(key))
            }

            // The old builder class was resolved through the migration class loader, which fills
            // the two static fields read here before this branch runs.
            KEY_NOTIFICATION_BUILDER -> {
                val migratedBuilder = PushwizeMigrationParcelable.migratedPushNotificationBuilderClass
                val originalBuilderName = PushwizeMigrationParcelable.originalPushNotificationBuilderClassName ?: "unknown class"
                migratedBuilder?.let {
                    if (isDebugEnabled) {
                        val newBuilderName = it.name
                        if (newBuilderName != originalBuilderName) {
                            Log.i(
                                "Pushwize",
                                "The push notification builder class has been changed from %s to %s."
                                    .format(originalBuilderName, newBuilderName),
                            )
                        }
                    }
                    // Everything is fine, set the new builder
                    pushNotificationBuilder = it
                } ?: run {
                    if (isDebugEnabled) {
                        Log.w(
                            "Pushwize",
                            "Failed to migrate the push notification builder class from the old-style preferences file: %s"
                                .format(originalBuilderName),
                        )
                    }
                }
            }
        }
    }

    /**
     * Quiet time runs before tag trimming; the two steps touch different keys, so their order does
     * not change the result.
     */
    override fun migrateTask() {
        migratePreferencesQuietTime()
        migratePreferencesRemoveTooLongTags()
    }

    override val migrationClassLoader: ClassLoader get() = PushwizeMigrationClassLoader()

    val quietTime: PushwizeQuietTime?
        /**
         * Gets the currently set quiet time between which the device does not receive
         * push messages.
         * @return the current quiet time between which the device does not receive push messages, or null if it
         * has not been set
         */
        get() {
            // Start and end are minutes of the day, so 0 for a missing value means midnight, e.g.
            // 90 means 01:30.
            return if (getBoolean(KEY_QUIET_ENABLED, false)) {
                val startClockTime = PushwizeClockTime(getInt(KEY_QUIET_START, 0))
                val endClockTime = PushwizeClockTime(getInt(KEY_QUIET_END, 0))
                PushwizeQuietTime(startClockTime, endClockTime)
            } else {
                null
            }
        }

    /**
     * Sets the time range during which the device does not receive push messages.
     * @param quietTime interval in which the messages should not be received
     */
    fun setQuietTime(quietTime: PushwizeQuietTime) {
        // Only minute-of-day values are stored, never timestamps, which keeps them within the
        // range the quiet-time migration treats as already migrated.
        val start = quietTime.start.totalMinutes
        val end = quietTime.end.totalMinutes

        putInt(KEY_QUIET_START, start)
        putInt(KEY_QUIET_END, end)
        putBoolean(KEY_QUIET_ENABLED, true)
        apply()
    }

    /**
     * Disables the quiet time.
     */
    fun disableQuietTime() {
        // The three changes go into one pending editor and reach readers together at apply().
        putBoolean(KEY_QUIET_ENABLED, false)

        // Remove values
        remove(KEY_QUIET_START)
        remove(KEY_QUIET_END)
        apply()
    }

    /**
     * Returns the tags set for the device.
     *
     * @return the tags set for the device
     */
    val tags: Set<String>
        get() = getStringSet(KEY_TAGS, null)?.let(::HashSet) ?: HashSet(0)

    /**
     * Sets the tags for the device.
     *
     * @param tags tags to set
     */
    fun setTags(tags: Set<String>?) {
        // Passing null removes the set; the tags getter then returns an empty set.
        putStringSet(KEY_TAGS, tags)
        apply()
    }

    /**
     * Returns the current properties set.
     *
     * @return the properties
     */
    val properties: Map<String, String>
        get() = when (val properties = getSerializable(KEY_PROPERTIES, null)) {
            is Map<*, *> -> properties as Map<String, String>
            else -> null
        } ?: emptyMap()


    /**
     * Sets the properties.
     *
     * @param properties properties to set
     */
    fun setProperties(properties: Map<String, String>) {
        // Copied into a HashMap so a serializable map is stored whatever kind of map the caller
        // passed.
        putSerializable(KEY_PROPERTIES, HashMap(properties))
        apply()
    }

    /**
     * Gets the current advertising ID.
     *
     * @return the current advertising ID
     */
    /**
     * Sets the advertising ID for the device.
     *
     * @param advertisingId advertising ID to set
     */
    var advertisingId: String?
        get() = getString(KEY_ADVERTISING_ID, null)
        set(advertisingId) {
            putString(KEY_ADVERTISING_ID, advertisingId)
            apply()
        }

    /**
     * Returns the [PushNotificationBuilder] which should handle the incoming messages.
     * @return the builder which should handle push messages.
     */
    /**
     * Sets the [PushNotificationBuilder] which should handle the incoming messages.
     * @param builder the builder which should handle push messages. Passing null will set the
     * [NoPushNotificationBuilder] which does nothing.
     */
    var pushNotificationBuilder: Class<out PushNotificationBuilder>?
        get() {
            // No stored name means no builder was ever chosen, which gives the basic builder; a
            // stored name that fails to load or validate also falls back to it.
            val className = getString(KEY_NOTIFICATION_BUILDER, null)
                ?: return BasicPushNotificationBuilder::class.java
            try {
                val clazz = Class.forName(className)
                val builderClass = validatePushNotificationBuilder(clazz)
                if (builderClass != null) {
                    return builderClass
                } else {
                    if (PushwizeLog.LOG_ENABLED) {
                        Log.e(
                            "Pushwize",
                            "Push notification builder class is invalid: $className",
                        )
                    }
                }
            } catch (ex: ClassNotFoundException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e(
                        "Pushwize",
                        "Push notification builder class not found: $className",
                        ex,
                    )
                }
            }
            return BasicPushNotificationBuilder::class.java
        }
        set(builder) {
            // Null is saved as the no-op builder's name, so reading back after setting null gives
            // that builder, not the basic one.
            putString(KEY_NOTIFICATION_BUILDER, (builder ?: NoPushNotificationBuilder::class.java).name)
            apply()
        }

    val lastFullSyncDate: Date?
        /**
         * Gets the date of the last device state update to the server.
         *
         * @return the date of the last device state update to the server,
         * or null if there is no data.
         */
        get() = getDate(KEY_LAST_FULL_SYNC_DATE, null)

    /**
     * Sets the current date to the `lastFullSyncDate` preference.
     */
    fun setLastFullSyncDate() {
        putCurrentDate(KEY_LAST_FULL_SYNC_DATE)
        apply()
    }

    val lastReceiveDate: Date?
        /**
         * Gets the date of the last time a device received a push message or a background sync.
         *
         * @return the date of the last time a device received a push message or a background sync,
         * or null if there is no data.
         */
        get() = getDate(KEY_LAST_RECEIVE_DATE, null)

    /**
     * Sets the current date to the `lastReceiveDate` preference.
     */
    fun setLastReceiveDate() {
        putCurrentDate(KEY_LAST_RECEIVE_DATE)
        apply()
    }

    val lastPingDate: Date?
        /**
         * Gets the date of the last ping send to the server.
         *
         * @return the date of the last ping send to the server,
         * or null if there is no data.
         */
        get() = getDate(KEY_LAST_PING_DATE, null)

    /**
     * Sets the current date to the `lastPingDate` preference.
     */
    fun setLastPingDate() {
        putCurrentDate(KEY_LAST_PING_DATE)
        apply()
    }

    val lastSeen: Date?
        /**
         * Gets the date when the device was last connected to Pushwize.
         *
         * @return the date of the last connection to Pushwize,
         * or null if there is no data.
         */
        get() = getDate(KEY_LAST_SEEN, null)

    /**
     * Sets the current date to the `lastSeen` preference.
     */
    fun setLastSeen() {
        putCurrentDate(KEY_LAST_SEEN)
        apply()
    }


    val serviceType: String?
        /**
         * Gets the current service type string.
         *
         * @return the type of the service
         */
        get() = getString(KEY_SERVICE_TYPE, "com.welvelin.pushwize.client.android.PushwizeGoogleCloudMessagingClient")


    /**
     * Sets the service type to Huawei
     */
    fun setServiceTypeHuawei() {
        putString(KEY_SERVICE_TYPE, "com.welvelin.pushwize.client.android.PushwizeHuaweiCloudMessagingClient")
        apply()
    }

    /**
     * Sets the service type to Firebase
     */
    fun setServiceTypeFirebase() {
        putString(KEY_SERVICE_TYPE, "com.welvelin.pushwize.client.android.PushwizeGoogleCloudMessagingClient")
        apply()
    }

    /**
     * Removes the value of the service type.
     */
    fun resetServiceType() {
        remove(KEY_SERVICE_TYPE)
        apply()
    }

    @Synchronized
    private fun migratePreferencesRemoveTooLongTags() {
        // A copy is iterated so removal does not touch the set read from storage; it is only
        // written back when something was dropped.
        val tags: MutableSet<String> = tags.toMutableSet()
        val iterator = tags.iterator()
        var hasChanged = false
        while (iterator.hasNext()) {
            val tag: String = iterator.next()
            try {
                PushwizeRegistrationEditorImplementation.validateTag(tag)
            } catch (e: PushwizeTagNameTooLongException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.i(
                        "Pushwize",
                        "Migrating tag names: tag name exceeds %d characters, removing: %s"
                            .format(e.tagNameLengthLimit, tag), e,
                    )
                }
                iterator.remove()
                hasChanged = true
            }
        }
        if (hasChanged) {
            setTags(tags)
            // Marks the stored data as changed so it is sent again after tags were removed.
            dirtyData = true
        }
    }

    @Synchronized
    // Data migration
    // Quiet time values are stored as `MINUTE_OF_DAY` instead of the real timestamp
    private fun migratePreferencesQuietTime() {
        val debug = isDebugEnabled

        if (getBoolean(KEY_QUIET_ENABLED, false)) {
            try {
                // Values already stored as ints make getLong throw ClassCastException, which is
                // caught below and means nothing needs converting.
                val quietStart = getLong(KEY_QUIET_START, 0)
                val quietEnd = getLong(KEY_QUIET_END, 0)

                // Previously, values were stored as long timestamps which have to be migrated.
                // Note: there should not be any value which is greater then 1 day (1440 minutes).
                if (quietStart > 24 * 60 || quietEnd > 24 * 60) {
                    // Let's restore the real values
                    val startTime = Calendar.getInstance()
                    // The timestamp is read in the device's current zone, so only its hour and
                    // minute are kept in the clock time.
                    startTime.timeInMillis = quietStart
                    val startClockTime = PushwizeClockTime(startTime)

                    val endTime = Calendar.getInstance()
                    endTime.timeInMillis = quietEnd
                    val endClockTime = PushwizeClockTime(endTime)

                    val quietTime = PushwizeQuietTime(startClockTime, endClockTime)
                    if (debug) {
                        Log.d(
                            "Pushwize",
                            ("Migrating quiet time: the device won't receive push messages from " +
                                    "%s to %s.")
                                .format(startClockTime, endClockTime),
                        )
                    }
                    this@PushwizePreferences.setQuietTime(quietTime)
                    apply()
                }
            } catch (e: ClassCastException) {
                if (debug) {
                    Log.w(
                        "Pushwize",
                        "Quiet time values are stored as integers now, instead of long values, so there is nothing to do.",
                        e,
                    )
                }
            }
        }

        // The stored quiet-time zone key is removed on every run, whether or not conversion
        // happened.
        migratePreferencesRemoveKeys(arrayOf(KEY_QUIET_ZONE))
    }

    /**
     * Validates a push notification builder class.
     * @param classToTest the class to test
     * @return the class casted to `Class<PushNotificationBuilder>` or null if
     * `classToTest` is not a concrete subclass of [PushNotificationBuilder].
     */
    private fun validatePushNotificationBuilder(
        classToTest: Class<*>,
    ): Class<out PushNotificationBuilder>? {
        // Interfaces and abstract classes are refused since they cannot be built; any concrete
        // subclass passes.
        return if (
            PushNotificationBuilder::class.java.isAssignableFrom(classToTest) &&
            !Modifier.isAbstract(classToTest.modifiers)
        ) {
            classToTest as Class<out PushNotificationBuilder>
        } else {
            null
        }
    }

    internal companion object {

        private const val KEY_TAGS = "tags"
        private const val KEY_QUIET_START = "quietStartTime"
        private const val KEY_QUIET_END = "quietEndTime"
        private const val KEY_QUIET_ENABLED = "quietTimeEnabled"
        private const val KEY_QUIET_ZONE = "quietTimeZone"
        private const val KEY_PROPERTIES = "properties"
        private const val KEY_NOTIFICATION_BUILDER = "notificationBuilder"
        private const val KEY_ADVERTISING_ID = "advertisingId"
        private const val KEY_LAST_FULL_SYNC_DATE = "lastFullSyncDate"
        private const val KEY_LAST_RECEIVE_DATE = "lastReceiveDate"
        private const val KEY_LAST_PING_DATE = "lastPingDate"
        private const val KEY_LAST_SEEN = "lastSeen"
        private const val KEY_SERVICE_TYPE = "serviceType"

        private var sInstance: PushwizePreferences? = null

        /**
         * Returns the current [PushwizePreferences] instance.
         *
         * @param context context of the application
         * @return **PushwizePreferences** instance
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushwizePreferences {
            // getInstance is already synchronized, so the inner check only repeats the same lock;
            // the first context given is the one kept for all later calls.
            if (sInstance == null) {
                synchronized(this) {
                    if (sInstance == null) {
                        sInstance = PushwizePreferences(context)
                    }
                }
            }
            return sInstance!!
        }
    }

    /**
     * A custom ClassLoader that receives class loading events so that we can find out
     * the class name of the previous built-in builder and migrate it to the current package.
     */
    private inner class PushwizeMigrationClassLoader : ClassLoader(
        PushNotificationBuilder::class.java.classLoader,
    ) {
        override fun loadClass(className: String, resolve: Boolean): Class<PushwizeMigrationParcelable> {
            // Saved before loading so the original name is known for logging even when loading
            // fails.
            PushwizeMigrationParcelable.originalPushNotificationBuilderClassName = className

            val previousBuilder: Class<*>? = try {
                super.loadClass(className, resolve)
            } catch (e: ClassNotFoundException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.w("Pushwize", "Failed to load PushNotificationBuilder. Migration is necessary.", e)
                }

                // Let's migrate!
                // We need to change the package name to the package of PushNotificationBuilder
                val packagePrefix =
                    PushNotificationBuilder::class.java.`package`?.name + "."

                if (className.startsWith("hu.welvelin.pushwize.android.gcm.")) {
                    // Only the simple class name is kept after the old package prefix checked
                    // above, e.g. the old prefix plus X becomes the builder's package plus X.
                    val shortClassName = className.substring("hu.welvelin.pushwize.android.gcm.".length)
                    val newClassName = packagePrefix + shortClassName
                    // Load the new class
                    try {
                        // A class missing under the new package ends migration with null, and the
                        // stored builder is left as it was.
                        super.loadClass(newClassName, false)
                    } catch (e1: ClassNotFoundException) {
                        if (PushwizeLog.LOG_ENABLED) {
                            Log.w("Pushwize", "Failed to load migrated class.", e1)
                        }
                        null
                    }
                } else {
                    null
                }
            }

            // Let's check if migration was successful
            previousBuilder?.let {
                // Only a concrete PushNotificationBuilder is recorded; a wrong type leaves the
                // field null, which migratePreferences treats as failure.
                validatePushNotificationBuilder(it)?.let { builderClass ->
                    PushwizeMigrationParcelable.migratedPushNotificationBuilderClass = builderClass
                }
            }

            // Returning a fake class prevents the old build framework from crashing the app
            return PushwizeMigrationParcelable::class.java
        }
    }

    /**
     * A fake parcelable class to avoid framework crash.
     * The class loader saves the original builder class name so that
     * we can deal with it later.
     */
    private class PushwizeMigrationParcelable : Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int): Nothing {
            // Instances exist only while reading old data, so writing one is refused.
            throw UnsupportedOperationException("Writing is not supported.")
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PushwizeMigrationParcelable> = object :
                Parcelable.Creator<PushwizeMigrationParcelable> {
                override fun createFromParcel(source: Parcel): PushwizeMigrationParcelable? = PushwizeMigrationParcelable()

                // Always returns an empty array whatever size is asked for.
                override fun newArray(size: Int): Array<PushwizeMigrationParcelable?> = arrayOfNulls(0)
            }

            /**
             * Static fields shared by the loader and migratePreferences; they keep the last run's
             * values until overwritten.
             */
            var migratedPushNotificationBuilderClass: Class<out PushNotificationBuilder>? = null
            var originalPushNotificationBuilderClassName: String? = null
        }

    }
}

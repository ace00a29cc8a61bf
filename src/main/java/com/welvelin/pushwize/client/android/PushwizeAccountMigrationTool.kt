/*
 * Moves settings from the older preferences store named by PREFERENCES_NAME_TO_MIGRATE into
 * Pushwize storage. migrate first saves the old device secret as a separate migratedDeviceSecret
 * entry. It then converts stored SPNS inbox items into PushwizeInboxItems. Last, copyTo applies
 * quiet time, location reporting, push, in-app, tags and language through the Pushwize API, copies
 * the remaining keys by value type and clears the old store. Keys read through the getAndRemove
 * helpers are removed first, so the later generic copy does not write them again.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log
import com.zallavex.spns.client.android.SPNSInboxItem
import java.util.Date

/**
 * This key is also on the skip list, so the old secret reaches the new store only as
 * migratedDeviceSecret.
 */
private const val KEY_DEVICE_SECRET = "deviceSecret"

private const val PREFERENCES_NAME_TO_MIGRATE = "SPNS client SDK for Android"

internal object PushwizeAccountMigrationTool {

    /**
     * The generic copy pass in copyTo never writes these keys. deviceSecret and inboxItems are
     * migrated separately; the others are lost when the old store is cleared.
     */
    private val KEYS_TO_BE_SKIPPED_TO_MIGRATE = listOf(
        "deviceSecret",
        "registrationId",
        "connectionCacheList",
        "locationSendingEnabled",
        "deliveryStatisticsSendingEnabled",
        "encryptionEnabled",
        "advertisingId",
        "lastFullSyncDate",
        "lastPingDate",
        "appVersion",
        "spnsSecret",
        "inboxItems"
    )

    /**
     * Order matters: the secret and inbox items must be read before copyTo, because copyTo clears
     * the old store at its end.
     */
    fun migrate(
        context: Context,
        pushwize: Pushwize,
        pushwizePreferences: PushwizePreferences
    ) {
        val migrationPreferences =
            MigrationPreferences(context, PREFERENCES_NAME_TO_MIGRATE)

        migrationPreferences.migrateDeviceSecret(pushwizePreferences)
        migrationPreferences.migrateInboxItems(pushwizePreferences)
        migrationPreferences.copyTo(pushwize, pushwizePreferences)
    }

    private fun MigrationPreferences.copyTo(
        pushwize: Pushwize,
        pushwizePreferences: PushwizePreferences
    ) {
        val entries = getEntries()

        // An empty or absent old store means there is nothing to migrate, and it is left
        // untouched.
        if (entries.isNullOrEmpty()) {
            return
        }

        if (PushwizeLog.LOG_ENABLED) Log.d("Pushwize", "Migrating data to Pushwize...")

        // A missing start or end time becomes clock time 0. These two keys are read without
        // removal, so the generic pass also copies them.
        if (getAndRemoveBoolean("quietTimeEnabled", false)) {
            pushwize.enableQuietTime(
                quietTime = PushwizeQuietTime(
                    start = PushwizeClockTime(getInt("quietStartTime", 0)),
                    end = PushwizeClockTime(getInt("quietEndTime", 0))
                )
            )
        }

        // If the old store has no locationEnabled key, background location reporting is disabled.
        if (getAndRemoveBoolean("locationEnabled", false)) {
            pushwize.enableAutomaticBackgroundLocationReporting()
        } else {
            pushwize.disableAutomaticBackgroundLocationReporting()
        }

        pushwize.editRegistration().apply {

            // If the old store has no enabled key, push is enabled.
            if (getAndRemoveBoolean("enabled", true)) {
                enablePush()
            } else {
                disablePush()
            }

            setInAppEnabled(getAndRemoveBoolean("inAppEnabled", true))

            // Tags are read without removal, so the generic pass below also copies them.
            getStringSet("tags", null)?.let {
                setTags(it)
            }

            (getAndRemoveString("language", null))?.asLocale()?.let {
                setLanguage(it)
            }

        }.commit(null)

        // getEntries is called again, so keys removed by the getAndRemove helpers above no longer
        // appear here.
        getEntries().forEach { (key, value) ->
            if (!KEYS_TO_BE_SKIPPED_TO_MIGRATE.contains(key)) {
                if (PushwizeLog.LOG_ENABLED) Log.d("Pushwize", "Copying $key to Pushwize with value: $value...")
                pushwizePreferences.set(key, value)
            } else {
                if (PushwizeLog.LOG_ENABLED) Log.d("Pushwize", "Skip saving $key to Pushwize with value: $value...")
            }
        }

        pushwizePreferences.apply()

        if (PushwizeLog.LOG_ENABLED) Log.d("Pushwize", "Entries copied to Pushwize, clearing migrated preferences...")
        clear()
        if (PushwizeLog.LOG_ENABLED) Log.d("Pushwize", "Migrated preferences cleared.")
    }

    /**
     * Values are written according to their runtime type, and null is stored through putString. A
     * Set is assumed to hold strings. A value of any other type is only logged and not stored.
     */
    private fun PushwizeGlobalPreferences.set(key: String, value: Any?) {
        when (value) {
            null, is String -> {
                putString(key, value)
            }
            is Int -> {
                putInt(key, value)
            }
            is Boolean -> {
                putBoolean(key, value)
            }
            is Long -> {
                putLong(key, value)
            }
            is Date -> {
                putDate(key, value)
            }
            is Set<*> -> {
                @Suppress("UNCHECKED_CAST")
                putStringSet(key, value as Set<String>)
            }
            else -> {
                if (PushwizeLog.LOG_ENABLED) Log.e("Pushwize", "Unsupported Type: $value")
            }
        }
    }

    /**
     * A missing or empty secret writes nothing.
     */
    private fun MigrationPreferences.migrateDeviceSecret(pushwizePreferences: PushwizePreferences) {
        val spnsSecret = getString(KEY_DEVICE_SECRET, null)
        if (!spnsSecret.isNullOrEmpty()) {
            if (PushwizeLog.LOG_ENABLED) Log.d("Pushwize", "Saving deviceSecret to migratedDeviceSecret.")
            pushwizePreferences.putString("migratedDeviceSecret", spnsSecret)
            pushwizePreferences.apply()
        }
    }

    /**
     * If the stored value is not a List, it is treated as empty. Reading the items back after
     * apply only feeds the count in the log message.
     */
    private fun MigrationPreferences.migrateInboxItems(pushwizePreferences: PushwizePreferences) {
        val oldInboxItems: List<*> =
            (getSerializable("inboxItems", ArrayList<SPNSInboxItem>() as ArrayList<*>?)
                    as? List<*> ?: ArrayList<SPNSInboxItem>())

        if (oldInboxItems.isNotEmpty()) {
            if (PushwizeLog.LOG_ENABLED) Log.d("Pushwize", "Migrate inbox items...")
            val pushwizeInboxItems = oldInboxItems.map { (it as SPNSInboxItem).migrateInboxItem() }
            pushwizePreferences.putSerializable("inboxItems", ArrayList<PushwizeInboxItem>(pushwizeInboxItems))
            pushwizePreferences.apply()
            val storedInboxItems = pushwizePreferences.getSerializable("inboxItems", ArrayList<PushwizeInboxItem>()) as? List<*>
            if (PushwizeLog.LOG_ENABLED) Log.d("Pushwize", "Number of migrated inbox items: ${storedInboxItems?.count() ?: 0}")
        }
    }

    /**
     * If the key is unset, the default is returned and the store is unchanged. Otherwise the value
     * is read and then removed, so the generic copy skips it.
     */
    private fun MigrationPreferences.getAndRemoveBoolean(
        key: String,
        defValue: Boolean
    ): Boolean {
        var returnValue = defValue

        if (isSet(key)) {
            returnValue = getBoolean(key, returnValue)
            remove(key)
        }

        return returnValue
    }

    private fun MigrationPreferences.getAndRemoveString(
        key: String,
        defValue: String?
    ): String? {
        var returnValue = defValue

        if (isSet(key)) {
            returnValue = getString(key, returnValue)
            remove(key)
        }

        return returnValue
    }

    /**
     * Enums are mapped by ordinal, for example SPNS format ordinal 2 becomes the third
     * PushwizeInboxItemFormat constant. An ordinal beyond the new enum's size throws
     * ArrayIndexOutOfBoundsException.
     */
    private fun SPNSInboxItem.migrateInboxItem(): PushwizeInboxItem {
        val pushwizeInboxItemFormat =
            this.format?.ordinal?.let { PushwizeInboxItemFormat.values()[it] }
        val pushwizeInboxItemPriority =
            this.priority?.ordinal?.let { PushwizeInboxItemPriority.values()[it] }

        return PushwizeInboxItem(
            this.requestId,
            this.timestamp,
            this.expiry,
            this.title,
            this.text,
            this.iconUrl,
            this.zipUrl,
            this.extractedUrl,
            pushwizeInboxItemFormat,
            this.isPopup,
            this.isRetain,
            this.isKeepForever,
            this.isRead,
            pushwizeInboxItemPriority,
            this.extra
        )
    }

    /**
     * Opens the base preferences under the given store name and adds no behaviour of its own.
     */
    private class MigrationPreferences(
        context: Context,
        preferencesName: String
    ) : PushwizeBasePreferences(context, preferencesName)

}

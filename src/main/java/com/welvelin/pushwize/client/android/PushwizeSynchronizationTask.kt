package com.welvelin.pushwize.client.android

import android.content.Context
import android.text.TextUtils
import android.util.Log
import java.util.Date

/**
 * This base class lists the steps taken when synchronizing state with the web service when new data
 * is received from the registration ID/push token provider [call], and defines a couple of helper
 * methods for fine-tuning synchronization logic. The no-op API call is supplied through
 * [getNoActionApiCall], and [shouldPerformSynchronization] may be overridden to change when a full
 * synchronization ([getSynchronizationApiCall]) is performed.
 */
internal abstract class PushwizeSynchronizationTask(
        context: Context,
        preferences: PushwizePreferences
) : PushwizeBackgroundTask<String>(context, preferences) {
    /**
     * Returns the new registration ID, or an empty string when the provider gave none; in that
     * case nothing is sent to the backend.
     */
    @Throws(PushwizeException::class)
    override fun call(): String {
        val prefs = preferences as PushwizePreferences
        val client = PushwizeCloudMessagingClient.provideClient(context, prefs)
        // Read before register() so a change can be detected by comparing the stored ID with the
        // fresh one.
        val oldRegistrationId = prefs.registrationId
        val newRegistrationId = client.register()
        if (newRegistrationId.isEmpty()) {
            PushwizeLog.e("Empty registration ID received from provider.")
            return ""
        }
        val task = buildTaskForSynchronization(
                context,
                prefs,
                oldRegistrationId,
                newRegistrationId
        )
        if (task != null) {
            executeSynchronizationTask(task, prefs)
        } else {
            PushwizeLog.d("No changes to synchronize")
        }
        return newRegistrationId
    }

    @Throws(PushwizeException::class)
    private fun buildTaskForSynchronization(
            context: Context,
            prefs: PushwizePreferences,
            oldRegistrationId: String?,
            newRegistrationId: String
    ): PushwizeBackgroundTask<*>? {
        // A changed ID only forces re-registration while push is enabled; otherwise the usual
        // sync-or-no-op choice applies.
        return if (prefs.isPushEnabled && newRegistrationId != oldRegistrationId) {
            PushwizeLog.i("A new registration ID has been received")
            // Never true when reached from call(), which returns early on an empty ID, but guards
            // other callers.
            if (TextUtils.isEmpty(newRegistrationId)) {
                throw PushwizeException("Invalid new registration id.")
            }
            PushwizeRegistrationApiCall(context, prefs)
        } else if (shouldPerformSynchronization(prefs)) {
            getSynchronizationApiCall(context, prefs)
        } else {
            getNoActionApiCall(context, prefs)
        }
    }

    @Throws(PushwizeException::class)
    private fun executeSynchronizationTask(task: PushwizeBackgroundTask<*>, prefs: PushwizePreferences) {
        val taskName = task.name
        PushwizeLog.d("Synchronizing data: %s", taskName)
        try {
            task.call()
            // Runs only after the call succeeds, so a failed sync leaves the ping date unchanged
            // and shouldPerformPing keeps returning true.
            prefs.setLastPingDate()
            PushwizeLog.d("Synchronization performed successfully: %s", taskName)
            // Cleanup of a migrated account is tried only after a successful sync; its failure is
            // reported as a sync failure too.
            val deviceSecret =
                    prefs.getString("migratedDeviceSecret", null)
            if (deviceSecret != null && deviceSecret.isNotEmpty()) {
                PushwizeLog.d("Migrated account still exists, try to remove account.")
                DeleteMigratedAccountApiCall(context, prefs, deviceSecret).call()
            }
        } catch (e: PushwizeException) {
            PushwizeLog.e("Synchronization failed: %s", taskName)
            throw e
        } catch (e: RuntimeException) {
            PushwizeLog.e("Synchronization failed: %s", taskName)
            // Any other runtime failure is wrapped so callers only need to handle
            // PushwizeException.
            throw PushwizeException("Failed to perform Pushwize background task", e)
        }
    }

    /**
     * Determines whether synchronization should actually be performed (see [getSynchronizationApiCall]),
     * or just a no-op Registration API call (see [getNoActionApiCall]).
     *
     * @param preferences The preferences object, initialized with the current app and SDK state.
     * @return True if [getSynchronizationApiCall] should be called instead of a no-op API call.
     */
    open fun shouldPerformSynchronization(preferences: PushwizePreferences): Boolean {
        // An app update always forces a full sync, whatever the other conditions below say.
        val registeredVersion = preferences.appVersion
        val currentVersion = PushwizeCommonUtility.getAppVersionCode(context)
        if (currentVersion > registeredVersion) {
            return true
        }
        val deviceSecret =
                preferences.deviceSecret
        // Without a device secret the installation is not known to the backend, so a full sync is
        // always requested.
        return if (deviceSecret != null && deviceSecret.isNotEmpty()) {
            val registeredAdvertisingId =
                    preferences.advertisingId
            var currentAdvertisingId: String? = null
            try {
                val client = PushwizeCloudMessagingClient.provideClient(
                        context,
                        preferences
                )
                val provider: PushwizeUniqueInstallationIdentifierProvider =
                        client.uniqueInstallationIdentifierProvider
                currentAdvertisingId = provider.getIdentifier(context)
            } catch (e: PushwizeConfigurationException) {
                PushwizeLog.e("Unique installation identifier is not available.", e)
            }
            // Has advertising ID changed?
            if (currentAdvertisingId != null && currentAdvertisingId != registeredAdvertisingId) {
                true // Do full synchronization with new advertising ID
            } else if (preferences.hasDirtyData()) {
                true
            } else {
                // Has the full sync interval passed since our last full sync?
                val lastFullSyncDate = preferences.lastFullSyncDate
                // No full sync has ever been recorded, so one is due.
                if (lastFullSyncDate == null) {
                    true
                } else if (PushwizeEngineUtility.isEncryptionEnabled(context)
                        && preferences.encryptionRemotePublicKey
                                .isNullOrEmpty()
                ) {
                    true
                } else {
                    val lastReceiveDate = preferences.lastReceiveDate
                    val currentTimestamp = System.currentTimeMillis()
                    // Inside the inhibit window after the last receive no full sync is done, even
                    // if the full-sync interval has passed.
                    if (lastReceiveDate != null && currentTimestamp - lastReceiveDate.time <= PushwizeSynchronizationTask.FULL_SYNC_INHIBIT_AFTER_RECEIVE_INTERVAL_MILLISECONDS) {
                        false
                    } else {
                        (currentTimestamp - lastFullSyncDate.time > PushwizeSynchronizationTask.FULL_SYNC_INTERVAL_MILLISECONDS
                                && preferences.isPushEnabled)
                    }
                }
            }
        } else {
            true
        }
    }

    /**
     * Returns a Registration API call object to be used when the registration ID has not changed
     * but SDK state has changed in a way that needs to be synchronized with the backend (new app
     * version, new advertising ID, etc).
     *
     * @param context The context to be passed to the API call object.
     * @param preferences The preferences object, initialized with the current app and SDK state.
     * @return A Registration API call object.
     */
    @Throws(PushwizeConfigurationException::class)
    fun getSynchronizationApiCall(context: Context, preferences: PushwizePreferences): PushwizeRegistrationApiCall {
        return PushwizeRegistrationApiCall(context, preferences)
    }

    /**
     * Returns a no-op Registration API call object to be used when the registration ID has not changed
     * and no full synchronization is needed.
     *
     * @param context The context to be passed to the API call object.
     * @param preferences The preferences object, initialized with the current app and SDK state.
     * @return A Registration API call object that doesn't actually perform any changes.
     */
    @Throws(PushwizeConfigurationException::class)
    abstract fun getNoActionApiCall(context: Context, preferences: PushwizePreferences): PushwizeApiCall<*>?

    /**
     * Synchronized on this task instance only; a null ping date counts as epoch 0, so a ping is
     * due.
     */
    @Synchronized
    fun shouldPerformPing(): Boolean {
        val lastPingDate = (preferences as PushwizePreferences).lastPingDate
        val lastPingMilliseconds = lastPingDate?.time ?: 0L
        val currentMilliseconds = System.currentTimeMillis()
        // Boundary is inclusive: exactly one inhibit interval after the last ping already allows a
        // new ping.
        return currentMilliseconds - lastPingMilliseconds >= PushwizeSynchronizationTask.PING_INHIBIT_INTERVAL_MILLISECONDS
    }

    companion object {
        private val FULL_SYNC_INTERVAL_MILLISECONDS = PushwizeConstants.FULL_SYNC_INTERVAL_MILLISECONDS
        private val FULL_SYNC_INHIBIT_AFTER_RECEIVE_INTERVAL_MILLISECONDS = PushwizeConstants.FULL_SYNC_INHIBIT_AFTER_RECEIVE_INTERVAL_MILLISECONDS
        private val PING_INHIBIT_INTERVAL_MILLISECONDS = PushwizeConstants.PING_INHIBIT_INTERVAL_MILLISECONDS
    }
}

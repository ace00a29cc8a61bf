/*
 * Background task that fetches the remote configuration once and writes it into global
 * preferences. Each run builds a fresh PushwizeConfigurationApiCall, calls it, and applies the
 * result. Communication failures are logged only when PushwizeLog.LOG_ENABLED is set, then
 * swallowed, so the task returns null on that path too. Location and delivery statistics are
 * copied only when present. In-app and local notifications can only be switched off here, never
 * on.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log
import com.welvelin.pushwize.client.android.PushwizeConstants.ERROR_MESSAGE_DISABLED_FEATURE_IN_APP

internal class PushwizeConfigurationTask(context: Context, preferences: PushwizeGlobalPreferences) : PushwizeBackgroundTask<Void?>(context, preferences) {
    override val name: String = "Configuration"

    /**
     * Only PushwizeCommunicationException is caught; any other exception from the call or from
     * updateConfiguration propagates.
     */
    override fun call(): Void? {
        val configurationApiCall = PushwizeConfigurationApiCall(context, preferences)
        try {
            val remoteConfiguration = configurationApiCall.call()
            updateConfiguration(remoteConfiguration, preferences)
        } catch (exception: PushwizeCommunicationException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "Failed to update configuration. Reason: ${exception.message} (${exception.cause?.message})")
            }
        }
        return null
    }

    private fun updateConfiguration(pushwizeRemoteConfiguration: PushwizeRemoteConfiguration?,
                                    preferences: PushwizeGlobalPreferences){
        // A null result, for example from an empty response body, leaves every preference
        // unchanged.
        if (pushwizeRemoteConfiguration == null) {
            return
        }
        pushwizeRemoteConfiguration.location?.let {
            preferences.isLocationSendingEnabled = it.isEnabled
        }
        pushwizeRemoteConfiguration.deliveryStatistics?.let {
            preferences.isDeliveryStatisticsSendingEnabled = it.isEnabled
        }
        if (pushwizeRemoteConfiguration.inApp == null || !pushwizeRemoteConfiguration.inApp.isEnabled) {
            PushwizeLog.warning(ERROR_MESSAGE_DISABLED_FEATURE_IN_APP)
            preferences.isInAppEnabled = false
        }
        if (pushwizeRemoteConfiguration.localNotifications == null || !pushwizeRemoteConfiguration.localNotifications.isEnabled){
            PushwizeLog.warning("Local notifications feature is disabled.")
            preferences.isLocalNotificationsEnabled = false
        }
        // The public key is overwritten only when an encryption block exists. An absent block
        // disables encryption but keeps the previously stored key.
        if (pushwizeRemoteConfiguration.encryption != null){
            preferences.isEncryptionEnabled = pushwizeRemoteConfiguration.encryption.isEnabled
            preferences.encryptionRemotePublicKey = pushwizeRemoteConfiguration.encryption.publicKey
        } else{
            preferences.isEncryptionEnabled = false
        }
        // Always overwritten; a response without the limit key therefore resets it to the default
        // of 10.
        preferences.maximumPropertyCountPerDevice = pushwizeRemoteConfiguration.maximumPropertyCountPerDevice
    }
}

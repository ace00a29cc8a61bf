/*
 * Fetches the remote feature configuration and turns it into a PushwizeRemoteConfiguration by
 * overriding hooks of PushwizeCachingApiCall. The response body is parsed as JSON. Alternatively,
 * a configuration is rebuilt from values already held in PushwizeGlobalPreferences. Both paths
 * produce the same shape: four on/off items, an encryption item, and a per-device property limit.
 * The call is authenticated, accepts 200 and 304, and neither sets nor clears the dirty-data flag.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.net.Uri
import com.welvelin.pushwize.client.android.PushwizeConstants.MAXIMUM_PROPERTY_COUNT_PER_DEVICE
import java.net.HttpURLConnection

import org.json.JSONObject

internal class PushwizeConfigurationApiCall(context: Context, preferences: PushwizeGlobalPreferences): PushwizeCachingApiCall<PushwizeRemoteConfiguration>(
    context, preferences) {
    /**
     * Parsed once at construction from the helper tied to these preferences; baseUri returns this
     * same instance every time.
     */
    private val configurationUri: Uri = Uri.parse(PushwizeApiHelper.getInstance(preferences).configurationUrl)

    override val name = "Configuration"

    override val baseUri: Uri get() = configurationUri

    /**
     * Yields null while isEncryptionEnabled is null. PushwizeConfigurationTask assigns that flag
     * whenever it applies a non-null configuration, so the flag doubles as a "configuration
     * stored" marker.
     */
    override fun getCachedResultItem(): PushwizeRemoteConfiguration? = preferences.isEncryptionEnabled?.run {
        val locationConfigurationItem = PushwizeConfigurationItem(preferences.isLocationSendingEnabled)
        val deliveryConfigurationItem = PushwizeConfigurationItem(preferences.isDeliveryStatisticsSendingEnabled)
        val inAppConfigurationItem = PushwizeConfigurationItem(preferences.isInAppEnabled)
        val localNotificationsConfigurationItem = PushwizeConfigurationItem(preferences.isLocalNotificationsEnabled)
        // Inside run, this is the unwrapped, non-null encryption flag.
        val encryptionConfigurationItem = PushwizeEncryptionConfigurationItem(this, preferences.encryptionRemotePublicKey)
        val maximumPropertyCountPerDevice = preferences.maximumPropertyCountPerDevice
        PushwizeRemoteConfiguration(locationConfigurationItem, deliveryConfigurationItem, inAppConfigurationItem, encryptionConfigurationItem, maximumPropertyCountPerDevice, localNotificationsConfigurationItem)
    }

    override fun getResultForSuccess(responseBody: String): PushwizeRemoteConfiguration? {
        // An empty body returns null instead of reaching JSONObject. Any other body that is not a
        // JSON object makes the constructor throw JSONException.
        if (responseBody.isEmpty()) {
            return null
        }
        val configurationJson = JSONObject(responseBody)
        // A missing key, or a value that is not an object, gives a null item. An object without
        // "enabled" gives isEnabled false, because optBoolean defaults to false.
        val location = configurationJson.getConfigurationItem(KEY_CONFIGURATION_ITEM_LOCATION)
        val deliveryStatistics = configurationJson.getConfigurationItem(KEY_CONFIGURATION_ITEM_DELIVERY_STATISTICS)
        val inApp = configurationJson.getConfigurationItem(KEY_CONFIGURATION_ITEM_IN_APP)
        val localNotifications = configurationJson.getConfigurationItem(KEY_CONFIGURATION_ITEM_LOCAL_NOTIFICATIONS)
        val encryption = configurationJson.getEncryptionConfigurationItem(KEY_CONFIGURATION_ITEM_ENCRYPTION)
        // A body without maximumPropertyCountPerDevice, or with a value optLong cannot read as a
        // number, gives 10.
        val maximumPropertyCountPerDevice = configurationJson.getLongValueConfigurationItem(
            KEY_CONFIGURATION_ITEM_FIELD_PROPERTY_LIMIT,
            MAXIMUM_PROPERTY_COUNT_PER_DEVICE)
        // localNotifications is passed last, matching the argument order used in
        // getCachedResultItem.
        return PushwizeRemoteConfiguration(location,
                deliveryStatistics,
                inApp,
                encryption,
                maximumPropertyCountPerDevice,
                localNotifications
                )
    }

    private fun JSONObject.getConfigurationItem(key: String): PushwizeConfigurationItem? = optJSONObject(key)
        ?.run { PushwizeConfigurationItem(optBoolean(KEY_CONFIGURATION_ITEM_FIELD_ENABLED)) }

    private fun JSONObject.getEncryptionConfigurationItem(key: String): PushwizeEncryptionConfigurationItem? = optJSONObject(key)
        ?.run { PushwizeEncryptionConfigurationItem(optBoolean(KEY_CONFIGURATION_ITEM_FIELD_ENABLED), optString(KEY_CONFIGURATION_ITEM_FIELD_PUBLICKEY)) }

    private fun JSONObject.getLongValueConfigurationItem(key: String, fallbackValue: Long): Long {
        return optLong(key, fallbackValue)
    }

    /**
     * 304 Not Modified counts as acceptable alongside 200.
     */
    override fun isResponseCodeAcceptable(responseCode: Int): Boolean {
        // Allow standard success code or Not Modified code.
        return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED
    }

    override fun shouldUseAuthentication(): Boolean {
        return true
    }

    /**
     * Configuration fetches leave the dirty-data flag alone, both before the request and after
     * success.
     */
    override fun shouldSetDirtyDataFlag(): Boolean {
        return false
    }

    override fun shouldClearDirtyDataFlagOnSuccess(): Boolean {
        return false
    }

    companion object {
        private const val KEY_CONFIGURATION_ITEM_LOCATION = "location"
        private const val KEY_CONFIGURATION_ITEM_DELIVERY_STATISTICS = "deliveryStatistics"
        private const val KEY_CONFIGURATION_ITEM_IN_APP = "inApp"
        private const val KEY_CONFIGURATION_ITEM_ENCRYPTION = "encryption"
        private const val KEY_CONFIGURATION_ITEM_LOCAL_NOTIFICATIONS = "localNotifications"
        private const val KEY_CONFIGURATION_ITEM_FIELD_ENABLED = "enabled"
        private const val KEY_CONFIGURATION_ITEM_FIELD_PUBLICKEY = "publicKey"
        private const val KEY_CONFIGURATION_ITEM_FIELD_PROPERTY_LIMIT = "maximumPropertyCountPerDevice"
    }
}
